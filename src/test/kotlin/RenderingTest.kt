/*
 * Runs the whole path end to end: a LatexText render leaves ink, repeated measure calls give equal
 * dimensions, and hit testing over a rendered formula picks the smaller of two overlapping
 * regions.
 */
import app.text.layout.HitRegionList
import app.math.node.MathNode
import support.Latex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RenderingTest {
    @Test
    fun `LatexText draws a formula`() {
        val (left, top, right, bottom) = Latex.render("""\frac{a}{b} + x^2""").inkBounds().toList()
        // The ink must be over 40 px wide and 30 px tall; on failure the message gives the bounds.
        assertTrue(right - left > 40 && bottom - top > 30, "ink from ($left, $top) to ($right, $bottom)")
    }

    @Test
    fun `measure reports a fraction taller than a letter`() {
        val fraction = Latex.measure("""\frac{a}{b} + x^2""")
        val letter = Latex.measure("x")
        assertTrue(fraction.heightPx > letter.heightPx)
        assertTrue(fraction.widthPx > letter.widthPx)
        assertEquals(fraction, Latex.measure("""\frac{a}{b} + x^2"""))
    }

    @Test
    fun `hit testing prefers the smaller of two overlapping regions`() {
        val regions = HitRegionList()
        Latex.render("""M\hspace{-0.4em}i""", regions = regions)
        val m = Latex.layout("M").layout
        // The i is pulled back over the right part of the M.
        val inOverlap = regions.regionAt(m.width - 2f, m.height / 2f)
        assertEquals(MathNode.SymbolNode("i"), inOverlap?.node)
        // Near the M's left edge, only the M is hit.
        assertEquals(MathNode.SymbolNode("M"), regions.regionAt(2f, m.height / 2f)?.node)
    }
}
