/*
 * Pins the node trees that LayoutCache's parser builds for scripts, limits, colour groups and
 * environments, and the messages of its IllegalArgumentException errors. Each parse uses a fresh
 * LayoutCache that gets its input from setInput before parse is called. Tests compare the
 * document's children with assertEquals, so node equality decides every test.
 */
package parser

import app.math.node.MathNode.*
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LayoutCacheTest {
    /**
     * A new instance for every call keeps tests from sharing parser state.
     */
    private fun parse(latex: String) = LayoutCache().apply { setInput(latex) }.parse().children

    private fun sym(s: String) = SymbolNode(s)

    @Nested
    inner class Errors {
        // Fails unless parsing throws IllegalArgumentException; an absent message becomes an empty
        // string.
        private fun message(latex: String) = assertFailsWith<IllegalArgumentException> { parse(latex) }.message.orEmpty()

        @Test
        fun `missing brace names the brace`() = assertContains(message("\\frac{a}{b"), "expected '}'")

        @Test
        fun `unmatched end names the environment`() {
            assertContains(message("x \\end{matrix}"), "\\end{matrix}")
            // A mismatched end names the environment that was opened.
            assertContains(message("\\begin{matrix} a \\end{pmatrix}"), "expected \\end{matrix}")
        }

        @Test
        fun `right without left and a missing script throw`() {
            assertContains(message("a \\right)"), "\\left")
            assertContains(message("x^"), "expected an argument")
        }
    }

    @Nested
    inner class Scripts {
        @Test
        fun `sub then sup nests the pairs`() = assertEquals(
            listOf(ScriptPairNode(ScriptPairAltNode(sym("x"), sym("a")), sym("b"))),
            parse("x_a^b"),
        )

        @Test
        fun `scripts on an operator become its limits`() = assertEquals(
            listOf(AccentNode("sum", over = sym("n"), under = GroupNode2(listOf(sym("i"))), stretchy = true)),
            parse("\\sum_{i}^n"),
        )

        @Test
        fun `nolimits sets ALWAYS and limits NEVER`() {
            assertEquals(AccentNode.Position.ALWAYS, (parse("\\int\\nolimits_0")[0] as AccentNode).position)
            assertEquals(AccentNode.Position.NEVER, (parse("\\lim\\limits_0")[0] as AccentNode).position)
        }
    }

    @Test
    fun `color without braces takes the rest of its group only`() = assertEquals(
        listOf(GroupNode2(listOf(StringStyleNode("red", listOf(sym("a"), sym("b"))))), sym("c")),
        parse("{\\color{red} a b} c"),
    )

    @Nested
    inner class Environments {
        @Test
        fun `ampersand and double backslash build cells and rows`() = assertEquals(
            listOf(Fenced(Fenced.Delimiter.PARENS, listOf(listOf(sym("a"), GroupNode2(listOf(sym("b"), sym("c")))), listOf(sym("d"), GroupNode2(emptyList()))))),
            parse("\\begin{pmatrix} a & b c \\\\ d & \\\\ \\end{pmatrix}"),
        )

        @Test
        fun `hline, cline and multicolumn have their own shapes`() = assertEquals(
            listOf(
                Table(
                    "c|c",
                    listOf(
                        listOf(HorizontalRule),
                        listOf(Span("c", 2, listOf(sym("x")))),
                        listOf(HorizontalRange(1, 2)),
                        listOf(sym("a"), sym("b")),
                    ),
                ),
            ),
            parse("\\begin{array}{c|c} \\hline \\multicolumn{2}{c}{x} \\\\ \\cline{1-2} a & b \\end{array}"),
        )

        @Test
        fun `cases rows become condition-value pairs`() = assertEquals(
            listOf(Cases(Cases.Kind.CASES, listOf(TextLabelNode("else") to sym("0")))),
            parse("\\begin{cases} 0 & \\text{else} \\end{cases}"),
        )
    }
}
