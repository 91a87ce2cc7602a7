/*
 * Lays out a math base with an accent mark above or below it and returns a LayoutBox whose draw
 * lambda paints the mark and then the base. The body of a ScriptNode is laid out first through the
 * layoutNodes callback, and its kind then picks one of three paths. Stretchy and strike kinds go
 * to layoutAccentShape, which spans the full base width with a path or lines. Passthrough goes to
 * layoutVectorArrow, which draws a right arrow from lines. The other kinds are drawn as one accent
 * glyph measured with the TextMeasurer. The glyph and vector-arrow paths center the mark on an
 * anchor that the font provider can supply when extractBaseText finds a single character, and they
 * widen the box when the mark sticks out past either side of the base.
 */
package accent.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import app.text.layout.LayoutBox
import math.metrics.FontMetrics
import app.math.node.MathNode
import app.math.node.MathNode.GroupNode2
import app.math.node.MathNode.ScriptNode
import app.math.node.MathNode.ScriptNode.ScriptKind
import app.math.node.MathNode.SpaceNode
import app.math.node.MathNode.SymbolNode
import app.math.render.MathStyles
import app.math.render.RenderContext
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

/**
 * Handles ScriptNode only, and layout casts its node to ScriptNode, so it must be called only with
 * nodes of that type or the cast throws.
 */
class AccentLayout : NodeLayout {

    private val supportedNodeTypes: Set<KClass<out MathNode>> = setOf(
        ScriptNode::class
    )

    /**
     * Backed by a private set, so every read returns the same set.
     */
    override val nodeTypes: Set<KClass<out MathNode>> get() = supportedNodeTypes

    override fun layout(
        node: MathNode,
        rc: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutNodes: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        val script = node as ScriptNode
        // The body is wrapped in a one-element list, so every path below works from one combined
        // base box.
        val base = layoutNodes(listOf(script.body), rc)
        val kind = script.kind

        // Stretchy, strike and Passthrough kinds return early, and any other kind falls through to
        // the single-glyph path below.
        when (kind) {
            ScriptKind.WideHat,
            ScriptKind.RightArrow,
            ScriptKind.LeftArrow,
            ScriptKind.OverLine,
            ScriptKind.UnderLine,
            ScriptKind.WideTilde,
            ScriptKind.WideTildeInverted,
            ScriptKind.WideBreve,
            ScriptKind.WideBreveInverted,
            ScriptKind.WideCheck,
            ScriptKind.LeftRightArrow,
            ScriptKind.LeftArrowWide,
            ScriptKind.RightArrowWide,
            ScriptKind.ArcAbove,
            ScriptKind.ArcBelow,
            ScriptKind.BelowBase,
            ScriptKind.AboveBase,
            ScriptKind.BothBase -> return layoutAccentShape(script, base, rc, density)

            ScriptKind.Passthrough -> return layoutVectorArrow(script.body, base, rc, density)

            else -> Unit
        }

        // Each glyph kind maps to one character that is measured as ordinary text.
        val accentChar = when (kind) {
            ScriptKind.Hat -> "^"
            ScriptKind.Tilde -> "~"
            ScriptKind.Bar -> "ˉ"
            ScriptKind.Dot -> "˙"
            ScriptKind.DoubleDot -> "¨"
            ScriptKind.TripleDot -> "⃛"
            ScriptKind.Grave -> "ˋ"
            ScriptKind.Acute -> "ˊ"
            ScriptKind.Check -> "ˇ"
            ScriptKind.Breve -> "˘"
            ScriptKind.Ring -> "˚"
            else -> ""
        }

        // The mark is set upright and at normal weight in the main family even inside bold or
        // italic text, with rc.fontFamily used when no main family is set.
        val mainFont = rc.fontFamilies?.main ?: rc.fontFamily
        val accentRc = rc.copy(
            fontWeight = FontWeight.Normal,
            fontStyle = FontStyle.Normal,
            fontFamily = mainFont
        )

        val paragraph = layoutContext.measure(
            AnnotatedString(accentChar),
            MathStyles.getTextStyle(accentRc)
        )

        val emPx = with(density) { rc.fontSize.toPx() }
        // The metrics are looked up by the code of the first character and are in em units, so a
        // height of 0.7 at a 20 px em gives 14 px.
        val charMetrics = FontMetrics.verticalMetrics(accentChar.first().code)
        val accentHeight = emPx * charMetrics.height
        val accentDepth = emPx * charMetrics.depth

        val accentTotalHeight = accentHeight + accentDepth
        val accentSize = paragraph.size
        val accentWidth = accentSize.width.toFloat()
        // The box is the glyph's height plus its depth, with the baseline at the glyph height.
        val accent = LayoutBox(
            width = accentWidth,
            height = accentTotalHeight,
            baseline = accentHeight
        ) { canvas: DrawScope, x: Float, y: Float ->
            val paintY = (y + accentHeight) - paragraph.firstBaseline
            canvas.drawText(paragraph, topLeft = Offset(x, paintY))
        }

        // Horizontal anchor for the accent; the font supplies it when the base is a single glyph
        val baseChar = extractBaseText(script.body)
        // Italic correction is removed so the slant overhang does not push the anchor right, and
        // the width is clamped at zero. For example, base width 12 with correction 2 gives 10.
        val centerlineWidth = (base.width - base.italicCorrection).coerceAtLeast(0f)
        // A null or negative reply from the provider falls back to half the centerline width (5 in
        // the example above). A base that is not one character uses half its full width instead
        // (6), italic correction included.
        val centerlineAdvance = if (baseChar != null) {
            rc.mathFontProvider?.getCharHeight(baseChar, emPx, centerlineWidth)
                ?.takeIf { it >= 0f }
                ?: (centerlineWidth / 2f)
        } else {
            base.width / 2f
        }

        // opticalShiftX is the accent's left edge measured from the base's left edge. With base
        // width 10, anchor 5 and accent width 14, the shift is -2, the left extent is -2 and the
        // right extent is max(10, 12) = 12. The total width is then 14, with the base drawn at 2
        // and the accent at 0.
        val opticalShiftX = centerlineAdvance - accent.width / 2f
        val leftExtent = min(0f, opticalShiftX)
        val rightExtent = max(base.width, opticalShiftX + accent.width)
        val totalWidth = rightExtent - leftExtent

        val contentOffsetX = -leftExtent
        val accentOffsetX = opticalShiftX - leftExtent

        // With no font provider this falls back to 0.431 em, for example 8.62 px at a 20 px em.
        // The placer takes this value as the base height, not the measured glyph width.
        val accentBaseHeight = rc.mathFontProvider?.getAccentWidth(emPx) ?: (emPx * 0.431f)
        // The accent's depth is passed as the gap. The result supplies the box's total height and
        // baseline, plus the top offsets accentY and contentY at which the accent and the base are
        // drawn.
        val accentPlacement = place(
            baseHeight = base.baseline,
            baseDepth = base.height - base.baseline,
            accentHeight = accentHeight,
            gap = accentDepth,
            accentBaseHeight = accentBaseHeight
        )

        // The accent is painted before the base, each shifted by the horizontal offsets found
        // above.
        return LayoutBox(totalWidth, accentPlacement.totalHeight, accentPlacement.baseline) { canvas, x, y ->
            accent.draw(canvas, x + accentOffsetX, y + accentPlacement.accentY)
            base.draw(canvas, x + contentOffsetX, y + accentPlacement.contentY)
        }
    }

    // Draws a right-pointing vector arrow above the base
    private fun layoutVectorArrow(
        accentChild: MathNode,
        base: LayoutBox,
        rc: RenderContext,
        density: Density
    ): LayoutBox {
        // The rule is never thinner than 1 dp. At density 2 and a 20 px em, 1 dp is 2 px against
        // 0.8 px, so the rule is 2 px.
        val emPx = with(density) { rc.fontSize.toPx() }
        val ruleThickness = max(with(density) { Dp(1f).toPx() }, emPx * 0.04f)
        val halfRule = ruleThickness / 2f
        // At a 20 px em the hat is 9.42 px wide and 3.2 px tall, each tick spans 2.4 px
        // horizontally, and the gap is 0.8 px.
        val hatWidth = emPx * 0.471f
        val hatHeight = emPx * 0.16f
        val tickLength = emPx * 0.12f
        val gapAboveBase = emPx * 0.04f
        val centerlineWidth = (base.width - base.italicCorrection).coerceAtLeast(0f)
        val baseChar = extractBaseText(accentChild)
        val centerlineAdvance = if (baseChar != null) {
            rc.mathFontProvider?.getCharHeight(baseChar, emPx, centerlineWidth)
                ?.takeIf { it >= 0f }
                ?: (centerlineWidth / 2f)
        } else {
            // Unlike the glyph path, a base that is not one character still centers on the width
            // without italic correction.
            centerlineWidth / 2f
        }
        val hatX = centerlineAdvance - hatWidth / 2f

        // The extents add half a rule beyond each end of the hat. With base width 10, anchor 5 and
        // halfRule 1, hatX is 0.29 and the left extent is -0.71. The total width is then max(10,
        // 10.71) + 0.71 = 11.42.
        val leftExtent = min(0f, hatX - halfRule)
        val totalWidth = max(base.width, hatX + hatWidth + halfRule) - leftExtent
        val leftPad = -leftExtent
        val hatOffsetX = hatX - leftExtent

        // The hat band, gap and rule are stacked above the base, and the baseline moves down by
        // the same amount.
        val height = hatHeight + gapAboveBase + ruleThickness + base.height
        val baseline = hatHeight + gapAboveBase + ruleThickness + base.baseline
        return LayoutBox(totalWidth, height, baseline) { canvas, x, y ->
            val lineY = y + halfRule + hatHeight / 2f
            // The ends are inset by half a rule so the round caps reach the hat's edges rather
            // than past them.
            val leftX   = x + hatOffsetX + halfRule
            val rightX  = x + hatOffsetX + hatWidth - halfRule
            canvas.drawLine(
                color = rc.color,
                start = Offset(leftX, lineY),
                end = Offset(rightX, lineY),
                strokeWidth = ruleThickness,
                cap = StrokeCap.Round
            )
            // The two ticks start tickLength back from the tip and half the hat height above and
            // below the shaft, and they meet the shaft at its right end to form the head.
            canvas.drawLine(
                color = rc.color,
                start = Offset(rightX - tickLength, lineY - hatHeight / 2f),
                end = Offset(rightX, lineY),
                strokeWidth = ruleThickness,
                cap = StrokeCap.Round
            )
            canvas.drawLine(
                color = rc.color,
                start = Offset(rightX - tickLength, lineY + hatHeight / 2f),
                end = Offset(rightX, lineY),
                strokeWidth = ruleThickness,
                cap = StrokeCap.Round
            )
            // The base is drawn below the hat band, gap and rule.
            base.draw(canvas, x + leftPad, y + (hatHeight + gapAboveBase + ruleThickness))
        }
    }

    /**
     * Sizes every mark to the exact base width, so the box is base.width wide with no horizontal
     * anchor. Kinds placed below keep the base's baseline, and all other kinds move it down by
     * shapeHeight + gap.
     */
    private fun layoutAccentShape(
        node: ScriptNode,
        base: LayoutBox,
        rc: RenderContext,
        density: Density
    ): LayoutBox {
        val kind = node.kind
        // The wide arrow kinds count as below-base marks, while RightArrow, LeftArrow and
        // LeftRightArrow sit above.
        val placeBelow = kind == ScriptKind.UnderLine ||
            kind == ScriptKind.WideTildeInverted ||
            kind == ScriptKind.WideBreveInverted ||
            kind == ScriptKind.LeftArrowWide ||
            kind == ScriptKind.RightArrowWide ||
            kind == ScriptKind.ArcBelow
        val isArrow = kind == ScriptKind.RightArrow ||
            kind == ScriptKind.LeftArrow ||
            kind == ScriptKind.LeftRightArrow ||
            kind == ScriptKind.LeftArrowWide ||
            kind == ScriptKind.RightArrowWide

        // Tilde and breve kinds use a 1.2 dp stroke and all other kinds 1.5 dp, so 3 px at density
        // 2.
        val strokeWidth = with(density) {
            Dp(
                if (kind == ScriptKind.WideTilde ||
                    kind == ScriptKind.WideTildeInverted ||
                    kind == ScriptKind.WideBreve ||
                    kind == ScriptKind.WideBreveInverted
                ) {
                    1.2f
                } else {
                    1.5f
                }
            ).toPx()
        }
        val halfStroke = strokeWidth / 2f
        // The height is 0.18 em for arrows, 2 dp for lines and 0.30 em for the rest, so 3.6 px and
        // 6 px at a 20 px em.
        val shapeHeight = when (kind) {
            ScriptKind.RightArrow, ScriptKind.LeftArrow,
            ScriptKind.LeftRightArrow,
            ScriptKind.LeftArrowWide, ScriptKind.RightArrowWide -> {
                with(density) { (rc.fontSize * 0.18f).toPx() }
            }

            ScriptKind.OverLine, ScriptKind.UnderLine -> {
                with(density) { Dp(2f).toPx() }
            }

            else -> {
                with(density) { (rc.fontSize * 0.30f).toPx() }
            }
        }
        // Space between the shape and the base
        val gap = if (isArrow) {
            // At a 20 px em the gap is 0.4 px for arrows and 1.6 px for the other kinds.
            with(density) { (rc.fontSize * 0.02f).toPx() }
        } else {
            with(density) { (rc.fontSize * 0.08f).toPx() }
        }

        val width = base.width
        // Half a stroke is added on top of base, shape and gap. A 20 px base with a 6 px shape,
        // 1.6 px gap and 3 px stroke gives 29.1.
        val totalHeight = base.height + shapeHeight + gap + halfStroke

        // Path coordinates are local to a band that is width wide and shapeHeight tall, and are
        // translated to (x, shapeY) when drawn. Lines and strikes get no path and are drawn with
        // drawLine.
        val path = when (kind) {
            // The outer ends sit on the band's bottom edge and the peak sits at the top center.
            ScriptKind.WideHat -> Path().apply {
                moveTo(0f, shapeHeight)
                lineTo(width / 2, 0f)
                lineTo(width, shapeHeight)
            }

            ScriptKind.RightArrow, ScriptKind.RightArrowWide -> {
                // A 4 dp triangular head is centered on the band's midline at the right end. The
                // shaft is drawn separately when painting.
                val arrowTip = with(density) { Dp(4f).toPx() }
                Path().apply {
                    moveTo(width, shapeHeight / 2)
                    lineTo(width - arrowTip, shapeHeight / 2 - arrowTip / 2)
                    lineTo(width - arrowTip, shapeHeight / 2 + arrowTip / 2)
                    close()
                }
            }

            ScriptKind.LeftArrow, ScriptKind.LeftArrowWide -> {
                val arrowTip = with(density) { Dp(4f).toPx() }
                Path().apply {
                    moveTo(0f, shapeHeight / 2)
                    lineTo(arrowTip, shapeHeight / 2 - arrowTip / 2)
                    lineTo(arrowTip, shapeHeight / 2 + arrowTip / 2)
                    close()
                }
            }
            ScriptKind.WideTilde -> Path().apply {
                // The outer ends sit on the bottom edge, the shoulders sit a quarter of the band
                // down, and the center point touches the top. With shapeHeight 6 the apex is at
                // 1.5.
                val controlPadding = shapeHeight * 0.25f
                val apex = controlPadding
                // Each half is two curves, each inset wide, with a straight run between them, so
                // the inset is capped at a quarter of the width. At width 10 and shapeHeight 12 the
                // inset is 2.5, so each straight run collapses to a point.
                val shoulderInset = min(width / 4, shapeHeight)
                moveTo(0f, shapeHeight)
                cubicTo(
                    0f, shapeHeight - (shapeHeight - apex) * 0.6f,
                    shoulderInset * 0.4f, apex,
                    shoulderInset, apex
                )
                lineTo(width / 2 - shoulderInset, apex)
                cubicTo(
                    width / 2 - shoulderInset * 0.4f, apex,
                    width / 2, apex - controlPadding * 0.6f,
                    width / 2, 0f
                )
                cubicTo(
                    width / 2, apex - controlPadding * 0.6f,
                    width / 2 + shoulderInset * 0.4f, apex,
                    width / 2 + shoulderInset, apex
                )
                lineTo(width - shoulderInset, apex)
                cubicTo(
                    width - shoulderInset * 0.4f, apex,
                    width, shapeHeight - (shapeHeight - apex) * 0.6f,
                    width, shapeHeight
                )
            }
            ScriptKind.WideTildeInverted -> Path().apply {
                val controlPadding = shapeHeight * 0.25f
                // This mirrors the wide tilde: the ends sit at the top, the shoulders at three
                // quarters of the band (4.5 of 6), and the center point at the bottom.
                val valley = shapeHeight - controlPadding
                val shoulderInset = min(width / 4, shapeHeight)
                moveTo(0f, 0f)
                cubicTo(
                    0f, valley * 0.6f,
                    shoulderInset * 0.4f, valley,
                    shoulderInset, valley
                )
                lineTo(width / 2 - shoulderInset, valley)
                cubicTo(
                    width / 2 - shoulderInset * 0.4f, valley,
                    width / 2, valley + controlPadding * 0.6f,
                    width / 2, shapeHeight
                )
                cubicTo(
                    width / 2, valley + controlPadding * 0.6f,
                    width / 2 + shoulderInset * 0.4f, valley,
                    width / 2 + shoulderInset, valley
                )
                lineTo(width - shoulderInset, valley)
                cubicTo(
                    width - shoulderInset * 0.4f, valley,
                    width, valley * 0.6f,
                    width, 0f
                )
            }
            // Traces three sides of a box, open at the bottom toward the base.
            ScriptKind.WideBreve -> Path().apply {
                moveTo(0f, shapeHeight)
                lineTo(0f, 0f)
                lineTo(width, 0f)
                lineTo(width, shapeHeight)
            }

            // Traces three sides of a box, open at the top toward the base.
            ScriptKind.WideBreveInverted -> Path().apply {
                moveTo(0f, 0f)
                lineTo(0f, shapeHeight)
                lineTo(width, shapeHeight)
                lineTo(width, 0f)
            }
            // The ends sit at the top and the point of the V touches the bottom edge at the
            // center.
            ScriptKind.WideCheck -> Path().apply {
                moveTo(0f, 0f)
                lineTo(width / 2, shapeHeight)
                lineTo(width, 0f)
            }
            // Two closed heads mirror each other at both ends, and the shaft is drawn separately.
            ScriptKind.LeftRightArrow -> {
                val arrowTip = with(density) { Dp(4f).toPx() }
                Path().apply {
                    moveTo(0f, shapeHeight / 2)
                    lineTo(arrowTip, shapeHeight / 2 - arrowTip / 2)
                    lineTo(arrowTip, shapeHeight / 2 + arrowTip / 2)
                    close()

                    moveTo(width, shapeHeight / 2)
                    lineTo(width - arrowTip, shapeHeight / 2 - arrowTip / 2)
                    lineTo(width - arrowTip, shapeHeight / 2 + arrowTip / 2)
                    close()
                }
            }

            // The control points lie on the top edge at 20% and 80% of the width, so the curve's
            // midpoint only rises to a quarter of the band. With shapeHeight 6 it reaches y = 1.5.
            ScriptKind.ArcAbove -> {
                Path().apply {
                    moveTo(0f, shapeHeight)
                    cubicTo(
                        width * 0.2f,
                        0f,
                        width * 0.8f,
                        0f,
                        width,
                        shapeHeight
                    )
                }
            }

            // This mirrors the arc above: the midpoint dips to three quarters of the band, 4.5 of
            // 6.
            ScriptKind.ArcBelow -> {
                Path().apply {
                    moveTo(0f, 0f)
                    cubicTo(
                        width * 0.2f,
                        shapeHeight,
                        width * 0.8f,
                        shapeHeight,
                        width,
                        0f
                    )
                }
            }

        else -> null
        }
        return LayoutBox(
            width = width,
            height = totalHeight,
            baseline = base.baseline + if (placeBelow) {
                0f
            } else {
                shapeHeight + gap
            }
        ) { canvas: DrawScope, x: Float, y: Float ->
            val shapeY = if (placeBelow) y + base.height + gap else y
            val baseY = if (placeBelow) y else y + shapeHeight + gap

            when (kind) {
                ScriptKind.WideHat, ScriptKind.WideTilde,
                ScriptKind.WideTildeInverted, ScriptKind.WideBreve,
                ScriptKind.WideBreveInverted, ScriptKind.WideCheck,
                ScriptKind.ArcAbove, ScriptKind.ArcBelow -> {
                    if (path != null) {
                        // Curved and angled shapes are stroked, not filled, at the kind's stroke
                        // width.
                        canvas.withTransform({ translate(x, shapeY) }) {
                            canvas.drawPath(path, rc.color, style = Stroke(width = strokeWidth))
                        }
                    }
                }

                ScriptKind.RightArrow, ScriptKind.LeftArrow,
                ScriptKind.LeftRightArrow,
                ScriptKind.LeftArrowWide, ScriptKind.RightArrowWide -> {
                    // The shaft spans the full width at the band's midline. The head path is then
                    // filled over its end, since drawPath without a style fills.
                    canvas.drawLine(
                        color = rc.color,
                        start = Offset(x, shapeY + shapeHeight / 2),
                        end = Offset(x + width, shapeY + shapeHeight / 2),
                        strokeWidth = strokeWidth
                    )
                    if (path != null) {
                        canvas.withTransform({ translate(x, shapeY) }) {
                            canvas.drawPath(path, rc.color)
                        }
                    }
                }

                ScriptKind.OverLine, ScriptKind.UnderLine -> {
                    // The line is centered half a stroke down, so its top edge meets shapeY.
                    canvas.drawLine(
                        color = rc.color,
                        start = Offset(x, shapeY + strokeWidth / 2),
                        end = Offset(x + width, shapeY + strokeWidth / 2),
                        strokeWidth = strokeWidth
                    )
                }

                // This strike runs across the base itself from bottom-left to top-right, while the
                // box still reserves shapeHeight + gap above the base.
                ScriptKind.BelowBase -> {
                    canvas.drawLine(
                        color = rc.color,
                        start = Offset(x, baseY + base.height),
                        end = Offset(x + base.width, baseY),
                        strokeWidth = strokeWidth
                    )
                }

                // Runs from the base's top-left to its bottom-right corner.
                ScriptKind.AboveBase -> {
                    canvas.drawLine(
                        color = rc.color,
                        start = Offset(x, baseY),
                        end = Offset(x + base.width, baseY + base.height),
                        strokeWidth = strokeWidth
                    )
                }

                // Draws both diagonals, crossing the base.
                ScriptKind.BothBase -> {
                    canvas.drawLine(
                        color = rc.color,
                        start = Offset(x, baseY + base.height),
                        end = Offset(x + base.width, baseY),
                        strokeWidth = strokeWidth
                    )
                    canvas.drawLine(
                        color = rc.color,
                        start = Offset(x, baseY),
                        end = Offset(x + base.width, baseY + base.height),
                        strokeWidth = strokeWidth
                    )
                }

                else -> Unit
            }

            // The base is painted last, on top of any mark that overlaps it.
            base.draw(canvas, x, baseY)
        }
    }

    // Single-character text of the base, if it has one
    private fun extractBaseText(node: MathNode): String? {
        return when (node) {
            is SymbolNode -> node.text.takeIf { it.length == 1 }
            is SpaceNode -> {
                node.text
                    .ifEmpty { node.fallbackText }
                    .takeIf { it.length == 1 }
            }
            is GroupNode2 -> node.children
                .singleOrNull()
                ?.let(::extractBaseText)
            else -> null
        }
    }
}
