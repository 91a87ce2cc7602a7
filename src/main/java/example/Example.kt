/*
 * Command-line demo that renders a LaTeX formula off-screen into a PNG, once as a block with
 * optional highlighting and once inline in a line of text, then prints the formula's measured size
 * and which node lies at its centre. The measurer is only captured while `scene.render()` runs the
 * composition, so measuring and the region lookup must come after rendering.
 */
package example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.latex.measure.LatexMeasurer
import app.latex.measure.rememberLatexMeasurer
import app.math.render.HighlightRange
import app.math.render.LatexConfig
import app.text.layout.HitRegionList
import org.jetbrains.skia.EncodedImageFormat
import ui.LatexText
import java.io.File

/**
 * Renders a formula, and a line of text holding it inline, into a PNG.
 *
 * Usage: `<latex> <out.png> [highlight-pattern]`.
 */
fun main(args: Array<String>) {
    // Fewer than two arguments throw an IllegalArgumentException carrying the usage text.
    require(args.size >= 2) { "usage: <latex> <out.png> [highlight-pattern]" }
    val latex = args[0]
    val config = LatexConfig(fontSize = 32.sp)
    // Without a third argument the list is empty and nothing is highlighted; the pattern string is
    // passed through unchanged.
    val highlights = args.getOrNull(2)?.let { listOf(HighlightRange(color = Color(0x5533AAFF), pattern = it)) }.orEmpty()
    val regions = HitRegionList()
    // Assigned inside the composition lambda, so it stays null until the scene is rendered.
    var measurer: LatexMeasurer? = null
    // Density(1f) converts dp and sp one to one, so the 16.dp padding is 16px and the 32.sp font
    // is 32px in the image.
    val scene = ImageComposeScene(width = 1000, height = 600, density = Density(1f)) {
        val latexMeasurer = rememberLatexMeasurer(config).also { measurer = it }
        Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp)) {
            LatexText(latex, config, highlights = highlights, hitRegionList = regions)
            // Null when there is nothing to place inline; the placeholder is then skipped and the
            // inlineContent map below is empty.
            val inline = latexMeasurer.measureInlineContent(latex, config)
            val line = buildAnnotatedString {
                append("Inline: ")
                // The id must equal the "formula" key in the inlineContent map; latex serves as
                // the placeholder's alternate text.
                if (inline != null) appendInlineContent("formula", latex)
                append(" and the text goes on.")
            }
            BasicText(
                line,
                Modifier.padding(top = 24.dp),
                style = TextStyle(fontSize = 24.sp),
                inlineContent = inline?.let { mapOf("formula" to it) }.orEmpty(),
            )
        }
    }
    // One render runs composition, layout and drawing, which sets measurer and hands regions to
    // LatexText.
    val image = scene.render()
    // The `!!` throws if PNG encoding yields no data; an existing file at the path is overwritten.
    File(args[1]).writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    scene.close()

    val dimensions = measurer?.measure(latex, config)
    if (dimensions == null) {
        println("Nothing to measure in \"$latex\".")
    } else {
        println("Size: ${dimensions.widthPx} x ${dimensions.heightPx} px, baseline ${dimensions.baselinePx} px")
        // Looks up the hit region at half the content width and height, e.g. (100, 40) for a 200 x
        // 80 content box.
        val hit = regions.regionAt(dimensions.contentWidthPx / 2f, dimensions.contentHeightPx / 2f)
        // Prints the simple class name of the node at that point, or "nothing" when no region
        // covers it.
        println("At the centre: ${hit?.node?.let { it::class.simpleName } ?: "nothing"}")
    }
    println("Wrote ${args[1]}")
}
