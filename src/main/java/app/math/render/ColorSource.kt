/*
 * Describes where a formula's colours come from: a light and a dark pair chosen by the system
 * theme, or one fixed pair, with the default pairs kept in the companion.
 */
package app.math.render

import androidx.compose.ui.graphics.Color

/**
 * Where the formula takes its colours from: one pair for light and one for dark themes, or a
 * single pair for both.
 */
sealed class ColorSource {
    /** [light] or [dark], chosen by the system theme. */
    data class Dual(val light: LatexThemeColors, val dark: LatexThemeColors) : ColorSource()

    /** The same [colors] in every theme. */
    data class Single(val colors: LatexThemeColors) : ColorSource()

    /**
     * The two defaults differ only in their first colour.
     */
    companion object {
        /** Black on transparent. */
        val defaultLight = LatexThemeColors(Color.Black, Color.Transparent)

        /** White on transparent. */
        val defaultDark = LatexThemeColors(Color.White, Color.Transparent)
    }
}
