/*
 * Turns MathNode trees into LayoutBox values: sizes plus draw lambdas positioned by their top-left
 * corner. layoutElement handles one node. It asks the LayoutCache first, then a handler from
 * AccentLayoutRegistry, then its own cases for spacing, style changes, symbols, boxes and rules.
 * layoutList handles a sequence: it splits the sequence into rows or lines, measures each node,
 * adds inter-atom spacing and aligns the boxes on a shared line. The two call each other
 * recursively and pass the same cache down. withBracketedText adds equation numbers beside the
 * content, taking one number from the context's numbering for each numbered layout.
 */
package app.text.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import app.math.node.MathNode
import app.math.node.MathNode.AccentNode
import app.math.node.MathNode.BlankNode
import app.math.node.MathNode.DirectionNode
import app.math.node.MathNode.DisplayStyleNode
import app.math.node.MathNode.DocumentNode
import app.math.node.MathNode.EmptyBlockNode
import app.math.node.MathNode.EmptyInlineNode
import app.math.node.MathNode.EmptyLeadingNode
import app.math.node.MathNode.EmptyTrailingNode
import app.math.node.MathNode.FencedNode
import app.math.node.MathNode.GroupNode2
import app.math.node.MathNode.HeadingNode
import app.math.node.MathNode.EnvironmentNode
import app.math.node.MathNode.LineBreakNode
import app.math.node.MathNode.OverflowNode
import app.math.node.MathNode.ContainerNode
import app.math.node.MathNode.NamedNode
import app.math.node.MathNode.PlaceholderNode
import app.math.node.MathNode.ScriptsNode
import app.math.node.MathNode.SectionNode
import app.math.node.MathNode.Sizing
import app.math.node.MathNode.SpaceNode
import app.math.node.MathNode.SpacingNode
import app.math.node.MathNode.StringStyleNode
import app.math.node.MathNode.Styled
import app.math.node.MathNode.SymbolNode
import app.math.node.MathNode.TextLabelNode
import app.math.node.MathNode.TextStyleNode
import app.math.node.MathNode.AlignmentNode
import app.math.node.MathNode.AlignNode
import app.math.node.MathNode.DisplayStyle
import app.math.render.Direction
import app.math.render.MathStyle
import app.math.render.MathStyles
import app.math.render.RenderContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.AnnotatedString
import obrelix.BaselineOffset
import obrelix.FontResolver
import obrelix.MathAttributeParser
import obrelix.MathGlyphs
import obrelix.MathSpacing

/**
 * Lays out one node under ctx; the cache is optional, and without it every call measures anew. A
 * result taken from the cache skips withBracketedText, so a cached numbered environment keeps the
 * number it was given and takes no new one.
 */
public fun layoutElement(
    node: MathNode,
    ctx: RenderContext,
    layoutContext: TextMeasurer,
    density: Density,
    cache: LayoutCache? = null,
): LayoutBox {
    // Results are keyed on both node and context, since the same node lays out differently under
    // another style or size.
    cache?.lookup(node, ctx)?.let { return it }
    // Registered handlers take precedence over every case in the when below, so a registered class
    // never reaches its fallback branch.
    val nodeLayout = AccentLayoutRegistry.find(node)
    if (nodeLayout != null) {
        // Children are laid out with the same cache, so nested nodes can reuse stored results.
        val layoutChild: (MathNode, RenderContext) -> LayoutBox = { child, childCtx ->
            layoutElement(child, childCtx, layoutContext, density, cache)
        }
        // Lists go through layoutList, so a handler's children get row splitting, line breaking
        // and atom spacing.
        val layoutChildren: (List<MathNode>, RenderContext) -> LayoutBox = { children, childCtx ->
            layoutList(children, childCtx, layoutContext, density, cache = cache)
        }
        // Every handler result gets the equation-number check, though only the four
        // environment-like node kinds can carry a number.
        val layout = nodeLayout.layout(node, ctx, layoutContext, density, layoutChild, layoutChildren)
            .withBracketedText(node, ctx, layoutContext, density)
        cache?.store(node, ctx, layout)
        return layout
    }
    // Node kinds without a handler. Style commands lay out their contents with a changed
    // RenderContext, and the empty markers give zero-width boxes.
    val layout = when (node) {
        is EmptyLeadingNode -> LayoutBox(0f, 0f, 0f) { canvas, x, y ->
            drawEmptyLeading(canvas, x, y)
        }

        is EmptyTrailingNode -> LayoutBox(0f, 0f, 0f) { canvas, x, y ->
            drawEmptyTrailing(canvas, x, y)
        }

        is EmptyBlockNode -> LayoutBox(0f, 0f, 0f) { canvas, x, y ->
            drawEmptyBlock(canvas, x, y)
        }

        is EmptyInlineNode -> LayoutBox(0f, BaselineOffset.compute(density, ctx, layoutContext), 0f) { canvas, x, y ->
            drawEmptyInline(canvas, x, y)
        }

        is BlankNode, is PlaceholderNode -> LayoutBox(0f, 0f, 0f) { canvas, x, y ->
            drawEmptyCentered(canvas, x, y)
        }

        is AlignmentNode -> layoutList(node.nodes, ctx, layoutContext, density, cache = cache)
        is HeadingNode -> layoutHeadingNode(node, ctx, layoutContext, density, cache)
        is GroupNode2 -> layoutList(node.children, ctx, layoutContext, density, cache = cache)
        is DocumentNode -> layoutList(node.children, ctx, layoutContext, density, cache = cache)
        is StringStyleNode -> layoutList(
            node.content,
            MathStyles.withColor(ctx, node.color),
            layoutContext,
            density,
            cache = cache,
        )

        is ContainerNode -> layoutList(node.nodes, ctx, layoutContext, density, cache = cache)
        is DisplayStyle -> layoutList(
            node.content,
            MathStyles.applyDisplayStyle(ctx, node.style),
            layoutContext,
            density,
            cache = cache,
        )

        is Sizing -> layoutList(
            node.content,
            MathStyles.applyStyleLevel(ctx, node.size),
            layoutContext,
            density,
            cache = cache,
        )

        is Styled -> layoutList(
            node.content,
            MathStyles.applyMathVariant(ctx, node.variant),
            layoutContext,
            density,
            cache = cache,
        )

        is EnvironmentNode -> layoutList(node.body, ctx, layoutContext, density, cache = cache)
            .withBracketedText(node, ctx, layoutContext, density)
        is TextStyleNode -> layoutList(
            node.content,
            ctx.copy(mathStyle = MathStyle.TEXT),
            layoutContext,
            density,
            cache = cache,
        )

        is DisplayStyleNode -> layoutList(
            node.content,
            ctx.copy(mathStyle = MathStyle.DISPLAY),
            layoutContext,
            density,
            cache = cache,
        )

        is OverflowNode -> {
            // The content is laid out as an ordinary row first; only the outer box loses its
            // width.
            val inner = layoutList(node.content, ctx, layoutContext, density, cache = cache)
            when (node.alignment) {
                // Width 0 makes the content take no horizontal room. It is drawn centred on x,
                // from x, or ending at x, with height and depth kept.
                OverflowNode.Alignment.CENTER -> LayoutBox(0f, inner.height, inner.depth) { canvas, x, y ->
                    drawCentered(inner, canvas, x, y)
                }

                OverflowNode.Alignment.LEFT -> LayoutBox(0f, inner.height, inner.depth) { canvas, x, y ->
                    drawAtOrigin(inner, canvas, x, y)
                }

                OverflowNode.Alignment.RIGHT -> LayoutBox(0f, inner.height, inner.depth) { canvas, x, y ->
                    drawRightAligned(inner, canvas, x, y)
                }
            }
        }

        is ScriptsNode -> {
            // SINGLE raises its content by offset; PAIRED draws a filled rule of the given width
            // and height, raised by offset.
            when (node.kind) {
                ScriptsNode.Kind.SINGLE -> {
                    val inner = layoutList(node.content, ctx, layoutContext, density, cache = cache)
                    // A missing offset is passed on as an empty string rather than null.
                    val raise = node.offset.orEmpty()
                    // A negative raise can make this negative. With inner depth 5 and raise -8,
                    // baseline is -3, shift is 3 and depth becomes 0.
                    val baseline = inner.depth + MathAttributeParser.textWidth(raise, ctx, density)
                    // Pushes the content down when the offset would lift it above the top edge.
                    val shift = maxOf(-baseline, 0f)
                    // Example without shift: inner height 10, depth 7 and raise 2 give baseline 9,
                    // depth 9 and height max(10, 9) = 10.
                    val depth = baseline + shift
                    // The content is drawn shift pixels lower, so the height must cover shift +
                    // inner.height.
                    LayoutBox(inner.width, maxOf(shift + inner.height, depth), depth) { canvas, x, y ->
                        drawOffset(inner, shift, canvas, x, y)
                    }
                }

                ScriptsNode.Kind.PAIRED -> {
                    val width = node.width.orEmpty()
                    val height = node.height.orEmpty()
                    val raise = node.offset.orEmpty()
                    // Width and height are clamped at zero, while the raise below may still be
                    // negative and is absorbed by shift.
                    val ruleWidth = MathAttributeParser.textWidth(width, ctx, density).coerceAtLeast(0f)
                    val ruleHeight = MathAttributeParser.textWidth(height, ctx, density).coerceAtLeast(0f)
                    // Example: height 4 and raise -6 give baseline -2, shift 2, depth 0 and height
                    // 6, and the rule is drawn from y + 2 to y + 6.
                    val baseline = ruleHeight + MathAttributeParser.textWidth(raise, ctx, density)
                    val shift = maxOf(-baseline, 0f)
                    val depth = baseline + shift
                    LayoutBox(ruleWidth, maxOf(shift + ruleHeight, depth), depth) { canvas, x, y ->
                        drawRule(ctx, shift, ruleWidth, ruleHeight, canvas, x, y)
                    }
                }
            }
        }

        is DirectionNode -> {
            val direction = when (node.mode) {
                DirectionNode.Mode.RTL -> Direction.RTL
                DirectionNode.Mode.LTR -> Direction.LTR
            }
            // The direction set here is read by drawItemsInDirection for every row inside.
            layoutList(node.content, ctx.copy(textDirection = direction), layoutContext, density, cache = cache)
        }

        is SymbolNode -> {
            // resolveStyle picks the font family and style for the symbol from ctx and its text.
            val style = FontResolver.resolveStyle(ctx, node.text)
            // The box follows the glyph's ink where the families hold the bytes of its font.
            val fonts = ctx.fontFamilies
            // Only the math, main and AMS families carry measured bytes here; any other family, or
            // no fontFamilies at all, leaves bytes null.
            val bytes = fonts?.let {
                when (style.fontFamily) {
                    it.math -> it.mathBytes
                    it.main -> it.mainBytes
                    it.ams -> it.amsBytes
                    else -> null
                }
            }
            // The text goes through resolveText with the families before measuring, while the
            // style was chosen from the original text.
            MathGlyphs.layoutGlyph(FontResolver.resolveText(node.text, fonts), style, layoutContext, bytes, density)
        }

        // A space is as wide as its text measured in the current style; it draws nothing.
        is SpaceNode -> {
            val text = node.text.ifEmpty { node.fallbackText }
            // Measured with TextMeasurer in the text style MathStyles gives for ctx; only the
            // width is kept, so the space has no height.
            val width = layoutContext.measure(AnnotatedString(text), MathStyles.getTextStyle(ctx)).size.width
            LayoutBox(width.toFloat(), 0f, 0f) { canvas, x, y -> drawEmptyPlaceholder(canvas, x, y) }
        }

        is SpacingNode -> LayoutBox(MathAttributeParser.textWidth(node.width, ctx, density), 0f, 0f) { canvas, x, y ->
            drawEmptyPlaceholder(canvas, x, y)
        }

        // Text is upright in the main family, whatever the surrounding math style.
        is TextLabelNode -> MathGlyphs.layoutGlyph(
            node.text,
            ctx.copy(fontFamily = ctx.fontFamilies?.main ?: ctx.fontFamily, fontStyle = FontStyle.Normal),
            layoutContext,
            density = density,
        )

        else -> LayoutBox(0f, 0f, 0f) { canvas, x, y ->
            drawEmptyPlaceholder(canvas, x, y)
        }
    }
    // Stored under the same node and context pair that the lookup at the top reads.
    cache?.store(node, ctx, layout)
    return layout
}

/**
 * Lays out a sequence of nodes as one row, or as stacked rows when the list splits into rows or,
 * with line breaking on, exceeds the line width. The callback receives every node's box only on
 * the single-row path; the stacked paths return before it is used and pass no callback to their
 * rows.
 */
public fun layoutList(
    nodes: List<MathNode>,
    ctx: RenderContext,
    layoutContext: TextMeasurer,
    density: Density,
    callback: RegionCallback? = null,
    cache: LayoutCache? = null,
): LayoutBox {
    // Input that splits into several rows is stacked and never goes through line breaking.
    val rows = MathAttributeParser.splitRows(nodes)
    if (rows.size > 1) {
        return layoutNodeRows(rows, ctx, layoutContext, density, cache)
    }
    val maxLineWidth = ctx.layoutHints.maxLineWidth
    // A row wider than the allowed line width is split into several lines.
    val prebuilt = if (ctx.layoutHints.lineBreakingEnabled && maxLineWidth != null && nodes.isNotEmpty()) {
        // Every node is measured before the decision, so this branch costs one full pass even when
        // no split happens.
        val prebuiltList = nodes.map { layoutElement(it, ctx, layoutContext, density, cache) }
        val widths = prebuiltList.map { it.width }.toFloatArray()
        // Only box widths are summed here; the inter-atom spacing added further down is not part
        // of this check.
        if (widths.sum() > maxLineWidth) {
            val lines = LineSplitter(maxLineWidth).split(nodes, widths)
            // A single line from the splitter is treated as no split and falls through.
            if (lines.size > 1) {
                val split = lines.map { line -> line.map { nodes[it] } }
                // Each split line is laid out again through layoutList, so line breaking is
                // switched off for the lines to keep them from being measured and split a second
                // time.
                val splitCtx = ctx.copy(layoutHints = ctx.layoutHints.copy(lineBreakingEnabled = false))
                return layoutNodeRows(split, splitCtx, layoutContext, density, cache)
            }
        }
        // With no split, or a splitter result of one line, these boxes are reused below so no node
        // is measured twice.
        prebuiltList
    } else {
        // Null marks that nothing was prebuilt, which the next step tests.
        null
    }
    // In display style, integral nodes are left unmeasured here and handed to NodeLayout.
    val spacingEnabled = ctx.mathStyle == MathStyle.DISPLAY &&
        nodes.any { it is AccentNode && it.base.contains("int") }
    // Nulls appear only when nothing was prebuilt. After the line-breaking pass every node,
    // integrals included, is already measured and NodeLayout is not used.
    val prepared: List<LayoutBox?> = if (spacingEnabled && prebuilt == null) {
        // Integral nodes get a null placeholder; every other node is measured normally.
        nodes.map { node ->
            if (node is AccentNode && node.base.contains("int")) null else layoutElement(node, ctx, layoutContext, density, cache)
        }
    } else {
        prebuilt ?: nodes.map { layoutElement(it, ctx, layoutContext, density, cache) }
    }
    // The cast relies on the check above having found no null.
    @Suppress("UNCHECKED_CAST")
    val boxes = if (prepared.any { it == null }) {
        // NodeLayout.layoutNodes receives all nodes with the partial list, and its result is used
        // as the row's boxes.
        NodeLayout.layoutNodes(nodes, prepared, ctx, layoutContext, density, cache)
    } else {
        prepared as List<LayoutBox>
    }
    // Script and scriptscript styles are passed to MathSpacing.spacing as one flag.
    val scriptStyle = ctx.mathStyle == MathStyle.SCRIPT || ctx.mathStyle == MathStyle.SCRIPT_SCRIPT
    // Spacing from MathSpacing is scaled by the font size in pixels, for example 0.25 × 32 = 8 px.
    val unit = with(density) { ctx.fontSize.toPx() }
    // Spacing between neighbouring atoms, skipped next to explicit spacing and line breaks.
    val spacing = FloatArray(nodes.size)
    // The last entry stays 0, since the final node has no right neighbour; an empty list runs no
    // iterations and leaves the array empty.
    for (index in 0 until nodes.size - 1) {
        val current = nodes[index]
        val next = nodes[index + 1]
        // Explicit spacing replaces the automatic gap on either side of it, and a line break gets
        // none.
        if (current is SpacingNode || current is LineBreakNode || next is SpacingNode || next is LineBreakNode) {
            continue
        }
        val left = MathSpacing.atomAt(nodes, index)
        val right = MathSpacing.atomAt(nodes, index + 1)
        spacing[index] = MathSpacing.spacing(left, right, scriptStyle) * unit
    }

    // above and below start at 0, so an empty row gives a 0 × 0 box and a negative part of a box
    // does not shrink the row.
    var width = 0f
    var above = 0f
    var below = 0f
    // Each box is aligned on the line its depth marks from the top, so depth is the part above
    // that line and height minus depth the part below. The row takes the largest of each: boxes
    // (height 10, depth 7) and (6, 2) give above 7 and below max(3, 4) = 4, so height 11 and depth
    // 7.
    boxes.forEachIndexed { index, box ->
        if (box.depth > above) {
            above = box.depth
        }
        if (box.height - box.depth > below) {
            below = box.height - box.depth
        }
        width += box.width
        if (index < spacing.size) {
            width += spacing[index]
        }
    }

    val height = above + below
    val depth = above
    // Positions reported here always advance left to right, even when the row is drawn right to
    // left.
    if (callback != null) {
        // Region positions use the same advance as left-to-right drawing, spacing included.
        var x = 0f
        boxes.forEachIndexed { index, box ->
            val y = depth - box.depth
            // y is the box's top within the row: the row's depth line minus the box's own depth.
            callback.addRegion(nodes[index], x, y, box.width, box.height, box.depth)
            x += box.width
            if (index < spacing.size) {
                x += spacing[index]
            }
        }
    }

    // The lambda keeps the boxes and spacing, so drawing repeats no measurement.
    return LayoutBox(width, height, depth) { canvas, x, y ->
        drawItemsInDirection(ctx, width, boxes, depth, spacing, canvas, x, y)
    }
}

// Appends the equation number in parentheses to the right of a labelled node.
private fun LayoutBox.withBracketedText(
    node: MathNode,
    ctx: RenderContext,
    layoutContext: TextMeasurer,
    density: Density,
): LayoutBox {
    // The box comes back unchanged when numbering is off, the node has no label, the label is not
    // a numbered environment, or the content holds a FencedNode at any depth.
    val numbering = ctx.equationNumbering ?: return this
    // extractText gives a name only for the four environment-like kinds; every other node returns
    // here.
    val text = node.extractText() ?: return this
    if (!EquationNumbering.isNumberedEnvironment(text)) {
        return this
    }
    if (node.hasNestedTag()) {
        return this
    }
    // nextNumber is called only after every check passes, so skipped environments use up no
    // number; each numbered layout not served from the cache takes the next one.
    val number = numbering.nextNumber()
    // The gap is 1.5 times the font size in pixels, for example 32 px gives 48 px.
    val spacing = with(density) { ctx.fontSize.toPx() } * 1.5f
    // The tag is laid out without the cache.
    val numberTag = layoutElement(
        SymbolNode("(" + number + ")"),
        ctx,
        layoutContext,
        density,
    )
    // Example: content width 100, gap 48 and tag width 30 give 178.
    val width = this.width + (spacing + numberTag.width)
    // Example: content (height 20, depth 12) and tag (16, 10) give depth 12 and height 12 + max(8,
    // 6) = 20.
    val depth = maxOf(this.depth, numberTag.depth)
    // Both parts share the larger depth, and the height adds the larger part below it.
    val height = depth + maxOf(this.height - this.depth, numberTag.height - numberTag.depth)
    return LayoutBox(width, height, depth) { canvas, x, y ->
        drawPairedNodes(this, spacing, numberTag, depth, canvas, x, y)
    }
}

/**
 * Names the environment a node came from, which decides whether it is numbered; the name may
 * itself be null for AlignNode, NamedNode and SectionNode.
 */
private fun MathNode.extractText(): String? =
    when (this) {
        is EnvironmentNode -> name
        is AlignNode -> environmentName
        is NamedNode -> name
        is SectionNode -> name
        else -> null
    }

/**
 * Collects the contents of the same four kinds as extractText, flattening table rows into one
 * list; any other node reports no tag.
 */
private fun MathNode.hasNestedTag(): Boolean {
    val children = when (this) {
        is EnvironmentNode -> body
        is AlignNode -> rows.flatten()
        is NamedNode -> nodes
        is SectionNode -> rows.flatten()
        else -> return false
    }
    return containsTag(children)
}

/**
 * Depth-first: each node's children are searched before its later siblings, and a node without
 * children ends the descent.
 */
private fun containsTag(nodes: List<MathNode>): Boolean {
    // The search goes through every descendant and stops at the first FencedNode.
    return nodes.any { node ->
        when (node) {
            is FencedNode -> true
            else -> node.children.isNotEmpty() && containsTag(node.children)
        }
    }
}

/**
 * Lays the heading's content out as an ordinary row under a scaled context.
 */
private fun layoutHeadingNode(
    node: HeadingNode,
    ctx: RenderContext,
    layoutContext: TextMeasurer,
    density: Density,
    cache: LayoutCache?,
): LayoutBox {
    // Levels 1 to 4 also change weight and style, while level 5 only keeps the size. Level 1 at 20
    // sp gives 28 sp.
    val (scale, makeBold) = when (node.level) {
        HeadingNode.Level.LEVEL_1 -> 1.4f to true
        HeadingNode.Level.LEVEL_2 -> 1.2f to true
        HeadingNode.Level.LEVEL_3 -> 1.1f to true
        HeadingNode.Level.LEVEL_4 -> 1.0f to true
        HeadingNode.Level.LEVEL_5 -> 1.0f to false
    }
    // A TextUnit multiplied by a float keeps its unit, so an sp size stays in sp.
    val size = ctx.fontSize * scale
    val scaledCtx = if (makeBold) {
        ctx.copy(fontSize = size, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Normal)
    } else {
        // Level 5 keeps whatever weight and style the surrounding context already has.
        ctx.copy(fontSize = size)
    }
    return layoutList(node.content, scaledCtx, layoutContext, density, cache = cache)
}

/**
 * Stacks rows vertically with their left edges at x; each row is its own layoutList call, sharing
 * the cache but with no region callback.
 */
private fun layoutNodeRows(
    rows: List<List<MathNode>>,
    ctx: RenderContext,
    layoutContext: TextMeasurer,
    density: Density,
    cache: LayoutCache?,
): LayoutBox {
    val rowLayouts = rows.map { layoutList(it, ctx, layoutContext, density, cache = cache) }
    // The widest row sets the block's width, and narrower rows leave space on their right.
    val width = rowLayouts.maxOfOrNull { it.width } ?: 0f
    // Rows are stacked from the top with an axis-height gap, and the trailing gap is removed.
    // Heights 10 and 12 with gap 3 give offsets 0 and 13 and height 25.
    val gap = BaselineOffset.compute(density, ctx, layoutContext)
    var height = 0f
    val offsets = mutableListOf<Float>()
    rowLayouts.forEach { row ->
        offsets += height
        height += row.height + gap
    }
    // This check keeps an empty list from ending at a negative height.
    if (offsets.isNotEmpty()) {
        height -= gap
    }
    // The block's depth is the first row's, so it lines up with neighbours on that row. No rows
    // gives an empty 0 × 0 box.
    val depth = rowLayouts.firstOrNull()?.depth ?: 0f
    return LayoutBox(width, height, depth) { canvas, x, y ->
        drawListItems(rowLayouts, offsets, canvas, x, y)
    }
}

/**
 * Draws the box with its horizontal centre on x.
 */
private fun drawCentered(
    box: LayoutBox,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    box.draw(canvas, x - box.width / 2f, y)
}

/**
 * Draws the box so that it ends at x.
 */
private fun drawRightAligned(
    box: LayoutBox,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    box.draw(canvas, x - box.width, y)
}

/**
 * Draws the box with its left edge at x.
 */
private fun drawAtOrigin(
    box: LayoutBox,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    box.draw(canvas, x, y)
}

/**
 * Draws the content shift pixels below y, keeping it inside the box when a negative raise would
 * lift it above the top.
 */
private fun drawOffset(
    box: LayoutBox,
    shift: Float,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    box.draw(canvas, x, y + shift)
}

private fun drawRule(
    ctx: RenderContext,
    shift: Float,
    width: Float,
    height: Float,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    // The rule's top sits shift pixels below the box's top, matching drawOffset.
    canvas.drawRect(ctx.color, Offset(x, y + shift), Size(width, height))
}

/**
 * Draws two boxes side by side with their depth lines meeting at y + depth; the right one starts
 * gap pixels after the left one ends.
 */
private fun drawPairedNodes(
    left: LayoutBox,
    gap: Float,
    right: LayoutBox,
    depth: Float,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    left.draw(canvas, x, y + depth - left.depth)
    right.draw(canvas, x + left.width + gap, y + depth - right.depth)
}

/**
 * Draws each row at its vertical offset, with all rows starting at the same x.
 */
private fun drawListItems(
    boxes: List<LayoutBox>,
    offsets: List<Float>,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    boxes.forEachIndexed { index, box ->
        box.draw(canvas, x, y + offsets[index])
    }
}

/**
 * Places the row's boxes along a cursor, each lowered so that its depth line meets the row's line
 * at y + depth.
 */
private fun drawItemsInDirection(
    ctx: RenderContext,
    width: Float,
    boxes: List<LayoutBox>,
    depth: Float,
    spacing: FloatArray,
    canvas: DrawScope,
    x: Float,
    y: Float,
) {
    // The direction comes from ctx, so it is the one set by the nearest enclosing DirectionNode.
    if (ctx.textDirection == Direction.RTL) {
        // Right to left, the first box ends at the right edge and the cursor moves left. With
        // width 30, boxes 10 and 12 and a gap of 8 between them, they start at x+20 and x+0.
        var cursor = x + width
        boxes.forEachIndexed { index, box ->
            cursor -= box.width
            box.draw(canvas, cursor, y + (depth - box.depth))
            if (index < spacing.size) {
                cursor -= spacing[index]
            }
        }
    } else {
        // Left to right, each step draws a box and then adds the gap that follows it.
        var cursor = x
        boxes.forEachIndexed { index, box ->
            box.draw(canvas, cursor, y + (depth - box.depth))
            cursor += box.width
            if (index < spacing.size) {
                cursor += spacing[index]
            }
        }
    }
}

/**
 * The empty draw functions match the draw lambda's signature and do nothing; the boxes that use
 * them only take up space.
 */
private fun drawEmptyLeading(canvas: DrawScope, x: Float, y: Float) = Unit

private fun drawEmptyCentered(canvas: DrawScope, x: Float, y: Float) = Unit

private fun drawEmptyTrailing(canvas: DrawScope, x: Float, y: Float) = Unit

private fun drawEmptyBlock(canvas: DrawScope, x: Float, y: Float) = Unit

private fun drawEmptyInline(canvas: DrawScope, x: Float, y: Float) = Unit

private fun drawEmptyPlaceholder(canvas: DrawScope, x: Float, y: Float) = Unit
