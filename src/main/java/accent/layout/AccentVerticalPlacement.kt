package accent.layout

/**
 * Vertical geometry for an accent rendered above its base.
 *
 * @property totalHeight Total block height enclosing accent and base.
 * @property baseline Distance from the block top to the base baseline.
 * @property contentY Offset from total block top to the base content.
 * @property accentY Offset from total block top to the accent mark.
 */
data class AccentVerticalPlacement(
    val totalHeight: Float,
    val baseline: Float,
    val contentY: Float,
    val accentY: Float
)
