/*
 * Turns text and fence nodes into SymbolNode layouts. Each replaces its string with the equation
 * numbering's result when numbering exists and returns non-null, then passes a new SymbolNode to
 * layoutNode in the same context. Fence content is also wrapped in parentheses, and any other node
 * type throws IllegalArgumentException.
 */
package accent.layout

import androidx.compose.ui.unit.Density
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import androidx.compose.ui.text.TextMeasurer
import kotlin.reflect.KClass

/**
 * Layout strategy for [MathNode.TextNode2] and [MathNode.FenceNode].
 *
 * Lays out the node's text, looked up in the equation numbering when one is
 * available, as a symbol node; for [MathNode.FenceNode] the text is wrapped
 * in `( )`.
 */
class TextLayout : NodeLayout {

    override val nodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.TextNode2::class,
        MathNode.FenceNode::class,
    )

    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox {
        // A node outside nodeTypes is rejected with an exception naming its class rather than laid
        // out.
        return when (node) {
            is MathNode.TextNode2 -> layoutText(node, ctx, layoutNode)
            is MathNode.FenceNode -> layoutParenthesized(node, ctx, layoutNode)
            else -> throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
        }
    }

    private fun layoutText(
        node: MathNode.TextNode2,
        ctx: RenderContext,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val content = ctx.equationNumbering?.getNumber(node.text) ?: node.text
        return layoutNode(MathNode.SymbolNode(content), ctx)
    }

    private fun layoutParenthesized(
        node: MathNode.FenceNode,
        ctx: RenderContext,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val content = ctx.equationNumbering?.getNumber(node.content) ?: node.content
            // The parentheses wrap the looked-up content, so a numbering result of "3" shows as
            // "(3)" in one symbol string.
            val wrappedText = "(${content})"
        return layoutNode(MathNode.SymbolNode(wrappedText), ctx)
    }
}
