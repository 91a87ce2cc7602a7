package obrelix

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.RenderContext

/**
 * The math axis: the line fraction bars, operators and centred delimiters sit on.
 */
object BaselineOffset {
    /**
     * The axis height in pixels above the baseline: a quarter of the context's font size, so a
     * 20px font puts the axis 5px up.
     */
    @Suppress("UNUSED_PARAMETER")
    fun compute(density: Density, ctx: RenderContext, measurer: TextMeasurer): Float =
        with(density) { ctx.fontSize.toPx() } * 0.25f
}
