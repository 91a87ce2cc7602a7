/*
 * Lays out a two-element script pair by one of three routes. If the first element is a ScriptNode
 * whose kind matches the pair type, that node becomes the base and the second element is centred
 * above or below it. If the first element is a pair of the opposite type, its first child becomes
 * the base, and its second child and this pair's second element become the two scripts. Otherwise
 * the second element is raised or lowered beside the first. In every route children go through
 * layoutNode, scripts use the MathStyles.withSuperscriptSize context, and depth means the distance
 * from the box top to the baseline.
 */
package accent.layout

import androidx.compose.ui.unit.Density
import app.math.render.MathStyle
import app.math.render.RenderContext
import app.math.render.MathStyles
import app.text.layout.LayoutBox
import app.math.node.MathNode
import androidx.compose.ui.text.TextMeasurer
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

/**
 * Layout strategy for [MathNode.ScriptPairNode] and [MathNode.ScriptPairAltNode].
 *
 * When the first element is a [MathNode.ScriptNode] of the matching kind, the second
 * element is stacked above or below it. When the first element is a pair of the other
 * kind, its base receives both scripts. Otherwise the second element is attached to
 * the first as a single script.
 */
class ScriptLayout2 : NodeLayout {

    override val nodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.ScriptPairNode::class,
        MathNode.ScriptPairAltNode::class,
    )

    override fun layout(
        node: MathNode,
        ctx: RenderContext,
        layoutContext: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
        layoutList: (List<MathNode>, RenderContext) -> LayoutBox,
    ): LayoutBox {
        // The ScriptPairNode form merges with WideBreve script nodes, raises its script in the
        // general case, and supplies the upper script in the mixed case.
        val isMain = node is MathNode.ScriptPairNode
        val (first, second) = when (node) {
            is MathNode.ScriptPairNode -> node.first to node.second
            else -> {
                node as MathNode.ScriptPairAltNode
                node.first to node.second
            }
        }

        // Fast path: try to merge with a ScriptNode on the first element
        val scriptNode = findScriptNode(isMain, first)
        if (scriptNode != null) {
            // This check runs before the mixed test, so a matching ScriptNode never reaches the
            // other two routes.
            return layoutScripts(scriptNode, second, ctx, density, layoutNode)
        }

        // Mixed forms: the first element is a pair of the other kind
        val isMixed = (isMain && first is MathNode.ScriptPairAltNode) ||
            (!isMain && first is MathNode.ScriptPairNode)
        // For example, a main pair whose first element is an alt pair (a, b) puts a as the base, b
        // below it, and this pair's second element above.
        if (isMixed) {
            return layoutPairedScripts(isMain, first, second, ctx, density, layoutNode)
        }

        // General case: attach the second element as a single script
        return layoutStackedScripts(isMain, first, second, ctx, density, layoutNode)
    }

    /**
     * Any node that is not a ScriptNode, or whose kind does not match the pair type, yields null
     * and sends layout on to the later routes.
     */
    private fun findScriptNode(isMain: Boolean, node: MathNode): MathNode.ScriptNode? {
        if (node !is MathNode.ScriptNode) return null
        return when {
            // An alt pair merges only with an under-brace script node, a main pair only with an
            // over-brace one.
            !isMain && node.kind == MathNode.ScriptNode.ScriptKind.WideBreveInverted -> node
            isMain && node.kind == MathNode.ScriptNode.ScriptKind.WideBreve -> node
            else -> null
        }
    }

    private fun layoutScripts(
        scriptNode: MathNode.ScriptNode,
        other: MathNode,
        ctx: RenderContext,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        // The script node itself becomes the base; the other element is centred below it for an
        // under brace and above it for an over brace.
        val isSub = scriptNode.kind == MathNode.ScriptNode.ScriptKind.WideBreveInverted

        val base = layoutNode(scriptNode, ctx)
        val scriptBox = layoutNode(other, MathStyles.withSuperscriptSize(ctx))

        // The gap is 0.08 em of the unscaled font, which is 1.6px at 20px. The box is as wide as
        // the wider part, and the narrower part is centred.
        val scriptGap = with(density) { ctx.fontSize.toPx() } * 0.08f
        val width = maxOf(base.width, scriptBox.width)

        if (isSub) {
            val height = base.height + scriptGap + scriptBox.height
            // The base sits at the top, so the box shares the base's depth and the script hangs
            // below it.
            val depth = base.depth

            return LayoutBox(
                width = width,
                height = height,
                baseline = depth,
            ) { canvas, x, y ->
                val baseOffset = (width - base.width) / 2f
                base.draw(canvas, x + baseOffset, y)

                val subOffset = (width - scriptBox.width) / 2f
                scriptBox.draw(canvas, x + subOffset, y + base.height + scriptGap)
            }
        } else {
            val height = scriptBox.height + scriptGap + base.height
            // A script on top moves the baseline down: a 10px script and a 1.6px gap put it at
            // 11.6 + base.depth from the top.
            val depth = scriptBox.height + scriptGap + base.depth

            return LayoutBox(
                width = width,
                height = height,
                baseline = depth,
            ) { canvas, x, y ->
                val superOffset = (width - scriptBox.width) / 2f
                scriptBox.draw(canvas, x + superOffset, y)

                val baseOffset = (width - base.width) / 2f
                base.draw(canvas, x + baseOffset, y + scriptBox.height + scriptGap)
            }
        }
    }

    /**
     * Lay out paired scripts where the first element is itself a ScriptPair of the other kind.
     */
    private fun layoutPairedScripts(
        isMain: Boolean,
        first: MathNode,
        second: MathNode,
        ctx: RenderContext,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val (inner1, inner2) = if (isMain) {
            first as MathNode.ScriptPairAltNode
            first.first to first.second
        } else {
            first as MathNode.ScriptPairNode
            first.first to first.second
        }

        val scriptCtx = MathStyles.withSuperscriptSize(ctx)
        val baseBox = layoutNode(inner1, ctx)
        val outerScriptBox = layoutNode(second, scriptCtx)
        val innerScriptBox = layoutNode(inner2, scriptCtx)

        val fontSizePx = with(density) { ctx.fontSize.toPx() }
        val scriptFontSizePx = with(density) { scriptCtx.fontSize.toPx() }
        val mp = ctx.mathFontProvider

        // Without a provider at 20px, the minimum raise is 0.363·20 = 7.26px and the minimum drop
        // is 0.15·20 = 3px.
        val supShift = mp?.getLargeStyledWidth(fontSizePx, ctx.mathStyle == MathStyle.DISPLAY, false) ?: (0.363f * fontSizePx)
        val subShift = mp?.getSubStyledWidth(fontSizePx, true) ?: (0.15f * fontSizePx)

        val supBox2 = if (isMain) outerScriptBox else innerScriptBox
        val subBox2 = if (isMain) innerScriptBox else outerScriptBox
        val baseIsSimple = isSingleCharacter(inner1)

        // For a single-character base these bounds are 0. Otherwise they come from the base's
        // depth and from the part of the base below its baseline, adjusted by kerning or italic
        // correction at script size.
        val supShift1 = if (baseIsSimple) 0f
            else baseBox.depth - (mp?.getKerning(scriptFontSizePx) ?: 0f)
        val sub1 = if (baseIsSimple) 0f
            else baseBox.height - baseBox.depth + (mp?.getItalicCorrection(scriptFontSizePx) ?: 0f)

        val accentHeight = mp?.getAccentWidth(fontSizePx) ?: (0.431f * fontSizePx)

        var supShift2 = max(supShift1, max(supShift,
            supBox2.height - supBox2.depth + (0.25f * accentHeight)))
        var sub2 = max(sub1, subShift)

        val thetaPt = mp?.getMediumSpace(fontSizePx) ?: (0.04f * fontSizePx)
        val defaultGap = mp?.getBigSpacing(fontSizePx) ?: (4f * thetaPt)
        val actualGap = supShift2 - (supBox2.height - supBox2.depth) - (subBox2.depth - sub2)

        // Worked case at 20px with no provider: the shifts are 7.26 and 3, and both scripts are
        // 8px tall with depth 6. The gap is 7.26 − 2 − (6 − 3) = 2.26, below 3.2, so sub2 becomes
        // 3.94. The headroom 0.8·8.62 − 5.26 = 1.636 then lifts the superscript to 8.896 and
        // brings sub2 back to 2.304.
        if (actualGap < defaultGap) {
            val correction = defaultGap - actualGap
            sub2 += correction
            val headroom = 0.8f * accentHeight - (supShift2 - (supBox2.height - supBox2.depth))
            if (headroom > 0f) {
                supShift2 += headroom
                sub2 -= headroom
            }
        }

        // From here on, offsets are relative to the baseline, with negative values upward.
        supShift2 = -supShift2

        // minY is the highest point of the two scripts and the base. Its negation is the depth, so
        // the topmost part touches the box top.
        val minY = min(supShift2 - supBox2.depth,
            min(sub2 - subBox2.depth, -baseBox.depth))
        val height = max(supShift2 + (supBox2.height - supBox2.depth),
            max(sub2 + (subBox2.height - subBox2.depth),
                baseBox.height - baseBox.depth)) - minY
        val depth = -minY

        val supOffset = baseBox.width
        // The subscript is pulled left by the base's italic amount but never past the base's left
        // edge. scriptX adds trailing space after the wider of the parts.
        val subOffset = (baseBox.width - baseBox.italic).coerceAtLeast(0f)
        val scriptX = mp?.getSkewWidth(fontSizePx) ?: (0.05f * fontSizePx)
        val totalWidth = max(baseBox.width, max(
            supOffset + supBox2.width,
            subOffset + subBox2.width,
        )) + scriptX

        return LayoutBox(
            width = totalWidth,
            height = height,
            baseline = depth,
        ) { canvas, x, y ->
            val baseY = y + depth - baseBox.depth
            baseBox.draw(canvas, x, baseY)

            // Each part's top is placed at the baseline plus its shift minus its depth, which puts
            // that part's own baseline exactly at the shift.
            val supY = y + depth + supShift2 - supBox2.depth
            supBox2.draw(canvas, x + supOffset, supY)

            val subY = y + depth + sub2 - subBox2.depth
            subBox2.draw(canvas, x + subOffset, subY)
        }
    }

    private fun layoutStackedScripts(
        isSup: Boolean,
        base: MathNode,
        script: MathNode,
        ctx: RenderContext,
        density: Density,
        layoutNode: (MathNode, RenderContext) -> LayoutBox,
    ): LayoutBox {
        val scriptCtx = MathStyles.withSuperscriptSize(ctx)
        val baseBox = layoutNode(base, ctx)
        val scriptBox = layoutNode(script, scriptCtx)

        val fontSizePx = with(density) { ctx.fontSize.toPx() }
        val scriptFontSizePx = with(density) { scriptCtx.fontSize.toPx() }
        val mp = ctx.mathFontProvider

        val baseIsSimple = isSingleCharacter(base)

        val scriptGap: Float
        val scriptShift: Float

        // isSup receives isMain from layout, so a main pair raises its script and an alt pair
        // lowers it.
        if (isSup) {
            val supShift1 = if (baseIsSimple) 0f
                else baseBox.depth - (mp?.getKerning(scriptFontSizePx) ?: 0f)
            val supShift2 = mp?.getLargeStyledWidth(fontSizePx, ctx.mathStyle == MathStyle.DISPLAY, false)
                ?: (0.363f * fontSizePx)
            val accentHeight = mp?.getAccentWidth(fontSizePx) ?: (0.431f * fontSizePx)
            val supShift3 = scriptBox.height - scriptBox.depth + (0.25f * accentHeight)

            // The raise is the largest of the three bounds. At 20px with a simple base and a
            // script extending 2px below its baseline, max(0, 7.26, 4.155) = 7.26, which is stored
            // negated.
            scriptShift = max(supShift1, max(supShift2, supShift3))
            scriptGap = -scriptShift
        } else {
            val subShift1 = if (baseIsSimple) 0f
                else baseBox.height - baseBox.depth + (mp?.getItalicCorrection(scriptFontSizePx) ?: 0f)
            val subShift2 = mp?.getSubStyledWidth(fontSizePx, false)
                ?: (0.15f * fontSizePx)
            val accentHeight = mp?.getAccentWidth(fontSizePx) ?: (0.431f * fontSizePx)
            // A script with depth 6 at 20px gives 6 − 6.896 < 0 here, so the 3px minimum wins.
            val subShift3 = scriptBox.depth - (0.8f * accentHeight)

            scriptShift = max(subShift1, max(subShift2, subShift3))
            scriptGap = scriptShift
        }

        val scriptY = scriptGap - scriptBox.depth

        // These extents are taken relative to the base's baseline. The smallest is the box top and
        // the largest is the bottom, so their difference is the height and the negated minimum is
        // the depth.
        val minScriptY = min(scriptGap - scriptBox.depth, -baseBox.depth)
        val maxScriptY = max(scriptGap + (scriptBox.height - scriptBox.depth),
            baseBox.height - baseBox.depth)
        val totalHeight = maxScriptY - minScriptY
        val totalDepth = -minScriptY

        val scriptX = if (isSup) baseBox.width else (baseBox.width - baseBox.italic).coerceAtLeast(0f)
        val scriptSkew = mp?.getSkewWidth(fontSizePx) ?: (0.05f * fontSizePx)
        val totalWidth = max(baseBox.width, scriptX + scriptBox.width) + scriptSkew

        return LayoutBox(
            width = totalWidth,
            height = totalHeight,
            baseline = totalDepth,
        ) { canvas, x, y ->
            val baseY = y + totalDepth - baseBox.depth
            baseBox.draw(canvas, x, baseY)

            scriptBox.draw(canvas, x + scriptX, y + totalDepth + scriptY)
        }
    }

    /**
     * Only a one-character SymbolNode or a SpaceNode counts as simple. For these, the base's own
     * extents do not push the scripts further out.
     */
    private fun isSingleCharacter(node: MathNode): Boolean =
        when (node) {
            is MathNode.SymbolNode -> node.text.length == 1
            is MathNode.SpaceNode -> true
            else -> false
        }
}
