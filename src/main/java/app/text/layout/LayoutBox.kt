/*
 * Holds the measured size of a laid-out piece together with a draw lambda, so a layout measures
 * once and draws later at any position.
 */
package app.text.layout

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A laid-out piece of formula: its size, the distance from its top down to its baseline, and how
 * to draw it with its top-left corner at (x, y).
 *
 * [depth] and [ascent] are both that baseline distance, under the names the layouts use.
 */
class LayoutBox(
    val width: Float,
    val height: Float,
    val baseline: Float,
    val italic: Float = 0f,
    val draw: (DrawScope, Float, Float) -> Unit,
) {
    val depth: Float get() = baseline
    val ascent: Float get() = baseline
    val italicCorrection: Float get() = italic

    companion object {
        /**
         * A zero-sized box that draws nothing.
         */
        fun empty(): LayoutBox = LayoutBox(0f, 0f, 0f) { _, _, _ -> }
    }
}
