/*
 * Loads the bundled formula fonts once per composition and packages them as Compose font families,
 * plus the raw bytes of the fonts whose glyph ink is measured. rememberLatexFonts first makes sure
 * TrigBaseFontMetrics has loaded its font data. It then builds each family through family(), which
 * turns named font files into Font entries, and reads the byte arrays for the main, math, AMS and
 * four size fonts. A file that is not found drops out of its family or leaves its byte field null,
 * and loading carries on.
 */
package app.math.render

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import obrelix.TrigBaseFontMetrics

/**
 * The font families a formula is drawn with, and the raw bytes of those fonts whose glyph ink is
 * measured (null when the file is not available).
 */
class LatexFontFamilies(
    val main: FontFamily,
    val math: FontFamily,
    val ams: FontFamily,
    val caligraphic: FontFamily,
    val fraktur: FontFamily,
    val script: FontFamily,
    val sansSerif: FontFamily,
    val monospace: FontFamily,
    val size1: FontFamily,
    val size2: FontFamily,
    val size3: FontFamily,
    val size4: FontFamily,
    val mainBytes: ByteArray?,
    val mathBytes: ByteArray?,
    val amsBytes: ByteArray?,
    val size1Bytes: ByteArray?,
    val size2Bytes: ByteArray?,
    val size3Bytes: ByteArray?,
    val size4Bytes: ByteArray?,
)

/**
 * The bundled fonts as [LatexFontFamilies], built once per composition.
 */
@Composable
fun rememberLatexFonts(): LatexFontFamilies = remember {
    /**
     * Runs first because every family and byte field below reads from TrigBaseFontMetrics.
     */
    TrigBaseFontMetrics.ensureLoaded()
    /**
     * Only the main family has several faces: regular and bold share the normal style and differ
     * by weight, while italic differs by style.
     */
    LatexFontFamilies(
        main = family(
            "Main-Regular" to FontStyle.Normal,
            "Main-Bold" to FontStyle.Normal,
            "Main-Italic" to FontStyle.Italic,
        ),
        math = family("Math-Italic" to FontStyle.Italic),
        ams = family("AMS-Regular" to FontStyle.Normal),
        caligraphic = family("Caligraphic-Regular" to FontStyle.Normal),
        fraktur = family("Fraktur-Regular" to FontStyle.Normal),
        script = family("Script-Regular" to FontStyle.Normal),
        sansSerif = family("SansSerif-Regular" to FontStyle.Normal),
        monospace = family("Typewriter-Regular" to FontStyle.Normal),
        size1 = family("Size1-Regular" to FontStyle.Normal),
        size2 = family("Size2-Regular" to FontStyle.Normal),
        size3 = family("Size3-Regular" to FontStyle.Normal),
        size4 = family("Size4-Regular" to FontStyle.Normal),
        mainBytes = TrigBaseFontMetrics.bytes("Main-Regular"),
        mathBytes = TrigBaseFontMetrics.bytes("Math-Italic"),
        amsBytes = TrigBaseFontMetrics.bytes("AMS-Regular"),
        size1Bytes = TrigBaseFontMetrics.bytes("Size1-Regular"),
        size2Bytes = TrigBaseFontMetrics.bytes("Size2-Regular"),
        size3Bytes = TrigBaseFontMetrics.bytes("Size3-Regular"),
        size4Bytes = TrigBaseFontMetrics.bytes("Size4-Regular"),
    )
}

/**
 * A family of the named font files with their styles; a name ending in "-Bold" has bold weight.
 * Files that are not bundled are skipped, and with none the default family stands in.
 */
private fun family(vararg files: Pair<String, FontStyle>): FontFamily {
    // Each file whose bytes are found becomes a Font with its name as identity; files with no
    // bytes give null and are dropped by mapNotNull.
    val fonts = files.mapNotNull { (name, style) ->
        TrigBaseFontMetrics.bytes(name)?.let { data ->
            Font(
                identity = name,
                data = data,
                weight = if (name.endsWith("-Bold")) FontWeight.Bold else FontWeight.Normal,
                style = style,
            )
        }
    }
    // With no file found, the result is FontFamily.Default, so text in this family draws with the
    // default family.
    return if (fonts.isEmpty()) FontFamily.Default else FontFamily(fonts)
}
