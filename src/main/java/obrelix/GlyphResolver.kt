/*
 * Fits boxes to the ink of glyphs by measuring text with a Skia font built from raw font bytes,
 * and turns the bounds into height, depth and shift. When no bytes are available, fallback builds
 * the same metrics from a Compose text layout: the whole layout for TEXT, or only the part above
 * the baseline for EXTENSION. Typefaces are cached per byte array and shared across threads under
 * a lock.
 */
package obrelix

import androidx.compose.ui.text.TextLayoutResult
import org.jetbrains.skia.Data
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface
import java.util.IdentityHashMap

/**
 * Vertical metrics of drawn text: [height] of the box, [depth] from its top down to the baseline,
 * and [shift], how far to raise the text layout so that its top meets the box's top.
 */
data class GlyphMetrics(val height: Float, val depth: Float, val shift: Float)

/** What a glyph box is measured from when no ink bounds are known. */
enum class GlyphKind {
    /** The whole line box of the text. */
    TEXT,

    /** Only the part above the baseline. */
    EXTENSION,
}

/**
 * Measures the ink of glyphs, so boxes fit the drawn shape rather than the font's line box.
 */
object GlyphResolver {
    // Keyed by array identity: the font bytes are loaded once and shared, and hashing their
    // contents would cost more than making the typeface.
    private val typefaces = IdentityHashMap<ByteArray, Typeface>()

    /**
     * The ink metrics of [text] drawn from the font in [bytes] at [fontSizePx]; [firstBaseline] is
     * the baseline of the text layout that will be drawn. A [weight] of 600 or more is drawn
     * emboldened. Null when the text leaves no ink or the font cannot be read.
     */
    fun resolve(text: String, fontSizePx: Float, bytes: ByteArray, firstBaseline: Float, weight: Int): GlyphMetrics? {
        // An unreadable font gives null here and is not cached, so it is attempted again on every
        // call.
        val typeface = typeface(bytes) ?: return null
        // The native font is closed once the bounds are measured; the bounds object is read after
        // that.
        val font = Font(typeface, fontSizePx)
        // The boundary is inclusive: 600 is emboldened and 599 is not.
        font.isEmboldened = weight >= 600
        // Bounds are relative to the baseline, so top is negative above it.
        val bounds = font.measureText(text)
        font.close()
        // Text with no ink, such as a space, has empty bounds and gives null.
        if (bounds.isEmpty) return null
        // Example: top -14, bottom 4 and firstBaseline 16 give height 18, depth 14 and shift 2,
        // the gap between the layout's top and the ink's top.
        return GlyphMetrics(
            height = bounds.bottom - bounds.top,
            depth = -bounds.top,
            shift = firstBaseline + bounds.top,
        )
    }

    /** Metrics from the measured text alone, for when no font bytes are at hand. */
    fun fallback(result: TextLayoutResult, kind: GlyphKind): GlyphMetrics = when (kind) {
        // The box is the layout itself, so no shift is needed and the depth is simply the
        // baseline.
        GlyphKind.TEXT -> GlyphMetrics(
            height = result.size.height.toFloat(),
            depth = result.firstBaseline,
            shift = 0f,
        )
        // Height equals the baseline, so the box stops at the baseline and leaves out the descent.
        GlyphKind.EXTENSION -> GlyphMetrics(
            height = result.firstBaseline,
            depth = result.firstBaseline,
            shift = 0f,
        )
    }

    /**
     * IdentityHashMap has no locking of its own, so reads and inserts happen under its monitor. An
     * equal copy of the bytes in another array gets its own typeface, and makeFromData failures
     * become null through runCatching.
     */
    private fun typeface(bytes: ByteArray): Typeface? = synchronized(typefaces) {
        typefaces[bytes] ?: runCatching { FontMgr.default.makeFromData(Data.makeFromBytes(bytes)) }
            .getOrNull()
            ?.also { typefaces[bytes] = it }
    }
}
