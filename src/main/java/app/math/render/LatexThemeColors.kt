/*
 * Pairs a foreground color with a background color for rendered math.
 */
package app.math.render

import androidx.compose.ui.graphics.Color

data class LatexThemeColors(val color: Color, val backgroundColor: Color)
