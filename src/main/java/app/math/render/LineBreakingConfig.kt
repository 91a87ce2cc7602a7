/*
 * Line-breaking switch plus an optional maximum width, both unset by default.
 */
package app.math.render

data class LineBreakingConfig(
	val enabled: Boolean = false,
	val maxWidth: Float? = null,
)
