/*
 * Builds a radical sign. The radicand is laid out in the current context and the optional index in
 * a script-script context. The rule thickness and the radicand-to-bar gap come from the math font
 * provider, or else from fractions of the font size; their sum with the radicand height is the
 * minimum height for the √ glyph. composeRadical then draws the index, sign, bar and radicand in
 * that order.
 */
package accent.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import app.math.render.MathStyle
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import androidx.compose.ui.text.TextMeasurer
import obrelix.MathGlyphs
import kotlin.reflect.KClass

/**
 * Layout strategy for [MathNode.RadicalNode] (√).
 *
 * Lays out the radicand, and the optional index in script-script style,
 * then composes the radical sign with a horizontal bar above the radicand.
 */
class RadicalLayout : NodeLayout {

    override val nodeTypes: Set<KClass<out MathNode>> = setOf(MathNode.RadicalNode::class)

    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox {
        node as MathNode.RadicalNode

        val fontSizeSp = ctx.fontSize
        // The script-script scale is divided by the current style's scale, so the index size is
        // set relative to the current font size rather than to a fixed base size.
        val scriptScale = MathStyle.SCRIPT_SCRIPT.scale / ctx.mathStyle.scale
        val scriptFontSize = fontSizeSp * scriptScale
        val indexCtx = ctx.copy(
            fontSize = scriptFontSize,
            mathStyle = MathStyle.SCRIPT_SCRIPT,
        )

        val radicandBox = layoutList(listOf(node.radicand), ctx)
        val indexBox = node.index?.let { layoutList(listOf(it), indexCtx) }

        val fontSizePx = with(density) { fontSizeSp.toPx() }

        // Rule thickness from the math font, or a fraction of the font size
        val ruleThickness = ctx.mathFontProvider?.getBaseWidth(fontSizePx)
            ?: (0.04f * fontSizePx)

        // Gap between the radicand and the bar
        val verticalGap = if (ctx.mathStyle == MathStyle.DISPLAY) {
            // Display style gets the larger clearance. Without a provider at 20px, the rule is
            // 0.04·20 = 0.8, so the gap is 0.8 + 20·0.431/4 ≈ 2.96px here, against 0.8·1.25 =
            // 1.0px in other styles.
            ctx.mathFontProvider?.getFractionWidth(fontSizePx)
                ?: (ruleThickness + fontSizePx * 0.431f / 4f)
        } else {
            ctx.mathFontProvider?.getBoxWidth(fontSizePx)
                ?: (ruleThickness * 1.25f)
        }

        val radicandHeight = radicandBox.height
        // The glyph must span bar, gap and radicand: a radicand of 18px, a gap of 1px and a rule
        // of 0.8px ask for at least 19.8px.
        val minSymbolHeight = radicandHeight + verticalGap + ruleThickness

        val symbolBox = MathGlyphs.layoutString("√", ctx, layoutContext, minSymbolHeight, density)

        return composeRadical(
            symbolBox, radicandBox, indexBox, ruleThickness, fontSizePx, ctx, minSymbolHeight,
        )
    }

    private fun composeRadical(
        symbolBox: LayoutBox,
        radicandBox: LayoutBox,
        indexBox: LayoutBox?,
        ruleThickness: Float,
        fontSizePx: Float,
        ctx: RenderContext,
        minSymbolHeight: Float,
    ): LayoutBox {
        // The height is the taller of the request and the glyph actually returned, and the shorter
        // item is pushed down so that sign and radicand end at the same bottom.
        val symbolHeight = maxOf(minSymbolHeight, symbolBox.height)
        val symbolOffset = symbolHeight - symbolBox.height
        val radicandOffset = symbolHeight - radicandBox.height

        val indexOffsetX = maxOf(0f, symbolBox.width * 0.5f - (indexBox?.width ?: 0f))
        // The index rises to 30% of the sign height. A 22px sign with a 9px index gives 6.6 − 9 =
        // −2.4, so every other part is drawn 2.4px lower and the index top lands at y.
        val indexOffsetY = symbolHeight * 0.3f - (indexBox?.height ?: 0f)
        val indexOffsetYMoved = maxOf(0f, -indexOffsetY)

        val barLeftOffset = symbolBox.width + fontSizePx * 0.08f
        val barWidth = barLeftOffset + radicandBox.width + fontSizePx * 0.05f

        // Depth is measured from the box top down to the radicand's baseline, so the radical keeps
        // the radicand's baseline.
        val height = symbolHeight + indexOffsetYMoved
        val depth = indexOffsetYMoved + radicandOffset + radicandBox.depth

        return LayoutBox(
            width = barWidth,
            height = height,
            baseline = depth,
        ) { canvas, x, y ->
            if (indexBox != null) {
                indexBox.draw(canvas, x + indexOffsetX, y + indexOffsetYMoved + indexOffsetY)
            }

            symbolBox.draw(canvas, x, y + indexOffsetYMoved + symbolOffset)

            // Vinculum bar
            // Starts 0.02 em left of the sign's right edge so the bar and sign overlap.
            val barXStart = x + symbolBox.width - fontSizePx * 0.02f
            val barXEnd = x + barWidth
            val surdBottom = y + indexOffsetYMoved + symbolOffset
            canvas.drawLine(ctx.color, Offset(barXStart, surdBottom), Offset(barXEnd, surdBottom), ruleThickness)

            // The radicand starts 0.08 em past the sign, and barWidth already includes the 0.05 em
            // of bar beyond its right edge.
            radicandBox.draw(canvas, x + barLeftOffset, y + indexOffsetYMoved + radicandOffset)
        }
    }
}
