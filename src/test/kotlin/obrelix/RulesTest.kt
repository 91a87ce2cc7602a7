/*
 * Checks the rules beneath the layout against known numbers: atom classes and spacing in
 * MathSpacing, unit and colour parsing and row splitting in MathAttributeParser, and where
 * LineSplitter breaks a row. One RenderContext with a 20 sp font at density 1 sets the em for
 * every length.
 */
package obrelix

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import app.math.node.MathNode.SymbolNode
import app.math.render.RenderContext
import app.text.layout.LineSplitter
import support.Latex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RulesTest {
    /**
     * At density 1 and 20 sp, one em is 20 px.
     */
    private val ctx = RenderContext(fontSize = 20.sp, color = Color.Black)
    private val density = Density(1f)
    private fun symbols(vararg text: String) = text.map { SymbolNode(it) }

    @Test
    fun `a binary operator counts as ordinary where it has nothing to join`() {
        // A + at the start or right after a relation has no left operand, so it counts as ORD;
        // between x and y it stays BIN.
        assertEquals(AtomType.ORD, MathSpacing.atomAt(symbols("+", "x"), 0))
        assertEquals(AtomType.ORD, MathSpacing.atomAt(symbols("=", "+", "x"), 1))
        assertEquals(AtomType.BIN, MathSpacing.atomAt(symbols("x", "+", "y"), 1))
    }

    @Test
    fun `script styles keep only the thin spaces`() {
        // Spacings are in ems: 4/18 is the medium space and 5/18 the thick one.
        assertEquals(4f / 18f, MathSpacing.spacing(AtomType.ORD, AtomType.BIN, script = false))
        assertEquals(5f / 18f, MathSpacing.spacing(AtomType.REL, AtomType.ORD, script = false))
        // In script styles both vanish, while the thin 3/18 space before an operator stays.
        assertEquals(0f, MathSpacing.spacing(AtomType.ORD, AtomType.BIN, script = true))
        assertEquals(0f, MathSpacing.spacing(AtomType.REL, AtomType.ORD, script = true))
        assertEquals(3f / 18f, MathSpacing.spacing(AtomType.ORD, AtomType.OP, script = true))
    }

    @Test
    fun `lengths convert to pixels by their unit`() {
        assertEquals(20f, MathAttributeParser.parseLength("1em", ctx, density)!!, 0.01f)
        // 18 mu make one em.
        assertEquals(20f, MathAttributeParser.parseLength("18mu", ctx, density)!!, 0.01f)
        // The test expects 10pt to convert to 20 px in this context.
        assertEquals(20f, MathAttributeParser.parseLength("10pt", ctx, density)!!, 0.01f)
        assertEquals(-10f, MathAttributeParser.parseLength("-0.5em", ctx, density)!!, 0.01f)
        assertNull(MathAttributeParser.parseLength("wide", ctx, density))
        // Text that does not parse as a length has zero width.
        assertEquals(0f, MathAttributeParser.textWidth("wide", ctx, density))
    }

    @Test
    fun `colours parse from names and hex forms`() {
        assertEquals(Color(0xFFFF0000), MathAttributeParser.parseColor("red"))
        // Three digits are each doubled, so #00f becomes 0000FF.
        assertEquals(Color(0xFF0000FF), MathAttributeParser.parseColor("#00f"))
        // Eight hex digits read alpha first: 0x80 alpha with pure green.
        assertEquals(Color(0x8000FF00), MathAttributeParser.parseColor("#8000FF00"))
        assertNull(MathAttributeParser.parseColor("nocolour"))
    }

    @Test
    fun `line breaks split the parsed formula into rows`() {
        val rows = MathAttributeParser.splitRows(Latex.parse("""a + b \\ c""").children)
        // The \\ ends a row of three nodes (a, + and b) and leaves c on its own row.
        assertEquals(listOf(3, 1), rows.map { it.size })
        // An empty list still gives one row, which is empty.
        assertEquals(1, MathAttributeParser.splitRows(emptyList()).size)
    }

    @Test
    fun `a long row breaks after its relation`() {
        val nodes = symbols("a", "=", "b", "+", "c")
        // Each node is 10 px wide and 35 px are allowed, so a = b fills 30 px and adding + would
        // pass 35. The break goes after the = rather than after b, leaving b + c at 30 px.
        val lines = LineSplitter(maxWidth = 35f).split(nodes, FloatArray(5) { 10f })
        assertEquals(listOf(listOf(0, 1), listOf(2, 3, 4)), lines)
    }
}
