/*
 * Records a rectangle for each node reported through RegionCallback, and for a point returns the
 * smallest region containing it, so a nested node wins over the node that encloses it. clear
 * empties the list so it can be reused.
 */
package app.text.layout

import app.math.node.MathNode

class HitRegionList : RegionCallback {
    private val regions = ArrayList<HitRegion>()

    override fun addRegion(node: MathNode, x: Float, y: Float, width: Float, height: Float, baseline: Float) {
        regions.add(HitRegion(node, x, y, width, height, baseline))
    }

    fun regionAt(x: Float, y: Float): HitRegion? {
        var best: HitRegion? = null
        var bestArea = Float.MAX_VALUE
        for (region in regions) {
            // Edges count as inside, an equal area keeps the region added first, and a point
            // outside every region returns null.
            if (x >= region.x && x <= region.x + region.width &&
                y >= region.y && y <= region.y + region.height
            ) {
                val area = region.width * region.height
                if (area < bestArea) {
                    bestArea = area
                    best = region
                }
            }
        }
        return best
    }

    fun clear() {
        regions.clear()
    }
}
