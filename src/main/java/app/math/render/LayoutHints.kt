/*
 * Optional layout limits and a line-breaking switch, off by default.
 */
package app.math.render

data class LayoutHints(
	val bigOpHeightHint: Float? = null,
	val maxLineWidth: Float? = null,
	val lineBreakingEnabled: Boolean = false,
)
