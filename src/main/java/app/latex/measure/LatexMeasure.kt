/*
 * Turns measured LaTeX dimensions into inline text content for Compose text. It also supplies a
 * composable that keeps one LatexMeasurer for each density, text measurer and font set, and holds
 * the size-bounded cache insert that the measurer's maps use.
 */
package app.latex.measure

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.LatexConfig
import app.math.render.rememberLatexFonts
import ui.LatexText

/**
 * 创建带渲染的内联文本内容
 * 将LaTeX公式封装为渲染组件，支持在文本中内嵌渲染
 *
 * @param dimensions 公式的尺寸信息（宽度、高度、基线）
 * @param density 当前屏幕的密度信息（px到sp的转换）
 * @param latex 需要渲染的LaTeX公式字符串
 * @param config 渲染配置参数
 * @return 包含渲染组件的InlineTextContent对象，可直接用于Text组件
 */
fun createInlineTextContent(
    dimensions: LatexDimensions,
    density: Density,
    latex: String,
    config: LatexConfig
): InlineTextContent {
    // 将像素尺寸转换为SP尺寸
    val widthSp = with(density) { dimensions.widthPx.toSp() }
    // Placeholder sizes take text units, so both pixel sizes are converted. Vertical placement
    // comes from the TextCenter alignment, and the composable draws the formula itself from latex
    // and config.
    val heightSp = with(density) { dimensions.heightPx.toSp() }

    // 定义内联内容的尺寸和对齐方式
    val inlineSize = Placeholder(
        width = widthSp,
        height = heightSp,
        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
    )

    // 创建Composable渲染组件
    val inlineContent: @Composable (String) -> Unit = {
        LatexText(
            latex = latex,          // 公式内容
            config = config         // 渲染配置
        )
    }

    // 封装为InlineTextContent对象
    return InlineTextContent(
        placeholder = inlineSize,    // 占位符尺寸和对齐方式
        children = inlineContent     // 实际渲染组件
    )
}

@Composable
fun rememberLatexMeasurer(config: LatexConfig = LatexConfig()): LatexMeasurer {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val fonts = rememberLatexFonts()
    // A new measurer, with empty caches, is built only when density, text measurer or fonts
    // change.
    return remember(density, measurer, fonts) {
        LatexMeasurer(density, measurer, fonts)
    }
}

// 辅助函数：带容量限制的缓存
private const val MAX_CACHE_SIZE = 128
/**
 * Eviction relies on the map keeping insertion order, as the maps from mutableMapOf do. Replacing
 * the value of a key that is already present neither evicts anything nor moves that key, so it is
 * still removed as the oldest entry later.
 */
internal fun <K, V> putCached(map: MutableMap<K, V>, key: K, value: V) {
    // 简单的淘汰策略：当达到容量上限且键不存在时，移除最早添加的元素
    if (map.size >= MAX_CACHE_SIZE && !map.containsKey(key)) {
        val firstKey = map.keys.first()
        map.remove(firstKey)
    }
    map[key] = value
}
