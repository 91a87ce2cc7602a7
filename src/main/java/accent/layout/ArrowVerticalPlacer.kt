/*
 * Stacks the parts of an extensible arrow downward from the top of its box and returns each part's
 * y offset, together with the box height and baseline, all measured from the top edge.
 */
package accent.layout

/**
 * Compute vertical positions for the arrow shape and optional above/below annotations.
 *
 * The elements are stacked top to bottom: [thickness] as the outer margin, the top
 * annotation, [spacing], the arrow (its center [arrowSize] below the gap, extending
 * [pathReferenceY] below the center), [spacing] and the optional bottom annotation.
 * The resulting baseline lies [baseline] below the arrow center.
 */
fun computeVerticalPlacement(
    topHeight: Float,
    bottomHeight: Float?,
    arrowSize: Float,
    pathReferenceY: Float,
    spacing: Float,
    baseline: Float,
    thickness: Float,
): ExtensibleArrowVerticalPlacement {
    val aboveY = thickness
    // Example: thickness 0.75, topHeight 20, spacing 3.5 and arrowSize 2.5 give aboveY 0.75 and
    // arrowCenterY 26.75.
    val arrowCenterY = aboveY + topHeight + spacing + arrowSize
    val belowYStart = arrowCenterY + pathReferenceY
    val belowY = belowYStart + spacing

    val totalHeight = if (bottomHeight != null) {
        belowY + bottomHeight + thickness
    } else {
        belowYStart + thickness
    }

    val arrowBaseline = arrowCenterY + baseline

    return ExtensibleArrowVerticalPlacement(
        totalHeight = totalHeight,
        baseline = arrowBaseline,
        aboveY = aboveY,
        arrowCenterY = arrowCenterY,
        belowY = belowY,
    )
}
