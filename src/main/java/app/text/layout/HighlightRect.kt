/*
 * Position and size of one highlight box, in pixels, relative to the inner layout.
 */
package app.text.layout

data class HighlightRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
