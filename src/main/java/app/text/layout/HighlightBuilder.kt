/*
 * Computes highlight rectangles for a row of math nodes, measured from the row's left edge at x 0.
 * Each node is laid out again through layoutElement, and the nodes are then placed left to right
 * with the inter-atom gaps from MathSpacing, scaled by the font size in pixels. Each
 * HighlightRange then becomes rectangles. A range with node indices gives one full-height box
 * spanning those nodes. A text pattern gives one box per top-level node whose text contains it,
 * aligned to a shared baseline.
 */
package app.text.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.HighlightRange
import app.math.render.MathStyle
import app.math.render.RenderContext
import obrelix.MathSpacing
import app.math.node.MathNode

internal object HighlightBuilder {
    fun highlightRects(
        nodes: List<MathNode>,
        highlights: List<HighlightRange>,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layout: LayoutBox,
        cache: LayoutCache?
    ): List<Pair<HighlightRect, HighlightRange>> {
        // An empty row has no positions to index, and coerceIn(0, -1) below would throw.
        if (nodes.isEmpty()) return emptyList()
        val nodeLayouts = nodes.map { layoutElement(it, context, layoutContext, density, cache) }
        // MathSpacing.spacing returns a factor that is multiplied by this pixel font size; for
        // example, 0.25 at 16 px gives a 4 px gap.
        val em = with(density) { context.fontSize.toPx() }
        var ascent = 0f
        var descent = 0f
        // ascent ends as the tallest baseline in the row, and the pattern boxes below hang from
        // that shared baseline.
        for (box in nodeLayouts) {
            val a = box.baseline
            val d = box.height - box.baseline
            if (a > ascent) ascent = a
            if (d > descent) descent = d
        }
        // Both script styles pass true to MathSpacing.spacing, so smaller styles can get different
        // gaps.
        val scriptStyle = context.mathStyle == MathStyle.SCRIPT || context.mathStyle == MathStyle.SCRIPT_SCRIPT
        // spacingBetween[i] is the gap after node i. The last entry and any pair touching an
        // explicit spacing or a line break stay 0.
        val spacingBetween = FloatArray(nodes.size)
        for (i in 0 until nodes.size - 1) {
            val left = nodes[i]
            val right = nodes[i + 1]
            if (left is MathNode.SpacingNode || left is MathNode.LineBreakNode) continue
            if (right is MathNode.SpacingNode || right is MathNode.LineBreakNode) continue
            val leftClass = MathSpacing.atomAt(nodes, i)
            val rightClass = MathSpacing.atomAt(nodes, i + 1)
            spacingBetween[i] = MathSpacing.spacing(leftClass, rightClass, scriptStyle) * em
        }
        val positions = FloatArray(nodes.size)
        var cursorX = 0f
        // Each position is the sum of the earlier widths and gaps; for example, widths 10, 20, 30
        // with gaps 4, 0 give positions 0, 14, 34.
        for (i in nodes.indices) {
            positions[i] = cursorX
            cursorX += nodeLayouts[i].width
            if (i < spacingBetween.size) cursorX += spacingBetween[i]
        }
        val rects = ArrayList<Pair<HighlightRect, HighlightRange>>()
        for (range in highlights) {
            val nodeIndices = range.nodeIndices
            // An index range takes precedence, and the continue skips any pattern on the same
            // range.
            if (nodeIndices != null) {
                // Out-of-range indices clamp to the first or last node; with 5 nodes, 3..9 becomes
                // 3..4.
                val firstIdx = nodeIndices.first.coerceIn(0, nodes.size - 1)
                val lastIdx = nodeIndices.last.coerceIn(0, nodes.size - 1)
                val left = positions[firstIdx]
                // The right edge is the end of the last node, so the gap after it is not covered.
                val right = positions[lastIdx] + nodeLayouts[lastIdx].width
                rects.add(
                    HighlightRect(
                        x = left,
                        y = 0f,
                        width = right - left,
                        height = layout.height
                    ) to range
                )
                continue
            }
            val pattern = range.pattern
            if (pattern != null) {
                // Only top-level nodes are tested, so a match nested inside a node highlights that
                // entire node, and each matching node adds its own rectangle.
                for (i in nodes.indices) {
                    if (matchesText(nodes[i], pattern)) {
                        val box = nodeLayouts[i]
                        // This puts the node's baseline on the shared one; for example, ascent 12
                        // and baseline 8 give y 4.
                        val y = ascent - box.baseline
                        rects.add(
                            HighlightRect(
                                x = positions[i],
                                y = y,
                                width = box.width,
                                height = box.height
                            ) to range
                        )
                    }
                }
            }
        }
        return rects
    }

    /**
     * Substring test that recurses into the children, scripts or bases of container nodes; for
     * SpaceNode it also checks fallbackText, and node kinds not listed never match.
     */
    private fun matchesText(node: MathNode, pattern: String): Boolean {
        return when (node) {
            is MathNode.SymbolNode -> node.text.contains(pattern)
            is MathNode.GroupNode2 -> node.children.any { matchesText(it, pattern) }
            is MathNode.SpaceNode -> node.text.contains(pattern) || node.fallbackText.contains(pattern)
            is MathNode.TextNode -> node.text.contains(pattern)
            is MathNode.TextLabelNode -> node.text.contains(pattern)
            is MathNode.ScriptPairNode -> matchesText(node.first, pattern) || matchesText(node.second, pattern)
            is MathNode.ScriptPairAltNode -> matchesText(node.first, pattern) || matchesText(node.second, pattern)
            is MathNode.ScriptedLabel -> matchesText(node.base, pattern) || matchesText(node.script, pattern)
            is MathNode.Styled -> node.children.any { matchesText(it, pattern) }
            is MathNode.StringStyleNode -> node.children.any { matchesText(it, pattern) }
            is MathNode.OverUnderNode -> node.children.any { matchesText(it, pattern) }
            is MathNode.Sizing -> node.children.any { matchesText(it, pattern) }
            else -> false
        }
    }
}
