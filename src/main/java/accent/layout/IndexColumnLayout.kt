/*
 * Positions index scripts around a base for three node kinds: four-corner indices, a row of
 * sub/superscript columns after the base, and two indices stacked to its left. layout dispatches
 * on the node's class and throws IllegalArgumentException for anything else. Each path lays out
 * the base at the current size and every script at 0.7 of it through layoutNode. It then derives
 * width, height and baseline, and returns a LayoutBox whose draw lambda hands the precomputed
 * offsets to a companion draw function. Vertical shifts come from the context's mathFontProvider
 * when present, else from fixed fractions of the font size.
 */
package accent.layout

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import app.math.render.RenderContext
import app.math.render.MathStyles
import app.text.layout.LayoutBox
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import app.math.node.MathNode.CrossNode
import app.math.node.MathNode
import app.math.node.MathNode.PairListNode
import app.math.node.MathNode.TripleNode
import kotlin.reflect.KClass

/**
 * Layout for index column nodes (4-corner indices, paired sub/superscripts, triple indices).
 */
class IndexColumnLayout : NodeLayout {

    override val nodeTypes: Set<KClass<out MathNode>> = setOf(
        CrossNode::class,
        PairListNode::class,
        TripleNode::class
    )

    override fun layout(
        node: MathNode,
        context: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutNodes: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        return when (node) {
            is CrossNode -> layoutCross(node, context, density, layoutNode)
            is PairListNode -> layoutPairs(node, context, density, layoutNode)
            is TripleNode -> layoutTriple(node, context, density, layoutNode)
            else -> throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
        }
    }

    /**
     * Left scripts are right-aligned against the base and right scripts start after it, each side
     * separated by 0.05 of the font size. A top script's bottom edge sits supShift above the base
     * baseline and a bottom script's top edge sits subShift below it. The box grows to whichever
     * of base or scripts reaches farthest.
     */
    private fun layoutCross(
        node: CrossNode,
        context: RenderContext,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox
    ): LayoutBox {
        val baseLayout = layoutNode(node.base, context)
        val scriptContext = MathStyles.scaleBy(context, 0.7f)

        val blLayout = node.bottomLeft?.let { layoutNode(it, scriptContext) }
        val tlLayout = node.topLeft?.let { layoutNode(it, scriptContext) }
        val brLayout = node.bottomRight?.let { layoutNode(it, scriptContext) }
        val trLayout = node.topRight?.let { layoutNode(it, scriptContext) }

        val leftWidth = maxOf(tlLayout?.width ?: 0f, blLayout?.width ?: 0f)
        val rightWidth = maxOf(trLayout?.width ?: 0f, brLayout?.width ?: 0f)

        val fontSize = with(density) { context.fontSize.toPx() }
        val spaceAfter = fontSize * 0.05f

        val width = leftWidth + spaceAfter + baseLayout.width + spaceAfter + rightWidth

        val mathProvider = context.mathFontProvider
        // Without a font provider the shifts are fractions of the font size: at 20 px, supShift is
        // 7.26 and subShift 3.0.
        val supShift = mathProvider?.getLargeWidth(fontSize) ?: (fontSize * 0.363f)
        val subShift = mathProvider?.getSubWidth(fontSize) ?: (fontSize * 0.15f)

        val tlOffset = tlLayout?.let { supShift + it.height } ?: 0f
        val trOffset = trLayout?.let { supShift + it.height } ?: 0f

        // Example: base baseline 15 and a 10 px top-left script at a 20 px font give tlOffset
        // 17.26, so topHeight is 17.26 and the base is drawn 2.26 lower inside the box.
        val topHeight = maxOf(baseLayout.baseline, maxOf(tlOffset, trOffset))
        val baseHeight = baseLayout.height - baseLayout.baseline

        val blOffset = blLayout?.let { subShift + it.height } ?: 0f
        val brOffset = brLayout?.let { subShift + it.height } ?: 0f

        val bottomHeight = maxOf(baseHeight, maxOf(blOffset, brOffset))

        val height = topHeight + bottomHeight
        val baseline = topHeight

        // The base x skips the left column and one gap; right scripts start one more gap past the
        // base's right edge.
        val baseX = leftWidth + spaceAfter
        val baseY = topHeight - baseLayout.baseline

        return LayoutBox(width, height, baseline) { canvas, x, y ->
            drawCross(
                baseLayout, baseX, baseY, tlLayout, blLayout, trLayout, brLayout,
                leftWidth, topHeight, supShift, subShift, spaceAfter,
                canvas, x, y
            )
        }
    }

    /**
     * Places scripts in columns after the base, 1 dp from it, with columns packed side by side and
     * no gap between them. Unlike layoutCross, scripts are positioned by their own baselines:
     * superscript baselines supShift above the base baseline, subscript baselines subShift below
     * it.
     */
    private fun layoutPairs(
        node: PairListNode,
        context: RenderContext,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox
    ): LayoutBox {
        val baseLayout = layoutNode(node.base, context)
        val scriptContext = MathStyles.scaleBy(context, 0.7f)

        // With no pairs the base's own box is returned unchanged, with no trailing gap.
        if (node.pairs.isEmpty()) return baseLayout

        val fontSize = with(density) { context.fontSize.toPx() }
        val mathProvider = context.mathFontProvider
        val supShift = mathProvider?.getLargeWidth(fontSize) ?: (fontSize * 0.363f)
        val subShift = mathProvider?.getSubWidth(fontSize) ?: (fontSize * 0.15f)
        val spaceAfter = with(density) { Dp(1f).toPx() }

        val pairLayouts = node.pairs.map { (isSuper, argNode) ->
            Pair(isSuper, layoutNode(argNode, scriptContext))
        }

        // Adjacent scripts of opposite kinds share a column, and same-kind neighbours do not: [sup
        // a, sub b, sub c, sup d] gives columns a/b and c/d, while [sup a, sup b] gives two
        // columns with a superscript each.
        val columns = mutableListOf<IndexColumn>()
        var i = 0
        while (i < pairLayouts.size) {
            val (isSup, layout) = pairLayouts[i]
            val column = IndexColumn()

            if (isSup) {
                column.supLayout = layout
                if (i + 1 < pairLayouts.size && !pairLayouts[i + 1].first) {
                    column.subLayout = pairLayouts[i + 1].second
                    i += 2
                } else {
                    i++
                }
            } else {
                column.subLayout = layout
                if (i + 1 < pairLayouts.size && pairLayouts[i + 1].first) {
                    column.supLayout = pairLayouts[i + 1].second
                    i += 2
                } else {
                    i++
                }
            }
            columns.add(column)
        }

        // Vertical extents are measured from the base baseline at 0, with negative values upward.
        val supBaselineShift = -supShift
        val subBaselineShift = subShift

        // Starting from the base's own extent keeps the box at least as tall as the base.
        var minY = -baseLayout.baseline
        var maxY = baseLayout.height - baseLayout.baseline

        for (column in columns) {
            column.supLayout?.let { sup ->
                val topEdge = supBaselineShift - sup.baseline
                val bottomEdge = supBaselineShift + (sup.height - sup.baseline)
                minY = minOf(minY, topEdge)
                maxY = maxOf(maxY, bottomEdge)
            }
            column.subLayout?.let { sub ->
                val topEdge = subBaselineShift - sub.baseline
                val bottomEdge = subBaselineShift + (sub.height - sub.baseline)
                minY = minOf(minY, topEdge)
                maxY = maxOf(maxY, bottomEdge)
            }
        }

        // Example: base baseline 15 and height 20, supShift 7.26, and a sup with baseline 8 and
        // height 10 spanning -15.26 to -5.26. minY becomes -15.26, so the baseline is 15.26 and
        // the height is 5 + 15.26 = 20.26 when no sub reaches below 5.
        val totalHeight = maxY - minY
        val baseline = -minY

        // A column is as wide as its wider script, and both scripts share its left edge.
        val columnWidths = columns.map { col ->
            maxOf(col.supLayout?.width ?: 0f, col.subLayout?.width ?: 0f)
        }

        // columnPositions[i] is the left x of column i, measured from the box's left edge.
        val columnPositions = mutableListOf<Float>()
        var currentX = baseLayout.width + spaceAfter
        for (colWidth in columnWidths) {
            columnPositions.add(currentX)
            currentX += colWidth
        }

        // After the loop currentX is the total width of base and all columns
        return LayoutBox(currentX, totalHeight, baseline) { canvas, x, y ->
            drawPairs(baseLayout, baseline, columns, columnPositions, supBaselineShift, subBaselineShift, canvas, x, y)
        }
    }

    /**
     * Stacks an upper and a lower index to the left of the base, right-aligned with a gap of 0.05
     * of the font size. Vertical placement follows the left side of layoutCross, and nothing is
     * placed to the right.
     */
    private fun layoutTriple(
        node: TripleNode,
        context: RenderContext,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox
    ): LayoutBox {
        val baseLayout = layoutNode(node.base, context)
        val scriptContext = MathStyles.scaleBy(context, 0.7f)

        val upperLayout = node.top?.let { layoutNode(it, scriptContext) }
        val lowerLayout = node.bottom?.let { layoutNode(it, scriptContext) }

        val leftWidth = maxOf(upperLayout?.width ?: 0f, lowerLayout?.width ?: 0f)
        val fontSize = with(density) { context.fontSize.toPx() }
        val spaceAfter = fontSize * 0.05f

        val width = leftWidth + spaceAfter + baseLayout.width

        val mathProvider = context.mathFontProvider
        val supShift = mathProvider?.getLargeWidth(fontSize) ?: (fontSize * 0.363f)
        val subShift = mathProvider?.getSubWidth(fontSize) ?: (fontSize * 0.15f)

        val upperOffset = upperLayout?.let { supShift + it.height } ?: 0f
        val lowerOffset = lowerLayout?.let { subShift + it.height } ?: 0f

        val topHeight = maxOf(baseLayout.baseline, upperOffset)
        val baseHeight = baseLayout.height - baseLayout.baseline

        val height = topHeight + maxOf(baseHeight, lowerOffset)
        val baseline = topHeight

        val baseX = leftWidth + spaceAfter
        val baseY = topHeight - baseLayout.baseline

        return LayoutBox(width, height, baseline) { canvas, x, y ->
            drawTriple(baseLayout, baseX, baseY, upperLayout, lowerLayout, leftWidth, topHeight, supShift, subShift, canvas, x, y)
        }
    }

    /**
     * Filled while grouping pairs; one side may stay null, but each column gets at least one
     * script.
     */
    data class IndexColumn(
        var supLayout: LayoutBox? = null,
        var subLayout: LayoutBox? = null
    )

    companion object {
        /**
         * The right-side x, baseX + base width + spaceAfter, equals leftWidth plus two gaps plus
         * the base width.
         */
        private fun drawCross(
            baseLayout: LayoutBox, baseX: Float, baseY: Float,
            tlLayout: LayoutBox?, blLayout: LayoutBox?,
            trLayout: LayoutBox?, brLayout: LayoutBox?,
            leftWidth: Float, topHeight: Float, supShift: Float, subShift: Float, spaceAfter: Float,
            canvas: DrawScope, x: Float, y: Float
        ) {
            baseLayout.draw(canvas, x + baseX, y + baseY)

            tlLayout?.let { tl ->
                tl.draw(canvas, x + leftWidth - tl.width, y + topHeight - supShift - tl.height)
            }
            blLayout?.let { bl ->
                bl.draw(canvas, x + leftWidth - bl.width, y + topHeight + subShift)
            }
            trLayout?.let { tr ->
                tr.draw(canvas, x + baseX + baseLayout.width + spaceAfter, y + topHeight - supShift - tr.height)
            }
            brLayout?.let { br ->
                br.draw(canvas, x + baseX + baseLayout.width + spaceAfter, y + topHeight + subShift)
            }
        }

        private fun drawTriple(
            baseLayout: LayoutBox, baseX: Float, baseY: Float,
            upperLayout: LayoutBox?, lowerLayout: LayoutBox?,
            leftWidth: Float, topHeight: Float, supShift: Float, subShift: Float,
            canvas: DrawScope, x: Float, y: Float
        ) {
            baseLayout.draw(canvas, x + baseX, y + baseY)

            upperLayout?.let { tl ->
                tl.draw(canvas, x + leftWidth - tl.width, y + topHeight - supShift - tl.height)
            }
            lowerLayout?.let { bl ->
                bl.draw(canvas, x + leftWidth - bl.width, y + topHeight + subShift)
            }
        }

        /**
         * baseY receives the box baseline, so the base's own baseline lands on it and each
         * script's baseline is offset from it by its shift.
         */
        private fun drawPairs(
            baseLayout: LayoutBox,
            baseY: Float,
            columns: List<IndexColumn>,
            columnPositions: List<Float>,
            supBaselineShift: Float,
            subBaselineShift: Float,
            canvas: DrawScope, x: Float, y: Float
        ) {
            baseLayout.draw(canvas, x, y + baseY - baseLayout.baseline)

            for (i in columns.indices) {
                val column = columns[i]
                val colX = x + columnPositions[i]

                column.supLayout?.let { sup ->
                    val supY = y + baseY + supBaselineShift - sup.baseline
                    sup.draw(canvas, colX, supY)
                }
                column.subLayout?.let { sub ->
                    val subY = y + baseY + subBaselineShift - sub.baseline
                    sub.draw(canvas, colX, subY)
                }
            }
        }
    }
}
