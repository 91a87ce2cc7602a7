/*
 * Lays out an over/under node as its content flanked by optional left and right delimiter strings,
 * and a text node as one glyph at a size step. For an over/under node, the content's reach around
 * the axis picks a size step, and scaled text children are laid out again at that step. The
 * delimiters are then laid out at a size recomputed from the final content. Every glyph and
 * delimiter box is centred on the axis, which sits the baseline offset above the baseline, and one
 * helper draws the row on a shared baseline.
 */
package accent.layout

import androidx.compose.ui.graphics.drawscope.DrawScope
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import app.math.node.MathNode
import kotlin.reflect.KClass
import obrelix.BaselineOffset
import obrelix.FontResolver
import obrelix.MathGlyphs

class ScriptLayout : NodeLayout {

    override val nodeTypes: Set<KClass<out MathNode>> =
        setOf(MathNode.OverUnderNode::class, MathNode.TextNode::class)

    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        if (node is MathNode.OverUnderNode) return layoutOverUnder(node, ctx, layoutContext, density, layoutList)
        if (node is MathNode.TextNode) return layoutGlyph(node, ctx, layoutContext, density)
        throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
    }

    private fun layoutOverUnder(
        overUnder: MathNode.OverUnderNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        val fontSize = with(density) { ctx.fontSize.toPx() }
        val baselineShift = BaselineOffset.compute(density, ctx, layoutContext)

        val childBox = layoutList(overUnder.children, ctx)

        // Size needed for a delimiter that covers the box symmetrically around the axis
        fun calcShift(box: LayoutBox): Float {
            val depth = box.height - box.baseline
            // The axis sits baselineShift above the baseline, so these two values are the box's
            // reach above and below it. The larger reach, doubled, sets a symmetric size; for
            // example, centered 20 and fontSize 16 give max(36.04, 32) = 36.04.
            val centered = maxOf(box.baseline - baselineShift, depth + baselineShift)
            return maxOf(centered * 2f * 0.901f, centered * 2f - fontSize * 0.5f)
        }
        val initShift = calcShift(childBox)

        // Snaps the needed size to the first step it fits. For example, with fontSize 16, an
        // initShift of 22 exceeds 16 and 19.2 but fits within 28.8, so the step is 1.8.
        val scale = when {
            initShift <= fontSize -> 1f
            initShift <= fontSize * 1.2f -> 1.2f
            initShift <= fontSize * 1.8f -> 1.8f
            initShift <= fontSize * 2.4f -> 2.4f
            else -> 3f
        }

        // Scaled text children are laid out again at the chosen size step
        val contentBox = if (overUnder.children.any { it is MathNode.TextNode && it.isScaled }) {
            layoutList(overUnder.children.map {
                // Each copy carries the chosen step as its scale, and layoutGlyph uses that scale
                // for both the stretchy size and the font choice. isScaled is cleared on the copy.
                if (it is MathNode.TextNode && it.isScaled) it.copy(scale = scale, isScaled = false) else it
            }, ctx)
        } else {
            childBox
        }

        // This is recomputed because the re-laid content can reach further than the first pass
        // did. The delimiters use this value as their font size.
        val shift = calcShift(contentBox)

        fun withBaseline(b: LayoutBox): LayoutBox {
            return LayoutBox(b.width, b.height, b.height / 2f + baselineShift, draw = b.draw)
        }

        // An empty string yields no box, and the sums below then count it as zero width, baseline
        // and depth.
        val leftBox = if (overUnder.leftText.isNotEmpty()) {
            withBaseline(MathGlyphs.layoutString(overUnder.leftText, ctx, layoutContext, shift, density))
        } else null

        val rightBox = if (overUnder.rightText.isNotEmpty()) {
            withBaseline(MathGlyphs.layoutString(overUnder.rightText, ctx, layoutContext, shift, density))
        } else null

        val resWidth = (leftBox?.width ?: 0f) + contentBox.width + (rightBox?.width ?: 0f)
        val resBaseline = maxOf(contentBox.baseline, maxOf(leftBox?.baseline ?: 0f, rightBox?.baseline ?: 0f))
        // This is the content's depth below its baseline. The height is the greatest baseline plus
        // the deepest depth among the three boxes.
        val aboveBaseline = contentBox.height - contentBox.baseline
        val leftBelow = leftBox?.let { it.height - it.baseline } ?: 0f
        val rightBelow = rightBox?.let { it.height - it.baseline } ?: 0f
        val resHeight = resBaseline + maxOf(aboveBaseline, maxOf(leftBelow, rightBelow))

        fun draw(canvas: DrawScope, x: Float, y: Float) {
            drawRow(leftBox, resBaseline, contentBox, rightBox, canvas, x, y)
        }

        return LayoutBox(resWidth, resHeight, resBaseline, draw = ::draw)
    }

    private fun layoutGlyph(
        textNode: MathNode.TextNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density
    ): LayoutBox {
        val ch = textNode.text
        val scaleVal = textNode.scale

        val fontSize = with(density) { ctx.fontSize.toPx() }
        val baselineShift = BaselineOffset.compute(density, ctx, layoutContext)

        // The stretchy layout at the scaled size takes precedence, and the sized-font fallback
        // runs only when it returns null.
        val direct = MathGlyphs.layoutStretchy(ch, ctx, layoutContext, fontSize * scaleVal, density)
        if (direct != null) {
            val frac = direct.height / 2f
            return LayoutBox(direct.width, direct.height, frac + baselineShift, draw = direct.draw)
        }

        val resolvedChar = FontResolver.alternateChar(ch, ctx.fontFamilies)
        val family = FontResolver.fontFor(ctx.fontFamilies, scaleVal)
        val scaledCtx = ctx.copy(
            fontWeight = FontWeight.Normal,
            fontStyle = FontStyle.Normal,
            fontFamily = family ?: ctx.fontFamily
        )
        // Pick the font data for the size step
        val fontBytes = when {
            scaleVal <= 1f -> ctx.fontFamilies?.mainBytes
            scaleVal <= 1.2f -> ctx.fontFamilies?.size1Bytes
            scaleVal <= 1.8f -> ctx.fontFamilies?.size2Bytes
            scaleVal <= 2.4f -> ctx.fontFamilies?.size3Bytes
            else -> ctx.fontFamilies?.size4Bytes
        }

        val box = MathGlyphs.layoutGlyph(resolvedChar, scaledCtx, layoutContext, fontBytes, density)
        val frac = box.height / 2f
        return LayoutBox(box.width, box.height, frac + baselineShift, draw = box.draw)
    }

    private fun drawRow(
        left: LayoutBox?,
        baseline: Float,
        mid: LayoutBox,
        right: LayoutBox?,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        // Each piece is shifted so its own baseline lands on y + baseline. The x position advances
        // by each width, so the pieces abut with no spacing.
        var cursor = x
        if (left != null) {
            val yLeft = y + baseline - left.baseline
            left.draw(canvas, cursor, yLeft)
            cursor += left.width
        }
        val yMid = y + baseline - mid.baseline
        mid.draw(canvas, cursor, yMid)
        val afterMidX = cursor + mid.width

        if (right != null) {
            val yRight = y + baseline - right.baseline
            right.draw(canvas, afterMidX, yRight)
        }
    }
}
