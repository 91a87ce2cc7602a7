package app.math.render

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Rendering settings. A data class, since measurements are cached by it.
 */
data class LatexConfig(
    val fontSize: TextUnit = 20.sp,
    val theme: ColorSource = ColorSource.Dual(ColorSource.defaultLight, ColorSource.defaultDark),
    val lineBreaking: LineBreakingConfig = LineBreakingConfig(),
)
