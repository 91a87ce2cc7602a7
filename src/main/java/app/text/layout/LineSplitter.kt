/*
 * Chooses line breaks for a row from node widths measured beforehand. split returns groups of node
 * indices, and isBreakable asks MathSpacing for each node's atom class.
 */
package app.text.layout

import app.math.node.MathNode
import obrelix.AtomType
import obrelix.MathSpacing

/**
 * Splits a row into lines no wider than [maxWidth] where possible.
 *
 * Lines are filled greedily. When a node would overflow, the line breaks after its last relation
 * or binary operator if it holds one, else before the overflowing node. A node wider than
 * [maxWidth] stands on a line of its own.
 */
class LineSplitter(private val maxWidth: Float) {
    /** Returns the lines as lists of indices into [nodes], whose widths are [widths]. */
    fun split(nodes: List<MathNode>, widths: FloatArray): List<List<Int>> {
        val lines = mutableListOf<List<Int>>()
        var line = mutableListOf<Int>()
        var lineWidth = 0f
        for (index in nodes.indices) {
            // The first node of a line is always accepted, which is why a single node wider than
            // maxWidth gets a line to itself.
            if (line.isNotEmpty() && lineWidth + widths[index] > maxWidth) {
                val breakAt = line.indexOfLast { isBreakable(nodes, it) }
                // The break goes after the operator; what follows it starts the next line.
                val cut = if (breakAt >= 0 && breakAt < line.size - 1) breakAt + 1 else line.size
                lines += line.subList(0, cut).toList()
                line = line.subList(cut, line.size).toMutableList()
                // Example with maxWidth 10 and widths 3, 2, 3, 4, where the 2 is an operator: at
                // the 4 the sum is 12, so [0, 1] is emitted and [2] carries over with width 3.
                lineWidth = line.sumOf { widths[it].toDouble() }.toFloat()
            }
            line += index
            lineWidth += widths[index]
        }
        if (line.isNotEmpty()) lines += line
        return lines
    }

    private fun isBreakable(nodes: List<MathNode>, index: Int): Boolean {
        val type = MathSpacing.atomAt(nodes, index)
        return type == AtomType.REL || type == AtomType.BIN
    }
}
