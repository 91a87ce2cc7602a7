/*
 * Maps node classes to the accent.layout handlers. Every handler lists the node classes it lays
 * out, and those lists are merged into one lookup table when the object is first used.
 */
package app.text.layout

import accent.layout.AccentLayout
import accent.layout.ArrowRenderer
import accent.layout.ChainedNodeLayout
import accent.layout.FencedLayout
import accent.layout.GroupLayout
import accent.layout.IndexColumnLayout
import accent.layout.MathAccentRenderer
import accent.layout.MathNodeLayouter
import accent.layout.MatrixLayout
import accent.layout.ParenthesesLayout
import accent.layout.RadicalLayout
import accent.layout.ScriptLabelRenderer
import accent.layout.ScriptLayout
import accent.layout.ScriptLayout2
import accent.layout.TableLayout
import accent.layout.TextLayout
import app.math.node.MathNode

/** Finds the layout of `accent.layout` that handles a node, by the node's class. */
internal object AccentLayoutRegistry {
    private val layouts: List<accent.layout.NodeLayout> = listOf(
        AccentLayout(), ArrowRenderer(), ChainedNodeLayout(), FencedLayout(),
        GroupLayout(), IndexColumnLayout(), MathAccentRenderer(), MathNodeLayouter(),
        MatrixLayout(), ParenthesesLayout(), RadicalLayout(), ScriptLabelRenderer(),
        ScriptLayout(), ScriptLayout2(), TableLayout(), TextLayout(),
    )

    /**
     * When two handlers claim the same class, toMap keeps the pair seen last, so the later handler
     * in the list wins.
     */
    private val byType = layouts.flatMap { layout -> layout.nodeTypes.map { it to layout } }.toMap()

    /**
     * Returns null for any class that no handler claims; layoutElement then uses its own cases.
     */
    fun find(node: MathNode): accent.layout.NodeLayout? = byType[node::class]
}
