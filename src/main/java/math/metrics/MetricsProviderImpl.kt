/*
 * Implements MetricsProvider with widths and spaces that scale linearly with size by fixed
 * factors. The layout helpers are derived from the medium space and the accent width, and
 * per-character values are read from the FontMetrics tables. Fonts and font bytes come from the
 * LatexFontFamilies passed in, chosen by FontVariant.
 */
package math.metrics

import app.math.render.LatexFontFamilies
import androidx.compose.ui.text.font.FontFamily

class MetricsProviderImpl(private val source: LatexFontFamilies) : MetricsProvider {
    override fun getSpaceWidth(size: Float): Float = size * 0.25f
    override fun getMediumSpace(size: Float): Float = size * 0.04f
    override fun getWideSpace(size: Float): Float = size * 0.12f
    override fun getNarrowSpace(size: Float): Float = size * 0.04f
    override fun getQuadWidth(size: Float): Float = size * 0.12f
    override fun getHairSpace(size: Float): Float = size * 0.04f

    override fun getVariantWidth(size: Float, isBold: Boolean, isItalic: Boolean): Float {
        // Bold wins over italic when both flags are set: size 20 gives 13.54 for bold, 7.88 for
        // italic only and 8.88 for neither.
        val factor = if (isBold) 0.677f else if (isItalic) 0.394f else 0.444f
        return size * factor
    }

    override fun getScriptWidth(size: Float, isDisplay: Boolean): Float {
        val factor = if (isDisplay) 0.686f else 0.345f
        return size * factor
    }

    override fun getLargeStyledWidth(size: Float, isBold: Boolean, isItalic: Boolean): Float {
        val factor = if (isBold) 0.413f else if (isItalic) 0.289f else 0.363f
        return size * factor
    }

    override fun getLargeWidth(size: Float): Float = size * 0.363f
    override fun getSubStyledWidth(size: Float, isDisplay: Boolean): Float {
        val factor = if (isDisplay) 0.247f else 0.15f
        return size * factor
    }

    override fun getSubWidth(size: Float): Float = size * 0.15f
    override fun getKerning(size: Float): Float = size * 0.386f
    override fun getItalicCorrection(size: Float): Float = size * 0.05f
    override fun getAccentWidth(size: Float): Float = size * 0.431f
    override fun getSkewWidth(size: Float): Float = size * 0.05f

    override fun getBigSpacing(size: Float): Float = getMediumSpace(size) * 4f
    /**
     * Medium space plus a quarter of the accent width: 0.04 + 0.431/4 = 0.14775 of size, so 2.955
     * at size 20.
     */
    override fun getFractionWidth(size: Float): Float = getMediumSpace(size) + getAccentWidth(size) / 4f
    override fun getBoxWidth(size: Float): Float = getMediumSpace(size) * 1.25f
    override fun getBaseWidth(size: Float): Float = getMediumSpace(size)
    /**
     * Takes the larger of a fixed floor and a shift reduced by depth: at size 20, depth 1 gives
     * max(2.22, 3) = 3 and depth 2 gives max(2.22, 2) = 2.22.
     */
    override fun getSupShift(size: Float, depth: Float): Float = maxOf(size * 0.111f, size * 0.2f - depth)
    /**
     * Same pattern with height: at size 20, height 5 gives max(3.32, 7) = 7.
     */
    override fun getSubShift(size: Float, height: Float): Float = maxOf(size * 0.166f, size * 0.6f - height)

    override fun getCharWidth(text: String, size: Float): Float {
        if (text.isEmpty()) return 0f
        // Only the last UTF-16 unit of the text is measured, and codes absent from the table give
        // 0.
        return size * FontMetrics.charWidth(text.last().code)
    }

    override fun getCharHeight(text: String, size: Float, fallback: Float): Float {
        // Empty text returns -1 rather than 0. Otherwise, with size 20, code 65 and fallback 4,
        // the result is 20 × 0.13889 + 2 = 4.7778.
        if (text.isEmpty()) return -1f
        return size * FontMetrics.getMathSpacing(text.last().code) + fallback / 2f
    }

    override fun getFont(variant: FontVariant): FontFamily {
        return when (variant) {
            FontVariant.ROMAN -> source.main
            FontVariant.MATH_ITALIC -> source.math
            FontVariant.BLACKBOARD_BOLD -> source.ams
            FontVariant.CALLIGRAPHIC -> source.caligraphic
            FontVariant.FRAKTUR -> source.fraktur
            FontVariant.SCRIPT -> source.script
            FontVariant.SANS_SERIF -> source.sansSerif
            FontVariant.MONOSPACE -> source.monospace
            // Large operators and delimiters draw from the same family as ROMAN.
            FontVariant.LARGE_OPERATOR, FontVariant.DELIMITER -> source.main
        }
    }

    override fun getFontData(variant: FontVariant): ByteArray? {
        return when (variant) {
            // Only three byte sources are used: every variant other than math italic and
            // blackboard bold reads mainBytes, and the result type allows null.
            FontVariant.ROMAN, FontVariant.LARGE_OPERATOR, FontVariant.DELIMITER -> source.mainBytes
            FontVariant.MATH_ITALIC -> source.mathBytes
            FontVariant.BLACKBOARD_BOLD -> source.amsBytes
            else -> source.mainBytes
        }
    }
}
