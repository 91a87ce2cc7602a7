/*
 * Holds the font, color, style and layout settings for rendering math, and builds a Compose
 * TextStyle from its font fields.
 */
package app.math.render

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import math.metrics.FontVariant
import math.metrics.MetricsProvider
import app.text.layout.NumberingState

data class RenderContext(
	val fontSize: TextUnit,
	val baseFontSize: TextUnit = fontSize,
	val color: Color,
	val errorColor: Color = Color(0xFFCC0000),
	val mathStyle: MathStyle = MathStyle.DISPLAY,
	val fontWeight: FontWeight? = null,
	val fontStyle: FontStyle? = null,
	val fontFamily: FontFamily? = null,
	val fontVariant: FontVariant = FontVariant.ROMAN,
	val fontFamilies: LatexFontFamilies? = null,
	val isVariantFontFamily: Boolean = false,
	val layoutHints: LayoutHints = LayoutHints(),
	val mathFontProvider: MetricsProvider? = null,
	val equationNumbering: NumberingState? = null,
	val textDirection: Direction = Direction.LTR,
) {
	/**
	 * Built once per instance on first access, from color, size, weight, style and family only.
	 */
	val textStyle: TextStyle by lazy {
		TextStyle(
			color = this.color,
			fontSize = this.fontSize,
			fontWeight = this.fontWeight,
			fontStyle = this.fontStyle,
			fontFamily = this.fontFamily,
		)
	}
}
