/*
 * Lays out a matrix node as rows stacked from top to bottom, each row laid out as one horizontal
 * run at 0.7 of the current size. The gap between rows is 0.15 of that scaled font size. Each row
 * is centered within the widest row, and the box's baseline sits at half its height.
 */
package accent.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.MathStyles
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import app.math.node.MathNode
import kotlin.reflect.KClass

internal class MatrixLayout : NodeLayout {
    private val supportedNodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.MatrixNode::class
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
        val mn = node as MathNode.MatrixNode
        // Returning early here also keeps maxOf below from failing on an empty list.
        if (mn.rows.isEmpty()) {
            return LayoutBox(0f, 0f, 0f) { _, _, _ -> }
        }

        val matrixStyle = MathStyles.scaleBy(context, 0.7f)
        val rowSpacing = with(density) { matrixStyle.fontSize.toPx() } * 0.15f

        val rowBoxes = mn.rows.map { row ->
            layoutNodes(row, matrixStyle)
        }

        val maxWidth = rowBoxes.maxOf { it.width }

        // Rows are stacked vertically, separated by the spacing
        var totalH = 0f
        val rowYOffsets = ArrayList<Float>()
        for (row in rowBoxes) {
            rowYOffsets.add(totalH)
            totalH += row.height + rowSpacing
        }
        // Removes the gap added after the last row: rows of height 10 and 12 with a gap of 2 give
        // offsets 0 and 12 and a total height of 24.
        if (rowYOffsets.isNotEmpty()) totalH -= rowSpacing

        return LayoutBox(maxWidth, totalH, totalH / 2f) { canvas, x, y ->
            for (r in rowBoxes.indices) {
                val row = rowBoxes[r]
                // Each row is centered horizontally within the widest row
                row.draw(canvas, x + (maxWidth - row.width) / 2f, y + rowYOffsets[r])
            }
        }
    }
}
