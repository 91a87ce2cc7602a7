/*
 * Measures LaTeX strings by parsing them into a document node, building a style from the config
 * and theme, and laying the nodes out with HighlightLayouter. It reports both padded and content
 * sizes as LatexDimensions, where the padded baseline is the content baseline plus the vertical
 * padding. Results go into two bounded maps that also store null failures, so a failing expression
 * is not measured again for the same key. measureInlineContent builds on measure and caches the
 * inline text content made from its result. One parser instance is reset and refilled for every
 * parse.
 */
package app.latex.measure

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.math.render.LatexConfig
import app.math.render.LatexFontFamilies
import app.math.render.MathStyles
import app.text.layout.HighlightLayouter
import app.math.node.MathNode
import logging.Log
import parser.LayoutCache

/**
 * ================================================================================
 * LaTeX测量器 - 负责LaTeX表达式的尺寸测量和缓存
 * ================================================================================
 *
 * 功能特性：
 * ✅ 提供LaTeX表达式的尺寸测量功能
 * ✅ 缓存测量结果，容量上限为128，超出时移除最早添加的条目
 * ✅ 支持不同LaTeX配置下的尺寸测量
 * ✅ 为内联LaTeX渲染提供必要的尺寸信息
 *
 * 主要职责：
 * 1. 将LaTeX字符串转换为布局节点
 * 2. 构建渲染样式
 * 3. 使用图形测量器计算尺寸
 * 4. 提供内联渲染所需的尺寸信息
 **/
class LatexMeasurer internal constructor(
    private val density: Density,
    private val textMeasurer: TextMeasurer,
    private val fonts: LatexFontFamilies,
) {

    private val parser = LayoutCache()

    /**
     * Values are nullable so that failures are cached; lookups use containsKey to tell a cached
     * null from a missing entry.
     */
    private val measureCache = mutableMapOf<MeasureCacheKey, LatexDimensions?>()

    /**
     * This key has no theme flag because inline content is always measured with darkTheme false.
     */
    private val inlineContentCache = mutableMapOf<InlineContentCacheKey, InlineTextContent?>()

    fun measureInlineContent(
        latex: String, config: LatexConfig
    ): InlineTextContent? {
        if (latex.isBlank()) return null
        val key = InlineContentCacheKey(latex, config)
        if (inlineContentCache.containsKey(key)) {
            return inlineContentCache[key]
        }
        val dimensions = measure(latex, config)
        val inlineContent = dimensions?.let { createInlineTextContent(it, density, latex, config) }
        putCached(inlineContentCache, key, inlineContent)
        return inlineContent
    }

    fun measure(
        latex: String,
        config: LatexConfig = LatexConfig(),
        darkTheme: Boolean = false
    ): LatexDimensions? {
        if (latex.isBlank()) return null
        val key = MeasureCacheKey(latex, config, darkTheme)
        if (measureCache.containsKey(key)) {
            return measureCache[key]
        }
        return try {
            // 1. 解析 LaTeX
            val root = parseLatex(latex)
            // This return and the one for an empty size leave the function directly and skip the
            // also block below. These nulls are therefore not cached, and the expression is parsed
            // again on the next call.
            if (root.children.isEmpty()) {
                return null // 解析后的AST为空
            }

            // 2. 构建样式
            val style = MathStyles.buildStyle(config, darkTheme, fonts, null)

            // 3. 布局计算
            val mathBox = HighlightLayouter.buildLayout(
                root.children,
                style,
                textMeasurer,
                density
            )

            // 4. 验证结果
            if (mathBox.layout.width <= 0 || mathBox.layout.height <= 0) {
                return null // 布局尺寸无效
            }

            // 5. 构建结果
            LatexDimensions(
                widthPx = mathBox.totalWidth,
                heightPx = mathBox.totalHeight,
                baselinePx = mathBox.layout.baseline + mathBox.paddingY,
                contentWidthPx = mathBox.layout.width,
                contentHeightPx = mathBox.layout.height,
                contentBaselinePx = mathBox.layout.baseline,
            )
        } catch (e: Exception) {
            // Unlike the early returns, an exception yields a null that the also block caches.
            Log.error("LatexMeasurer", "测量失败", e)
            null
        }.also {
            putCached(measureCache, key, it)
        }
    }

    private fun parseLatex(latex: String): MathNode.DocumentNode {
        return try {
            parser.reset()
            parser.setInput(latex)
            parser.parse()
        } catch (e: Exception) {
            Log.error("LatexMeasurer", "解析失败", e)
            // A parse failure becomes an empty document, which measure turns into an uncached
            // null.
            MathNode.DocumentNode(emptyList())
        }
    }

    /**
     * 测量缓存键数据类
     * 使用数据类作为HashMap的键，确保键的比较逻辑正确
     *
     * @property latex LaTeX表达式字符串
     * @property config LaTeX渲染配置
     * @property isDarkTheme 是否为深色主题
     */
    private data class MeasureCacheKey(
        val latex: String,
        val config: LatexConfig,
        val isDarkTheme: Boolean
    )

    /**
     * 内联内容缓存键数据类
     * 使用数据类作为HashMap的键，确保键的比较逻辑正确
     *
     * @property latex LaTeX表达式字符串
     * @property config LaTeX渲染配置
     */
    private data class InlineContentCacheKey(
        val latex: String,
        val config: LatexConfig
    )
}
