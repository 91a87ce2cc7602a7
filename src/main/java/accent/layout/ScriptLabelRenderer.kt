/*
 * Lays out a base stacked over a script, with an optional horizontal rule between them, and
 * chooses math style and spacing from the label kind. Vertical positions are measured from an
 * origin at y = 0, with y growing downward: the rule sits baseline above the origin, the base's
 * own baseline sits baseOffset above it, and the script's sits scriptOffset below it. Both offsets
 * start from font-provider values or em-based defaults and are only ever increased until the
 * minimum gaps hold. The extents of all pieces then fix the box height and baseline, which
 * drawLabel reuses.
 */
package accent.layout

import app.math.render.MathStyle
import app.math.render.MathStyles
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import app.math.node.MathNode.ScriptedLabel
import app.math.node.MathNode.ScriptedLabel.ScriptKind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.geometry.Offset
import kotlin.reflect.KClass
import obrelix.BaselineOffset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density

/**
 * Renders scripted labels: a base placed above a script, optionally separated by a line.
 *
 * - Line thickness = mediumGap (from the math font, or 0.04em)
 * - Display style uses larger minimum gaps than text style
 * - Without a line, base and script are pushed apart evenly to a minimum distance
 *   (7 * mediumGap in display style, 3 * mediumGap otherwise)
 * - The box adds 0.12em padding on each side of the line
 * - The line is drawn [BaselineOffset] above the baseline, the base above it and the script below
 */
class ScriptLabelRenderer : NodeLayout {

    private val supportedTypes: Set<KClass<out MathNode>> = setOf(ScriptedLabel::class)

    override val nodeTypes: Set<KClass<out MathNode>> get() = supportedTypes

    override fun layout(
        node: MathNode,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutNodes: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val label = node as ScriptedLabel
        val scriptStyle = label.kind

        // ABOVE_DISPLAY and BELOW_DISPLAY both force display style and are otherwise handled
        // identically. INHERIT and NO_LINE keep the incoming style, and NO_LINE differs only in
        // dropping the rule.
        val contextForStyle = when (scriptStyle) {
            ScriptKind.INHERIT, ScriptKind.NO_LINE -> context
            ScriptKind.ABOVE_DISPLAY, ScriptKind.BELOW_DISPLAY ->
                context.copy(mathStyle = MathStyle.DISPLAY)
            ScriptKind.TEXT -> context.copy(mathStyle = MathStyle.TEXT)
        }
        val scriptContext = MathStyles.withDisplaySize(contextForStyle)
        // The base and the script are both laid out in the same context produced by
        // MathStyles.withDisplaySize.
        val baseBox = layoutNodes(listOf(label.base), scriptContext)
        val scriptBox = layoutNodes(listOf(label.script), scriptContext)

        val emSize = with(density) { contextForStyle.fontSize.toPx() }
        val provider = contextForStyle.mathFontProvider
        val hasLine = scriptStyle != ScriptKind.NO_LINE

        // Without a math font provider, every spacing falls back to multiples of mediumGap =
        // 0.04em. Example: a 20px em gives 0.8px, which is also the rule thickness.
        val mediumGap = provider?.getMediumSpace(emSize) ?: (emSize * 0.04f)
        val lineThickness = if (hasLine) mediumGap else 0f
        val useDisplay = contextForStyle.mathStyle == MathStyle.DISPLAY

        // Minimum gaps above and below the rule. Without a provider they are 3 * mediumGap in
        // display style and mediumGap otherwise.
        val outerGapMin = if (useDisplay) provider?.getWideSpace(emSize) ?: (mediumGap * 3f)
        else provider?.getNarrowSpace(emSize) ?: mediumGap
        val outerGapMax = if (useDisplay) provider?.getQuadWidth(emSize) ?: (mediumGap * 3f)
        else provider?.getHairSpace(emSize) ?: mediumGap
        val linePadding = emSize * 0.12f

        // The padding on both sides leaves the rule exactly as wide as the wider of base and
        // script.
        val contentWidth = maxOf(baseBox.width, scriptBox.width) + linePadding * 2

        // Computed from the incoming context, not contextForStyle. It is the rule's height above
        // the origin.
        val baseline = BaselineOffset.compute(density, context, layoutContext)

        var baseOffset = provider?.getVariantWidth(emSize, useDisplay, hasLine)
            ?: (emSize * if (useDisplay) 0.677f else if (hasLine) 0.394f else 0.444f)
        var scriptOffset = provider?.getScriptWidth(emSize, useDisplay)
            ?: (emSize * if (useDisplay) 0.686f else 0.345f)

        val baseAscent = baseBox.height - baseBox.baseline
        val scriptDepth = scriptBox.baseline
        if (hasLine) {
            val halfLine = lineThickness / 2f
            // The gap between the bottom of the base and the top of the rule is grown to
            // outerGapMin when it is short. Example with a 20px em, text style and no provider:
            // baseOffset 7.88, baseAscent 4 and baseline 5 give 7.88 - 4 - 5.4 = -1.52, so
            // baseOffset rises by 2.32 to 10.2.
            val actualGap1 = baseOffset - baseAscent - (baseline + halfLine)
            if (actualGap1 < outerGapMin) {
                baseOffset += outerGapMin - actualGap1
            }
            // The gap between the bottom of the rule and the top of the script is grown to
            // outerGapMax when it is short.
            val actualGap2 = baseline - halfLine - (scriptDepth - scriptOffset)
            if (actualGap2 < outerGapMax) {
                scriptOffset += outerGapMax - actualGap2
            }
        } else {
            val normalMinDistance = if (useDisplay) {
                mediumGap * 7f
            } else {
                mediumGap * 3f
            }
            // The distance from the base's bottom to the script's top; any shortfall is split
            // evenly between the two offsets. Example with a 20px em in text style: minimum 2.4,
            // offsets 8.88 and 6.9, baseAscent 6 and scriptDepth 10 give -0.22, so each offset
            // grows by 1.31.
            val currentDistance = baseOffset - baseAscent - (scriptDepth - scriptOffset)
            if (currentDistance < normalMinDistance) {
                val centerOffset = (normalMinDistance - currentDistance) / 2f
                baseOffset += centerOffset
                scriptOffset += centerOffset
            }
        }

        // Top and bottom edges of each piece relative to the origin, taking LayoutBox.baseline as
        // the distance from a box's top to its baseline.
        val baseYPos = -baseOffset - baseBox.baseline
        val baseYEnd = -baseOffset + baseAscent
        val scriptYPos = scriptOffset - scriptBox.baseline
        val scriptYEnd = scriptOffset + (scriptBox.height - scriptBox.baseline)

        val lineYPos = -baseline - lineThickness / 2f
        val lineYEnd = -baseline + lineThickness / 2f

        // The origin always lies inside the box, because 0 joins the min and max when there is no
        // rule.
        val yMin = minOf(baseYPos, minOf(scriptYPos, if (hasLine) lineYPos else 0f))
        val yMax = maxOf(baseYEnd, maxOf(scriptYEnd, if (hasLine) lineYEnd else 0f))

        val mergedHeight = yMax - yMin
        // The distance from the box top to the origin; drawLabel adds it to every origin-relative
        // y value.
        val mergedBaseline = -yMin

        return LayoutBox(
            width = contentWidth,
            height = mergedHeight,
            baseline = mergedBaseline,
        ) { target, offsetX, offsetY ->
            drawLabel(
                contentWidth, baseBox, mergedBaseline,
                baseOffset, hasLine, contextForStyle,
                linePadding, baseline, lineThickness,
                scriptBox, scriptOffset,
                target, offsetX, offsetY,
            )
        }
    }

    private fun drawLabel(
        contentWidth: Float,
        baseBox: LayoutBox,
        mergedBaseline: Float,
        baseOffset: Float,
        hasLine: Boolean,
        contextForStyle: RenderContext,
        linePadding: Float,
        baseline: Float,
        lineThickness: Float,
        scriptBox: LayoutBox,
        scriptOffset: Float,
        target: DrawScope,
        offsetX: Float,
        offsetY: Float,
    ) {
        // Base, rule and script are each centred horizontally in contentWidth.
        val baseX = (contentWidth - baseBox.width) / 2
        baseBox.draw(target, offsetX + baseX, offsetY + mergedBaseline - baseOffset - baseBox.baseline)

        if (hasLine) {
            target.drawLine(
                contextForStyle.color,
                Offset(offsetX + linePadding, offsetY + mergedBaseline - baseline),
                Offset(offsetX + contentWidth - linePadding, offsetY + mergedBaseline - baseline),
                lineThickness,
            )
        }

        val scriptX = (contentWidth - scriptBox.width) / 2
        scriptBox.draw(
            target,
            offsetX + scriptX,
            offsetY + mergedBaseline + scriptOffset - scriptBox.baseline,
        )
    }
}
