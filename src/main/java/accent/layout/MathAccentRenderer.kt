/*
 * Lays out an accent node as one LayoutBox whose draw lambda paints the accent glyph plus optional
 * over and under parts. layout picks the glyph text and font bytes, measures the glyph once at the
 * accent style to read its height, may enlarge it, then measures and resolves metrics again and
 * wraps the result in a box drawn by drawStretchedAccent. The over and under children are laid out
 * at script size and passed either to layoutAccentNode, which puts them to the right of the accent
 * like superscript and subscript, or to layoutWithLaps, which stacks them centred above and below;
 * shouldPlaceAbove chooses the path. All offsets are computed during layout and captured in the
 * draw lambdas, so drawing only replays them.
 */
package accent.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.math.render.MathStyle
import app.math.render.MathStyles
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import math.metrics.FontMetrics
import math.metrics.FontVariant
import app.math.node.MathNode
import app.math.node.MathNode.AccentNode
import app.math.node.MathNode.GroupNode2
import app.math.node.MathNode.OverflowNode
import obrelix.BaselineOffset
import obrelix.FontResolver
import obrelix.GlyphKind
import obrelix.GlyphMetrics
import obrelix.GlyphResolver
import obrelix.MathAttributeParser
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.reflect.KClass

/**
 * Lays out [AccentNode]s: the accent glyph, stretched vertically in display style for
 * integral-like bases, with its over and under parts either stacked as limits or centred
 * above and below with lap ([OverflowNode]) offsets.
 */
class MathAccentRenderer : NodeLayout {
    override val nodeTypes: Set<KClass<out MathNode>> = setOf(
        AccentNode::class
    )

    override fun layout(
        node: MathNode,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutChild: (MathNode, RenderContext) -> LayoutBox,
        layoutChildren: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // The cast throws ClassCastException for any other node type; nodeTypes lists only
        // AccentNode.
        val accent = node as AccentNode
        val accentBase = MathAttributeParser.operatorGlyph(accent.base)
        // A plain substring test, so any base text containing "int" counts as integral-like.
        val italicBase = accent.base.contains("int")
        // plainMo holds only when operatorGlyph returned the base text unchanged and every
        // character is a letter; largeMo is its negation, so exactly one of the two is true.
        val plainMo = accentBase == accent.base && accentBase.all { it.isLetter() }
        val largeMo = !plainMo
        val shouldOverWithText = shouldPlaceAbove(accent, context)
        // Script-size context shared by the over and under children and by the lap measurements.
        val superSubContext = MathStyles.withScriptSize(context)

        val metricsProvider = context.mathFontProvider
        val accentStyle = styleForAccent(context, plainMo, largeMo)
        val accentText = layoutContext.measure(
            AnnotatedString(accentBase),
            MathStyles.getTextStyle(accentStyle)
        )
        // Raw font bytes for glyph metrics: plain letters use the main font or the provider's
        // roman data, large operators the size2 font in display style and size1 otherwise; a null
        // result sends metrics to GlyphResolver.fallback.
        val fontData = when {
            plainMo -> context.fontFamilies?.mainBytes
                ?: metricsProvider?.getFontData(FontVariant.ROMAN)
            largeMo && context.mathStyle == MathStyle.DISPLAY -> context.fontFamilies?.size2Bytes
            largeMo -> context.fontFamilies?.size1Bytes
            else -> metricsProvider?.getFontData(FontVariant.LARGE_OPERATOR)
                ?: context.fontFamilies?.mainBytes
        }
        val baseFontSize = with(density) { accentStyle.fontSize.toPx() }
        val fontKind = if (plainMo) GlyphKind.TEXT else GlyphKind.EXTENSION
        val weight = accentStyle.fontWeight?.weight ?: FontWeight.Normal.weight
        // First-pass metrics at the unscaled size; only their height is read, to compare against
        // the display hint.
        var accentMetrics = fontData?.let { bytes ->
            GlyphResolver.resolve(accentBase, baseFontSize, bytes, accentText.firstBaseline, weight)
        } ?: GlyphResolver.fallback(accentText, fontKind)

        var verticalScale = 1f

        // The hint applies only to integral-like plain-letter bases in display style.
        val hint = if (italicBase && context.mathStyle == MathStyle.DISPLAY && !largeMo) {
            context.layoutHints.bigOpHeightHint
        } else {
            null
        }
        // Targets 5% above the hint: with hint 20 and glyph height 10, verticalScale becomes 21 /
        // 10 = 2.1; a zero or negative height leaves it at 1.
        if (hint != null) {
            val base = accentMetrics.height
            if (base > 0f && hint * 1.05f > base) {
                verticalScale = hint * 1.05f / base
            }
        }
        // Under the same condition the stretch is at least 1.5, even with no hint or an already
        // tall glyph.
        if (italicBase && context.mathStyle == MathStyle.DISPLAY && !largeMo) {
            verticalScale = verticalScale.coerceAtLeast(1.5f)
        }

        // Half of the stretch goes into the font size, the rest into vertical scaling
        val contentScale: Float
        val contentShrink: Float
        // Square-root split: verticalScale 2.25 gives contentScale 1.5 and contentShrink 1.5,
        // whose product restores 2.25.
        if (verticalScale > 1f && italicBase) {
            contentScale = verticalScale.pow(0.5f)
            contentShrink = verticalScale / contentScale
        } else {
            contentScale = 1f
            contentShrink = 1f
        }

        // The font size grows by contentScale and the weight is rescaled from normal weight by the
        // same factor.
        val layoutAccentStyle = if (contentScale > 1f) {
            MathStyles.scaleRelative(accentStyle, contentScale).copy(
                fontWeight = FontResolver.scaleWeight(FontWeight.Normal.weight, contentScale)
            )
        } else {
            accentStyle
        }
        // Re-measured at the enlarged style; this layout, not accentText, is the one drawn.
        val contentText = layoutContext.measure(
            AnnotatedString(accentBase),
            MathStyles.getTextStyle(layoutAccentStyle)
        )
        val layoutFontSize = with(density) { layoutAccentStyle.fontSize.toPx() }
        val layoutWeight = layoutAccentStyle.fontWeight?.weight ?: FontWeight.Normal.weight
        // Resolved again at the new size so height, depth and shift match contentText.
        accentMetrics = fontData?.let { bytes ->
            GlyphResolver.resolve(
                accentBase, layoutFontSize, bytes, contentText.firstBaseline, layoutWeight
            )
        } ?: GlyphResolver.fallback(contentText, fontKind)

        val textWidth = contentText.size.width.toFloat()
        // Height and depth grow by contentShrink, the share of the stretch that
        // drawStretchedAccent applies as a vertical scale.
        val accentHeight = accentMetrics.height * contentShrink
        val accentGlyphOffset = accentMetrics.shift
        val accentDepth = accentMetrics.depth * contentShrink

        // Italic correction only for large integral-like glyphs, a fraction of the layout font
        // size; it widens the box and later pulls the subscript left in layoutAccentNode.
        val accentItalic =
            if (largeMo && italicBase) layoutFontSize * FontMetrics.getFractionSpacing(
                context.mathStyle == MathStyle.DISPLAY
            ) else 0f

        // The box baseline field receives the scaled glyph depth; the draw lambda captures
        // contentShrink so drawing repeats the same vertical scale.
        val accentBox = LayoutBox(
            width = textWidth + accentItalic,
            height = accentHeight,
            baseline = accentDepth,
            italic = accentItalic,
            draw = { canvas, x, y -> drawStretchedAccent(contentShrink, accentHeight, contentText, accentGlyphOffset, textWidth, accentMetrics, canvas, x, y) }
        )

        // Each child is laid out as a one-element list in script context; an absent over or under
        // gives a null box.
        val overBox = accent.over?.let { layoutChildren(listOf(it), superSubContext) }
        val underBox = accent.under?.let { layoutChildren(listOf(it), superSubContext) }

        return if (shouldOverWithText) {
            layoutAccentNode(context, density, layoutContext, accentBox, overBox, underBox, italicBase, plainMo)
        } else {
            // Lap widths are measured by laying out the overflow children again, separately from
            // overBox and underBox.
            layoutWithLaps(
                context,
                density,
                accentBox,
                overBox,
                underBox,
                lapOverflowOf(accent.under, superSubContext, layoutChildren),
                lapOverflowOf(accent.over, superSubContext, layoutChildren)
            )
        }
    }

    /**
     * AUTO keeps the side placement unless the accent is stretchy and the style is display.
     */
    private fun shouldPlaceAbove(node: AccentNode, context: RenderContext): Boolean {
        return when (node.position) {
            AccentNode.Position.ALWAYS -> true
            AccentNode.Position.NEVER -> false
            AccentNode.Position.AUTO -> !node.stretchy || context.mathStyle != MathStyle.DISPLAY
        }
    }

    /**
     * Returns the context with the font family used for the accent glyph,
     * normal weight and normal style.
     */
    private fun styleForAccent(
        context: RenderContext,
        plainMo: Boolean,
        largeMo: Boolean
    ): RenderContext {
        val variant = if (plainMo) FontVariant.ROMAN else FontVariant.LARGE_OPERATOR
        // Large operators take the size2 or size1 family by style, plain letters the provider's
        // roman font; a null falls back to the main family and then to the context's own family.
        val fontFamily = when {
            largeMo && context.mathStyle == MathStyle.DISPLAY -> context.fontFamilies?.size2
            largeMo -> context.fontFamilies?.size1
            else -> context.mathFontProvider?.getFont(variant)
        } ?: context.fontFamilies?.main ?: context.fontFamily

        return context.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Normal,
            fontStyle = FontStyle.Normal
        )
    }

    private data class LapOverflow(val contentWidth: Float, val alignment: OverflowNode.Alignment)

    /**
     * Yields the measured width and alignment when the node is an OverflowNode or a GroupNode2
     * wrapping exactly one; anything else, null included, yields null so no lap widening happens.
     */
    private fun lapOverflowOf(
        node: MathNode?,
        context: RenderContext,
        layoutChildren: (List<MathNode>, RenderContext) -> LayoutBox
    ): LapOverflow? {
        return when (node) {
            is OverflowNode -> {
                val box = layoutChildren(node.children, context)
                LapOverflow(box.width, node.alignment)
            }
            is GroupNode2 -> {
                if (node.children.size == 1 && node.children[0] is OverflowNode) {
                    val child = node.children[0] as OverflowNode
                    val box = layoutChildren(child.children, context)
                    LapOverflow(box.width, child.alignment)
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Returns start and end x of the lap content; a null overflow gives 0 to 0, which leaves the
     * bounds in layoutWithLaps unchanged because they are already clamped to 0 and stackWidth.
     */
    private fun lapOffsets(overflow: LapOverflow?, width: Float): Pair<Float, Float> {
        if (overflow == null) return 0f to 0f
        return when (overflow.alignment) {
            // width is the anchor x. With anchor 10 and content 6, CENTER spans 7..13, RIGHT (llap)
            // spans 4..10 and LEFT (rlap) spans 10..16.
            OverflowNode.Alignment.CENTER -> (width - overflow.contentWidth / 2f) to (width + overflow.contentWidth / 2f)
            OverflowNode.Alignment.RIGHT -> (width - overflow.contentWidth) to width
            OverflowNode.Alignment.LEFT -> width to (width + overflow.contentWidth)
        }
    }

    /**
     * Places over and under to the right of the accent like superscript and subscript. Y values
     * stay relative to the accent baseline, negative upward, until accentContentY shifts them so
     * the box top is 0.
     */
    private fun layoutAccentNode(
        context: RenderContext,
        density: Density,
        layoutContext: TextMeasurer,
        accent: LayoutBox,
        over: LayoutBox?,
        under: LayoutBox?,
        italicBase: Boolean,
        plainMo: Boolean
    ): LayoutBox {
        val axis = BaselineOffset.compute(density, context, layoutContext)
        val fontSize = with(density) { context.fontSize.toPx() }

        // For integral-like bases the stretch width is 22% of the font size and accentSkew centres
        // the accent in it: font size 20 and accent width 3 give 4.4 and skew 0.7; a wider accent
        // gets skew 0 and keeps its own width.
        val accentStretchWidth = if (italicBase) fontSize * 0.22f else accent.width
        val accentSkew = if (italicBase) {
            max(0f, (accentStretchWidth - accent.width) / 2f)
        } else {
            0f
        }

        val stretchWidth = if (accentSkew == 0f) accent.width else accentStretchWidth
        val accentHeight = accent.height
        // Plain letters hang their depth below the baseline; other glyphs are centred vertically
        // on the math axis from BaselineOffset.
        val accentY = if (plainMo) -accent.depth else -axis - accentHeight / 2f
        val accentBottomY = accentY + accentHeight

        // Scripts are nudged 1dp right only for large operators that are not integral-like.
        val accentAdj = when {
            italicBase -> 0f
            plainMo -> 0f
            else -> with(density) { 1.dp.toPx() }
        }
        val supX = stretchWidth + accentAdj
        val accentCenter = stretchWidth
        // The subscript start moves left by the italic correction but never below x = 0:
        // stretchWidth 10 and italic 2 give 8.
        val adjCenter = (accentCenter - accent.italic).coerceAtLeast(0f)
        val subX = adjCenter + accentAdj

        val metricsProvider = context.mathFontProvider
        val scriptFontSize = with(density) { MathStyles.withScriptSize(context).fontSize.toPx() }
        // Kerning and italic correction are taken at script size and only for the scripts present.
        val superKern = if (over != null) {
            metricsProvider?.getKerning(scriptFontSize) ?: 0f
        } else {
            0f
        }
        val subKern = if (under != null) {
            metricsProvider?.getItalicCorrection(scriptFontSize) ?: 0f
        } else {
            0f
        }

        val skew = metricsProvider?.getSkewWidth(fontSize) ?: fontSize * 0.05f
        val accentW = metricsProvider?.getAccentWidth(fontSize) ?: fontSize * 0.431f
        // supY is the superscript raise, positive upward, and subY the subscript drop, positive
        // downward, starting from the accent top and bottom.
        var supY = -accentY - superKern
        var subY = accentY + accentHeight + subKern

        if (over != null) {
            val overMin = metricsProvider?.getLargeStyledWidth(
                fontSize,
                context.mathStyle == MathStyle.DISPLAY,
                false
            ) ?: fontSize * 0.363f
            // The raise is at least the provider minimum and the over part's height above its
            // depth plus a quarter of accentW.
            supY = max(supY, max(overMin, over.height - over.depth + 0.25f * accentW))
        }

        if (under != null) {
            val subMinimum = metricsProvider?.getSubStyledWidth(fontSize, over != null) ?: fontSize * 0.15f
            subY = if (over != null) {
                max(subY, subMinimum)
            } else {
                // With only an under part, its depth minus 0.8 accentW is a further floor; with
                // both parts the gap check below governs instead.
                max(subY, max(subMinimum, under.depth - 0.8f * accentW))
            }
        }

        if (over != null && under != null) {
            val accBaseHeight = over.height - over.depth
            val bigSpacing = metricsProvider?.getBigSpacing(fontSize) ?: fontSize * 0.16f
            // Gap between the two scripts: supY 10, accBaseHeight 6, under depth 3, subY 5 give 10
            // - 6 - (3 - 5) = 6; with bigSpacing 8 subY becomes 7, and accentW 8 gives delta 6.4 -
            // 4 = 2.4, so supY 12.4 and subY 4.6.
            val currentGap = supY - accBaseHeight - (under.depth - subY)
            if (currentGap < bigSpacing) {
                subY += bigSpacing - currentGap
                val delta = 0.8f * accentW - (supY - accBaseHeight)
                if (delta > 0) {
                    supY += delta
                    subY -= delta
                }
            }
        }

        // Drawing offsets of the over and under parts relative to the accent baseline
        val overY = if (over != null) -supY - over.depth else accentY
        val underY = if (under != null) subY - under.depth else accentBottomY

        // accentContentY = -accentTopY moves the higher of over top and accent top to 0 and also
        // serves as the box baseline.
        val accentTopY = min(overY, accentY)
        val baseBottomY = max(if (under != null) underY + under.height else accentBottomY, accentBottomY) - accentTopY
        val accentContentY = -accentTopY
        val superWidth = supX + (over?.width ?: 0f)
        val subWidth = subX + (under?.width ?: 0f)
        // Width covers the accent region with 10% extra or the farther script end, whichever is
        // larger, plus skew padding when any script exists.
        val stackWidth = max(max(stretchWidth, accentSkew + accent.width) * 1.10f, max(superWidth, subWidth))
        val paddedWidth = stackWidth + (if (over != null || under != null) skew else 0f)

        return LayoutBox(
            width = paddedWidth,
            height = baseBottomY,
            baseline = accentContentY,
            draw = { canvas, x, y -> drawStackedLayers(accent, accentSkew, accentContentY, accentY, over, supX, overY, under, subX, underY, canvas, x, y) }
        )
    }

    /**
     * Stacks over, accent and under vertically, each centred in stackWidth; lap overflows only
     * widen the box and shift all drawing right by paddedStart.
     */
    private fun layoutWithLaps(
        context: RenderContext,
        density: Density,
        accent: LayoutBox,
        over: LayoutBox?,
        under: LayoutBox?,
        underOverflow: LapOverflow?,
        overOverflow: LapOverflow?
    ): LayoutBox {
        val fontSize = with(density) { context.fontSize.toPx() }
        val metricsProvider = context.mathFontProvider

        // Fallback shifts: supShift is at least 0.111 em and grows when the over part's height
        // minus depth is under 0.2 em; subShift works the same way with 0.166 em and 0.6 em
        // against the under depth.
        val supShift = if (over != null) {
            metricsProvider?.getSupShift(fontSize, over.height - over.depth)
                ?: max(fontSize * 0.111f, (fontSize * 0.2f - (over.height - over.depth)))
        } else {
            0f
        }
        val subShift = if (under != null) {
            metricsProvider?.getSubShift(fontSize, under.depth)
                ?: max(fontSize * 0.166f, (fontSize * 0.6f - under.depth))
        } else {
            0f
        }

        val stackWidth = max(accent.width, max(over?.width ?: 0f, under?.width ?: 0f))
        val centerX = stackWidth / 2f
        val (underStart, underEnd) = lapOffsets(underOverflow, centerX)
        val (overStart, overEnd) = lapOffsets(overOverflow, centerX)
        // Laps may extend left of 0, so everything shifts right by paddedStart. With stackWidth 10
        // and a RIGHT lap of 8, the lap spans -3..5, paddedStart is 3 and the width is 13.
        val startX = min(0f, min(underStart, overStart))
        val endX = max(stackWidth, max(underEnd, overEnd))
        val paddedStart = if (startX < 0f) -startX else 0f
        val paddedWidth = endX + paddedStart

        val overHeight = over?.height ?: 0f
        // Top-down order: over at 0, the accent after the over height plus supShift, the under
        // part after the accent height plus subShift.
        val accentY = overHeight + supShift
        val subY = accentY + accent.height + subShift

        val height = subY + (under?.height ?: 0f)

        // The baseline is the accent top plus its depth; the over part is drawn at y 0, the box
        // top.
        return LayoutBox(
            width = paddedWidth,
            height = height,
            baseline = accentY + accent.depth,
            draw = { canvas, x, y -> drawCenteredLayers(accent, paddedStart, stackWidth, accentY, over, 0f, under, subY, canvas, x, y) }
        )
    }

    /**
     * When constrainFactor exceeds 1 the glyph, measured at the enlarged font, is scaled
     * vertically so its drawn height equals height, which is metrics.height times the factor.
     */
    private fun drawStretchedAccent(
        constrainFactor: Float,
        height: Float,
        accentText: TextLayoutResult,
        offset: Float,
        textWidth: Float,
        metrics: GlyphMetrics,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        if (constrainFactor > 1f) {
            val middle = y + height / 2f
            // Scale vertically around the centre of the glyph
            canvas.withTransform({
                val centerX = x + textWidth / 2f
                scale(1f, constrainFactor, Offset(centerX, middle))
            }) {
                // Centres the unscaled glyph height on middle so the scale spreads it evenly up
                // and down; offset removes the glyph shift reported by GlyphResolver.
                val startTextY = middle - metrics.height / 2f - offset
                drawText(accentText, topLeft = Offset(x, startTextY))
            }
        } else {
            canvas.drawText(accentText, topLeft = Offset(x, y - offset))
        }
    }

    /**
     * accentY is the content offset that brings the block top to 0; accentDy, supY and subY are
     * relative to the accent baseline and are each added to it.
     */
    private fun drawStackedLayers(
        accentBox: LayoutBox,
        accentX: Float,
        accentY: Float,
        accentDy: Float,
        over: LayoutBox?,
        supX: Float,
        supY: Float,
        under: LayoutBox?,
        subX: Float,
        subY: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        accentBox.draw(canvas, x + accentX, y + accentY + accentDy)
        over?.draw(canvas, x + supX, y + accentY + supY)
        under?.draw(canvas, x + subX, y + accentY + subY)
    }

    /**
     * Every part is centred horizontally in stackWidth, starting at accentX, the lap padding; only
     * the y positions differ.
     */
    private fun drawCenteredLayers(
        accent: LayoutBox,
        accentX: Float,
        stackWidth: Float,
        accentY: Float,
        over: LayoutBox?,
        supY: Float,
        under: LayoutBox?,
        subY: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        accent.draw(canvas, x + accentX + (stackWidth - accent.width) / 2, y + accentY)
        over?.let { it.draw(canvas, x + accentX + (stackWidth - it.width) / 2, y + supY) }
        under?.let { it.draw(canvas, x + accentX + (stackWidth - it.width) / 2, y + subY) }
    }
}
