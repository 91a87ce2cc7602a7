/*
 * Maps each math style to a size scale and to the styles used for scripts and nested content.
 */
package app.math.render

enum class MathStyle(private val scriptLevel: Int) {
	DISPLAY(0),
	TEXT(0),
	SCRIPT(1),
	SCRIPT_SCRIPT(2),
	;

	val scale: Float
		get() = when (this) {
			DISPLAY, TEXT  -> 1.0f
			SCRIPT         -> 0.7f
			SCRIPT_SCRIPT  -> 0.5f
		}

	val superscriptStyle: MathStyle
		get() = when (this) {
			DISPLAY, TEXT  -> SCRIPT
			SCRIPT, SCRIPT_SCRIPT -> SCRIPT_SCRIPT
		}

	val scriptStyle: MathStyle get() = superscriptStyle

	/**
	 * Steps one level smaller, so DISPLAY goes to TEXT, whereas superscriptStyle jumps straight to
	 * SCRIPT.
	 */
	val nextStyle: MathStyle
		get() = when (this) {
			DISPLAY        -> TEXT
			TEXT           -> SCRIPT
			SCRIPT         -> SCRIPT_SCRIPT
			SCRIPT_SCRIPT  -> SCRIPT_SCRIPT
		}

}
