package accent.layout

import kotlin.math.max
import kotlin.math.min

/**
 * Computes the vertical position of an accent mark above a base expression.
 *
 * The accent is raised by the part of the base that reaches above [accentBaseHeight],
 * plus the accent height and the gap. The block baseline is the larger of the base
 * height and that accent top.
 *
 * @param baseHeight Thickness above the base baseline.
 * @param baseDepth Thickness below the base baseline.
 * @param accentHeight Thickness above the accent glyph's origin.
 * @param gap Gap between accent and base.
 * @param accentBaseHeight Base height up to which the accent is not raised.
 * @return Vertical placement metrics for the composite block.
 */
fun place(
    baseHeight: Float,
    baseDepth: Float,
    accentHeight: Float,
    gap: Float,
    accentBaseHeight: Float
): AccentVerticalPlacement {
    // Clamped so a base no taller than accentBaseHeight adds nothing. With baseHeight 10,
    // accentBaseHeight 6, accentHeight 3 and gap 1, accentTopY is 4 + 3 + 1 = 8.
    val effectiveBaseTop = min(baseHeight, accentBaseHeight)

    // Only the part of the base above accentBaseHeight pushes the accent up
    val accentTopY = baseHeight - effectiveBaseTop + accentHeight + gap

    // Total height from top of stack to bottom of base
    val totalHeight = max(baseHeight, accentTopY) + baseDepth
    // The taller of base and accent stack sets the baseline. In that example the baseline is 10,
    // contentY is 0 and accentY is 2.
    val baseline = max(baseHeight, accentTopY)
    val contentY = baseline - baseHeight
    val accentY = baseline - accentTopY

    return AccentVerticalPlacement(
        totalHeight = totalHeight,
        baseline = baseline,
        contentY = contentY,
        accentY = accentY
    )
}
