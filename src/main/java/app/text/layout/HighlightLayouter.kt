/*
 * Lays out a list of math nodes into a padded LayoutResult and paints it. buildLayout numbers the
 * labelled equations, lays out the inner box, adds padding proportional to the font size, and
 * computes highlight rectangles when ranges are given. draw then paints an optional background,
 * the highlight fills and borders, and finally the layout, all shifted by the stored padding.
 */
package app.text.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.HighlightRange
import app.math.render.RenderContext
import obrelix.TrigBaseFontMetrics
import app.math.node.MathNode

internal object HighlightLayouter {
    fun buildLayout(
        nodes: List<MathNode>,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        highlights: List<HighlightRange> = emptyList(),
        hitRegionList: HitRegionList? = null,
        cache: LayoutCache? = null
    ): LayoutResult {
        TrigBaseFontMetrics.ensureLoaded()
        val labelNumbers = EquationNumbering.buildLabelNumbers(nodes)
        // Because this context carries numbering, LayoutCache.lookup and store skip it, so these
        // boxes are laid out fresh on each call.
        val numberedContext = context.copy(equationNumbering = NumberingState(labelNumbers))
        val inner = layoutList(nodes, numberedContext, layoutContext, density, hitRegionList, cache)
        val fontSize = with(density) { context.fontSize.toPx() }
        // For example, a 20 px font gives padX 3 and padY 2, so totalWidth is the inner width plus
        // 6.
        val padX = fontSize * 0.15f
        val padY = fontSize * 0.1f
        val totalWidth = inner.width + padX * 2
        val totalHeight = inner.height + padY * 2
        // The highlight boxes are laid out with numbering of their own, so they hold the same
        // equation numbers, and take the same room, as the boxes drawn.
        val highlightContext = context.copy(equationNumbering = NumberingState(labelNumbers))
        val rects = if (highlights.isEmpty()) emptyList()
        else HighlightBuilder.highlightRects(nodes, highlights, highlightContext, layoutContext, density, inner, cache)
        return LayoutResult(
            layout = inner,
            paddingX = padX,
            paddingY = padY,
            totalWidth = totalWidth,
            totalHeight = totalHeight,
            rects = rects
        )
    }

    fun draw(
        canvas: DrawScope,
        result: LayoutResult,
        defaultColor: Color
    ) {
        val padX = result.paddingX
        val padY = result.paddingY
        // drawRect with only a color fills the whole draw area.
        if (defaultColor != Color.Unspecified && defaultColor != Color.Transparent) {
            canvas.drawRect(color = defaultColor)
        }
        // Highlights are painted before the layout, so the math is drawn over them.
        for ((rect, range) in result.rects) {
            val fillColor = range.color
            canvas.drawRect(
                color = fillColor,
                topLeft = Offset(padX + rect.x, padY + rect.y),
                size = Size(rect.width, rect.height)
            )
            val borderColor = range.borderColor
            if (borderColor != null) {
                // The optional border is a 1 px stroke over the same rectangle as the fill.
                canvas.drawRect(
                    color = borderColor,
                    topLeft = Offset(padX + rect.x, padY + rect.y),
                    size = Size(rect.width, rect.height),
                    style = Stroke(width = 1f)
                )
            }
        }
        // The layout is drawn last, at the padding offset that the rectangles also use.
        result.layout.draw(canvas, padX, padY)
    }
}
