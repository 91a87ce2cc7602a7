package app.text.layout

import androidx.collection.LruCache
import app.math.render.RenderContext
import app.math.node.MathNode

class LayoutCache(private val maxSize: Int = DEFAULT_CAPACITY) {
    private val nodeCache = LruCache<CacheKey, LayoutBox>(maxSize)
    private val fallbackCache = LruCache<Any, LayoutBox>(maxSize / 4)
    private var hits = 0
    private var misses = 0

    fun lookup(
        node: MathNode,
        context: RenderContext
    ): LayoutBox? {
        // A context that carries numbering has no key, so its boxes, which hold equation and
        // reference numbers, are never reused. Key equality relies on the node's and the context's
        // equals.
        val key = CacheKey(node, normalize(context) ?: return null)
        val result = nodeCache.get(key)
        if (result != null) {
            // Only lookups are counted; store never changes hits or misses.
            hits++
        } else {
            misses++
        }
        return result
    }

    fun store(node: MathNode, context: RenderContext, box: LayoutBox) {
        nodeCache.put(CacheKey(node, normalize(context) ?: return), box)
    }

    private fun normalize(context: RenderContext): RenderContext? {
        return if (context.equationNumbering != null) {
            null
        } else {
            context
        }
    }

    private data class CacheKey(
        val node: MathNode,
        val context: RenderContext
    )

    companion object Defaults {
        const val DEFAULT_CAPACITY = 2048
    }
}
