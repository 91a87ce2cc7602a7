package app.latex.measure

/**
 * 渲染描述
 * 保存渲染结果
 *
 * @property widthPx 宽度
 * @property heightPx 高度
 * @property baselinePx 基线
 */
data class LatexDimensions(
    val widthPx: Float,
    val heightPx: Float,
    val baselinePx: Float,
    val contentWidthPx: Float,
    val contentHeightPx: Float,
    val contentBaselinePx: Float
)
