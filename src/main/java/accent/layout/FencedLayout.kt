/*
 * Lays out a fenced math node as a left parenthesis, the body and a right parenthesis on one
 * shared baseline, or as the body alone when the delimiters are hidden. The body and both
 * parentheses go through the supplied layout callback with the same context. The returned box's
 * draw lambda places each child box at offsets fixed here. A left margin of 1.5 times the font
 * size in pixels is reserved in both forms.
 */
package accent.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import kotlin.math.max
import kotlin.reflect.KClass

internal class FencedLayout : NodeLayout {
    private val supportedNodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.FencedNode::class
    )

    override val nodeTypes: Set<KClass<out MathNode>> get() = supportedNodeTypes

    override fun layout(
        node: MathNode,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layout: (MathNode, RenderContext) -> LayoutBox,
        layoutNodes: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        val fn = node as MathNode.FencedNode
        // A hidden fence around an empty body takes no space at all, not even the left margin.
        if (fn.hidesDelimiters && fn.body.children.isEmpty()) {
            return LayoutBox(0f, 0f, 0f) { _, _, _ -> }
        }

        val bodyBox = layout(fn.body, context)
        // The padding goes only before the content, never after it: a font size of 16 px gives 24
        // px of leading space.
        val padding = with(density) { context.fontSize.toPx() } * 1.5f

        if (fn.hidesDelimiters) {
            return LayoutBox(
                padding + bodyBox.width,
                bodyBox.height,
                bodyBox.baseline
            ) { canvas, x, y ->
                bodyBox.draw(canvas, x + padding, y)
            }
        }

        val leftBracket = layout(MathNode.SymbolNode("("), context)
        val rightBracket = layout(MathNode.SymbolNode(")"), context)

        // The row's ascent is the largest baseline and its descent is the largest height below a
        // baseline. For a body with baseline 20 and height 30 beside brackets with baseline 15 and
        // height 20, that gives ascent 20, descent 10 and total height 30.
        val maxBaseline = max(
            leftBracket.baseline,
            max(bodyBox.baseline, rightBracket.baseline)
        )
        val maxDescent = max(
            leftBracket.height - leftBracket.baseline,
            max(bodyBox.height - bodyBox.baseline, rightBracket.height - rightBracket.baseline)
        )

        return LayoutBox(
            padding + leftBracket.width + bodyBox.width + rightBracket.width,
            maxBaseline + maxDescent,
            maxBaseline
        ) { canvas, x, y ->
            leftBracket.draw(canvas, x + padding, y + maxBaseline - leftBracket.baseline)
            // Each child is pushed down by the shared baseline minus its own baseline, so that all
            // baselines line up.
            bodyBox.draw(canvas, x + padding + leftBracket.width, y + maxBaseline - bodyBox.baseline)
            rightBracket.draw(
                canvas,
                x + padding + leftBracket.width + bodyBox.width,
                y + maxBaseline - rightBracket.baseline
            )
        }
    }
}
