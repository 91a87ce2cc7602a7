package accent.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import androidx.compose.ui.text.TextMeasurer
import kotlin.reflect.KClass

/**
 * Layout strategy for [MathNode.GroupNode].
 *
 * Lays out the inner child and draws a diagonal stroke across it, from the lower
 * left to the upper right, inset from each side by a tenth of the content width.
 */
class GroupLayout : NodeLayout {

    override val nodeTypes: Set<KClass<out MathNode>> = setOf(MathNode.GroupNode::class)

    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox {
        // Only nodes matched through nodeTypes arrive here; any other type fails this cast with
        // ClassCastException.
        node as MathNode.GroupNode
        val inner = layoutNode(node.child, ctx)

        val ruleThickness = with(density) { 1.5.dp.toPx() }
        // Both ends are inset by this amount, e.g. a 100 px wide child gives a stroke from x + 10
        // to x + 90.
        val ruleInset = inner.width * 0.10f

        return LayoutBox(
            width = inner.width,
            height = inner.height,
            baseline = inner.depth,
        ) { canvas, x, y ->
            inner.draw(canvas, x, y)

            // Runs from 85% down to 15% of the height; the child's depth is not covered.
            canvas.drawLine(
                ctx.color,
                Offset(x + ruleInset, y + inner.height * 0.85f),
                Offset(x + inner.width - ruleInset, y + inner.height * 0.15f),
                ruleThickness,
            )

        }
    }
}
