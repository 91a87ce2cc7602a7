package app.math.render

/** Text direction for layout and rendering. */
enum class Direction {
    /**
     * The order of declaration fixes each ordinal value.
     */
    LTR,
    RTL,
}
