/*
 * Decides the characters, family, style, size and weight that math text is drawn with. Text is
 * first given its math characters when math fonts are present, and then its context is chosen by
 * TeX's rule that single letters are italic variables. Enlarged delimiters step through the size
 * families as their scale grows, and weights are scaled within Compose's valid range.
 */
package obrelix

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import app.math.render.LatexFontFamilies
import app.math.render.RenderContext
import kotlin.math.roundToInt

/**
 * Chooses the characters, family and style a piece of math text is drawn with.
 */
object FontResolver {
    /**
     * With the math fonts, ASCII stand-ins become their math characters: '-' the minus sign
     * U+2212, '*' the asterisk operator U+2217 and '\'' the prime U+2032. Without, [text] is
     * returned unchanged.
     */
    fun resolveText(text: String, fonts: LatexFontFamilies?): String {
        if (fonts == null) return text
        return text.replace('-', '\u2212').replace('*', '\u2217').replace('\'', '\u2032')
    }

    /**
     * The context to draw [text] in. When [ctx] sets no style and no variant family, a single Latin
     * or lower-case Greek letter is a variable, italic in the math family; anything else is upright
     * in the main family. The font size is multiplied by [scale] in every case.
     */
    fun resolveStyle(ctx: RenderContext, text: String, scale: Float = 1f): RenderContext {
        // The scale is applied before the early return, so every branch scales: 20sp at 0.7 gives
        // 14sp.
        val fontSize = ctx.fontSize * scale
        // An explicit style or a variant family wins, and only the size changes.
        if (ctx.fontStyle != null || ctx.isVariantFontFamily) return ctx.copy(fontSize = fontSize)
        val fonts = ctx.fontFamilies
        return if (isVariable(text)) {
            // Without font families the current family is kept, but the letter is still made
            // italic.
            ctx.copy(fontSize = fontSize, fontFamily = fonts?.math ?: ctx.fontFamily, fontStyle = FontStyle.Italic)
        } else {
            ctx.copy(fontSize = fontSize, fontFamily = fonts?.main ?: ctx.fontFamily, fontStyle = FontStyle.Normal)
        }
    }

    /** The angle brackets for "<" and ">"; any other [ch] unchanged. */
    @Suppress("UNUSED_PARAMETER")
    fun alternateChar(ch: String, fonts: LatexFontFamilies?): String = when (ch) {
        "<" -> "\u27E8"
        ">" -> "\u27E9"
        else -> ch
    }

    /**
     * The family for a delimiter enlarged by [scale]: main up to 1, then Size1 up to 1.2, Size2 up
     * to 1.8, Size3 up to 2.4 and Size4 beyond. Null without [fonts].
     */
    fun fontFor(fonts: LatexFontFamilies?, scale: Float): FontFamily? {
        // Without families there is no family to choose, so the caller receives null.
        if (fonts == null) return null
        return when {
            // The bounds are inclusive: exactly 1.2 still picks size1, and 1.5 picks size2.
            scale <= 1f -> fonts.main
            scale <= 1.2f -> fonts.size1
            scale <= 1.8f -> fonts.size2
            scale <= 2.4f -> fonts.size3
            else -> fonts.size4
        }
    }

    /** [base] weight times [scale], kept within the valid 1..1000. */
    fun scaleWeight(base: Int, scale: Float): FontWeight =
        FontWeight((base * scale).roundToInt().coerceIn(1, 1000))

    /**
     * Text of more than one character, such as "sin", is never a variable, and neither are digits.
     */
    private fun isVariable(text: String): Boolean {
        if (text.length != 1) return false
        val ch = text[0]
        // Only lower-case Greek in U+0370..U+03FF counts, so upper-case Greek such as Γ stays
        // upright.
        return ch in 'a'..'z' || ch in 'A'..'Z' || (ch in '\u0370'..'\u03FF' && ch.isLowerCase())
    }
}
