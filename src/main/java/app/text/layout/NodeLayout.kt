package app.text.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.RenderContext
import app.math.node.MathNode

internal object NodeLayout {
    fun layoutNodes(
        nodes: List<MathNode>,
        infixLayouts: List<LayoutBox?>,
        nodeContext: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        cache: LayoutCache?
    ): List<LayoutBox> {
        // infixLayouts is indexed by node position, so it must hold at least one entry per node.
        val out = ArrayList<LayoutBox>(nodes.size)
        for ((index, node) in nodes.withIndex()) {
            // A precomputed box is used as is. A missing one is laid out here. When the following
            // nodes give a nonzero extent, that extent is passed as bigOpHeightHint so this node
            // can size itself to them.
            val box = infixLayouts[index]
                ?: trailingExtent(nodes, infixLayouts, index).let { extent ->
                    layoutElement(
                        node,
                        if (extent > 0f) nodeContext.copy(layoutHints = nodeContext.layoutHints.copy(bigOpHeightHint = extent)) else nodeContext,
                        layoutContext,
                        density,
                        cache
                    )
                }
            out.add(box)
        }
        return out
    }

    // Largest ascent plus largest depth of the already laid out nodes after startIndex,
    // up to the next accent node.
    private fun trailingExtent(
        nodes: List<MathNode>,
        infixLayouts: List<LayoutBox?>,
        startIndex: Int
    ): Float {
        var top = 0f
        var bottom = 0f
        // The scan stops at the first AccentNode and skips explicit spacing, line breaks and nodes
        // without a box, so an empty run returns 0.
        for (i in startIndex + 1 until nodes.size) {
            if (nodes[i] is MathNode.AccentNode) break
            if (nodes[i] is MathNode.SpacingNode || nodes[i] is MathNode.LineBreakNode) continue
            val box = infixLayouts[i] ?: continue
            if (box.baseline > top) top = box.baseline
            // For example, height 20 and baseline 14 give a depth of 6.
            val depth = box.height - box.baseline
            if (depth > bottom) bottom = depth
        }
        return top + bottom
    }
}
