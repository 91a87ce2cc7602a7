/*
 * Turns the string arguments of math commands into values: colours from names or hex, lengths in
 * pixels relative to the context's font size and density, large-operator glyphs from command
 * names, and rows from a node list split at line breaks. Bad input gives null, 0 or the input back
 * rather than an exception.
 */
package obrelix

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.math.node.MathNode
import app.math.render.RenderContext

/**
 * Parsing of the string attributes the input carries: colours, lengths, operator names, and the
 * split of a node list into rows.
 */
object MathAttributeParser {
    /** xcolor's base colours. */
    private val namedColors = mapOf(
        "black" to Color(0xFF000000),
        "white" to Color(0xFFFFFFFF),
        "red" to Color(0xFFFF0000),
        "green" to Color(0xFF00FF00),
        "blue" to Color(0xFF0000FF),
        "cyan" to Color(0xFF00FFFF),
        "magenta" to Color(0xFFFF00FF),
        "yellow" to Color(0xFFFFFF00),
        "gray" to Color(0xFF808080),
        "grey" to Color(0xFF808080),
        "darkgray" to Color(0xFF404040),
        "lightgray" to Color(0xFFBFBFBF),
        "brown" to Color(0xFFBF8040),
        "lime" to Color(0xFFBFFF00),
        "olive" to Color(0xFF808000),
        "orange" to Color(0xFFFF8000),
        "pink" to Color(0xFFFFBFBF),
        "purple" to Color(0xFFBF0040),
        "teal" to Color(0xFF008080),
        "violet" to Color(0xFF800080),
    )

    /**
     * Keys are bare command names; operatorGlyph returns any other name unchanged.
     */
    private val largeOperators = mapOf(
        "sum" to "\u2211",
        "prod" to "\u220F",
        "coprod" to "\u2210",
        "int" to "\u222B",
        "iint" to "\u222C",
        "iiint" to "\u222D",
        "oint" to "\u222E",
        "bigcup" to "\u22C3",
        "bigcap" to "\u22C2",
        "bigoplus" to "\u2A01",
        "bigotimes" to "\u2A02",
        "bigodot" to "\u2A00",
        "biguplus" to "\u2A04",
        "bigsqcup" to "\u2A06",
        "bigvee" to "\u22C1",
        "bigwedge" to "\u22C0",
    )

    /** A signed decimal ("-3", "1.5", ".5") followed by a unit. */
    private val lengthPattern = Regex("""([+-]?(?:\d+(?:\.\d*)?|\.\d+))\s*([a-z]{2})""", RegexOption.IGNORE_CASE)

    /**
     * A colour name (case-insensitive) or `#RGB`, `#RRGGBB`, `#AARRGGBB`; null when neither.
     */
    fun parseColor(s: String): Color? {
        // Surrounding spaces are ignored for both names and hex.
        val text = s.trim()
        // Names are looked up lower-cased, so "Red" gives red; an unknown name gives null.
        if (!text.startsWith("#")) return namedColors[text.lowercase()]
        val hex = text.substring(1)
        // A lone "#" or any non-hex character gives null before the number is parsed.
        if (hex.isEmpty() || !hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        // Only 3, 6 or 8 digits are accepted; lengths such as 4 or 7 give null.
        return when (hex.length) {
            // Each digit is doubled: #f80 is #ff8800.
            3 -> Color(0xFF000000 or hex.map { "$it$it" }.joinToString("").toLong(16))
            // Six digits carry no alpha, so full opacity is ORed in.
            6 -> Color(0xFF000000 or hex.toLong(16))
            // Eight digits are read as given, with the first two as alpha.
            8 -> Color(hex.toLong(16))
            else -> null
        }
    }

    /**
     * A length such as "1.5em", "-3mu" or "2pt" in pixels; null when it does not parse.
     *
     * em is the font size, ex 0.431 em, mu 1/18 em and pt 1/10 em; px is taken as is, dp through
     * [density]; in is 72.27 pt, cm 1/2.54 in and mm 1/10 cm.
     */
    fun parseLength(s: String, ctx: RenderContext, density: Density): Float? {
        // matchEntire rejects trailing text, while spaces before the unit are allowed ("1.5 em");
        // any two letters pass the pattern, and unknown units give null below.
        val match = lengthPattern.matchEntire(s.trim()) ?: return null
        val value = match.groupValues[1].toFloatOrNull() ?: return null
        // Every unit except px and dp scales with the font size. At a 20px font, pt is 2px and an
        // inch is 144.54px, so "2pt" is 4px and "1cm" is about 56.9px.
        val em = with(density) { ctx.fontSize.toPx() }
        val pt = em / 10f
        val inch = 72.27f * pt
        // Units are matched case-insensitively, so "EM" works the same as "em".
        return when (match.groupValues[2].lowercase()) {
            "em" -> value * em
            "ex" -> value * 0.431f * em
            "mu" -> value * em / 18f
            "pt" -> value * pt
            "px" -> value
            "dp" -> with(density) { value.dp.toPx() }
            "in" -> value * inch
            "cm" -> value * inch / 2.54f
            "mm" -> value * inch / 25.4f
            else -> null
        }
    }

    /** [parseLength], with 0 for a length that does not parse. */
    fun textWidth(s: String, ctx: RenderContext, density: Density): Float = parseLength(s, ctx, density) ?: 0f

    /**
     * Splits [nodes] into rows at each top-level line break. There is always at least one row, so
     * an empty list gives one empty row.
     */
    fun splitRows(nodes: List<MathNode>): List<List<MathNode>> {
        // Only nodes directly in this list are examined; breaks nested inside other nodes stay
        // where they are.
        val rows = mutableListOf<List<MathNode>>()
        var row = mutableListOf<MathNode>()
        for (node in nodes) {
            // The break nodes themselves are dropped, and two breaks in a row produce an empty
            // row.
            if (node is MathNode.LineBreakNode) {
                rows += row
                row = mutableListOf()
            } else {
                row += node
            }
        }
        // The last row is added even when it is empty, so a trailing break gives a final empty
        // row.
        rows += row
        return rows
    }

    /** The glyph of a large operator named [base] ("sum" gives ∑); any other name is returned as is. */
    fun operatorGlyph(base: String): String = largeOperators[base] ?: base
}
