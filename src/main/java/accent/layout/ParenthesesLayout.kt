/*
 * Lays out a fraction node as a numerator stacked over a denominator with no bar, all enclosed in
 * parentheses. Both rows go through the list callback in a display-size context. They are then
 * placed by two baseline shifts, which are pushed apart until the rows clear a minimum gap. Each
 * parenthesis is laid out at a fixed size for the style and centred on an axis raised by the
 * baseline offset. The returned draw function aligns every piece to one common baseline.
 */
package accent.layout

import androidx.compose.ui.graphics.drawscope.DrawScope
import app.math.render.MathStyle
import app.math.render.MathStyles
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.node.MathNode
import kotlin.reflect.KClass
import obrelix.BaselineOffset
import obrelix.MathGlyphs

class ParenthesesLayout : NodeLayout {

    override val nodeTypes: Set<KClass<out MathNode>> =
        setOf(MathNode.FractionNode::class)

    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        val fraction = node as MathNode.FractionNode
        val displayCtx = MathStyles.withDisplaySize(ctx)
        val numBox = layoutList(listOf(fraction.numerator), displayCtx)
        val denBox = layoutList(listOf(fraction.denominator), displayCtx)

        val fontSize = with(density) { ctx.fontSize.toPx() }
        val provider = ctx.mathFontProvider
        // Each fallback applies only when the context has no math font provider. mu is the spacing
        // unit that scales the minimum gap below.
        val mu = provider?.getMediumSpace(fontSize) ?: fontSize * 0.04f
        val isDisplay = ctx.mathStyle == MathStyle.DISPLAY

        var shift1 = provider?.getVariantWidth(fontSize, isDisplay, false) ?: fontSize * (if (isDisplay) 0.677f else 0.444f)
        var shift2 = provider?.getScriptWidth(fontSize, isDisplay) ?: fontSize * (if (isDisplay) 0.686f else 0.345f)
        val minGap = mu * (if (isDisplay) 7f else 3f)

        // Spread the two rows apart evenly until the minimum gap is reached
        val gap = shift1 - (numBox.height - numBox.baseline) - (denBox.baseline - shift2)
        if (gap < minGap) {
            val delta = (minGap - gap) / 2f
            shift1 += delta
            shift2 += delta
        }

        val maxWidth = maxOf(numBox.width, denBox.width)

        val baselineShift = BaselineOffset.compute(density, ctx, layoutContext)
        // Here the reference line sits at 0 and y grows downward, so top is negative and the box
        // baseline is -top.
        val top = minOf(-shift1 - numBox.baseline, shift2 - denBox.baseline)
        val bottom = maxOf(-shift1 + numBox.height - numBox.baseline, shift2 + denBox.height - denBox.baseline)
        val baseline = -top
        val totalHeight = bottom - top

        val parenSize = fontSize * (if (isDisplay) 2.39f else 1.01f)

        // A baseline at half the height plus the offset places the glyph's midpoint that far above
        // the baseline.
        fun withBaseline(b: LayoutBox): LayoutBox {
            val frac = b.height / 2f
            return LayoutBox(b.width, b.height, frac + baselineShift, draw = b.draw)
        }
        val leftParen = withBaseline(MathGlyphs.layoutString("(", ctx, layoutContext, parenSize, density))
        val rightParen = withBaseline(MathGlyphs.layoutString(")", ctx, layoutContext, parenSize, density))

        val finalWidth = leftParen.width + maxWidth + rightParen.width
        val finalBaseline = maxOf(baseline, maxOf(leftParen.baseline, rightParen.baseline))
        val belowBaseline = maxOf(totalHeight - baseline, maxOf(leftParen.height - leftParen.baseline, rightParen.height - rightParen.baseline))
        val finalHeight = finalBaseline + belowBaseline

        fun drawAt(canvas: DrawScope, x: Float, y: Float) {
            leftParen.draw(canvas, x, y + finalBaseline - leftParen.baseline)
            val numXPos = x + leftParen.width + (maxWidth - numBox.width) / 2f
            val denXPos = x + leftParen.width + (maxWidth - denBox.width) / 2f
            numBox.draw(canvas, numXPos, y + finalBaseline - shift1 - numBox.baseline)
            denBox.draw(canvas, denXPos, y + finalBaseline + shift2 - denBox.baseline)
            rightParen.draw(canvas, x + leftParen.width + maxWidth, y + finalBaseline - rightParen.baseline)
        }

        return LayoutBox(finalWidth, finalHeight, finalBaseline, draw = ::drawAt)
    }
}
