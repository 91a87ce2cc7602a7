package app.math.render

import androidx.compose.ui.graphics.Color

/**
 * A highlight drawn behind part of a formula: the top-level nodes in [nodeIndices], or else the
 * nodes whose text matches [pattern]. [borderColor], when set, outlines the filled area.
 */
data class HighlightRange(
    val color: Color,
    val borderColor: Color? = null,
    val nodeIndices: IntRange? = null,
    val pattern: String? = null,
)
