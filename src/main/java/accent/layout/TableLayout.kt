/*
 * Turns tabular math nodes into LayoutBox values: fenced grids, arrays, cases, stagger and section
 * rows, ruled tables and stacked sequences. Each box carries a width, a height, an ascent and a
 * draw lambda that receives a canvas and the box's top-left corner. layout dispatches on the node
 * class. Most grids go through layoutRows, which measures every cell once through the layoutNode
 * callback, takes the widest cell per column and the tallest ascent and descent per row, then
 * draws the cells on a shared row baseline. layoutFenced and layoutCases wrap such a grid in
 * delimiter glyphs sized by delimiterHeight and re-anchored by rebaseline. layoutTable is a
 * separate path that adds column spans, vertical rules and horizontal rules; all its measuring
 * happens before the draw lambda is built, so drawing only reads precomputed arrays.
 */
package accent.layout

import app.math.render.RenderContext
import app.math.render.MathStyles
import app.text.layout.LayoutBox
import app.math.node.MathNode
import androidx.compose.ui.geometry.Offset
import obrelix.BaselineOffset
import obrelix.MathGlyphs
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.reflect.KClass

class TableLayout : NodeLayout {

    /**
     * Horizontal placement of a cell inside the width it is given: its column, or the columns it
     * spans in layoutTable.
     */
    enum class Alignment {
        LEFT,
        CENTER,
        RIGHT,
    }

    /**
     * Returns nodeKinds, the set of classes that layout accepts; any other node class reaching
     * layout throws.
     */
    override val nodeTypes: Set<KClass<out MathNode>> get() = nodeKinds

    /**
     * Maps a delimiter kind to its glyph text. BAR and DOUBLE_BAR give the same glyph on both
     * sides. NONE gives no text, and layoutFenced returns before asking for it.
     */
    private fun delimiterText(type: MathNode.Fenced.Delimiter, open: Boolean): String {
        return when (type) {
            MathNode.Fenced.Delimiter.PARENS -> if (open) "(" else ")"
            MathNode.Fenced.Delimiter.BRACKETS -> if (open) "[" else "]"
            MathNode.Fenced.Delimiter.BRACES -> if (open) "{" else "}"
            MathNode.Fenced.Delimiter.BAR -> "|"
            MathNode.Fenced.Delimiter.DOUBLE_BAR -> "‖"
            MathNode.Fenced.Delimiter.NONE -> ""
        }
    }

    // Data class for cell layout info in tables
    private data class CellInfo(
        val layout: LayoutBox,
        val colSpan: Int,
        val alignment: Alignment?,  // a span's own alignment; null takes the column's
        val mcVLines: Set<Int> = emptySet(),  // vertical line positions inside \span
        val mcAlignCount: Int = 1,
    )

    // Data class for horizontal line info
    private data class HLineInfo(
        val rowIndex: Int,    // 0 = top border, rowCount = after the last row
        val startCol: Int,    // 1-based
        val endCol: Int,      // 1-based, inclusive; Int.MAX_VALUE for a full-width rule
    )

    /**
     * Holds one entry per branch of layout except the throwing else branch, so the set and the
     * when have to be changed together.
     */
    private val nodeKinds: Set<KClass<out MathNode>> = setOf(
        MathNode.Fenced::class, MathNode.Array::class, MathNode.Cases::class,
        MathNode.AlignNode::class, MathNode.StaggerBlock::class,
        MathNode.NamedNode::class, MathNode.SectionNode::class,
        MathNode.Block::class, MathNode.Table::class
    )

    /**
     * Routes each node kind to its own routine. layoutList is only used for Block, whose children
     * are laid out by the caller's list logic rather than as a grid.
     */
    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox {
        return when (node) {
            is MathNode.Fenced -> layoutFenced(node, ctx, layoutContext, density, layoutNode)
            is MathNode.Array -> {
                // Only the alignment letters are used here; the vertical line positions that
                // parseColumnSpec also returns are dropped, so an Array never draws rules.
                val alignments = parseColumnSpec(node.columnSpec).first
                layoutRows(node.rows, ctx, layoutContext, density, layoutNode, alignments)
            }
            is MathNode.Table -> layoutTable(node, ctx, layoutContext, density, layoutNode)
            is MathNode.Cases -> layoutCases(node, ctx, layoutContext, density, layoutNode)
            is MathNode.AlignNode, is MathNode.StaggerBlock -> {
                // The smart cast covers only one of the two types, so StaggerBlock is cast
                // explicitly to read its rows.
                val rows = if (node is MathNode.AlignNode) node.rows else (node as MathNode.StaggerBlock).rows
                // Builds ten alternating columns: indices 0, 2, 4, 6 and 8 are RIGHT and the odd
                // indices are LEFT, so each pair of cells meets at a shared point. A column with
                // an index of 10 or more falls back to CENTER through getOrNull in layoutRows.
                val staggerAligns = List(10) { i ->
                    if (i % 2 == 0) Alignment.RIGHT else Alignment.LEFT
                }
                layoutRows(rows, ctx, layoutContext, density, layoutNode, staggerAligns)
            }
            is MathNode.SectionNode -> {
                // Provides three fixed column alignments; any fourth or later column is centered
                // by layoutRows.
                val alignAligns = listOf(
                    Alignment.RIGHT,
                    Alignment.CENTER,
                    Alignment.LEFT
                )
                layoutRows(node.rows, ctx, layoutContext, density, layoutNode, alignAligns)
            }
            is MathNode.NamedNode -> layoutSequence(node, ctx, density, layoutNode)
            is MathNode.Block -> layoutList(node.children, ctx)
            else -> throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
        }
    }

    /**
     * Lays out the rows as a grid and, unless the delimiter is NONE, adds stretched left and right
     * glyphs around it, all sharing one baseline.
     */
    private fun layoutFenced(
        node: MathNode.Fenced,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        // With no column spec, columnAligns stays null and every column is centered. A spec with a
        // single letter is repeated across the widest row: for example "r" with rows of 2 and 3
        // items gives [RIGHT, RIGHT, RIGHT]. Longer specs are used as given, and columns beyond
        // their length are centered.
        val columnAligns = node.columnSpec?.let {
            val parsed = parseColumnSpec(it)
            if (parsed.first.size == 1) {
                // When there are no rows, itemCount is 0 and the repeated list is empty.
                val itemCount = node.rows.maxOfOrNull { r -> r.size } ?: 0
                List(itemCount) { parsed.first.single() }
            } else parsed.first
        }
        val bodyBox = layoutRows(node.rows, ctx, layoutContext, density, layoutNode, columnAligns)
        if (node.delimiter == MathNode.Fenced.Delimiter.NONE) return bodyBox

        // axisHeight is computed once and passed both to delimiterHeight and to rebaseline, so the
        // glyph size and the glyph position use the same axis.
        val axisHeight = BaselineOffset.compute(density, ctx, layoutContext)
        val delimiterHeight = delimiterHeight(bodyBox, ctx, density, axisHeight)

        val leftGlyphText = delimiterText(node.delimiter, true)
        val rightGlyphText = delimiterText(node.delimiter, false)
        // Each glyph is laid out at the computed height and then re-anchored so its vertical
        // middle sits axisHeight above the baseline, matching the grid's own centering in
        // layoutRows.
        val leftBox = if (leftGlyphText.isNotEmpty())
            MathGlyphs.layoutString(leftGlyphText, ctx, layoutContext, delimiterHeight, density).rebaseline(axisHeight)
        else null
        val rightBox = if (rightGlyphText.isNotEmpty())
            MathGlyphs.layoutString(rightGlyphText, ctx, layoutContext, delimiterHeight, density).rebaseline(axisHeight)
        else null

        val leftWidth = leftBox?.width ?: 0f
        val rightWidth = rightBox?.width ?: 0f
        val totalWidth = leftWidth + bodyBox.width + rightWidth
        // Ascent and descent are each the largest of the three boxes, so the combined box encloses
        // a glyph that reaches above or below the body.
        val maxAscent = maxOf(bodyBox.ascent, maxOf(leftBox?.ascent ?: 0f, rightBox?.ascent ?: 0f))
        val maxDescent = maxOf(bodyBox.height - bodyBox.ascent, maxOf(
            leftBox?.let { it.height - it.ascent } ?: 0f,
            rightBox?.let { it.height - it.ascent } ?: 0f
        ))
        val totalHeight = maxAscent + maxDescent

        // Draws left glyph, body and right glyph side by side with no gap between them. Each box
        // is shifted down by maxAscent minus its own ascent, which puts all three baselines at y +
        // maxAscent.
        return LayoutBox(totalWidth, totalHeight, maxAscent) { canvas, x, y ->
            var cx = x
            if (leftBox != null) {
                leftBox.draw(canvas, cx, y + maxAscent - leftBox.ascent)
                cx += leftBox.width
            }
            bodyBox.draw(canvas, cx, y + maxAscent - bodyBox.ascent)
            cx += bodyBox.width
            if (rightBox != null) {
                rightBox.draw(canvas, cx, y + maxAscent - rightBox.ascent)
            }
        }
    }

    /**
     * Generic grid used by every node kind except Table and NamedNode. Gaps scale with
     * ctx.fontSize: by default the column gap is half the font size and the row gap a fifth of it.
     * preserveFirstBaseline keeps its default of false at every call in this class.
     */
    private fun layoutRows(
        rows: List<List<MathNode>>,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        columnAligns: List<Alignment>? = null,
        colGapScale: Float = 0.5f,
        rowGapScale: Float = 0.2f,
        preserveFirstBaseline: Boolean = false,
    ): LayoutBox {
        // Every cell is measured exactly once, here; the draw lambda reuses these boxes instead of
        // measuring again.
        val rowBoxes = rows.map { r -> r.map { itm -> layoutNode(itm, ctx) } }
        // Rows may be ragged. colCount comes from the longest row, and a missing cell adds zero
        // width to its column.
        val colCount = rowBoxes.maxOfOrNull { it.size } ?: 0
        val rowCount = rowBoxes.size
        // An empty row list returns a zero-size box early, before rowAscents[0] could be read.
        if (rowCount == 0) return LayoutBox(0f, 0f, 0f) { _, _, _ -> }

        val colWidths = FloatArray(colCount)
        val rowHeights = FloatArray(rowCount)
        val rowAscents = FloatArray(rowCount)
        for (col in 0 until colCount) {
            // Each column is as wide as its widest cell.
            colWidths[col] = rowBoxes.maxOfOrNull { if (col < it.size) it[col].width else 0f } ?: 0f
        }
        for (row in 0 until rowCount) {
            var hiRow = 0f
            var belowRow = 0f
            // A row's ascent and descent are the maxima over its cells, so all cells can share one
            // baseline. A row with no cells gets height 0 but still receives a row gap.
            for (box in rowBoxes[row]) {
                hiRow = maxOf(hiRow, box.ascent)
                belowRow = maxOf(belowRow, box.height - box.ascent)
            }
            rowHeights[row] = hiRow + belowRow
            rowAscents[row] = hiRow
        }

        val colGap = with(density) { (ctx.fontSize * colGapScale).toPx() }
        val rowGap = with(density) { (ctx.fontSize * rowGapScale).toPx() }
        // Gaps appear only between columns and between rows. For example, widths 10, 20 and 30
        // with a colGap of 8 give 60 + 16 = 76.
        val totalWidth = colWidths.sum() + colGap * maxOf(0, colCount - 1)
        val totalHeight = rowHeights.sum() + rowGap * maxOf(0, rowCount - 1)
        // By default the ascent is half the height plus the axis offset, which puts the grid's
        // vertical middle axisHeight above the baseline. For example, a height of 40 and an axis
        // of 5 give an ascent of 25.
        val usedAscent = if (preserveFirstBaseline) rowAscents[0]
        else totalHeight / 2f + BaselineOffset.compute(density, ctx, layoutContext)

        return LayoutBox(totalWidth, totalHeight, usedAscent) { canvas, x, y ->
            var cy = y
            for (row in 0 until rowCount) {
                var cx = x
                val rowBaseline = cy + rowAscents[row]
                rowBoxes[row].forEachIndexed { col, box ->
                    val alignment = columnAligns?.getOrNull(col) ?: Alignment.CENTER
                    val alignX = when (alignment) {
                        Alignment.LEFT -> cx
                        Alignment.CENTER -> cx + (colWidths[col] - box.width) / 2f
                        Alignment.RIGHT -> cx + colWidths[col] - box.width
                    }
                    // Every cell is placed by its own ascent, so that its baseline lands on the
                    // row's shared baseline.
                    box.draw(canvas, alignX, rowBaseline - box.ascent)
                    // cx advances by the full column width plus the gap, not by the cell's width,
                    // so columns line up across rows.
                    cx += colWidths[col] + colGap
                }
                cy += rowHeights[row] + rowGap
            }
        }
    }

    /** Delimiter size needed to cover the body symmetrically around the axis. */
    private fun delimiterHeight(
        bodyBox: LayoutBox,
        ctx: RenderContext,
        density: Density,
        axisHeight: Float
    ): Float {
        val fontSizePx = with(density) { ctx.fontSize.toPx() }
        val maxExtent = maxOf(bodyBox.ascent - axisHeight, bodyBox.height - bodyBox.ascent + axisHeight)
        return maxOf(2f * maxExtent * 0.901f, 2f * maxExtent - fontSizePx * 0.5f)
    }

    /** Rebaseline a LayoutBox so that its vertical center aligns to the given axis. */
    private fun LayoutBox.rebaseline(axisHeight: Float): LayoutBox =
        LayoutBox(width, height, height / 2f + axisHeight, draw = draw)

    /** Parse LaTeX column spec (e.g., "rcll|c") into alignment list + vertical line positions */
    private fun parseColumnSpec(spec: String): Pair<List<Alignment>, Set<Int>> {
        // Alignment letters in the order they appear; each letter defines one column.
        val alignments = mutableListOf<Alignment>()
        // A '|' records the number of letters seen so far, which is the boundary it sits on. For
        // example, "|l|c|" gives [LEFT, CENTER] and {0, 1, 2}, and "rcll|c" gives {4}. A doubled
        // '|' adds the same index twice and collapses into one entry. Every other character is
        // skipped.
        val vlines = mutableSetOf<Int>()
        for (ch in spec) {
            when (ch) {
                'l' -> alignments.add(Alignment.LEFT)
                'c' -> alignments.add(Alignment.CENTER)
                'r' -> alignments.add(Alignment.RIGHT)
                '|' -> vlines.add(alignments.size)
            }
        }
        return Pair(alignments, vlines)
    }

    /**
     * Lays out a table with column spans, per-row vertical rules and full or partial horizontal
     * rules. Unlike layoutRows, the box's baseline is the first row's baseline.
     */
    private fun layoutTable(
        node: MathNode.Table,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val columnSpec = node.columnSpec
        val (columnAligns, verticalLines) = parseColumnSpec(columnSpec)

        // Separate data rows from horizontal rule markers
        val dataRows = mutableListOf<List<MathNode>>()
        val hlinePositions = mutableListOf<HLineInfo>()
        for (row in node.rows) {
            // A row made of exactly one HorizontalRule or HorizontalRange becomes a rule record
            // instead of a data row. Its rowIndex is the number of data rows seen so far, so a
            // rule, a row, a rule, a row and a rule give indices 0, 1 and 2.
            val single = row.singleOrNull()
            if (single is MathNode.HorizontalRule) {
                // startCol 1 together with endCol Int.MAX_VALUE is the marker for a full-width
                // rule that the draw code tests for.
                hlinePositions.add(HLineInfo(rowIndex = dataRows.size, startCol = 1, endCol = Int.MAX_VALUE))
            } else if (single is MathNode.HorizontalRange) {
                hlinePositions.add(HLineInfo(rowIndex = dataRows.size, startCol = single.startCol, endCol = single.endCol))
            } else {
                dataRows.add(row)
            }
        }

        // A table with no data rows, even one that has rules, returns an empty box, and its rules
        // are dropped.
        if (dataRows.isEmpty()) {
            return LayoutBox(0f, 0f, 0f) { _, _, _ -> }
        }

        val colGap = with(density) { (ctx.fontSize * 0.5f).toPx() }
        val rowGap = with(density) { (ctx.fontSize * 0.2f).toPx() }
        // vlineWidth also serves as the stroke width and reserved thickness of horizontal rules.
        // Each vertical line claims padding, width and padding, which is 5 dp in total.
        val vlineWidth = with(density) { Dp(1f).toPx() }
        val vlinePadding = with(density) { Dp(2f).toPx() }  // padding on each side of a vertical line

        // Lay out all cells, including spanning cells
        val rowCells = dataRows.map { r ->
            r.map { itm ->
                when (itm) {
                    is MathNode.Span -> {
                        // The span's content is wrapped in GroupNode2 and laid out as one box. Its
                        // alignment is the first letter of its own spec, or CENTER if the spec has
                        // no letter. The spec's line positions and letter count are kept to find
                        // lines at the span's edges.
                        val box = layoutNode(MathNode.GroupNode2(itm.content), ctx)
                        val spanAligns = parseColumnSpec(itm.columnSpec)
                        val cellAlignment = spanAligns.first.firstOrNull() ?: Alignment.CENTER
                        CellInfo(box, colSpan = itm.colSpan, alignment = cellAlignment,
                            mcVLines = spanAligns.second, mcAlignCount = spanAligns.first.size)
                    }
                    else -> CellInfo(layoutNode(itm, ctx), colSpan = 1, alignment = null)
                }
            }
        }

        // Per-row vertical lines; rows with spanning cells take the lines at span edges from the span specs
        val expandedRowVlines = rowCells.map { cells ->
            val hasSpan = cells.any { it.colSpan > 1 }
            // A row without spans shares the table's vertical line set unchanged.
            if (!hasSpan) verticalLines
            else {
                val rowLines = mutableSetOf<Int>()
                var col = 0
                for (cell in cells) {
                    if (cell.colSpan > 1) {
                        if (0 in cell.mcVLines) rowLines.add(col)
                        if (cell.mcAlignCount in cell.mcVLines) rowLines.add(col + cell.colSpan)
                    } else {
                        // A plain cell keeps the table's lines at its own left and right
                        // boundaries. For example, with a table spec of "l|c|r", a span "c|" over
                        // columns 0 and 1 followed by a plain cell gives {2}, so the line at 1 is
                        // gone for that row.
                        if (col in verticalLines) rowLines.add(col)
                        if (col + 1 in verticalLines) rowLines.add(col + 1)
                    }
                    col += cell.colSpan
                }
                rowLines
            }
        }

        // Compute actual column count from data
        val colCount = maxOf(columnAligns.size, rowCells.maxOfOrNull { r -> r.sumOf { it.colSpan } } ?: 0)
        val rowCount = rowCells.size

        // Compute column widths: start with colSpan==1 cells, then expand to fit colSpan>1
        val colWidths = FloatArray(colCount)
        // First pass: only single-column cells set column widths, so spans are measured against
        // real column widths in the second pass.
        for (rowIdx in 0 until rowCount) {
            var colIdx = 0
            for (cell in rowCells[rowIdx]) {
                if (cell.colSpan == 1 && colIdx < colCount) {
                    colWidths[colIdx] = maxOf(colWidths[colIdx], cell.layout.width)
                }
                colIdx += cell.colSpan
            }
        }
        // Second pass: a span wider than its columns plus the gaps between them spreads the excess
        // evenly. For example, columns of 10 and 20 with a gap of 8 give 38; a span of 50 adds 6
        // to each column, giving 16 and 26. Rows are handled in order, so a later span sees widths
        // already enlarged by earlier ones.
        for (rowIdx in 0 until rowCount) {
            var colIdx = 0
            for (cell in rowCells[rowIdx]) {
                if (cell.colSpan > 1) {
                    val endCol = minOf(colIdx + cell.colSpan, colCount)
                    val spanWidth = (colIdx until endCol).sumOf { colWidths[it].toDouble() }.toFloat() +
                        colGap * maxOf(0, endCol - colIdx - 1)
                    if (cell.layout.width > spanWidth) {
                        val excess = (cell.layout.width - spanWidth) / (endCol - colIdx)
                        for (i in colIdx until endCol) colWidths[i] += excess
                    }
                }
                colIdx += cell.colSpan
            }
        }

        // Row ascent and descent are computed the same way as in layoutRows, including cells that
        // span several columns.
        val rowHeights = FloatArray(rowCount)
        val rowBaselines = FloatArray(rowCount)  // ascent above baseline
        for (rowIdx in 0 until rowCount) {
            var hi = 0f
            var bel = 0f
            for (cell in rowCells[rowIdx]) {
                hi = maxOf(hi, cell.layout.ascent)
                bel = maxOf(bel, cell.layout.height - cell.layout.ascent)
            }
            rowHeights[rowIdx] = hi + bel
            rowBaselines[rowIdx] = hi
        }

        // Column start x-positions, leaving room for vertical lines
        val columnXPositions = FloatArray(colCount)
        // X positions use the table-level line set, not the per-row sets, so every row reserves
        // the same room. For example, with "|c|c|", widths of 30 and 40, a gap of 8 and 1 dp = 1
        // px, column 0 starts at 5, column 1 at 5 + 30 + 8 + 5 = 48, and the total width is 48 +
        // 40 + 5 = 93.
        var currentX = if (verticalLines.contains(0)) vlinePadding + vlineWidth + vlinePadding else 0f
        for (col in 0 until colCount) {
            columnXPositions[col] = currentX
            currentX += colWidths[col]
            if (col < colCount - 1) {
                currentX += colGap
                if (verticalLines.contains(col + 1)) {
                    currentX += vlinePadding + vlineWidth + vlinePadding
                }
            }
        }
        if (verticalLines.contains(colCount)) {
            currentX += vlinePadding + vlineWidth + vlinePadding
        }
        val totalWidth = currentX

        // Row top y-positions, leaving room for horizontal lines
        val hlineYPositions = FloatArray(rowCount)
        // These are row tops. A rule at a boundary reserves half a row gap plus one line thickness
        // on top of the normal gap. Several rules at the same index reserve this room only once,
        // because any() is used.
        var currentY = if (hlinePositions.any { it.rowIndex == 0 }) rowGap * 0.5f + vlineWidth else 0f
        for (row in 0 until rowCount) {
            hlineYPositions[row] = currentY
            currentY += rowHeights[row]
            if (row < rowCount - 1) {
                currentY += rowGap
                if (hlinePositions.any { it.rowIndex == row + 1 }) {
                    currentY += rowGap * 0.5f + vlineWidth
                }
            }
        }
        if (hlinePositions.any { it.rowIndex == rowCount }) {
            currentY += rowGap * 0.5f + vlineWidth
        }
        val totalHeight = currentY
        // Use first row's baseline for table alignment
        val usedAscent = if (rowCount > 0) hlineYPositions[0] + rowBaselines[0] else 0f

        return LayoutBox(totalWidth, totalHeight, usedAscent) { canvas, x, y ->
            for (row in 0 until rowCount) {
                // Each cell is placed by its own ascent so that it sits on its row's baseline.
                val rowBaseY = y + hlineYPositions[row] + rowBaselines[row]
                var colIdx = 0
                for (cell in rowCells[row]) {
                    if (colIdx >= colCount) break
                    val endCol = minOf(colIdx + cell.colSpan, colCount)
                    val cellXStart = columnXPositions[colIdx]
                    // A span's width runs from the start of its first column to the end of its
                    // last column. It includes the gaps and any vertical line room between them.
                    val cellXEnd = columnXPositions[endCol - 1] + colWidths[endCol - 1]
                    val spanWidth = cellXEnd - cellXStart

                    // Spans, even over one column, use their own alignment, others the column default from columnAligns
                    val alignment = cell.alignment ?: columnAligns.getOrNull(colIdx) ?: Alignment.CENTER
                    val posX = when (alignment) {
                        Alignment.LEFT -> x + cellXStart
                        Alignment.CENTER -> x + cellXStart + (spanWidth - cell.layout.width) / 2f
                        Alignment.RIGHT -> x + cellXStart + spanWidth - cell.layout.width
                    }
                    cell.layout.draw(canvas, posX, rowBaseY - cell.layout.ascent)
                    colIdx += cell.colSpan
                }
            }
            // Vertical lines per row, running between the midpoints of the gaps above and below the row
            for (row in 0 until rowCount) {
                val rowBottom = y + hlineYPositions[row] + rowHeights[row]
                // The first row's line segment starts at the box top and the last row's ends at
                // the box bottom. Between rows, segments meet at the midpoint of the gap, so the
                // per-row pieces join into one continuous line where consecutive rows share a
                // boundary.
                val lineTop = if (row == 0) {
                    y
                } else {
                    y + (hlineYPositions[row - 1] + rowHeights[row - 1] + hlineYPositions[row]) / 2f
                }
                val lineBottom = if (row == rowCount - 1) {
                    y + totalHeight
                } else {
                    y + (hlineYPositions[row] + rowHeights[row] + hlineYPositions[row + 1]) / 2f
                }
                // Each row draws only the boundaries in its own set from expandedRowVlines, so
                // lines can break around spans.
                for (colBoundary in expandedRowVlines[row]) {
                    val lx = boundaryX(
                        x, vlinePadding, vlineWidth, colCount, totalWidth, columnXPositions, colWidths, colBoundary
                    )
                    canvas.drawLine(ctx.color, Offset(lx, lineTop), Offset(lx, lineBottom), vlineWidth)
                }
            }

            // Horizontal lines: positioned at row boundaries (hlinePositions)
            for (hline in hlinePositions) {
                // Top and bottom rules are inset by half a stroke so the stroke stays inside the
                // box. An interior rule sits midway between the previous row's bottom and the next
                // row's top.
                val lineY = when {
                    hline.rowIndex <= 0 -> y + vlineWidth / 2f
                    hline.rowIndex >= rowCount -> y + totalHeight - vlineWidth / 2f
                    else -> y + (hlineYPositions[hline.rowIndex - 1] +
                        rowHeights[hline.rowIndex - 1] +
                        hlineYPositions[hline.rowIndex]) / 2f
                }
                // A full-width rule spans totalWidth, including the room reserved for outer
                // vertical lines.
                if (hline.startCol == 1 && hline.endCol == Int.MAX_VALUE) {
                    canvas.drawLine(ctx.color, Offset(x, lineY), Offset(x + totalWidth, lineY), vlineWidth)
                } else {
                    // Partial line: map column range to x-coordinates
                    val startIdx = maxOf(hline.startCol - 1, 0)
                    val endIdx = minOf(hline.endCol, colCount) - 1
                    if (startIdx <= endIdx) {
                        val lineStart = x + columnXPositions[startIdx]
                        val lineEnd = x + columnXPositions[endIdx] + colWidths[endIdx]
                        canvas.drawLine(ctx.color, Offset(lineStart, lineY), Offset(lineEnd, lineY), vlineWidth)
                    }
                }
            }
        }
    }

    /**
     * Lays out case branches as a three-column grid with a brace on the left, or on the right for
     * REVERSED.
     */
    private fun layoutCases(
        node: MathNode.Cases,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        // dcases lays out its rows in display style
        val bodyCtx = if (node.kind == MathNode.Cases.Kind.DCASES)
            // Only the body is switched to display style. The brace height and axis still use the
            // incoming ctx.
            MathStyles.applyDisplayStyle(ctx, MathNode.DisplayStyle.Display.DISPLAY)
        else ctx
        // Each branch pair is destructured as (condition, value) and becomes the row value, " if
        // ", condition, which matches the three alignments passed below.
        val caseRows = node.branches.map { (condition, value) ->
            listOf<MathNode>(
                value,
                MathNode.SymbolNode(" if "),
                condition
            )
        }

        val bodyBox = layoutRows(
            caseRows, bodyCtx, layoutContext, density, layoutNode, listOf(Alignment.LEFT, Alignment.CENTER, Alignment.LEFT)
        )
        val axisHeight = BaselineOffset.compute(density, ctx, layoutContext)
        val delimiterHeight = delimiterHeight(bodyBox, ctx, density, axisHeight)

        val isReversed = node.kind == MathNode.Cases.Kind.REVERSED
        // When not reversed, open is true and the glyph is the opening brace; REVERSED uses the
        // closing brace.
        val glyphText = delimiterText(MathNode.Fenced.Delimiter.BRACES, !isReversed)
        val bracketBox = MathGlyphs.layoutString(glyphText, ctx, layoutContext, delimiterHeight, density).rebaseline(axisHeight)

        val totalWidth = bracketBox.width + bodyBox.width
        val maxAscent = maxOf(bodyBox.ascent, bracketBox.ascent)
        val maxDescent = maxOf(bodyBox.height - bodyBox.ascent, bracketBox.height - bracketBox.ascent)

        // Brace and body touch with no gap, and both sit on the baseline at y + maxAscent.
        return LayoutBox(totalWidth, maxAscent + maxDescent, maxAscent) { canvas, x, y ->
            if (isReversed) {
                bodyBox.draw(canvas, x, y + maxAscent - bodyBox.ascent)
                bracketBox.draw(canvas, x + bodyBox.width, y + maxAscent - bracketBox.ascent)
            } else {
                bracketBox.draw(canvas, x, y + maxAscent - bracketBox.ascent)
                bodyBox.draw(canvas, x + bracketBox.width, y + maxAscent - bodyBox.ascent)
            }
        }
    }

    /**
     * Finds the x of a vertical line at a boundary index. Boundary 0 is centered in the left line
     * room, and any index at or past colCount is centered in the right line room. Interior
     * boundaries use the midpoint between the end of the previous column and the start of the
     * next; for example, the earlier layout gives (35 + 48) / 2 = 41.5 for boundary 1.
     */
    private fun boundaryX(
        x: Float, vlinePadding: Float, vlineWidth: Float,
        colCount: Int, totalWidth: Float,
        columnXPositions: FloatArray, colWidths: FloatArray, colBoundary: Int,
    ): Float = when {
        colBoundary == 0 -> x + vlinePadding + vlineWidth / 2f
        colBoundary >= colCount -> x + totalWidth - vlinePadding - vlineWidth / 2f
        else -> {
            val leftEdge = columnXPositions[colBoundary - 1] + colWidths[colBoundary - 1]
            val rightEdge = columnXPositions[colBoundary]
            x + (leftEdge + rightEdge) / 2f
        }
    }

    /**
     * Stacks a NamedNode's children vertically with a gap of 0.3 times the font size. An empty
     * child list gives an empty box.
     */
    private fun layoutSequence(
        node: MathNode.NamedNode,
        ctx: RenderContext,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val children = node.children.map { itm -> layoutNode(itm, ctx) }
        if (children.isEmpty()) return LayoutBox(0f, 0f, 0f) { _, _, _ -> }

        var maxWidth = children.first().width
        for (child in children.drop(1)) {
            maxWidth = maxOf(maxWidth, child.width)
        }

        val lineGap = with(density) { (ctx.fontSize * 0.3f).toPx() }
        // For example, heights of 20, 30 and 25 with a 5 px gap give a total height of 85.
        val totalHeight = children.sumOf { it.height.toDouble() }.toFloat() + lineGap * (children.size - 1)
        // The ascent is the first child's ascent, so the block's baseline is the first child's
        // baseline.
        val totalAscent = children.first().ascent

        return LayoutBox(maxWidth, totalHeight, totalAscent) { canvas, x, y ->
            var cy = y
            children.forEachIndexed { idx, child ->
                val offsetX = when (idx) {
                    0 -> 0f
                    children.lastIndex -> maxWidth - child.width
                    else -> (maxWidth - child.width) / 2f
                }
                // Children are drawn by their top edge; cy advances by each child's height plus
                // the gap.
                child.draw(canvas, x + offsetX, cy)
                cy += child.height + lineGap
            }
        }
    }
}
