package accent.layout

import androidx.compose.ui.unit.Density
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import androidx.compose.ui.text.TextMeasurer
import kotlin.reflect.KClass

/**
 * Per-node layout adapter that converts a specific AST node type into a [LayoutBox].
 *
 * Each implementation declares which node types it handles via [nodeTypes], and
 * matching nodes are passed to [layout].
 *
 * Implementations receive callbacks for recursive child layout so they can compose
 * sub-expressions.
 */
interface NodeLayout {
    /** The set of [MathNode] subclasses this adapter handles. */
    val nodeTypes: Set<kotlin.reflect.KClass<out MathNode>>

    /**
     * Lay out the given [node] into a [LayoutBox].
     *
     * @param node       the AST node to lay out
     * @param ctx        render context with font, color, and style parameters
     * @param layoutContext passed on to glyph layout
     * @param density    display density
     * @param layoutNode callback to lay out a child node
     * @param layoutList callback to lay out a list of nodes as a sequence
     * @return the computed layout box
     */
    fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox
}
