package accent.layout

/**
 * Vertical placement result from [computeVerticalPlacement].
 */
data class ExtensibleArrowVerticalPlacement(
    val totalHeight: Float,
    val baseline: Float,
    val aboveY: Float,
    val arrowCenterY: Float,
    val belowY: Float,
)
