/*
 * Lays out eight kinds of math nodes into LayoutBox values, each holding a width, height, baseline
 * and a draw lambda that paints at a given x and y. The layout entry point dispatches on the
 * node's class. Every branch first hands the node's children to the caller-supplied layoutListFn,
 * then wraps the resulting box with padding, decorations or changed metrics. Nothing is painted
 * during layout: the returned lambdas capture measured sizes and colors and paint only when the
 * caller invokes them, so a wrapper can draw its background before the child's draw and its
 * strokes after. Lengths come from the RenderContext font size and the Density, and attribute
 * strings go through MathAttributeParser.
 */
package accent.layout

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.math.node.MathNode
import app.math.node.MathNode.MathEnclose.EnclosureSide
import app.math.node.MathNode.MathScripts.ScriptKind
import app.math.render.MathStyles
import app.math.render.RenderContext
import app.text.layout.LayoutBox
import kotlin.reflect.KClass
import obrelix.MathAttributeParser

/** Handles layout of math notation nodes: row, scripts, enclose, table, space, phantom, etc. */
class MathNodeLayouter : NodeLayout {
    /**
     * These are exactly the eight classes matched in layout; a class added here without a matching
     * branch would reach the throwing else.
     */
    override val nodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.MathRow::class,
        MathNode.MathEnclose::class,
        MathNode.MathPhantom::class,
        MathNode.MathScripts::class,
        MathNode.MathSpace::class,
        MathNode.MathSubscript::class,
        MathNode.MathTextNode::class,
        MathNode.MathTable::class
    )

    /**
     * Dispatches on the runtime class of node to one private builder; only the table branch
     * receives layoutContext, for measuring raw text, and any other class throws
     * IllegalArgumentException naming the class.
     */
    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutFn: (MathNode, RenderContext) -> LayoutBox,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox = when (node) {
        is MathNode.MathRow -> layoutRow(node, ctx, density, layoutListFn)
        is MathNode.MathEnclose -> layoutEnclose(node, ctx, density, layoutListFn)
        is MathNode.MathPhantom -> layoutPhantom(node, ctx, layoutListFn)
        is MathNode.MathScripts -> layoutScripts(node, ctx, density, layoutListFn)
        is MathNode.MathSpace -> layoutSpace(node, ctx, layoutListFn)
        is MathNode.MathSubscript -> layoutSubscript(node, ctx, density, layoutListFn)
        is MathNode.MathTextNode -> layoutMathText(node, ctx, density, layoutListFn)
        is MathNode.MathTable -> layoutTable(node, ctx, density, layoutContext, layoutListFn)
        else -> throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
    }

    // ---- row ----
    private fun layoutRow(
        row: MathNode.MathRow,
        ctx: RenderContext,
        density: Density,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // Children are laid out as one box first, so the frame can be sized from their measured
        // width, height and baseline.
        val c = layoutListFn(row.children, ctx)
        // Padding is 15% of the font size in pixels, so a 20 px font gives 3 px on every side.
        val pad = with(density) { (ctx.fontSize * 0.15f).toPx() }
        val r = with(density) { 1.dp.toPx() }

        // Padding is added on both sides and the baseline moves down by one pad, so a 40x20 child
        // with baseline 15 and pad 3 gives a 46x26 box with baseline 18.
        val w = c.width + pad * 2
        val h = c.height + pad * 2
        val baseline = c.baseline + pad

        return LayoutBox(w, h, baseline) { canvas, x, y ->
            c.draw(canvas, x + pad, y + pad)
            // The 1 dp outline is drawn after the content, so it paints over anything the children
            // drew at the edges.
            canvas.drawRect(
                color = ctx.color,
                topLeft = Offset(x, y),
                size = Size(w, h),
                style = Stroke(r)
            )
        }
    }

    // ---- enclose ----
    private fun layoutEnclose(
        enclose: MathNode.MathEnclose,
        ctx: RenderContext,
        density: Density,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        val c = layoutListFn(enclose.children, ctx)

        val r = with(density) { 1.dp.toPx() }

        // The border attribute holds a length and an optional style word, e.g. "2px dashed"; only
        // the text before the first space is parsed as the width.
        val borderAttr = enclose.attributes["border"]
        // A missing border, an unparseable length or a non-positive result falls back to 1 dp
        // through r.
        val borderPxFromAttr = borderAttr?.let {
            MathAttributeParser.parseLength(it.substringBefore(' '), ctx, density)
        }?.takeIf { it > 0f }
        val borderPx = borderPxFromAttr ?: r

        // Only frame-like notations count here; the diagonal, vertical and horizontal strikes are
        // drawn below but do not affect the padding choice.
        val hasStroke = enclose.notations.any { side ->
            side in setOf(
                EnclosureSide.BOX,
                EnclosureSide.ROUNDED_BOX,
                EnclosureSide.CIRCLE,
                EnclosureSide.LEFT,
                EnclosureSide.RIGHT,
                EnclosureSide.TOP,
                EnclosureSide.BOTTOM
            )
        }
        // This checks only that the attribute exists, not that it parses; an unreadable value
        // still selects the larger padding and is painted black by parseColor.
        val hasBackground = enclose.attributes["mathbackground"] != null

        // Padding comes from an explicit padding attribute that parses to zero or more, else 15%
        // of the font size when a frame or background is present, else the border width; with a
        // box notation and a 20 px font that is 3 px, with only a strike notation it is borderPx.
        val pad = enclose.attributes["padding"]
            ?.let { MathAttributeParser.parseLength(it, ctx, density) }
            ?.takeIf { it >= 0f }
            ?: if (hasStroke || hasBackground) with(density) { (ctx.fontSize * 0.15f).toPx() }
            else borderPx

        val w = c.width + pad * 2
        val h = c.height + pad * 2
        val baseline = c.baseline + pad
        // mathcolor overrides the context color for every stroke; the background has no default
        // and is skipped when absent.
        val strokeColor = enclose.attributes["mathcolor"]?.let { parseColor(it) } ?: ctx.color
        val bgColor = enclose.attributes["mathbackground"]?.let { parseColor(it) }

        // Paint order is background, then content, then notation strokes, so strokes lie over the
        // content.
        return LayoutBox(w, h, baseline) { canvas, x, y ->
            if (bgColor != null) {
                canvas.drawRect(
                    color = bgColor,
                    topLeft = Offset(x, y),
                    size = Size(w, h)
                )
            }
            c.draw(canvas, x + pad, y + pad)

            val topLeft = Offset(x, y)
            val size = Size(w, h)

            // Resolve border style (e.g. "1px dashed") :
            // solid (default), dashed or dotted.
            val borderStyle = borderAttr?.split(Regex("\\s+"))?.getOrNull(1)?.lowercase()
            // The style word is the second whitespace-separated token, lowercased; dash intervals
            // scale with the stroke, so a 2 px dashed border draws 8 px on and 4 px off, a dotted
            // one 2 px on and 2 px off, and any other word or none leaves a solid line.
            val borderPath: PathEffect? = when (borderStyle) {
                "dashed" -> PathEffect.dashPathEffect(floatArrayOf(borderPx * 4f, borderPx * 2f))
                "dotted" -> PathEffect.dashPathEffect(floatArrayOf(borderPx, borderPx))
                else -> null
            }
            // This Stroke is used only by the box, rounded box and circle; the side and strike
            // lines pass borderPx directly, so they are drawn solid whatever the style word.
            val borderStyleObj = Stroke(borderPx, pathEffect = borderPath)

            // Each notation is drawn on its own, so combined notations overlay their strokes, and
            // a notation not matched below draws nothing.
            for (side in enclose.notations) {
                when (side) {
                    EnclosureSide.BOX -> {
                        // The stroke is centered on the box edge, so half of borderPx lies outside
                        // the reported width and height.
                        canvas.drawRect(strokeColor, topLeft, size, style = borderStyleObj)
                    }

                    EnclosureSide.ROUNDED_BOX -> {
                        // Corner radius is 18% of the padded height, so a 50 px tall box gets 9 px
                        // corners.
                        canvas.drawRoundRect(
                            color = strokeColor,
                            topLeft = topLeft,
                            size = size,
                            cornerRadius = CornerRadius(h * 0.18f, h * 0.18f),
                            style = borderStyleObj
                        )
                    }

                    EnclosureSide.CIRCLE -> {
                        // The oval is inscribed in the padded box, so a wide box yields an
                        // ellipse.
                        canvas.drawOval(
                            color = strokeColor,
                            topLeft = topLeft,
                            size = size,
                            style = borderStyleObj
                        )
                    }

                    // Each side line is inset by half the stroke width so the whole stroke stays
                    // inside the box; with borderPx 2 the left line runs at x + 1.
                    EnclosureSide.LEFT -> {
                        canvas.drawLine(
                            strokeColor,
                            Offset(x + borderPx / 2f, y),
                            Offset(x + borderPx / 2f, y + h),
                            borderPx
                        )
                    }

                    EnclosureSide.RIGHT -> {
                        canvas.drawLine(
                            strokeColor,
                            Offset(x + w - borderPx / 2f, y),
                            Offset(x + w - borderPx / 2f, y + h),
                            borderPx
                        )
                    }

                    EnclosureSide.TOP -> {
                        canvas.drawLine(
                            strokeColor,
                            Offset(x, y + borderPx / 2f),
                            Offset(x + w, y + borderPx / 2f),
                            borderPx
                        )
                    }

                    EnclosureSide.BOTTOM -> {
                        canvas.drawLine(
                            strokeColor,
                            Offset(x, y + h - borderPx / 2f),
                            Offset(x + w, y + h - borderPx / 2f),
                            borderPx
                        )
                    }

                    // Diagonal endpoints are inset by half a stroke on both axes so the line ends
                    // stay within the box corners.
                    EnclosureSide.UP_DIAGONAL_STRIKE -> { // bottom-left to top-right
                        canvas.drawLine(
                            strokeColor,
                            Offset(x + borderPx / 2f, y + h - borderPx / 2f),
                            Offset(x + w - borderPx / 2f, y + borderPx / 2f),
                            borderPx
                        )
                    }

                    EnclosureSide.DOWN_DIAGONAL_STRIKE -> { // top-left to bottom-right
                        canvas.drawLine(
                            strokeColor,
                            Offset(x + borderPx / 2f, y + borderPx / 2f),
                            Offset(x + w - borderPx / 2f, y + h - borderPx / 2f),
                            borderPx
                        )
                    }

                    EnclosureSide.VERTICAL_STRIKE -> {
                        canvas.drawLine(
                            strokeColor,
                            Offset(x + w / 2f, y + borderPx / 2f),
                            Offset(x + w / 2f, y + h - borderPx / 2f),
                            borderPx
                        )
                    }

                    EnclosureSide.HORIZONTAL_STRIKE -> {
                        canvas.drawLine(
                            strokeColor,
                            Offset(x + borderPx / 2f, y + h / 2f),
                            Offset(x + w - borderPx / 2f, y + h / 2f),
                            borderPx
                        )
                    }

                    else -> Unit
                }
            }
        }
    }

    // ---- phantom ----
    private fun layoutPhantom(
        phantom: MathNode.MathPhantom,
        ctx: RenderContext,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // The phantom takes on the children's width, height and baseline; the empty draw lambda
        // leaves that space blank.
        val c = layoutListFn(phantom.children, ctx)
        // Draw nothing, but reserve space
        return LayoutBox(c.width, c.height, c.baseline) { _, _, _ -> }
    }

    // ---- scripts ----
    private fun layoutScripts(
        scripts: MathNode.MathScripts,
        ctx: RenderContext,
        density: Density,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // All children form the base box; the script kind then decides which part of its height is
        // reported.
        val base = layoutListFn(scripts.children, ctx)
        // The floor height is 1% of the font size in pixels, e.g. 0.2 px for a 20 px font, used
        // when a kept part would be smaller.
        val emptyScriptHeight = with(density) { ctx.fontSize.toPx() } * 0.01f
        val baseBaselineHeight = base.baseline
        // Descent is the part of the base below its baseline; height 24 with baseline 18 gives 6.
        val baseDescent = base.height - base.baseline

        // Every kind reports the full base width, so horizontal spacing is unchanged; only height
        // and baseline differ.
        return when (scripts.kind) {
            // Neither ascent nor descent is kept
            ScriptKind.BOTH -> {
                // The box reports only the floor height with its baseline at the top, and draws
                // the base raised by its own baseline so the base baseline lands on y; the base
                // extends beyond the reported box both above and below.
                LayoutBox(
                    width = base.width,
                    height = emptyScriptHeight,
                    baseline = 0f,
                ) { canvas, x, y ->
                    base.draw(canvas, x, y - baseBaselineHeight)
                }
            }

            // Only the part below the baseline is kept
            ScriptKind.TOP -> {
                // Height is the descent, floored at the minimum; with baseline 0 and the base
                // raised by its ascent, only the descent lies inside the box, e.g. baseline 18 and
                // height 24 report 6.
                val scriptHeight = baseDescent.coerceAtLeast(emptyScriptHeight)

                LayoutBox(
                    width = base.width,
                    height = scriptHeight,
                    baseline = 0f,
                ) { canvas, x, y ->
                    base.draw(canvas, x, y - baseBaselineHeight)
                }
            }

            // Only the part above the baseline is kept
            ScriptKind.BOTTOM -> {
                // The baseline stays at the base's own baseline and the base is drawn unshifted,
                // so the ascent fills the box and the descent hangs below it.
                val baseAscent = base.baseline
                val scriptHeight = baseAscent.coerceAtLeast(emptyScriptHeight)

                LayoutBox(
                    width = base.width,
                    height = scriptHeight,
                    baseline = baseAscent,
                ) { canvas, x, y ->
                    base.draw(canvas, x, y)
                }
            }
        }
    }

    // ---- space, strut, tab ----
    private fun layoutSpace(
        space: MathNode.MathSpace,
        ctx: RenderContext,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // Children set only the vertical metrics; the zero width adds no horizontal space, but the
        // height can still enlarge the surrounding row.
        val c = layoutListFn(space.children, ctx)
        return LayoutBox(0f, c.height, c.baseline) { _, _, _ -> }
    }

    // ---- subscript ----
    private fun layoutSubscript(
        sub: MathNode.MathSubscript,
        ctx: RenderContext,
        density: Density,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // Children are measured only for their width; the box reports the floor height with
        // baseline 0 and draws nothing.
        val c = layoutListFn(sub.children, ctx)
        val emptyScriptHeight = with(density) { ctx.fontSize.toPx() } * 0.01f

        // Keeps only the width; nothing is drawn
        return LayoutBox(
            width = c.width,
            height = emptyScriptHeight,
            baseline = 0f
        ) { _, _, _ -> }
    }

// ---- text ----

    /**
     * mtext: draws the content on a filled box, with an optional outline.
     */
    private fun layoutMathText(
        text: MathNode.MathTextNode,
        ctx: RenderContext,
        density: Density,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // Padding matches a row: 15% of the font size on each side, with the baseline moved down
        // by one pad.
        val c = layoutListFn(text.children, ctx)
        val pad = with(density) { (ctx.fontSize * 0.15f).toPx() }
        val r = with(density) { 1.dp.toPx() }
        val w = c.width + pad * 2
        val h = c.height + pad * 2
        val baseline = c.baseline + pad
        // The fill color is parsed on every call; a value MathAttributeParser cannot read gives
        // black.
        val color = parseColor(text.color)
        val outlineColor = text.outlineColor?.let { parseColor(it) }

        // The fill is painted first, then the optional 1 dp outline, then the content, so the
        // content lies over both.
        return LayoutBox(w, h, baseline) { canvas, x, y ->
            // Filled box
            canvas.drawRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(w, h)
            )
            // Outline, if a second color is given
            outlineColor?.let {
                canvas.drawRect(
                    color = it,
                    topLeft = Offset(x, y),
                    size = Size(w, h),
                    style = Stroke(r)
                )
            }
            c.draw(canvas, x + pad, y + pad)
        }
    }

// ---- table ----

    /**
     * mtable: lays out the content in blue and draws a blue line under it.
     */
    private fun layoutTable(
        table: MathNode.MathTable,
        ctx: RenderContext,
        density: Density,
        layoutContext: TextMeasurer,
        layoutListFn: (List<MathNode>, RenderContext) -> LayoutBox
    ): LayoutBox {
        // One fixed color is shared by the content context and the underline.
        val borderColor = Color(0xFF0066CC)
        // The copied context changes only the color, so nested children inherit it while the font
        // size stays the same.
        val coloredCtx = ctx.copy(color = borderColor)
        // Use the child nodes if there are any, else measure the raw content as text
        val c = if (table.children.isNotEmpty()) {
            layoutListFn(table.children, coloredCtx)
        } else {
            // With no children, the raw content string is measured once here with the recolored
            // context's text style, and the draw lambda reuses that layout.
            val contentStyle = MathStyles.getTextStyle(coloredCtx)
            val textLayout = layoutContext.measure(AnnotatedString(table.content), contentStyle)
            val w = textLayout.size.width.toFloat()
            val h = textLayout.size.height.toFloat()
            // Width and height are the layout's integer pixel size, and its first baseline becomes
            // the box baseline.
            LayoutBox(w, h, textLayout.firstBaseline) { canvas, x, y ->
                canvas.drawText(textLayout, topLeft = Offset(x, y))
            }
        }

        // Height grows by 2 dp under the content, a 1 dp gap plus 1 dp for the line, while the
        // baseline stays at the content baseline.
        val underlinePad = with(density) { 1.dp.toPx() }
        val underlineH = with(density) { 1.dp.toPx() }
        val w = c.width
        val h = c.height + underlinePad + underlineH
        val baseline = c.baseline

        return LayoutBox(w, h, baseline) { canvas, x, y ->
            c.draw(canvas, x, y)
            // Underline
            val underlineY = y + c.height + underlineH
            // The line is centered 1 dp below the content with a 1 dp stroke, so it covers 0.5 dp
            // to 1.5 dp under the content, inside the 2 dp added to the height.
            canvas.drawLine(
                borderColor,
                Offset(x, underlineY),
                Offset(x + c.width, underlineY),
                underlinePad
            )
        }
    }

    // ---- color helper ----
    private fun parseColor(s: String): Color =
        MathAttributeParser.parseColor(s) ?: Color.Black
}
