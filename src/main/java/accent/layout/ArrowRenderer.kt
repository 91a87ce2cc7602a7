/*
 * Lays out and draws an extensible arrow node. The above annotation and the optional below
 * annotation are laid out at reduced size, and the shaft takes the width of the wider one, never
 * less than a fixed minimum. computeVerticalPlacement then stacks the annotation, the arrow and
 * the second annotation from the top edge. Heads, harpoon tails, rails and bars are built once as
 * Paths in box-local coordinates during layout. The returned LayoutBox's draw lambda paints the
 * above annotation, then the shaft and paths (translating the canvas to the box position for the
 * paths), then the below annotation.
 */
package accent.layout

import androidx.compose.ui.graphics.Color
import app.math.render.MathStyles
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import app.math.node.MathNode.ExtensibleArrow
import app.math.node.MathNode.ExtensibleArrow.ArrowKind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import kotlin.reflect.KClass
import obrelix.BaselineOffset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Renders extensible arrows (\xrightarrow, \xleftarrow, harpoons, double arrows, etc.).
 *
 * The arrow symbol stretches to match the widest of the above/below annotations:
 * - Annotations wider than the minimum length (30dp) expand the arrow
 * - Arrow heads are filled triangular Paths
 * - Harpoons are a filled triangle plus a curved tail stroke
 * - Double arrows are two horizontal stroke lines with filled triangular heads
 * - Annotations are centered horizontally
 * - Uses a length-based gap (0.111em) between the annotations and the arrow
 *
 * Usage: E=mc^2 \xrightarrow{\alpha} F
 */
class ArrowRenderer : NodeLayout {

    /**
     * layout casts its node to ExtensibleArrow without a check, so only the types listed here may
     * reach it; any other node would throw ClassCastException at the cast.
     */
    private val supportedNodeTypes: Set<KClass<out MathNode>> = setOf(ExtensibleArrow::class)

    override val nodeTypes: Set<KClass<out MathNode>> get() = supportedNodeTypes

    override fun layout(
        node: MathNode,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutNodes: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val arrow = node as ExtensibleArrow

        // Both annotations share one context scaled by 0.7 through MathStyles.scaleBy, so they
        // keep the same size relative to each other.
        val annotationContext = MathStyles.scaleBy(context, 0.7f)
        val aboveBox = layoutNodes(listOf(arrow.above), annotationContext)
        // A null below annotation leaves belowBox null; it then counts as zero width here and as
        // absent height in the vertical placement.
        val belowBox = arrow.below?.let { layoutNodes(listOf(it), annotationContext) }

        val minLength = with(density) { Dp(30f).toPx() }
        // The shaft is never shorter than 30dp. Example at density 2: minLength is 60px, so
        // annotations 40px and 80px wide give 80, and a lone 20px annotation gives 60.
        val arrowContentWidth = maxOf(aboveBox.width, belowBox?.width ?: 0f, minLength)

        // Padding on each side: the arrow runs from arrowPadding to totalWidth - arrowPadding, so
        // it spans exactly arrowContentWidth.
        val arrowPadding = with(density) { Dp(4f).toPx() }

        // One thickness serves the solid shaft and every stroked path, and half of it becomes the
        // top and bottom margin in the placement.
        val lineThickness = with(density) { Dp(1.5f).toPx() }
        val halfLine = lineThickness / 2f
        // arrowSize is a head's length along the shaft and also its full height, since each head
        // spans midY - halfArrow to midY + halfArrow.
        val arrowSize = with(density) { Dp(5f).toPx() }
        val totalWidth = arrowContentWidth + arrowPadding * 2

        // A gap of 0.111em between each annotation and the arrow. Example: a 32px font size gives
        // 32 * 0.111 = 3.552px.
        val emGap = with(density) { context.fontSize.toPx() } * 0.111f

        // Distance from the arrow centre down to the box baseline; computeVerticalPlacement adds
        // it to arrowCenterY.
        val baseline = BaselineOffset.compute(density, context, layoutContext)

        val halfArrow = arrowSize / 2f
        // Space kept below the arrow centre. Harpoons keep arrowSize * 0.6, the offset of their
        // tail curve's control points, because that curve hangs below midY; all other kinds keep
        // half the head height.
        val pathReferenceY = if (arrow.kind == ArrowKind.RIGHT_HARPOON || arrow.kind == ArrowKind.LEFT_HARPOON) {
            arrowSize * 0.6f
        } else {
            halfArrow
        }

        // Passing halfArrow as arrowSize puts the centre half a head height under the top gap, so
        // the head's upper corners touch the gap edge.
        val placement = computeVerticalPlacement(
            topHeight = aboveBox.height,
            bottomHeight = belowBox?.height,
            arrowSize = halfArrow,
            pathReferenceY = pathReferenceY,
            spacing = emGap,
            baseline = baseline,
            thickness = halfLine,
        )

        // Because arrowContentWidth is at least each annotation's width, aboveX and belowX are
        // never less than arrowPadding. Example: totalWidth 96 and a 40px annotation give x = 28.
        val aboveX = (totalWidth - aboveBox.width) / 2f
        val belowX = if (belowBox != null) {
            (totalWidth - belowBox.width) / 2f
        } else {
            0f
        }

        // These kinds draw two stroked rails in place of the single solid shaft, so drawArrow
        // skips its drawLine for them.
        val isDouble = arrow.kind == ArrowKind.LEFT_DOUBLE ||
            arrow.kind == ArrowKind.RIGHT_DOUBLE ||
            arrow.kind == ArrowKind.BOTH_DOUBLE ||
            arrow.kind == ArrowKind.DOUBLE_LINE

        val color = context.color
        // Paths are built once per layout with x running from arrowPadding to the right end of the
        // shaft and y at the arrow centre; they are relative to the box's top-left corner and are
        // reused on every draw.
        val paths = buildPaths(
            arrow.kind, arrowPadding, totalWidth - arrowPadding,
            placement.arrowCenterY, arrowSize,
        )

        return LayoutBox(
            width = totalWidth,
            height = placement.totalHeight,
            baseline = placement.baseline,
        ) { target, offsetX, offsetY ->
            drawArrow(
                aboveBox, aboveX, placement.aboveY,
                isDouble, color, arrowPadding, placement.arrowCenterY,
                totalWidth - arrowPadding, lineThickness, paths,
                belowBox, belowX, placement.belowY,
                target, offsetX, offsetY,
            )
        }
    }

    /**
     * Shapes are grouped by how they are painted: filledPaths use the default fill, and
     * strokePaths use a Stroke of the shaft thickness.
     */
    private data class ArrowPaths(
        val filledPaths: List<Path>,
        val strokePaths: List<Path>,
    )

    /**
     * Builds only the decorations for one arrow kind, because drawArrow draws the solid shaft
     * itself. Every head is a triangle whose tip lies on midY at leftX or rightX, with its base
     * arrowSize inward.
     */
    private fun buildPaths(
        kind: ArrowKind,
        leftX: Float,
        rightX: Float,
        midY: Float,
        arrowSize: Float,
    ): ArrowPaths {
        val filledPaths = mutableListOf<Path>()
        val strokePaths = mutableListOf<Path>()
        val halfArrow = arrowSize / 2f

        when (kind) {
            ArrowKind.RIGHT -> {
                val pHead = Path()
                // Example: rightX 88, midY 20 and arrowSize 10 give a tip at (88, 20) and base
                // corners at (78, 15) and (78, 25).
                pHead.moveTo(rightX, midY)
                pHead.lineTo(rightX - arrowSize, midY - halfArrow)
                pHead.lineTo(rightX - arrowSize, midY + halfArrow)
                pHead.close()
                filledPaths.add(pHead)
            }
            ArrowKind.LEFT -> {
                val pHead = Path()
                pHead.moveTo(leftX, midY)
                pHead.lineTo(leftX + arrowSize, midY - halfArrow)
                pHead.lineTo(leftX + arrowSize, midY + halfArrow)
                pHead.close()
                filledPaths.add(pHead)
            }
            ArrowKind.BOTH -> {
                val pRight = Path()
                pRight.moveTo(rightX, midY)
                pRight.lineTo(rightX - arrowSize, midY - halfArrow)
                pRight.lineTo(rightX - arrowSize, midY + halfArrow)
                pRight.close()
                filledPaths.add(pRight)

                val pLeft = Path()
                pLeft.moveTo(leftX, midY)
                pLeft.lineTo(leftX + arrowSize, midY - halfArrow)
                pLeft.lineTo(leftX + arrowSize, midY + halfArrow)
                pLeft.close()
                filledPaths.add(pLeft)
            }
            ArrowKind.RIGHT_HARPOON -> {
                val pHead = Path()
                pHead.moveTo(rightX, midY)
                pHead.lineTo(rightX - arrowSize, midY - halfArrow)
                pHead.lineTo(rightX - arrowSize, midY + halfArrow)
                pHead.close()
                filledPaths.add(pHead)

                // The tail curve starts and ends on midY, tail apart, with both control points
                // tail below midY, so it dips under the shaft. Example: arrowSize 10 gives tail 6,
                // a curve ending 6px right of leftX, and a lowest point 4.5px below midY.
                val tail = arrowSize * 0.6f
                val curve = Path()
                curve.moveTo(leftX, midY)
                curve.cubicTo(
                    leftX, midY + tail,
                    leftX + tail * 0.5f, midY + tail,
                    leftX + tail, midY,
                )
                strokePaths.add(curve)
            }
            ArrowKind.LEFT_HARPOON -> {
                val pHead = Path()
                pHead.moveTo(leftX, midY)
                pHead.lineTo(leftX + arrowSize, midY - halfArrow)
                pHead.lineTo(leftX + arrowSize, midY + halfArrow)
                pHead.close()
                filledPaths.add(pHead)

                val tail = arrowSize * 0.6f
                val curve = Path()
                curve.moveTo(rightX, midY)
                curve.cubicTo(
                    rightX, midY + tail,
                    rightX - tail * 0.5f, midY + tail,
                    rightX - tail, midY,
                )
                strokePaths.add(curve)
            }
            ArrowKind.RIGHT_DOUBLE -> {
                // Rails sit arrowSize / 4 above and below midY. They stop halfArrow before the
                // tip, where the head's half-height is exactly arrowSize / 4, so each rail ends on
                // the head's edge. Example: arrowSize 10 gives rails at midY ± 2.5 that end 5px
                // short of rightX.
                val gap = arrowSize * 0.25f
                val topY = midY - gap
                val bottomY = midY + gap

                val pHead = Path()
                pHead.moveTo(rightX, midY)
                pHead.lineTo(rightX - arrowSize, midY - halfArrow)
                pHead.lineTo(rightX - arrowSize, midY + halfArrow)
                pHead.close()
                filledPaths.add(pHead)

                val pTop = Path()
                pTop.moveTo(leftX, topY)
                pTop.lineTo(rightX - halfArrow, topY)
                strokePaths.add(pTop)

                val pBottom = Path()
                pBottom.moveTo(leftX, bottomY)
                pBottom.lineTo(rightX - halfArrow, bottomY)
                strokePaths.add(pBottom)
            }
            ArrowKind.LEFT_DOUBLE -> {
                val gap = arrowSize * 0.25f
                val topY = midY - gap
                val bottomY = midY + gap

                val pHead = Path()
                pHead.moveTo(leftX, midY)
                pHead.lineTo(leftX + arrowSize, midY - halfArrow)
                pHead.lineTo(leftX + arrowSize, midY + halfArrow)
                pHead.close()
                filledPaths.add(pHead)

                val pTop = Path()
                pTop.moveTo(leftX + halfArrow, topY)
                pTop.lineTo(rightX, topY)
                strokePaths.add(pTop)

                val pBottom = Path()
                pBottom.moveTo(leftX + halfArrow, bottomY)
                pBottom.lineTo(rightX, bottomY)
                strokePaths.add(pBottom)
            }
            // Rails are shortened by halfArrow at both ends so that they meet both heads.
            ArrowKind.BOTH_DOUBLE -> {
                val gap = arrowSize * 0.25f
                val topY = midY - gap
                val bottomY = midY + gap

                val pRight = Path()
                pRight.moveTo(rightX, midY)
                pRight.lineTo(rightX - arrowSize, midY - halfArrow)
                pRight.lineTo(rightX - arrowSize, midY + halfArrow)
                pRight.close()
                filledPaths.add(pRight)

                val pLeft = Path()
                pLeft.moveTo(leftX, midY)
                pLeft.lineTo(leftX + arrowSize, midY - halfArrow)
                pLeft.lineTo(leftX + arrowSize, midY + halfArrow)
                pLeft.close()
                filledPaths.add(pLeft)

                val pTop = Path()
                pTop.moveTo(leftX + halfArrow, topY)
                pTop.lineTo(rightX - halfArrow, topY)
                strokePaths.add(pTop)

                val pBottom = Path()
                pBottom.moveTo(leftX + halfArrow, bottomY)
                pBottom.lineTo(rightX - halfArrow, bottomY)
                strokePaths.add(pBottom)
            }
            // A bar one head height tall at leftX. The shaft between the bar and the head comes
            // from drawArrow, because MAPS_TO is not among the isDouble kinds.
            ArrowKind.MAPS_TO -> {
                val pHead = Path()
                pHead.moveTo(rightX, midY)
                pHead.lineTo(rightX - arrowSize, midY - halfArrow)
                pHead.lineTo(rightX - arrowSize, midY + halfArrow)
                pHead.close()
                filledPaths.add(pHead)

                val bar = Path()
                bar.moveTo(leftX, midY - halfArrow)
                bar.lineTo(leftX, midY + halfArrow)
                strokePaths.add(bar)
            }
            ArrowKind.DOUBLE_LINE -> {
                val gap = arrowSize * 0.25f
                val topY = midY - gap
                val bottomY = midY + gap

                val pTop = Path()
                pTop.moveTo(leftX, topY)
                pTop.lineTo(rightX, topY)
                strokePaths.add(pTop)

                val pBottom = Path()
                pBottom.moveTo(leftX, bottomY)
                pBottom.lineTo(rightX, bottomY)
                strokePaths.add(pBottom)
            }
        }

        return ArrowPaths(filledPaths, strokePaths)
    }

    /**
     * Paints the above annotation, then the solid shaft, then the filled and stroked paths, then
     * the below annotation. Annotation and shaft coordinates have offsetX and offsetY added
     * directly, while the paths rely on a canvas translation.
     */
    private fun drawArrow(
        aboveBox: LayoutBox,
        aboveX: Float,
        aboveY: Float,
        isDouble: Boolean,
        color: Color,
        arrowLeftX: Float,
        midY: Float,
        arrowRightX: Float,
        lineThickness: Float,
        paths: ArrowPaths,
        belowBox: LayoutBox?,
        belowX: Float,
        belowY: Float,
        target: DrawScope,
        offsetX: Float,
        offsetY: Float,
    ) {
        aboveBox.draw(target, offsetX + aboveX, offsetY + aboveY)

        if (!isDouble) {
            target.drawLine(
                color,
                Offset(offsetX + arrowLeftX, offsetY + midY),
                Offset(offsetX + arrowRightX, offsetY + midY),
                lineThickness,
            )
        }

        if (paths.filledPaths.isNotEmpty() || paths.strokePaths.isNotEmpty()) {
            val drawContext = target.drawContext
            // The canvas state is saved before the translation and restored in finally, so the
            // translation cannot carry over into the below annotation or later drawing, even if a
            // draw call throws.
            drawContext.canvas.save()
            try {
                drawContext.transform.translate(offsetX, offsetY)
                for (path in paths.filledPaths) {
                    target.drawPath(path, color)
                }
                for (path in paths.strokePaths) {
                    target.drawPath(
                        path,
                        color,
                        style = Stroke(lineThickness),
                    )
                }
            } finally {
                drawContext.canvas.restore()
            }
        }

        if (belowBox != null) {
            belowBox.draw(target, offsetX + belowX, offsetY + belowY)
        }
    }
}
