/*
 * Pixel font metrics; getHeight returns ascent plus descent, ignoring ink width.
 */
package obrelix

/**
 * Font metrics in pixels.
 */
class FontMetrics(
    val ascentPx: Float,
    private val descentPx: Float,
    private val inkWidth: Float,
) {

    fun getHeight(): Float {
        return ascentPx + descentPx
    }
}
