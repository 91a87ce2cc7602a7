/*
 * Works out the horizontal space between neighbouring math atoms. Each node is classified by its
 * kind or its exact symbol text, and a scripted pair takes the type of its base. atomAt then
 * demotes a BIN without operands to ORD, and spacing reads the em value for the pair from an 8×8
 * table. In script styles it zeroes every pair except a few thin spaces.
 */
package obrelix

import app.math.node.MathNode

/**
 * TeX's spacing between neighbouring atoms (The TeXbook, chapter 18).
 */
object MathSpacing {
    // ASCII '-' and '*' are drawn as U+2212 and U+2217 (FontResolver.resolveText) and count as those.
    private val binSymbols = setOf(
        "+", "-", "\u2212", "\u00B1", "\u2213", "\u00D7", "\u00F7", "\u00B7", "*", "\u2217", "\u2218",
        "\u222A", "\u2229", "\u2295", "\u2297", "\u2227", "\u2228", "\u2216",
    )
    /**
     * The plain ':' is a relation here, so "a:b" gets a thick space on each side.
     */
    private val relSymbols = setOf(
        "=", "<", ">", "\u2264", "\u2265", "\u2260", "\u2248", "\u2261", "\u223C", "\u2243", "\u221D",
        "\u2208", "\u2209", "\u2282", "\u2283", "\u2286", "\u2287", "\u2192", "\u2190", "\u2194",
        "\u21D2", "\u21D0", "\u21D4", "\u21A6", "\u2223", "\u2225", ":",
    )
    /**
     * Includes ⟨, which FontResolver.alternateChar draws in place of '<'.
     */
    private val openSymbols = setOf("(", "[", "{", "\u27E8", "\u230A", "\u2308")
    /**
     * '!' is closing, so in "n!+1" the plus keeps its BIN spacing.
     */
    private val closeSymbols = setOf(")", "]", "}", "\u27E9", "\u230B", "\u2309", "!")
    /**
     * A period is not listed, so it is ORD and gets no punctuation spacing.
     */
    private val punctSymbols = setOf(",", ";")

    /**
     * These are 3, 4 and 5 mu in em, the same 1/18 em that parseLength uses for mu; at an 18px
     * font they are 3, 4 and 5px.
     */
    private const val THIN = 3f / 18f
    private const val MEDIUM = 4f / 18f
    private const val THICK = 5f / 18f

    /**
     * The type of the atom at [index], with a BIN that lacks an operand on either side counted
     * as ORD: first in the list, after OP, BIN, REL, OPEN or PUNCT, or before REL, CLOSE or PUNCT.
     * An index outside the list gives ORD.
     */
    fun atomAt(nodes: List<MathNode>, index: Int): AtomType {
        // Callers may pass -1 or the list size without checking, and receive ORD.
        if (index !in nodes.indices) return AtomType.ORD
        val type = typeOf(nodes[index])
        if (type != AtomType.BIN) return type
        // A leading sign, as in "-x", is unary and is treated as ORD.
        if (index == 0) return AtomType.ORD
        // The left neighbour counts with its own adjustment, so in "a + + b" only the second
        // plus becomes ORD.
        val before = atomAt(nodes, index - 1)
        // In "a = -b" the minus follows a REL, so it becomes ORD: thick space after '=' and none
        // before 'b'.
        if (before in setOf(AtomType.OP, AtomType.BIN, AtomType.REL, AtomType.OPEN, AtomType.PUNCT)) {
            return AtomType.ORD
        }
        // The right neighbour is taken by its raw type, not through atomAt, so the recursion only
        // ever goes left.
        val after = if (index + 1 < nodes.size) typeOf(nodes[index + 1]) else null
        if (after in setOf(AtomType.REL, AtomType.CLOSE, AtomType.PUNCT)) return AtomType.ORD
        return AtomType.BIN
    }

    /**
     * The space in em between a [left] and a [right] atom. In script styles ([script] true) only
     * the thin spaces TeX keeps there remain: ORD-OP, OP-ORD, OP-OP, CLOSE-OP and INNER-OP.
     */
    fun spacing(left: AtomType, right: AtomType, script: Boolean): Float {
        // In script style, ORD-REL gives 0 while ORD-OP keeps its thin space.
        if (script && (left to right) !in scriptSpaces) return 0f
        // Rows and columns are indexed by ordinal, so AtomType must keep the order ORD, OP, BIN,
        // REL, OPEN, CLOSE, PUNCT, INNER.
        return table[left.ordinal][right.ordinal]
    }

    /** The pairs whose thin space TeX keeps in script styles. */
    private val scriptSpaces = setOf(
        AtomType.ORD to AtomType.OP,
        AtomType.OP to AtomType.ORD,
        AtomType.OP to AtomType.OP,
        AtomType.CLOSE to AtomType.OP,
        AtomType.INNER to AtomType.OP,
    )

    /**
     * Rows are the left atom, columns the right one, both in AtomType order. Pairs TeX never
     * meets (a BIN next to OP, BIN, REL, OPEN, CLOSE or PUNCT) are 0.
     */
    private val table: List<FloatArray> = listOf(
        //           ORD     OP    BIN     REL    OPEN  CLOSE PUNCT INNER
        floatArrayOf(0f, THIN, MEDIUM, THICK, 0f, 0f, 0f, THIN), // ORD
        floatArrayOf(THIN, THIN, 0f, THICK, 0f, 0f, 0f, THIN), // OP
        floatArrayOf(MEDIUM, MEDIUM, 0f, 0f, MEDIUM, 0f, 0f, MEDIUM), // BIN
        floatArrayOf(THICK, THICK, 0f, 0f, THICK, 0f, 0f, THICK), // REL
        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f), // OPEN
        floatArrayOf(0f, THIN, MEDIUM, THICK, 0f, 0f, 0f, THIN), // CLOSE
        floatArrayOf(THIN, THIN, 0f, THIN, THIN, THIN, THIN, THIN), // PUNCT
        floatArrayOf(THIN, THIN, MEDIUM, THICK, THIN, 0f, THIN, THIN), // INNER
    )

    /** The type of a node on its own, before the BIN adjustment. */
    private fun typeOf(node: MathNode): AtomType = when (node) {
        is MathNode.SymbolNode -> typeOfText(node.text)
        is MathNode.TextNode -> typeOfText(node.text)
        is MathNode.AccentNode -> AtomType.OP
        is MathNode.ExtensibleArrow, is MathNode.GroupNode -> AtomType.REL
        is MathNode.ScriptedLabel, is MathNode.FractionNode, is MathNode.OverUnderNode -> AtomType.INNER
        is MathNode.ScriptPairNode -> typeOf(node.first)
        is MathNode.ScriptPairAltNode -> typeOf(node.first)
        else -> AtomType.ORD
    }

    /**
     * The whole string must match, so only single symbols are classified; "sin" or "+=" is ORD.
     */
    private fun typeOfText(text: String): AtomType = when (text) {
        in binSymbols -> AtomType.BIN
        in relSymbols -> AtomType.REL
        in openSymbols -> AtomType.OPEN
        in closeSymbols -> AtomType.CLOSE
        in punctSymbols -> AtomType.PUNCT
        else -> AtomType.ORD
    }
}
