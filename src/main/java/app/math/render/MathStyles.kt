/*
 * Builds the starting RenderContext from a LatexConfig and theme, then derives child contexts from
 * it, each helper returning a new context through ctx.copy. withSuperscriptSize, withDisplaySize,
 * withScriptSize and applyDisplayStyle rescale the current font size by the ratio of math style
 * scales. scaleBy and scaleRelative multiply it directly. applyStyleLevel recomputes it from
 * baseFontSize instead, so the order of calls decides which size wins.
 */
package app.math.render

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import math.metrics.MetricsProvider
import math.metrics.FontVariant
import math.metrics.MetricsProviderFactory
import app.math.node.MathNode
import obrelix.MathAttributeParser

// Style helpers for manipulating [RenderContext] style state.
object MathStyles {

// ==============================================================================
// Build initial RenderContext
// ==============================================================================

fun buildStyle(
    config: LatexConfig,
    dark: Boolean,
    fonts: LatexFontFamilies,
    metricsProvider: MetricsProvider? = null,
): RenderContext {
    // The theme goes through selectThemeColors, so a Dual theme follows dark and a Single theme
    // ignores it.
    val themeColors = selectThemeColors(config.theme, dark)
    // A theme color equal to Color.Unspecified is replaced by the default dark or light color.
    val color = if (themeColors.color != Color.Unspecified) {
        themeColors.color
    } else if (dark) {
        ColorSource.defaultDark.color
    } else {
        ColorSource.defaultLight.color
    }
    // The error color depends only on dark, never on the configured theme.
    val errorColor = if (dark) Color(0xFFFF6666) else Color(0xFFCC0000)
    // A passed provider is used as is; otherwise a new one is created from fonts on each call.
    val provider = metricsProvider ?: MetricsProviderFactory.createProvider(fonts)

    // fontSize and baseFontSize start equal: baseFontSize stays the reference for applyStyleLevel
    // while fontSize changes as helpers apply. maxLineWidth is null whenever line breaking is
    // disabled, even if a maxWidth is configured.
    return RenderContext(
        fontSize = config.fontSize,
        baseFontSize = config.fontSize,
        color = color,
        errorColor = errorColor,
        fontFamily = fonts.main,
        fontFamilies = fonts,
        isVariantFontFamily = false,
        layoutHints = LayoutHints(
            maxLineWidth = if (config.lineBreaking.enabled) config.lineBreaking.maxWidth else null,
            lineBreakingEnabled = config.lineBreaking.enabled,
        ),
        mathFontProvider = provider,
    )
}

// ==============================================================================
// Theme color selection
// ==============================================================================

fun selectThemeColors(source: ColorSource, dark: Boolean): LatexThemeColors = when (source) {
    is ColorSource.Dual -> if (dark) source.dark else source.light
    is ColorSource.Single -> source.colors
}

fun selectThemeColorsFor(config: LatexConfig, dark: Boolean): LatexThemeColors = selectThemeColors(config.theme, dark)

fun getTextStyle(ctx: RenderContext): TextStyle = ctx.textStyle

// ==============================================================================
// Font size helpers
// ==============================================================================

fun withSuperscriptSize(ctx: RenderContext): RenderContext {
    val style = ctx.mathStyle.superscriptStyle
    // Dividing by the current scale makes the change relative. If the current scale were 1.0 and
    // the superscript style's were 0.7, a 20sp size would become 14sp, and nesting compounds from
    // the already reduced size.
    val relativeSize = style.scale / ctx.mathStyle.scale
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

fun withDisplaySize(ctx: RenderContext): RenderContext {
    // Moves to nextStyle under the same scale-ratio rule as withSuperscriptSize.
    val style = ctx.mathStyle.nextStyle
    val relativeSize = style.scale / ctx.mathStyle.scale
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

fun withScriptSize(ctx: RenderContext): RenderContext {
    // Same ratio rule, targeting scriptStyle.
    val style = ctx.mathStyle.scriptStyle
    val relativeSize = style.scale / ctx.mathStyle.scale
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

/**
 * Multiplies the current size, so factors compound: two calls with 0.5 leave a quarter. mathStyle
 * is left as it was.
 */
fun scaleBy(ctx: RenderContext, factor: Float): RenderContext {
    return ctx.copy(fontSize = (ctx.fontSize * factor))
}

/**
 * Same computation as scaleBy.
 */
fun scaleRelative(ctx: RenderContext, factor: Float): RenderContext {
    return ctx.copy(fontSize = (ctx.fontSize * factor))
}

// ==============================================================================
// Node-specific style changes
// ==============================================================================

fun withColor(ctx: RenderContext, string: String): RenderContext {
    // An unparsable string returns ctx itself, keeping the inherited color.
    val color = MathAttributeParser.parseColor(string) ?: return ctx
    return ctx.copy(color = color)
}

/**
 * When fontFamilies is null every case keeps the current fontFamily. Cases that pass no
 * fontVariant keep the variant the context already has.
 */
fun applyMathVariant(ctx: RenderContext, variant: MathNode.Styled.Variant): RenderContext {
    val fonts = ctx.fontFamilies
    return when (variant) {
        MathNode.Styled.Variant.BOLD_UPRIGHT -> ctx.copy(
            fontWeight = FontWeight.Bold,
            fontStyle = FontStyle.Normal,
            fontFamily = fonts?.main ?: ctx.fontFamily,
            isVariantFontFamily = false,
        )

        // BOLD changes only the weight, so an earlier italic style or variant family stays in
        // effect. BOLD_UPRIGHT also resets style and family.
        MathNode.Styled.Variant.BOLD -> ctx.copy(
            fontWeight = FontWeight.Bold,
        )

        MathNode.Styled.Variant.ITALIC -> ctx.copy(
            fontStyle = FontStyle.Italic,
            fontFamily = fonts?.main ?: ctx.fontFamily,
            isVariantFontFamily = false,
        )

        MathNode.Styled.Variant.UPRIGHT -> ctx.copy(
            fontStyle = FontStyle.Normal,
            fontFamily = fonts?.main ?: ctx.fontFamily,
            isVariantFontFamily = false,
        )

        MathNode.Styled.Variant.SANS_SERIF -> ctx.copy(
            fontFamily = fonts?.sansSerif ?: ctx.fontFamily,
            isVariantFontFamily = false,
            fontStyle = FontStyle.Normal,
        )

        MathNode.Styled.Variant.MONOSPACE -> ctx.copy(
            fontFamily = fonts?.monospace ?: ctx.fontFamily,
            isVariantFontFamily = false,
            fontStyle = FontStyle.Normal,
        )

        // In this case and the three after it, isVariantFontFamily is true only when the dedicated
        // family exists. Without it the variant is still recorded in fontVariant, but the current
        // family is kept.
        MathNode.Styled.Variant.BLACKBOARD_BOLD -> {
            val amsFont = fonts?.ams
            ctx.copy(
                fontVariant = FontVariant.BLACKBOARD_BOLD,
                fontFamily = amsFont ?: ctx.fontFamily,
                isVariantFontFamily = amsFont != null,
                fontStyle = FontStyle.Normal,
            )
        }

        MathNode.Styled.Variant.FRAKTUR -> {
            val frakturFont = fonts?.fraktur
            ctx.copy(
                fontVariant = FontVariant.FRAKTUR,
                fontFamily = frakturFont ?: ctx.fontFamily,
                isVariantFontFamily = frakturFont != null,
                fontStyle = FontStyle.Normal,
            )
        }

        MathNode.Styled.Variant.SCRIPT -> {
            val scriptFont = fonts?.script
            ctx.copy(
                fontVariant = FontVariant.SCRIPT,
                fontFamily = scriptFont ?: ctx.fontFamily,
                isVariantFontFamily = scriptFont != null,
                fontStyle = FontStyle.Normal,
            )
        }

        MathNode.Styled.Variant.CALLIGRAPHIC -> {
            val callFont = fonts?.caligraphic
            ctx.copy(
                fontVariant = FontVariant.CALLIGRAPHIC,
                fontFamily = callFont ?: ctx.fontFamily,
                isVariantFontFamily = callFont != null,
                fontStyle = FontStyle.Normal,
            )
        }
    }
}

fun applyDisplayStyle(ctx: RenderContext, display: MathNode.DisplayStyle.Display): RenderContext {
    val style = when (display) {
        MathNode.DisplayStyle.Display.DISPLAY -> MathStyle.DISPLAY
        MathNode.DisplayStyle.Display.TEXT -> MathStyle.TEXT
        MathNode.DisplayStyle.Display.SCRIPT -> MathStyle.SCRIPT
        MathNode.DisplayStyle.Display.SCRIPT_SCRIPT -> MathStyle.SCRIPT_SCRIPT
    }
    // Applying the style the context already has gives a ratio of 1 and leaves fontSize unchanged.
    val relativeSize = style.scale / ctx.mathStyle.scale
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

fun applyStyleLevel(ctx: RenderContext, level: MathNode.Sizing.Size): RenderContext {
    // Size multipliers relative to the base font size
    val multiplier = when (level) {
        MathNode.Sizing.Size.TINY -> 0.5f
        MathNode.Sizing.Size.SCRIPT_SIZE -> 0.7f
        MathNode.Sizing.Size.FOOTNOTE_SIZE -> 0.8f
        MathNode.Sizing.Size.SMALL -> 0.9f
        MathNode.Sizing.Size.NORMAL_SIZE -> 1.0f
        // From LARGE up, each step is about 1.2 times the one before: 1.2, 1.44, 1.728, 2.074,
        // 2.488.
        MathNode.Sizing.Size.LARGE -> 1.2f
        MathNode.Sizing.Size.LARGER -> 1.44f
        MathNode.Sizing.Size.LARGEST -> 1.728f
        MathNode.Sizing.Size.HUGE -> 2.074f
        MathNode.Sizing.Size.HUGER -> 2.488f
    }
    // Starts from baseFontSize, not the current fontSize, so earlier scaleBy or size changes are
    // dropped: a 20sp base with LARGE gives 24sp.
    val absoluteFontSize = ctx.baseFontSize * multiplier
    val relativeScale = ctx.mathStyle.scale
    // The current math style's scale is then applied, so LARGE in a style of scale 0.5 gives 12sp.
    return ctx.copy(fontSize = absoluteFontSize * relativeScale)
}
}
