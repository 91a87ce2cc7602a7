/*
 * Parses a LaTeX string into a node tree, lays it out with styles built from config, theme and
 * fonts, and draws it on a Canvas sized to the layout. The parse is remembered per input string.
 * The layout is rebuilt whenever the tree, config, dark theme, fonts, highlights, measurer or
 * density change.
 */
package ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import app.math.node.MathNode
import app.math.render.HighlightRange
import app.math.render.LatexConfig
import app.math.render.MathStyles
import app.math.render.rememberLatexFonts
import app.text.layout.HighlightLayouter
import app.text.layout.HitRegionList
import logging.Log
import parser.LayoutCache

/**
 * Draws a LaTeX formula.
 *
 * Input that does not parse is logged and draws as an empty formula. When [hitRegionList] is
 * given, it is refilled with the box of every top-level node, relative to the formula's unpadded
 * origin.
 */
@Composable
fun LatexText(
    latex: String,
    config: LatexConfig = LatexConfig(),
    modifier: Modifier = Modifier,
    highlights: List<HighlightRange> = emptyList(),
    hitRegionList: HitRegionList? = null,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val fonts = rememberLatexFonts()
    val dark = isSystemInDarkTheme()
    // One layout cache is kept for the composable's lifetime and is passed to every rebuild of the
    // layout.
    val cache = remember { app.text.layout.LayoutCache() }
    val root = remember(latex) {
        try {
            LayoutCache().apply { setInput(latex) }.parse()
        } catch (e: Exception) {
            Log.error("LatexText", "parse failed", e)
            // An empty document still lays out and draws, so a parse failure gives a blank formula
            // instead of an exception.
            MathNode.DocumentNode(emptyList())
        }
    }
    val result = remember(root, config, dark, fonts, highlights, measurer, density) {
        // The list holds the regions of the layout drawn now, not of earlier ones.
        hitRegionList?.clear()
        val style = MathStyles.buildStyle(config, dark, fonts)
        HighlightLayouter.buildLayout(root.children, style, measurer, density, highlights, hitRegionList, cache)
    }
    val background = MathStyles.selectThemeColors(config.theme, dark).backgroundColor
    // The layout totals are in pixels, so converting them to dp sizes the Canvas to exactly fit
    // the formula.
    val width = with(density) { result.totalWidth.toDp() }
    val height = with(density) { result.totalHeight.toDp() }
    Canvas(modifier = modifier.size(width, height)) {
        HighlightLayouter.draw(this, result, background)
    }
}
