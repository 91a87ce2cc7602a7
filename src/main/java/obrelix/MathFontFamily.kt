package obrelix

/**
 * Font families a math glyph can be drawn from.
 */
enum class MathFontFamily {
    /**
     * Reordering these entries changes their ordinal values.
     */
    ROMAN,
    MATH_ITALIC,
    SYMBOL,
    EXTENSION,
    SANS_SERIF,
    MONOSPACE,
    BLACKBOARD_BOLD,
    CALLIGRAPHIC,
    FRAKTUR,
    SCRIPT,
}
