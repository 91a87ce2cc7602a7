/*
 * Stacks a base with optional scripts above and below it, all centred in one column. layout first
 * collapses single-child groups and nested chains into one base with at most one upper and one
 * lower node. It lays the base out at the given size and the scripts at 0.7 of it, with a gap of
 * 0.08 of the font size between neighbours. The returned LayoutBox keeps these measurements, and
 * drawing it passes them to drawChain, which only places the boxes.
 */
package accent.layout

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import app.math.render.RenderContext
import app.math.render.MathStyles
import app.text.layout.LayoutBox
import androidx.compose.ui.unit.Density
import app.math.node.MathNode.ChainNode
import app.math.node.MathNode.GroupNode2
import app.math.node.MathNode
import kotlin.reflect.KClass

/**
 * Layout for nested chains of superscripts/subscripts.
 */
class ChainedNodeLayout : NodeLayout {

    companion object {
        /**
         * Strips nested one-child GroupNode2s, so Group[Group[x]] becomes x. Empty or multi-child
         * groups are kept.
         */
        private fun unwrapSingle(node: MathNode): MathNode {
            var current = node
            while (current is GroupNode2 && current.children.size == 1) {
                current = current.children[0]
            }
            return current
        }

        /**
         * A null side yields the other unchanged, two nulls yield null, and two nodes become a
         * two-child GroupNode2 with first before second.
         */
        private fun mergeNodes(first: MathNode?, second: MathNode?): MathNode? {
            return when {
                first == null -> second
                second == null -> first
                else -> GroupNode2(listOf(first, second))
            }
        }

        /**
         * Centres each box horizontally within maxWidth; the base is moved down by supOffset and
         * each script goes to its precomputed y, or to the top when that y is null.
         */
        private fun drawChain(
            maxWidth: Float,
            baseLayout: LayoutBox,
            supOffset: Float,
            supLayout: LayoutBox?,
            subLayout: LayoutBox?,
            supY: Float?,
            subY: Float?,
            canvas: DrawScope, x: Float, y: Float
        ) {
            baseLayout.draw(canvas, x + (maxWidth - baseLayout.width) / 2, y + supOffset)
            supLayout?.let { sup ->
                sup.draw(canvas, x + (maxWidth - sup.width) / 2, y + (supY ?: 0f))
            }
            subLayout?.let { sub ->
                sub.draw(canvas, x + (maxWidth - sub.width) / 2, y + (subY ?: 0f))
            }
        }
    }

    override val nodeTypes: Set<KClass<out MathNode>> = setOf(ChainNode::class)

    override fun layout(
        node: MathNode,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutNodes: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // The cast throws for any node that is not a ChainNode, so this layout expects only the
        // type registered in nodeTypes.
        val chainNode = node as ChainNode

        var base = unwrapSingle(chainNode.base)
        var sup = chainNode.sup?.let { unwrapSingle(it) }
        var sub = chainNode.sub?.let { unwrapSingle(it) }

        // Flatten nested chains
        while (base is ChainNode) {
            val inner = base
            // Outer scripts come before inner ones: a chain with sup b around a chain on x with
            // sup a yields base x and sup Group[b, a], and each deeper level wraps the previous
            // result again.
            sup = mergeNodes(sup, inner.sup?.let { unwrapSingle(it) })
            sub = mergeNodes(sub, inner.sub?.let { unwrapSingle(it) })
            base = unwrapSingle(inner.base)
        }

        val baseLayout = layoutNodes(listOf(base), context)
        val scriptContext = MathStyles.scaleBy(context, 0.7f)

        val supLayout = sup?.let { layoutNodes(listOf(it), scriptContext) }
        val subLayout = sub?.let { layoutNodes(listOf(it), scriptContext) }

        val totalWidth = maxOf(
            baseLayout.width,
            maxOf(supLayout?.width ?: 0f, subLayout?.width ?: 0f)
        )

        val fontSize = with(density) { context.fontSize.toPx() }
        val spaceAfter = fontSize * 0.08f

        // At a 20 px font the gap is 1.6; a 10 px sup gives supOffset 11.6, a 20 px base puts the
        // sub at 11.6 + 20 + 1.6 = 33.2, and an 8 px sub makes the total 41.2. Without a sup the
        // base starts at y 0 with no gap above it.
        val supY = if (supLayout != null) 0f else null
        val supOffset = (supLayout?.height ?: 0f) + (if (supLayout != null) spaceAfter else 0f)
        val subY = if (subLayout != null) supOffset + baseLayout.height + spaceAfter else null

        val totalHeight = when {
            subLayout != null -> supOffset + baseLayout.height + spaceAfter + subLayout.height
            else -> supOffset + baseLayout.height
        }

        // The box baseline is the base's own baseline moved down past the sup, so surrounding
        // content lines up with the base rather than with the scripts.
        val baseline = supOffset + baseLayout.baseline

        return LayoutBox(totalWidth, totalHeight, baseline) { canvas, x, y ->
            drawChain(totalWidth, baseLayout, supOffset, supLayout, subLayout, supY, subY, canvas, x, y)
        }
    }
}
