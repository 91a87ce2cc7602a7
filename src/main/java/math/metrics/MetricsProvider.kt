/*
 * Declares the measurement contract used by layout: spacing, glyph widths, script shifts and
 * character sizes, each scaled by a font size argument. It also gives access to font families and
 * raw font bytes for each FontVariant. A few members have default bodies, so implementers need
 * only supply the rest.
 */
package math.metrics

import androidx.compose.ui.text.font.FontFamily

/**
 * Interface for font and layout metrics.
 */
interface MetricsProvider {
    // Spacing utilities
    fun getSpaceWidth(size: Float): Float
    fun getMediumSpace(size: Float): Float
    fun getWideSpace(size: Float): Float
    fun getNarrowSpace(size: Float): Float
    fun getQuadWidth(size: Float): Float
    fun getHairSpace(size: Float): Float

    // Measurement
    fun getVariantWidth(size: Float, isBold: Boolean, isItalic: Boolean): Float
    fun getScriptWidth(size: Float, isDisplay: Boolean): Float
    /**
     * By default the bold and italic flags are ignored and the plain large width is returned;
     * getSubStyledWidth likewise falls back to getSubWidth.
     */
    fun getLargeStyledWidth(size: Float, isBold: Boolean, isItalic: Boolean): Float = getLargeWidth(size)
    fun getLargeWidth(size: Float): Float
    fun getSubStyledWidth(size: Float, isDisplay: Boolean): Float = getSubWidth(size)
    fun getSubWidth(size: Float): Float
    fun getKerning(size: Float): Float = 0f
    fun getItalicCorrection(size: Float): Float = 0f
    fun getAccentWidth(size: Float): Float
    fun getSkewWidth(size: Float): Float = size * 0.05f

    // Layout helpers
    fun getBigSpacing(size: Float): Float
    fun getFractionWidth(size: Float): Float
    fun getBoxWidth(size: Float): Float
    fun getBaseWidth(size: Float): Float
    fun getSupShift(size: Float, depth: Float): Float
    fun getSubShift(size: Float, height: Float): Float

    // Text
    fun getCharWidth(text: String, size: Float): Float
    fun getCharHeight(text: String, size: Float, fallback: Float): Float

    // Rendering & fonts
    fun getFont(variant: FontVariant): FontFamily
    fun getFontData(variant: FontVariant): ByteArray?
}
