/*
 * Inner layout with its padding and highlight rectangles; totalWidth and totalHeight include the
 * padding on both sides.
 */
package app.text.layout

import app.math.render.HighlightRange

class LayoutResult(
    val layout: LayoutBox,
    val paddingX: Float,
    val paddingY: Float,
    val totalWidth: Float,
    val totalHeight: Float,
    val rects: List<Pair<HighlightRect, HighlightRange>>
)
