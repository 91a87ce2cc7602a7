/*
 * Checks each formula feature by comparing sizes and pixels rather than exact values. A formula
 * goes through Latex.layout for its width and height, or through Latex.render for a Picture whose
 * inked pixels are counted, bounded or filtered by colour. Most tests set a construct against a
 * simpler one, such as a fraction against a letter, so they hold whatever the fonts' exact metrics
 * are. All sizes are pixels at density 1, and the nested classes share the outer class's four
 * helpers.
 */
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import app.latex.measure.LatexMeasurer
import app.latex.measure.rememberLatexMeasurer
import app.math.render.ColorSource
import app.math.render.HighlightRange
import app.math.render.LatexConfig
import app.math.render.LatexThemeColors
import app.math.render.LineBreakingConfig
import org.junit.jupiter.api.Nested
import support.Latex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** One test a job: each formula goes through the parser, the layout and the measurer or LatexText. */
class JobsTest {
    /**
     * Width and height come from the layout alone, without composing or drawing anything.
     */
    private fun width(latex: String) = Latex.layout(latex).layout.width
    private fun height(latex: String) = Latex.layout(latex).layout.height
    /**
     * Counts pixels with any alpha in a 600 by 400 render, for marks that add ink but not size.
     */
    private fun ink(latex: String) = Latex.render(latex).inked().size
    /**
     * Half a pixel of tolerance absorbs rounding between separately built layouts.
     */
    private fun near(expected: Float, actual: Float) = assertEquals(expected, actual, 0.5f)

    @Nested
    inner class Structures {
        @Test
        fun `a fraction stacks its parts and draws its bar`() {
            // A stacked numerator and denominator must be more than one and a half letters tall.
            assertTrue(height("""\frac{a}{b}""") > height("a") * 1.5f)
            // The bar is a row of ink wider than either letter.
            val picture = Latex.render("""\frac{aaa}{b}""")
            val (left, top, right, bottom) = picture.inkBounds().toList()
            // For each row inside the ink bounds, counts the pixels whose alpha byte is non-zero,
            // and keeps the fullest row as the bar.
            val widest = (top..bottom).maxOf { y -> (left..right).count { x -> picture.argb(x, y) ushr 24 > 0 } }
            // With a 30 px wide ink box, the bar row must hold at least 27 inked pixels, which the
            // gaps between letters alone would not give.
            assertTrue(widest >= (right - left) * 0.9f)
        }

        @Test
        fun `a binomial is wrapped in parentheses`() {
            // The arguments are the same, so any extra width comes from the parentheses.
            assertTrue(width("""\binom{n}{k}""") > width("""\frac{n}{k}"""))
            assertTrue(height("""\binom{n}{k}""") > height("n") * 1.5f)
        }

        @Test
        fun `a root draws its sign and raises its index`() {
            // The raised index must add height over the plain root.
            assertTrue(height("""\sqrt[3]{x}""") > height("""\sqrt{x}"""))
            assertTrue(width("""\sqrt{x}""") > width("x"))
            assertTrue(height("""\sqrt{x}""") > height("x"))
        }

        @Test
        fun `both scripts sit beside the base in one column`() {
            // Set one after the other, the parts would be x plus both scripts, which is what the
            // right side adds up. For widths 10, 5 and 6 that is 21, while a shared column gives
            // 16.
            assertTrue(width("x_i^2") < width("x_i") + width("x^2") - width("x"))
            assertTrue(height("x_i^2") > height("x"))
            // A label over the brace adds height above it.
            assertTrue(height("""\overbrace{a+b}^{n}""") > height("""\overbrace{a+b}"""))
        }

        @Test
        fun `limits stack in display style and go to the side with nolimits`() {
            // Without \nolimits the limits sit above and below, so the sum grows taller; with it
            // they move to the side, trading height for width.
            assertTrue(height("""\sum_{i=1}^n""") > height("""\sum"""))
            assertTrue(height("""\sum\nolimits_{i=1}^n""") < height("""\sum_{i=1}^n"""))
            assertTrue(width("""\sum\nolimits_{i=1}^n""") > width("""\sum_{i=1}^n"""))
        }

        @Test
        fun `an accent adds height over its base`() {
            assertTrue(height("""\hat{x}""") > height("x"))
            assertTrue(width("""\widehat{xyz}""") >= width("xyz"))
            // A wide tilde over one letter rises to its middle: no row of it runs the whole width.
            val tilde = Latex.render("""\widetilde{x}""", LatexConfig(fontSize = 60.sp))
            val (left, top, right) = tilde.inkBounds()
            val inRow = { y: Int -> (left..right).count { x -> tilde.argb(x, y) ushr 24 > 0 } }
            // Rows are taken from the top of the ink down to the first empty row, which is the gap
            // between the tilde and the letter.
            val band = (top until tilde.height).takeWhile { inRow(it) > 0 }
            // A tilde stretched flat would fill a row from edge to edge; its wave keeps every row
            // below 80% of the ink width.
            assertTrue(band.maxOf(inRow) < (right - left) * 0.8f)
        }

        @Test
        fun `lines, arrows and cancels are drawn with the base`() {
            assertTrue(height("""\overline{x}""") > height("x"))
            assertTrue(height("""\underrightarrow{x}""") > height("x"))
            // \cancel and \not draw strokes over their base, so only the ink count shows them.
            assertTrue(ink("""\cancel{x}""") > ink("x"))
            assertTrue(ink("""\not=""") > ink("="))
        }

        @Test
        fun `delimiters grow to their content`() {
            // Uses >= because the delimiters may end up exactly as tall as the fraction.
            assertTrue(height("""\left( \frac{a}{b} \middle| c \right)""") >= height("""\frac{a}{b}"""))
            assertTrue(height("""\Big(""") > height("("))
        }

        @Test
        fun `an extensible arrow stretches under a long label`() {
            assertTrue(width("""\xrightarrow{aaaaaaaaaa}""") > width("""\xrightarrow{a}"""))
            // A label under the arrow adds height below it.
            assertTrue(height("""\xrightarrow[b]{a}""") > height("""\xrightarrow{a}"""))
        }

        @Test
        fun `stacked and side scripts widen or heighten their base`() {
            assertTrue(height("""\overset{a}{=}""") > height("="))
            assertTrue(height("""\substack{a \\ b}""") > height("a"))
            // Each pre- or post-script adds width beside its base.
            assertTrue(width("""\sideset{_1^2}{_3^4}\sum""") > width("""\sum"""))
            assertTrue(width("""\prescript{a}{b}{X}""") > width("X"))
            assertTrue(width("""\tensor{T}{^a_b^c}""") > width("T"))
        }
    }

    @Nested
    inner class Tables {
        @Test
        fun `a matrix with parentheses is wider than a bare one`() =
            assertTrue(width("""\begin{pmatrix} a & b \\ c & d \end{pmatrix}""") > width("""\begin{matrix} a & b \\ c & d \end{matrix}"""))

        @Test
        fun `an array draws its rules and spans`() {
            // The vertical rule and \hline add ink to the same cells.
            assertTrue(ink("""\begin{array}{c|c} a & b \\ \hline c & d \end{array}""") > ink("""\begin{array}{cc} a & b \\ c & d \end{array}"""))
            // The spanning cell sets the table width, so the table is at least as wide as that
            // text.
            assertTrue(width("""\begin{array}{cc} \multicolumn{2}{c}{wwwwww} \\ a & b \end{array}""") >= width("wwwwww"))
            // A span over one column keeps its own alignment: the a starts at the column's left edge.
            val span = Latex.render("""\begin{array}{c} \multicolumn{1}{l}{a} \\ wwwwwwww \end{array}""")
            val (left, top, _, bottom) = span.inkBounds()
            // Only pixels above the vertical middle belong to the first row. Its leftmost ink must
            // lie within 5 px of the left edge set by the wide second row, which a centred a would
            // not.
            assertTrue(span.inked().filter { it.second < (top + bottom) / 2 }.minOf { it.first } < left + 5)
        }

        @Test
        fun `cases draw a brace before their rows`() =
            assertTrue(width("""\begin{cases} 1 & x \\ 0 & y \end{cases}""") > width("""\begin{array}{ll} 1 & x \\ 0 & y \end{array}"""))

        @Test
        fun `multi-line environments stack their rows`() {
            for (env in listOf("align*", "split", "eqnarray*", "multline*", "gather*")) {
                // multline* and gather* have no alignment point, so their rows carry no ampersand.
                val amp = if (env == "multline*" || env == "gather*") "" else "&"
                // Two rows must be at least 1.8 times one row; env serves as the failure message.
                assertTrue(height("""\begin{$env} a $amp= b \\ c $amp= d \end{$env}""") > height("a = b") * 1.8f, env)
            }
        }

        @Test
        fun `numbered equations show a number that tags replace and refs repeat`() {
            val plain = width("""\begin{align*} x \end{align*}""")
            val numbered = width("""\begin{align} x \label{first} \end{align}""")
            // The label adds no ink, so the extra width must at least hold the number (1).
            assertTrue(numbered > plain + width("(1)"))
            // \notag removes the number, leaving the unnumbered width.
            near(plain, width("""\begin{equation} x \notag \end{equation}"""))
            assertTrue(width("""\begin{equation} x \tag{ABCDEF} \end{equation}""") > numbered)
            val withRef = width("""\begin{align} x \label{first} \end{align} \ref{first}""")
            // \ref{first} appends the bare number, without parentheses, so it is one digit wide.
            near(width("1"), withRef - numbered)
            val sub = """\begin{subequations} \begin{equation} x \label{p} \end{equation} \begin{equation} y \label{q} \end{equation} \end{subequations}"""
            // q is the second equation in the subequations group, so \eqref{q} writes (1b) with
            // its parentheses.
            near(width("""\text{(1b)}"""), width("""$sub \eqref{q}""") - width(sub))
            // LatexText numbers equal equations one by one: the tenth takes two digits.
            val ten = """\begin{equation} x \end{equation}""".repeat(10)
            val config = LatexConfig(fontSize = 10.sp, theme = ColorSource.Single(LatexThemeColors(Color.Blue, Color.Yellow)))
            // Yellow is the theme's background, so its rightmost column plus one is the width
            // LatexText painted.
            val drawn = Latex.render(ten, config).inked { it == Color.Yellow.toArgb() }.maxOf { it.first } + 1
            // The painted width must match the layout's total width within a pixel, so both count
            // the tenth number at two digits.
            assertEquals(Latex.layout(ten, config).totalWidth, drawn.toFloat(), 1f)
        }
    }

    @Nested
    inner class Boxes {
        @Test
        fun `a box pads its content on all sides`() {
            // Padding is 0.15 of 20, that is 3 px, added on both sides: a box around a 10 px x
            // should be 16 px wide.
            val padding = 20f * 0.15f
            near(width("x") + 2 * padding, width("""\boxed{x}"""))
            near(height("x") + 2 * padding, height("""\boxed{x}"""))
            // The mathcolor attribute is parsed, but only the circle's extra ink is checked.
            assertTrue(ink("""\enclose{circle}[mathcolor="red"]{x}""") > ink("x"))
        }

        @Test
        fun `colour boxes and links are drawn in their colours`() {
            // More than 50 yellow pixels means a filled background, not just an edge.
            assertTrue(Latex.render("""\colorbox{yellow}{x}""").inked { it == Color.Yellow.toArgb() }.size > 50)
            // The red frame is told apart from the yellow fill by its low green channel.
            val frame = Latex.render("""\fcolorbox{red}{yellow}{x}""").inked { Color(it).red > 0.8f && Color(it).green < 0.5f }
            assertTrue(frame.isNotEmpty())
            // The link text keeps at least its own width.
            assertTrue(width("""\href{https://example.org}{x}""") >= width("x"))
            assertTrue(width("""\url{abc}""") > 0f)
        }

        @Test
        fun `a phantom takes room without ink and smash drops height`() {
            assertTrue(width("""\phantom{x}""") > 0f)
            // The phantom takes width but leaves every pixel transparent.
            assertEquals(0, Latex.render("""\phantom{x}""").inked().size)
            // Once smashed, the fraction reports less height than a single letter.
            assertTrue(height("""\smash{\frac{a}{b}}""") < height("a"))
            // \rlap draws xyz without width, so a and b sit as close together as in ab.
            near(width("ab"), width("""a\rlap{xyz}b"""))
            assertTrue(height("""\raisebox{1em}{x}""") > height("x"))
            // At density 1, a 10 px by 10 px rule covers at least 100 pixels.
            assertTrue(ink("""\rule{10px}{10px}""") >= 100)
        }
    }

    @Nested
    inner class Styles {
        @Test
        fun `variants, sizes and styles change the glyphs`() {
            // Bold glyphs have different advances from the upright W.
            assertTrue(width("""\mathbf{W}""") != width("W"))
            assertTrue(height("""\Huge x""") > height("x") * 1.5f)
            assertTrue(height("""\displaystyle\frac{a}{b}""") > height("""\scriptstyle\frac{a}{b}"""))
            assertTrue(width("""\text{if}""") > 0f && height("""\section{A}""") > height("""\text{A}"""))
            // \quad must add more than 10 px over an ordinary space.
            assertTrue(width("""a\quad b""") > width("a b") + 10f)
            // A \\ outside an environment starts a second row.
            assertTrue(height("""a \\ b""") > height("a") * 1.8f)
            // \RL keeps the width of its content.
            near(width("ab"), width("""\RL{ab}"""))
        }

        @Test
        fun `colour applies to the rest of its group`() {
            // Only the x inside the group is checked, for exactly red pixels.
            val red = Latex.render("""{\color{red} x} y""").inked { it == Color.Red.toArgb() }
            assertTrue(red.isNotEmpty())
        }

        @Test
        fun `a theme sets ink and background`() {
            val theme = ColorSource.Single(LatexThemeColors(Color.Blue, Color.Yellow))
            val picture = Latex.render("x", LatexConfig(theme = theme))
            // Pixel (1, 1) lies in the corner away from the x, so it shows the background fill.
            assertEquals(Color.Yellow.toArgb(), picture.argb(1, 1))
            assertTrue(picture.inked { it == Color.Blue.toArgb() }.isNotEmpty())
        }

        @Test
        fun `line breaking makes a long sum taller and narrower`() {
            // Twenty terms, x_{1} + ... + x_{20}, far wider than 200 px on one line.
            val sum = (1..20).joinToString(" + ") { "x_{$it}" }
            val config = LatexConfig(lineBreaking = LineBreakingConfig(enabled = true, maxWidth = 200f))
            val broken = Latex.layout(sum, config).layout
            // Broken at 200 px, the sum must take less than half its unbroken width and more than
            // twice its height.
            assertTrue(broken.width < width(sum) / 2)
            assertTrue(broken.height > height(sum) * 2)
        }
    }

    @Nested
    inner class Entries {
        @Test
        fun `measure caches and knows light from dark`() {
            val config = LatexConfig(fontSize = 30.sp)
            val dims = Latex.measure("x^2", config)
            // A second call with the same arguments returns equal dimensions.
            assertEquals(dims, Latex.measure("x^2", config))
            // The dark flag changes only colours, so the sizes stay the same.
            assertEquals(dims, Latex.measure("x^2", config, dark = true))
            // A 30 sp font gives a taller result than the default config.
            assertTrue(dims.heightPx > Latex.measure("x^2").heightPx)
            // The full width must exceed the width of the formula's content.
            assertTrue(dims.baselinePx > 0f && dims.widthPx > dims.contentWidthPx)
        }

        @Test
        fun `highlights cover the nodes they name`() {
            val highlight = Color(0xFF00FF00)
            // One highlight range selects by node index, the other by matching pattern.
            val byIndex = Latex.render("a + b", highlights = listOf(HighlightRange(highlight, nodeIndices = 2..2)))
            val byPattern = Latex.render("a + b", highlights = listOf(HighlightRange(highlight, pattern = "a")))
            val indexX = byIndex.inked { it == highlight.toArgb() }.map { it.first }
            val patternX = byPattern.inked { it == highlight.toArgb() }.map { it.first }
            assertTrue(indexX.isNotEmpty() && patternX.isNotEmpty())
            // Every pixel highlighted for index 2..2 lies to the right of every pixel highlighted
            // for the a.
            assertTrue(indexX.min() > patternX.max())
            // Past a numbered equation the rect still lands on the y, right of the number.
            val afterNumber = Latex.render("""\begin{equation} x \end{equation} y""", highlights = listOf(HighlightRange(highlight, pattern = "y")))
            // The y's highlight must start past the full width of the equation row, number
            // included.
            assertTrue(afterNumber.inked { it == highlight.toArgb() }.minOf { it.first } > width("""\begin{equation} x \end{equation}"""))
        }

        @Test
        fun `inline content holds the measured formula inside a line of text`() {
            val latex = """\frac{a}{b}"""
            // Assigned inside the composition and read after render returns.
            lateinit var measurer: LatexMeasurer
            var content: InlineTextContent? = null
            var line: TextLayoutResult? = null
            val picture = Latex.render {
                measurer = rememberLatexMeasurer()
                // measureInlineContent returns null for input with nothing to draw, as the last
                // check shows.
                content = measurer.measureInlineContent(latex, LatexConfig())
                BasicText(
                    buildAnnotatedString { append("x "); appendInlineContent("formula", latex); append(" x") },
                    onTextLayout = { line = it },
                    inlineContent = mapOf("formula" to checkNotNull(content)),
                )
            }
            // At density 1 the placeholder's sp are the measured px.
            val dims = assertNotNull(measurer.measure(latex))
            val placeholder = checkNotNull(content).placeholder
            assertEquals(dims.widthPx, placeholder.width.value, 0.01f)
            assertEquals(dims.heightPx, placeholder.height.value, 0.01f)
            // LatexText drew the formula in the placeholder's area, taller than the text beside it.
            val area = assertNotNull(checkNotNull(line).placeholderRects.single())
            // Each pixel is placed by its centre, so a pixel cut by the rect's edge counts on the
            // side where most of it lies.
            val (formula, text) = picture.inked().partition { (x, y) -> area.contains(Offset(x + 0.5f, y + 0.5f)) }
            // Vertical extent, from the topmost to the bottommost inked pixel.
            val span = { ink: List<Pair<Int, Int>> -> ink.maxOf { it.second } - ink.minOf { it.second } }
            assertTrue(formula.isNotEmpty() && span(formula) > span(text))
            // Blank input gives no inline content.
            assertNull(measurer.measureInlineContent(" ", LatexConfig()))
        }
    }
}
