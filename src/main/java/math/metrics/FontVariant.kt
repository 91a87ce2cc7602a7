package math.metrics

/**
 * Enum for font variants used in math rendering.
 */
enum class FontVariant {
    /**
     * getFont has no else branch, so a new constant needs a branch there. getFontData sends
     * unlisted constants to the main bytes.
     */
    ROMAN, MATH_ITALIC, BLACKBOARD_BOLD, CALLIGRAPHIC, FRAKTUR, SCRIPT, SANS_SERIF, MONOSPACE, LARGE_OPERATOR, DELIMITER
}
