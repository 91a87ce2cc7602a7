package obrelix

/**
 * Size of a bar drawn as vertical strokes: box [width] and [height], stroke [thickness] and the
 * x offset of each stroke's centre from the box's left edge.
 */
data class StretchMetrics(
    val width: Float,
    val height: Float,
    val thickness: Float,
    val offsets: List<Float>,
)
