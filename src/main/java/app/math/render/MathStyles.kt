package app.math.render

import aA.o_2
import aA.q
import be.ac
import math.metrics.MetricsProvider
import math.metrics.MetricsProviderFactory
import math.node.MathNode
import obrelix.MathAttributeParser

// Style helpers for manipulating [RenderContext] style state.

// ==============================================================================
// Build initial RenderContext
// ==============================================================================

fun buildStyle(
    config: LatexConfig,
    dark: Boolean,
    fonts: LatexFontFamilies,
    metricsProvider: MetricsProvider? = null,
): RenderContext {
    // Dual themes pick the light or dark colors by the dark flag. Single themes ignore the dark
    // flag.
    val themeColors = selectFont(config.theme, dark)
    // A theme color equal to o_2.a.m() is replaced by the default dark or light color.
    val color = if (!o_2.a(themeColors.color, o_2.a.m())) {
        themeColors.color
    } else if (dark) {
        ColorSource.defaultDark.color
    } else {
        ColorSource.defaultLight.color
    }
    // The error color depends only on the dark flag, never on the theme.
    val errorColor = if (dark) q.a(0xFFFF6666) else q.a(0xFFCC0000)
    // A provider passed in by the caller takes precedence. Otherwise one is built from the font
    // families.
    val provider = metricsProvider ?: MetricsProviderFactory.createProvider(fonts)

    // baseFontSize starts equal to fontSize and is never changed by the helpers below, so
    // applyStyleLevel always sizes from it. maxWidth stays null while line breaking is disabled.
    return RenderContext(
        fontSize = config.fontSize,
        baseFontSize = config.fontSize,
        color = color,
        errorColor = errorColor,
        fontFamily = fonts.getMain(),
        fontFamilies = fonts,
        isVariantFontFamily = false,
        layoutHints = LayoutHints(
            maxWidth = if (config.lineBreaking.getEnabled()) config.lineBreaking.getMaxWidth() else null,
            autoSize = config.lineBreaking.getEnabled(),
        ),
        mathFontProvider = provider,
    )
}

// ==============================================================================
// Theme color selection
// ==============================================================================

fun selectFont(source: ColorSource, dark: Boolean): LatexThemeColors = when (source) {
    is ColorSource.Dual -> if (dark) source.dark else source.light
    is ColorSource.Single -> source.colors
}

fun selectFontFor(config: LatexConfig, dark: Boolean): LatexThemeColors = selectFont(config.theme, dark)

fun getColor(ctx: RenderContext): ac = ctx.textStyle

// ==============================================================================
// Font size helpers
// ==============================================================================

fun withTextSize(ctx: RenderContext): RenderContext {
    // The size is rescaled by the ratio of the new style scale to the current one. A ratio of 0.7
    // turns 20 into 14.
    val style = ctx.mathStyle.getSuperscriptStyle()
    // Dividing by the current scale keeps fontSize in step with the style's absolute scale, so a
    // chain of style shifts does not compound.
    val relativeSize = style.getScale() / ctx.mathStyle.getScale()
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

fun withDisplaySize(ctx: RenderContext): RenderContext {
    val style = ctx.mathStyle.getNextStyle()
    val relativeSize = style.getScale() / ctx.mathStyle.getScale()
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

fun withScriptSize(ctx: RenderContext): RenderContext {
    val style = ctx.mathStyle.getScriptStyle()
    val relativeSize = style.getScale() / ctx.mathStyle.getScale()
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

/**
 * Multiplies the current size, so nested calls compound: 0.5 twice gives a quarter.
 */
fun scaleBy(ctx: RenderContext, factor: Float): RenderContext {
    return ctx.copy(fontSize = (ctx.fontSize * factor))
}

fun scaleRelative(ctx: RenderContext, factor: Float): RenderContext {
    return ctx.copy(fontSize = (ctx.fontSize * factor))
}

// ==============================================================================
// Node-specific style changes
// ==============================================================================

fun withStringSpacing(ctx: RenderContext, string: String): RenderContext {
    // A string that does not parse as a color leaves the context unchanged.
    val color = MathAttributeParser.parseColor(string) ?: return ctx
    return ctx.copy(color = color)
}

/**
 * With no font families, every variant keeps the current font family. Variants that set a family
 * also clear isVariantFontFamily.
 */
fun applyMathVariant(ctx: RenderContext, variant: MathNode.Styled.Variant): RenderContext {
    val fonts = ctx.fontFamilies
    return when (variant) {
        MathNode.Styled.Variant.BOLD_UPRIGHT -> ctx.copy(
            fontWeight = bf.u.a.i(),
            fontStyle = bf.q.a.a(),
            fontFamily = fonts?.getMain() ?: ctx.fontFamily,
            isVariantFontFamily = false,
        )

        // Only the weight changes here. Family, style and the variant flag carry over from the
        // outer context.
        MathNode.Styled.Variant.BOLD -> ctx.copy(
            fontWeight = bf.u.a.i(),
        )

        MathNode.Styled.Variant.ITALIC -> ctx.copy(
            fontStyle = bf.q.a.b(),
            fontFamily = fonts?.getMain() ?: ctx.fontFamily,
            isVariantFontFamily = false,
        )

        MathNode.Styled.Variant.UPRIGHT -> ctx.copy(
            fontStyle = bf.q.a.a(),
            fontFamily = fonts?.getMain() ?: ctx.fontFamily,
            isVariantFontFamily = false,
        )

        MathNode.Styled.Variant.SANS_SERIF -> ctx.copy(
            fontFamily = fonts?.getSansSerif() ?: ctx.fontFamily,
            isVariantFontFamily = false,
            fontStyle = bf.q.a.a(),
        )

        MathNode.Styled.Variant.MONOSPACE -> ctx.copy(
            fontFamily = fonts?.getMonospace() ?: ctx.fontFamily,
            isVariantFontFamily = false,
            fontStyle = bf.q.a.a(),
        )

        // fontVariant is set even when no AMS font exists. isVariantFontFamily is true only when
        // the AMS font was actually found.
        MathNode.Styled.Variant.BLACKBOARD_BOLD -> {
            val amsFont = fonts?.getAms()
            ctx.copy(
                fontVariant = MathVariant.BLACKBOARD_BOLD,
                fontFamily = amsFont ?: ctx.fontFamily,
                isVariantFontFamily = amsFont != null,
                fontStyle = bf.q.a.a(),
            )
        }

        MathNode.Styled.Variant.FRAKTUR -> {
            val frakturFont = fonts?.getFraktur()
            ctx.copy(
                fontVariant = MathVariant.FRAKTUR,
                fontFamily = frakturFont ?: ctx.fontFamily,
                isVariantFontFamily = frakturFont != null,
                fontStyle = bf.q.a.a(),
            )
        }

        MathNode.Styled.Variant.SCRIPT -> {
            val scriptFont = fonts?.getScript()
            ctx.copy(
                fontVariant = MathVariant.SCRIPT,
                fontFamily = scriptFont ?: ctx.fontFamily,
                isVariantFontFamily = scriptFont != null,
                fontStyle = bf.q.a.a(),
            )
        }

        MathNode.Styled.Variant.CALLIGRAPHIC -> {
            val callFont = fonts?.getCaligraphic()
            ctx.copy(
                fontVariant = MathVariant.CALLIGRAPHIC,
                fontFamily = callFont ?: ctx.fontFamily,
                isVariantFontFamily = callFont != null,
                fontStyle = bf.q.a.a(),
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
    // A switch from a style with scale 1.0 to one with scale 0.5 halves the font size.
    val relativeSize = style.getScale() / ctx.mathStyle.getScale()
    return ctx.copy(mathStyle = style, fontSize = (ctx.fontSize * relativeSize))
}

fun applyStyleLevel(ctx: RenderContext, level: MathNode.Sizing.Size): RenderContext {
    // Size multipliers relative to the base font size
    val multiplier = when (level) {
        // From LARGE up, each step multiplies by about 1.2 (1.2, 1.44, 1.728, ...).
        MathNode.Sizing.Size.TINY -> 0.5f
        MathNode.Sizing.Size.SCRIPT_SIZE -> 0.7f
        MathNode.Sizing.Size.FOOTNOTE_SIZE -> 0.8f
        MathNode.Sizing.Size.SMALL -> 0.9f
        MathNode.Sizing.Size.NORMAL_SIZE -> 1.0f
        MathNode.Sizing.Size.LARGE -> 1.2f
        MathNode.Sizing.Size.LARGER -> 1.44f
        MathNode.Sizing.Size.LARGEST -> 1.728f
        MathNode.Sizing.Size.HUGE -> 2.074f
        MathNode.Sizing.Size.HUGER -> 2.488f
    }
    // Sizing starts from baseFontSize rather than fontSize, so a nested size command replaces the
    // outer one instead of compounding. With base 20 and SMALL, the size is 18 before the style
    // scale is applied.
    val absoluteFontSize = ctx.baseFontSize * multiplier
    val relativeScale = ctx.mathStyle.getScale()
    return ctx.copy(fontSize = absoluteFontSize * relativeScale)
}
