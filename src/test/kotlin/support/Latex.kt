/*
 * Gives tests one way into the library. measure and layout work from objects taken once out of a
 * Compose scene, while render composes a LatexText, or any content, into a 600 by 400
 * ImageComposeScene and wraps the bitmap in a Picture. Picture reads pixels as ARGB ints, and any
 * non-zero alpha counts as ink. Density 1 makes sp, dp and px the same number.
 */
package support

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import app.latex.measure.LatexDimensions
import app.latex.measure.LatexMeasurer
import app.latex.measure.rememberLatexMeasurer
import app.math.node.MathNode
import app.math.render.HighlightRange
import app.math.render.LatexConfig
import app.math.render.LatexFontFamilies
import app.math.render.MathStyles
import app.math.render.rememberLatexFonts
import app.text.layout.HighlightLayouter
import app.text.layout.HitRegionList
import app.text.layout.LayoutResult
import org.jetbrains.skia.Bitmap
import parser.LayoutCache
import ui.LatexText

/** Renders and measures formulas through the library's own entry points, at density 1. */
object Latex {
    val density = Density(1f)

    private class Parts(val measurer: LatexMeasurer, val text: TextMeasurer, val fonts: LatexFontFamilies)

    /**
     * The measurer, text measurer and fonts come from remember calls, so they can only be made
     * inside a composition. A throwaway 1 by 1 scene provides one, and the lazy delegate does this
     * once for all tests.
     */
    private val parts: Parts by lazy {
        var found: Parts? = null
        scene(1, 1) { found = Parts(rememberLatexMeasurer(), rememberTextMeasurer(), rememberLatexFonts()) }
        // scene has rendered, and so composed the content, before it returns, so found is set by
        // this point.
        found!!
    }

    fun measure(latex: String, config: LatexConfig = LatexConfig(), dark: Boolean = false): LatexDimensions =
        checkNotNull(parts.measurer.measure(latex, config, dark)) { "nothing measured for $latex" }

    /**
     * Uses a fresh LayoutCache per call, as the parser tests do.
     */
    fun parse(latex: String): MathNode.DocumentNode = LayoutCache().apply { setInput(latex) }.parse()

    /** The layout that LatexMeasurer builds, for tests that look at its parts. */
    fun layout(latex: String, config: LatexConfig = LatexConfig(), regions: HitRegionList? = null): LayoutResult =
        HighlightLayouter.buildLayout(
            parse(latex).children, MathStyles.buildStyle(config, false, parts.fonts), parts.text, density,
            hitRegionList = regions,
        )

    fun render(
        latex: String,
        config: LatexConfig = LatexConfig(),
        highlights: List<HighlightRange> = emptyList(),
        regions: HitRegionList? = null,
    ): Picture = render { LatexText(latex, config, highlights = highlights, hitRegionList = regions) }

    /** Renders any [content], as a caller's composition would hold it. */
    fun render(content: @Composable () -> Unit): Picture = Picture(scene(600, 400, content))

    /**
     * The image is copied into a Bitmap before the finally block closes the scene, which is closed
     * even when rendering throws.
     */
    private fun scene(width: Int, height: Int, content: @Composable () -> Unit): Bitmap {
        val scene = ImageComposeScene(width, height, density, content = content)
        try {
            return Bitmap.makeFromImage(scene.render())
        } finally {
            scene.close()
        }
    }
}

/** A rendered picture on a transparent background. */
class Picture(private val bitmap: Bitmap) {
    val width get() = bitmap.width
    val height get() = bitmap.height

    fun argb(x: Int, y: Int): Int = bitmap.getColor(x, y)

    /** Pixels that are drawn at all, optionally only those [matching] their ARGB value. */
    fun inked(matching: (Int) -> Boolean = { true }): List<Pair<Int, Int>> =
        (0 until height).flatMap { y -> (0 until width).map { x -> x to y } }
            .filter { (x, y) -> argb(x, y).ushr(24) > 0 && matching(argb(x, y)) }

    /** Bounds of the drawn pixels as (left, top, right, bottom). */
    fun inkBounds(): IntArray {
        val ink = inked()
        // On a picture without ink, minOf throws NoSuchElementException.
        return intArrayOf(ink.minOf { it.first }, ink.minOf { it.second }, ink.maxOf { it.first }, ink.maxOf { it.second })
    }
}
