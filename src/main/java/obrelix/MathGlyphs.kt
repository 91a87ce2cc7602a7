package obrelix

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import app.math.render.LatexFontFamilies
import app.math.render.RenderContext
import app.math.render.MathStyles
import app.text.layout.LayoutBox

/**
 * Math glyph layout: plain strings, fallback through the size-level fonts,
 * and vertical bars drawn as stretched strokes.
 */
object MathGlyphs {

    private data class SizeLevel(
        val font: (LatexFontFamilies) -> FontFamily?,
        val bytes: (LatexFontFamilies) -> ByteArray?,
    )

    /**
     * The order matters: main comes first, then the larger size fonts. The search stops at the
     * first level that is tall enough.
     */
    private val sizeLevels = listOf(
        SizeLevel({ it.main }, { it.mainBytes }),
        SizeLevel({ it.size1 }, { it.size1Bytes }),
        SizeLevel({ it.size2 }, { it.size2Bytes }),
        SizeLevel({ it.size3 }, { it.size3Bytes }),
        SizeLevel({ it.size4 }, { it.size4Bytes }),
    )

    // ==============================================================================
    // Character layout and delimiter rendering
    // ==============================================================================

    /**
     * Layout a math string, handling stretchy delimiters for constrained vertical size.
     *
     * Without font families the resolved text is laid out once; otherwise the size-level
     * fonts are tried in turn until one reaches [minHeight], and the last one is scaled up
     * if none does.
     *
     * @param text The text to layout
     * @param ctx RenderContext with style and fonts
     * @param measurer Text measurer
     * @param minHeight Minimum required height in pixels, 0 or less for none
     * @param density Density used to convert the font size to pixels
     * @return LayoutBox for the text
     */
    fun layoutString(
        text: String,
        ctx: RenderContext,
        measurer: TextMeasurer,
        minHeight: Float,
        density: Density?,
    ): LayoutBox {
        // Empty text returns an empty box before any measuring.
        if (text.isEmpty()) return LayoutBox.empty()

        // Vertical bars are drawn as strokes and skip the font fallback entirely.
        val stretched = layoutStretchy(text, ctx, measurer, minHeight, density)
        if (stretched != null) return stretched

        val resolvedText = FontResolver.resolveText(text, ctx.fontFamilies)
        val fonts = ctx.fontFamilies
        // Without font families, the text is laid out once and minHeight is ignored.
        if (fonts == null) {
            return layoutGlyph(
                resolvedText, FontResolver.resolveStyle(ctx, text), measurer,
                density = density,
            )
        }

        var lastResult = LayoutBox.empty()
        var lastCtx = ctx
        for (level in sizeLevels) {
            // Every level forces an upright style and the normal weight, which replaces the
            // caller's style.
            val levelCtx = ctx.copy(
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Normal,
                fontFamily = level.font(fonts),
            )
            val result = layoutGlyph(
                resolvedText, levelCtx, measurer,
                bytes = level.bytes(fonts), density = density,
            )
            lastResult = result
            lastCtx = levelCtx
            // A minHeight of 0 or less accepts the main font at once.
            if (minHeight <= 0f || result.height >= minHeight) {
                return result
            }
        }
        // A zero height would make the scale below divide by zero.
        if (lastResult.height <= 0f) return lastResult

        val fontSize = ctx.fontSize
        // With minHeight 60 and a last height of 40, the scale is 1.5, so size 20 becomes 30.
        val scale = minHeight / lastResult.height
        return layoutGlyph(
            resolvedText,
            lastCtx.copy(fontSize = fontSize * scale),
            measurer,
            bytes = fonts.size4Bytes,
            density = density,
        )
    }

    /** Lays out single and double vertical bars as drawn strokes; returns null for other text. */
    fun layoutStretchy(
        text: String,
        ctx: RenderContext,
        measurer: TextMeasurer,
        minHeight: Float,
        density: Density?,
    ): LayoutBox? {
        val repeatCount = stretchRepeatCount(text) ?: return null
        val delimiterCtx = FontResolver.resolveStyle(ctx, text, 1f)
        val fonts = ctx.fontFamilies
        val glyphBox = layoutGlyph(text, delimiterCtx, measurer, fonts?.mainBytes, density)
        // The font size is converted to pixels through density when one is given, otherwise
        // the sp value is taken as pixels.
        val fontSizePx = if (density != null) with(density) { ctx.fontSize.toPx() } else ctx.fontSize.value
        // Used only without a metrics provider: 4% of the font size, so 20px gives a 0.8px stroke.
        val fallbackSpacing = fontSizePx * 0.04f
        val provider = ctx.mathFontProvider
        val mediumSpace = provider?.getMediumSpace(fontSizePx) ?: fallbackSpacing
        // With no minimum, the bar matches the glyph's own height.
        val targetHeight = if (minHeight > 0f) minHeight else glyphBox.height
        val metrics = computeStretchMetrics(
            repeatCount = repeatCount,
            glyphWidth = glyphBox.width,
            targetHeight = targetHeight,
            fontSizePx = fontSizePx,
            mediumSpace = mediumSpace,
        )

        // Placing the baseline at half the height centers the bar on it.
        return LayoutBox(
            width = metrics.width,
            height = metrics.height,
            baseline = metrics.height / 2f,
            draw = { canvas, x, y ->
                drawStretchSegments(metrics, ctx, canvas, x, y)
            },
        )
    }

    private fun stretchRepeatCount(text: String): Int? = when (text) {
        "|", "\u2223" -> 1
        "\u2016", "\u2225" -> 2
        else -> null
    }

    /**
     * Width, height, stroke thickness and stroke x offsets for a bar drawn with
     * [repeatCount] (1 or 2) vertical strokes.
     */
    fun computeStretchMetrics(
        repeatCount: Int,
        glyphWidth: Float,
        targetHeight: Float,
        fontSizePx: Float,
        mediumSpace: Float,
    ): StretchMetrics {
        // Any other count throws IllegalArgumentException.
        require(repeatCount == 1 || repeatCount == 2)
        // This is the distance between stroke centers. Medium space 2 at 20px gives 2 + 3.1 = 5.1.
        val gap = mediumSpace + fontSizePx * 0.155f
        // The width is never below the glyph width. A double bar needs the gap plus one stroke.
        val width = maxOf(glyphWidth, if (repeatCount == 1) mediumSpace else gap + mediumSpace)
        // The height never drops below the stroke thickness.
        val height = targetHeight.coerceAtLeast(mediumSpace)
        val centerX = width / 2f
        val offsets = if (repeatCount == 1) {
            listOf(centerX)
        } else {
            // The two strokes sit symmetrically about the center.
            listOf(centerX - gap / 2f, centerX + gap / 2f)
        }
        return StretchMetrics(
            width = width,
            height = height,
            thickness = mediumSpace,
            offsets = offsets,
        )
    }

    // ==============================================================================
    // Layout glyph
    // ==============================================================================

    /**
     * Layout [text] as one measured string.
     *
     * When font [bytes] are given, the height, baseline and vertical shift come from
     * the glyph metrics read from those bytes; otherwise from the measured text.
     *
     * @param text The text to render
     * @param ctx RenderContext with style and fonts
     * @param measurer Text measurer
     * @param bytes Font file bytes for glyph metrics, or null
     * @param density Density used to convert the font size to pixels
     * @return LayoutBox for the text
     */
    fun layoutGlyph(
        text: String,
        ctx: RenderContext,
        measurer: TextMeasurer,
        bytes: ByteArray? = null,
        density: Density? = null,
    ): LayoutBox {
        val style = MathStyles.getTextStyle(ctx)
        val layoutResult = measurer.measure(AnnotatedString(text), style)
        val fontSizePx = if (density != null) with(density) { ctx.fontSize.toPx() } else ctx.fontSize.value
        val metrics = if (bytes != null) {
            // The normal weight is used when the context has no weight.
            val weight = ctx.fontWeight?.weight ?: FontWeight.Normal.weight
            GlyphResolver.resolve(text, fontSizePx, bytes, layoutResult.firstBaseline, weight)
        } else {
            null
        }
        val shift = metrics?.shift ?: 0f
        val width = layoutResult.size.width.toFloat()
        val height = metrics?.height ?: layoutResult.size.height.toFloat()
        // With font bytes, the baseline comes from the glyph depth rather than the measured
        // baseline.
        val baseline = metrics?.depth ?: layoutResult.firstBaseline
        // Text is drawn raised by shift.
        return LayoutBox(width, height, baseline) { canvas, x, y ->
            canvas.drawText(
                layoutResult,
                topLeft = Offset(x, y - shift),
            )
        }
    }

    private fun drawStretchSegments(
        metrics: StretchMetrics,
        ctx: RenderContext,
        canvas: DrawScope,
        x: Float,
        y: Float,
    ) {
        // Each offset gets one stroke from y down to y plus the height, in the context color.
        metrics.offsets.forEach { xOffset ->
            canvas.drawLine(
                color = ctx.color,
                start = Offset(x + xOffset, y),
                end = Offset(x + xOffset, y + metrics.height),
                strokeWidth = metrics.thickness,
            )
        }
    }
}
