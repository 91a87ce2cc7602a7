/*
 * layoutList calls addRegion once per node of a single row when given a callback; HitRegion stores
 * the same six values.
 */
package app.text.layout

import app.math.node.MathNode

/** Receives the box of every node that a row lays out, in row coordinates. */
interface RegionCallback {
    fun addRegion(node: MathNode, x: Float, y: Float, width: Float, height: Float, baseline: Float)
}

/** One node's box, as [HitRegionList] keeps it. */
data class HitRegion(
    val node: MathNode,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val baseline: Float,
)
