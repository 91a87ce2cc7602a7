package parser

import app.math.node.MathNode
import app.math.node.MathNode.*

/**
 * Parses LaTeX math into the [MathNode] tree the layouts draw.
 *
 * A recursive-descent parser working directly on the input text: whitespace and `%` comments
 * are skipped between tokens (math mode), commands are looked up in the tables at the bottom of
 * this file, and input it cannot read throws [IllegalArgumentException] with a message naming
 * what was expected and where.
 *
 * ```
 * val p = LayoutCache(); p.setInput("x_a^b"); val doc = p.parse()
 * ```
 */
class LayoutCache {
    private var src = ""
    private var pos = 0

    /** Forgets the input and the read position. */
    fun reset() {
        src = ""
        pos = 0
    }

    /** Sets the text that [parse] reads. */
    fun setInput(latex: String) {
        src = latex
        pos = 0
    }

    /** Parses the whole input. */
    fun parse(): DocumentNode {
        pos = 0
        return DocumentNode(list(emptySet()))
    }

    // ---- tokens ----

    private fun fail(msg: String): Nothing = throw IllegalArgumentException("$msg at position $pos")

    /** Skips whitespace and `%` comments. */
    private fun skipWs() {
        while (pos < src.length) {
            when {
                src[pos].isWhitespace() -> pos++
                src[pos] == '%' -> while (pos < src.length && src[pos] != '\n') pos++
                else -> return
            }
        }
    }

    /**
     * The next token without consuming it: "" at the end, `\name` for a command (letters, or one
     * other character), else one code point.
     */
    private fun peek(): String {
        skipWs()
        if (pos >= src.length) return ""
        if (src[pos] != '\\') return String(Character.toChars(src.codePointAt(pos)))
        var end = pos + 1
        while (end < src.length && src[end].isLetter()) end++
        if (end == pos + 1 && end < src.length) end++
        return src.substring(pos, end)
    }

    /** Consumes [tok] (after whitespace) or throws "expected 'tok'". */
    private fun expect(tok: String) {
        skipWs()
        if (!src.startsWith(tok, pos)) fail("expected '$tok'")
        pos += tok.length
    }

    /** Consumes a `*` right after a command; true when there was one. */
    private fun star(): Boolean = (pos < src.length && src[pos] == '*').also { if (it) pos++ }

    /** After `\\`: an optional star and an optional `[length]` directly attached. */
    private fun breakTail() {
        star()
        if (pos < src.length && src[pos] == '[') optRaw()
    }

    // ---- lists, atoms and scripts ----

    /**
     * Nodes up to one of [stops] or the end of input (not consumed). Infix `\over` and friends
     * turn the whole list into one node; switches such as `\displaystyle` wrap the rest of it.
     */
    private fun list(stops: Set<String>): List<MathNode> {
        val out = mutableListOf<MathNode>()
        while (true) {
            val t = peek()
            if (t.isEmpty() || t in stops) return out
            val name = if (t.length > 1 && t[0] == '\\') t.substring(1) else ""
            when {
                name in INFIX -> {
                    pos += t.length
                    val num = GroupNode2(out.toList())
                    val den = GroupNode2(list(stops))
                    return listOf(
                        if (name == "choose") FractionNode(num, den)
                        else ScriptedLabel(INFIX.getValue(name), num, den)
                    )
                }
                name in DISPLAYS -> {
                    pos += t.length
                    out += DisplayStyle(DISPLAYS.getValue(name), list(stops))
                    return out
                }
                name in SIZES -> {
                    pos += t.length
                    out += Sizing(SIZES.getValue(name), list(stops))
                    return out
                }
                name == "color" -> {
                    pos += t.length
                    val c = raw(t)
                    // With a brace group it colours that group, else the rest of this list.
                    if (peek() != "{") {
                        out += StringStyleNode(c, list(stops))
                        return out
                    }
                    out += scripts(StringStyleNode(c, argList(t)))
                }
                // A script or prime with nothing before it gets an empty base.
                t == "^" || t == "_" || t == "'" -> out += scripts(GroupNode2(emptyList()))
                else -> atom()?.let { out += scripts(it) }
            }
        }
    }

    /** One atom, or null for a command that yields nothing (a stray `\limits`). */
    private fun atom(): MathNode? {
        val t = peek()
        return when (t) {
            "" -> fail("expected an atom")
            "{" -> GroupNode2(group())
            "}" -> fail("unexpected '}'")
            "~" -> { pos++; SpaceNode("\u00A0", " ") }
            "\$" -> mathShift()
            else -> if (t[0] == '\\') command() else { pos += t.length; SymbolNode(t) }
        }
    }

    /** `$...$` (text style) or `$$...$$` (display style). */
    private fun mathShift(): MathNode {
        val display = src.startsWith("\$\$", pos)
        pos += if (display) 2 else 1
        val body = list(setOf("\$"))
        expect(if (display) "\$\$" else "\$")
        return if (display) DisplayStyleNode(body) else TextStyleNode(body)
    }

    /** Attaches the scripts, primes and `\limits`/`\nolimits` that follow [first]. */
    private fun scripts(first: MathNode): MathNode {
        var b = first
        while (true) {
            val t = peek()
            when (t) {
                "\\limits", "\\nolimits" -> {
                    if (b !is AccentNode) return b
                    pos += t.length
                    b = b.copy(position = if (t == "\\limits") AccentNode.Position.NEVER else AccentNode.Position.ALWAYS)
                }
                "'" -> {
                    var k = 0
                    while (peek() == "'") { pos++; k++ }
                    b = ScriptPairNode(b, SymbolNode(PRIMES.getOrElse(k - 1) { "′".repeat(k) }))
                }
                "^" -> {
                    pos++
                    val s = arg("^")
                    // Scripts of a large operator or named function become its limits.
                    b = if (b is AccentNode && b.over == null) b.copy(over = s) else ScriptPairNode(b, s)
                }
                "_" -> {
                    pos++
                    val s = arg("_")
                    b = if (b is AccentNode && b.under == null) b.copy(under = s) else ScriptPairAltNode(b, s)
                }
                else -> return b
            }
        }
    }

    // ---- arguments ----

    /** The contents of a `{...}` group. */
    private fun group(): List<MathNode> {
        expect("{")
        val body = list(GROUP_STOPS) // a stray \end ends the group too, so the error names '}'
        expect("}")
        return body
    }

    /** A required argument: a braced group as [GroupNode2], else the single next atom. */
    private fun arg(after: String): MathNode {
        val t = peek()
        if (t == "{") return GroupNode2(group())
        if (t.isEmpty() || t in CLOSERS) fail("expected an argument after $after")
        return atom() ?: arg(after)
    }

    /** A required argument as a node list (the group's children). */
    private fun argList(after: String): List<MathNode> = arg(after).let { if (it is GroupNode2) it.children else listOf(it) }

    /** An optional `[...]` argument parsed as math, or null. */
    private fun optArg(): MathNode? {
        if (peek() != "[") return null
        pos++
        val body = list(setOf("]"))
        expect("]")
        return GroupNode2(body)
    }

    /** The raw text of a required argument (braces balanced), or the single next token. */
    private fun raw(after: String): String {
        val t = peek()
        if (t.isEmpty() || t in CLOSERS) fail("expected an argument after $after")
        if (t != "{") return t.also { pos += it.length }
        return balanced('}') ?: fail("expected '}' to close the argument of $after")
    }

    /** The raw text of an optional `[...]` argument, or null. */
    private fun optRaw(): String? {
        if (peek() != "[") return null
        return balanced(']') ?: fail("expected ']'")
    }

    /** Reads from the opening bracket at pos to [close] outside braces; null when the input ends first. */
    private fun balanced(close: Char): String? {
        val start = ++pos
        var depth = 0
        while (pos < src.length) {
            val c = src[pos]
            if (c == close && depth == 0) return src.substring(start, pos++)
            when (c) {
                '\\' -> pos++
                '{' -> depth++
                '}' -> depth--
            }
            pos++
        }
        return null
    }

    /** A length after `\kern` and friends: braced, or a number with a two-letter unit. */
    private fun length(after: String): String {
        if (peek() == "{") return raw(after)
        val m = LENGTH.matchAt(src, pos) ?: fail("expected a length after $after")
        pos = m.range.last + 1
        return m.value.replace(" ", "")
    }

    /** A delimiter after `\left`, `\big` ...: `.` gives "", commands map to their character. */
    private fun delim(after: String): String {
        val t = peek()
        if (t.isEmpty() || t == "}") fail("expected a delimiter after $after")
        pos += t.length
        return when {
            t == "." -> ""
            t.length > 1 && t[0] == '\\' -> SYMBOLS[t.substring(1)] ?: t
            else -> t
        }
    }

    /** `{^a_b'...}` as (isSuperscript, node) pairs, for `\tensor` and `\sideset`. */
    private fun indices(after: String): List<Pair<Boolean, MathNode>> {
        expect("{")
        val out = mutableListOf<Pair<Boolean, MathNode>>()
        while (true) {
            when (peek()) {
                "^" -> { pos++; out += true to arg("^") }
                "_" -> { pos++; out += false to arg("_") }
                "'" -> { pos++; out += true to SymbolNode("′") }
                "}" -> { pos++; return out }
                else -> fail("expected '^', '_' or '}' in $after")
            }
        }
    }

    private fun MathNode.orNull(): MathNode? = takeUnless { it is GroupNode2 && it.children.isEmpty() }

    // ---- commands ----

    /** A command at pos, by the tables first, then the commands with their own argument shapes. */
    private fun command(): MathNode? {
        val t = peek()
        pos += t.length
        val n = t.substring(1)
        SYMBOLS[n]?.let { return SymbolNode(it) }
        SPACES[n]?.let { return SpacingNode(it) }
        EMPTY[n]?.let { return it }
        ACCENTS[n]?.let { return ScriptNode(arg(t), it) }
        STYLES[n]?.let { return Styled(it, argList(t)) }
        FRACTIONS[n]?.let { optRaw(); return ScriptedLabel(it, arg(t), arg(t)) }
        ARROWS[n]?.let { val below = optArg(); return ExtensibleArrow(it, arg(t), below) }
        BIG[n]?.let { return TextNode(delim(t), it) }
        LAPS[n]?.let { return OverflowNode(it, argList(t)) }
        HEADINGS[n]?.let { star(); return HeadingNode(it, listOf(TextLabelNode(raw(t)))) }
        if (n in OPERATORS) return AccentNode(n, stretchy = n in STRETCHY)
        if (n in TEXTS) return TextLabelNode(raw(t))
        if (n in CLASSES) return ContainerNode(argList(t))
        return when (n) {
            " ", "\t", "\n", "\r" -> SpaceNode(" ", " ")
            "\\", "newline" -> LineBreakNode.also { if (n == "\\") breakTail() }
            "sqrt" -> optArg().let { RadicalNode(arg(t), it) }
            "binom" -> FractionNode(arg(t), arg(t))
            "dbinom" -> DisplayStyle(DisplayStyle.Display.DISPLAY, listOf(FractionNode(arg(t), arg(t))))
            "tbinom" -> DisplayStyle(DisplayStyle.Display.TEXT, listOf(FractionNode(arg(t), arg(t))))
            "not" -> GroupNode(arg(t))
            "overset", "stackrel" -> arg(t).let { ChainNode(arg(t), sup = it) }
            "underset" -> arg(t).let { ChainNode(arg(t), sub = it) }
            "sideset" -> {
                val left = indices(t)
                val right = indices(t)
                // The base is the next atom; a large operator keeps its own limits.
                val base = arg(t).let { if (it is AccentNode) scripts(it) else it }
                CrossNode(
                    base,
                    left.lastOrNull { it.first }?.second, left.lastOrNull { !it.first }?.second,
                    right.lastOrNull { it.first }?.second, right.lastOrNull { !it.first }?.second,
                )
            }
            "prescript" -> {
                val top = arg(t)
                val bottom = arg(t)
                TripleNode(arg(t), top.orNull(), bottom.orNull())
            }
            "tensor" -> arg(t).let { PairListNode(it, indices(t)) }
            "substack" -> MatrixNode(lines(argList(t)))
            "boxed", "fbox" -> MathRow(argList(t))
            "enclose" -> {
                val notations = raw(t).split(',', ' ').mapNotNull { ENCLOSURES[it.trim()] }
                val attrs = ATTRIBUTE.findAll(optRaw().orEmpty()).associate { it.groupValues[1] to it.groupValues[2] }
                MathEnclose(notations, attrs, argList(t))
            }
            "phantom" -> MathPhantom(argList(t))
            "hphantom" -> MathSubscript(argList(t))
            "vphantom" -> MathSpace(argList(t))
            "smash" -> {
                val kind = when (optRaw()) {
                    "t" -> MathScripts.ScriptKind.TOP
                    "b" -> MathScripts.ScriptKind.BOTTOM
                    else -> MathScripts.ScriptKind.BOTH
                }
                MathScripts(kind, argList(t))
            }
            "colorbox" -> raw(t).let { MathTextNode(it, null, argList(t)) }
            "fcolorbox" -> {
                val frame = raw(t)
                MathTextNode(raw(t), frame, argList(t))
            }
            "color" -> raw(t).let { StringStyleNode(it, if (peek() == "{") argList(t) else emptyList()) }
            "textcolor" -> raw(t).let { StringStyleNode(it, argList(t)) }
            "href" -> raw(t).let { MathTable(it, argList(t)) }
            "url" -> MathTable(raw(t), emptyList())
            "RL" -> DirectionNode(DirectionNode.Mode.RTL, argList(t))
            "LR" -> DirectionNode(DirectionNode.Mode.LTR, argList(t))
            "raisebox" -> {
                val len = raw(t)
                optRaw(); optRaw() // LaTeX's optional height and depth, not kept
                ScriptsNode(ScriptsNode.Kind.SINGLE, argList(t), offset = len)
            }
            "rule" -> {
                val raise = optRaw()
                val width = raw(t)
                ScriptsNode(ScriptsNode.Kind.PAIRED, emptyList(), offset = raise, width = width, height = raw(t))
            }
            "hspace" -> { star(); SpacingNode(raw(t)) }
            "kern", "mkern", "hskip", "mskip" -> SpacingNode(length(t))
            "label" -> LabelNode(raw(t))
            "ref" -> TextNode2(raw(t))
            "eqref" -> FenceNode(raw(t))
            "tag" -> star().let { FencedNode(it, GroupNode2(argList(t))) }
            "notag", "nonumber" -> FencedNode(true, GroupNode2(emptyList()))
            "operatorname" -> star().let { AccentNode(raw(t), stretchy = it) }
            "multicolumn" -> {
                val span = raw(t).trim().toIntOrNull() ?: fail("expected a column count after $t")
                val spec = raw(t)
                Span(spec, span, argList(t))
            }
            "left" -> leftRight()
            "(" -> TextStyleNode(list(setOf("\\)")).also { expect("\\)") })
            "[" -> DisplayStyleNode(list(setOf("\\]")).also { expect("\\]") })
            "begin" -> environment()
            "end" -> raw(t).let { fail("\\end{$it} without \\begin{$it}") }
            "right", "middle" -> fail("$t without \\left")
            "limits", "nolimits" -> null
            else -> SymbolNode(t)
        }
    }

    /** `\left X ... \middle Y ... \right Z` after `\left`. */
    private fun leftRight(): OverUnderNode {
        val left = delim("\\left")
        val body = mutableListOf<MathNode>()
        while (true) {
            body += list(LEFT_STOPS)
            when (peek()) {
                "\\middle" -> { pos += 7; body += TextNode(delim("\\middle"), isScaled = true) }
                "\\right" -> { pos += 6; return OverUnderNode(body, left, delim("\\right")) }
                else -> fail("expected '\\right'")
            }
        }
    }

    // ---- environments ----

    /** `\begin{name} ... \end{name}` after `\begin`, shaped by the environment's name. */
    private fun environment(): MathNode {
        val name = raw("\\begin").trim()
        val base = name.removeSuffix("*")
        return when {
            base in MATRICES -> {
                val spec = if (name.endsWith("*")) optRaw() else null
                Fenced(MATRICES.getValue(base), rows(name), spec)
            }
            name == "array" || name == "tabular" -> raw(name).let { Table(it, rows(name)) }
            name == "subarray" -> raw(name).let { MathNode.Array(it, rows(name)) }
            name in CASES -> Cases(CASES.getValue(name), rows(name).map { cell(it.drop(1)) to it[0] })
            base in ALIGNS -> {
                if (base.endsWith("at")) raw(name) // alignat's column count, not kept
                AlignNode(name, rows(name))
            }
            name == "split" -> StaggerBlock(rows(name))
            base == "eqnarray" -> SectionNode(name, rows(name))
            base == "multline" -> NamedNode(name, lines(body(name)).map { GroupNode2(it) })
            name == "gathered" -> Block(joined(body(name)))
            base == "gather" -> EnvironmentNode(name, listOf(Block(joined(body(name)))))
            name == "subequations" -> AlignmentNode(body(name))
            else -> EnvironmentNode(name, body(name))
        }
    }

    /** Reads `\end{name}`, or throws naming the end that was expected. */
    private fun endEnv(name: String) {
        if (peek() != "\\end") fail("expected \\end{$name}")
        pos += 4
        val found = raw("\\end").trim()
        if (found != name) fail("expected \\end{$name} but found \\end{$found}")
    }

    /** An environment body as one node list (`\\` becomes [LineBreakNode]). */
    private fun body(name: String): List<MathNode> = list(setOf("\\end")).also { endEnv(name) }

    /**
     * An environment body as rows of cells split at `&` and `\\`; `\hline` and `\cline{a-b}` at
     * a row start become rows of their own. A trailing empty row is dropped.
     */
    private fun rows(name: String): List<List<MathNode>> {
        val rows = mutableListOf<List<MathNode>>()
        var cells = mutableListOf<MathNode>()
        while (true) {
            if (cells.isEmpty()) rules(rows)
            cells += cell(list(ROW_STOPS))
            when (peek()) {
                "&" -> pos++
                "\\\\" -> { pos += 2; breakTail(); rows += cells; cells = mutableListOf() }
                else -> {
                    endEnv(name)
                    if (cells != listOf(GroupNode2(emptyList()))) rows += cells
                    return rows
                }
            }
        }
    }

    /** Horizontal rules at a row start, each a row of its own. */
    private fun rules(rows: MutableList<List<MathNode>>) {
        while (true) {
            when (peek()) {
                "\\hline" -> { pos += 6; rows += listOf(HorizontalRule) }
                "\\cline" -> {
                    pos += 6
                    val cols = raw("\\cline").split('-').map { it.trim().toIntOrNull() }
                    val a = cols.getOrNull(0) ?: fail("expected \\cline{a-b}")
                    rows += listOf(HorizontalRange(a, cols.getOrNull(1) ?: a))
                }
                else -> return
            }
        }
    }

    /** One cell: its only node, else a group of its nodes. */
    private fun cell(nodes: List<MathNode>): MathNode = nodes.singleOrNull() ?: GroupNode2(nodes)

    /** Splits at [LineBreakNode]; a trailing empty line is dropped. */
    private fun lines(nodes: List<MathNode>): List<List<MathNode>> {
        val out = mutableListOf(mutableListOf<MathNode>())
        for (n in nodes) if (n == LineBreakNode) out += mutableListOf<MathNode>() else out.last() += n
        return if (out.last().isEmpty()) out.dropLast(1) else out
    }

    /** The lines of [nodes] joined again by single [LineBreakNode]s. */
    private fun joined(nodes: List<MathNode>): List<MathNode> =
        lines(nodes).flatMapIndexed { i, l -> if (i == 0) l else listOf(LineBreakNode) + l }

    private companion object {
        /** "name value name value ..." as a map. */
        fun pairs(s: String): Map<String, String> =
            s.trim().split(Regex("\\s+")).chunked(2).associate { it[0] to it[1] }

        inline fun <reified E : Enum<E>> enums(s: String): Map<String, E> =
            pairs(s).mapValues { enumValueOf<E>(it.value) }

        fun words(s: String): Set<String> = s.trim().split(Regex("\\s+")).toSet()

        /** Symbol commands and their Unicode characters. */
        val SYMBOLS: Map<String, String> = pairs(
            """
            alpha α beta β gamma γ delta δ epsilon ϵ varepsilon ε zeta ζ eta η theta θ vartheta ϑ
            iota ι kappa κ varkappa ϰ lambda λ mu μ nu ν xi ξ omicron ο pi π varpi ϖ rho ρ varrho ϱ
            sigma σ varsigma ς tau τ upsilon υ phi ϕ varphi φ chi χ psi ψ omega ω digamma ϝ
            Gamma Γ Delta Δ Theta Θ Lambda Λ Xi Ξ Pi Π Sigma Σ Upsilon Υ Phi Φ Psi Ψ Omega Ω
            le ≤ leq ≤ ge ≥ geq ≥ ne ≠ neq ≠ approx ≈ equiv ≡ sim ∼ simeq ≃ cong ≅ propto ∝
            in ∈ notin ∉ ni ∋ subset ⊂ supset ⊃ subseteq ⊆ supseteq ⊇ mid ∣ parallel ∥ ll ≪ gg ≫
            prec ≺ succ ≻ perp ⊥ models ⊨ vdash ⊢ dashv ⊣ asymp ≍ doteq ≐ leqslant ⩽ geqslant ⩾
            lt < gt > coloneqq ≔
            to → rightarrow → leftarrow ← gets ← leftrightarrow ↔ Rightarrow ⇒ Leftarrow ⇐
            Leftrightarrow ⇔ mapsto ↦ implies ⟹ impliedby ⟸ iff ⟺ longrightarrow ⟶ longleftarrow ⟵
            longleftrightarrow ⟷ Longrightarrow ⟹ Longleftarrow ⟸ Longleftrightarrow ⟺ longmapsto ⟼
            uparrow ↑ downarrow ↓ updownarrow ↕ Uparrow ⇑ Downarrow ⇓ Updownarrow ⇕ nearrow ↗
            searrow ↘ swarrow ↙ nwarrow ↖ hookrightarrow ↪ hookleftarrow ↩ rightharpoonup ⇀
            rightharpoondown ⇁ leftharpoonup ↼ leftharpoondown ↽ rightleftharpoons ⇌
            pm ± mp ∓ times × div ÷ cdot · ast ∗ star ⋆ circ ∘ bullet ∙ cup ∪ cap ∩ oplus ⊕
            ominus ⊖ otimes ⊗ odot ⊙ wedge ∧ land ∧ vee ∨ lor ∨ setminus ∖ sqcup ⊔ sqcap ⊓ uplus ⊎
            dagger † ddagger ‡ diamond ⋄ neg ¬ lnot ¬
            infty ∞ partial ∂ nabla ∇ forall ∀ exists ∃ nexists ∄ emptyset ∅ varnothing ∅
            ldots … cdots ⋯ dots … vdots ⋮ ddots ⋱ prime ′ langle ⟨ rangle ⟩ lfloor ⌊ rfloor ⌋
            lceil ⌈ rceil ⌉ hbar ℏ ell ℓ Re ℜ Im ℑ aleph ℵ wp ℘ angle ∠ triangle △ top ⊤ bot ⊥
            surd √ imath ı jmath ȷ flat ♭ sharp ♯ natural ♮ checkmark ✓ colon : backslash \
            lbrace { rbrace } lbrack [ rbrack ] vert | Vert ‖ lvert | rvert | lVert ‖ rVert ‖
            { { } } | ‖ # # % % & & _ _
            """,
        ) + ("\$" to "\$")

        /** Spacing commands and their widths. */
        val SPACES: Map<String, String> = pairs(
            """
            , 3mu : 4mu > 4mu ; 5mu ! -3mu quad 1em qquad 2em enspace 0.5em thinspace 3mu
            medspace 4mu thickspace 5mu negthinspace -3mu negmedspace -4mu negthickspace -5mu
            """,
        )

        /** Commands that yield one of the empty objects. */
        val EMPTY: Map<String, MathNode> = mapOf(
            "allowbreak" to EmptyLeadingNode, "nobreak" to EmptyTrailingNode, "par" to EmptyBlockNode,
            "strut" to EmptyInlineNode, "relax" to BlankNode, "null" to PlaceholderNode,
        )

        val ACCENTS: Map<String, ScriptNode.ScriptKind> = enums(
            """
            hat Hat tilde Tilde bar Bar dot Dot ddot DoubleDot dddot TripleDot grave Grave
            acute Acute check Check breve Breve mathring Ring vec Passthrough widehat WideHat
            widetilde WideTilde utilde WideTildeInverted widecheck WideCheck overline OverLine
            underline UnderLine overrightarrow RightArrow overleftarrow LeftArrow
            overleftrightarrow LeftRightArrow underleftarrow LeftArrowWide
            underrightarrow RightArrowWide overarc ArcAbove underarc ArcBelow cancel BelowBase
            bcancel AboveBase xcancel BothBase overbrace WideBreve underbrace WideBreveInverted
            """,
        )

        val STYLES: Map<String, Styled.Variant> = enums(
            """
            mathbf BOLD_UPRIGHT boldsymbol BOLD bm BOLD mathit ITALIC mathrm UPRIGHT
            mathsf SANS_SERIF mathtt MONOSPACE mathbb BLACKBOARD_BOLD mathfrak FRAKTUR
            mathscr SCRIPT mathcal CALLIGRAPHIC
            """,
        )

        val FRACTIONS: Map<String, ScriptedLabel.ScriptKind> =
            enums("frac INHERIT dfrac ABOVE_DISPLAY cfrac BELOW_DISPLAY tfrac TEXT")

        /** Infix fractions; `\choose` makes a binomial. */
        val INFIX: Map<String, ScriptedLabel.ScriptKind> = enums("over INHERIT atop NO_LINE choose INHERIT")

        val ARROWS: Map<String, ExtensibleArrow.ArrowKind> = enums(
            """
            xrightarrow RIGHT xleftarrow LEFT xleftrightarrow BOTH xrightharpoonup RIGHT_HARPOON
            xrightharpoondown RIGHT_HARPOON xleftharpoonup LEFT_HARPOON xleftharpoondown LEFT_HARPOON
            xRightarrow RIGHT_DOUBLE xLeftarrow LEFT_DOUBLE xLeftrightarrow BOTH_DOUBLE
            xmapsto MAPS_TO xlongequal DOUBLE_LINE
            """,
        )

        /** `\big` and friends with their l/r/m forms, by scale. */
        val BIG: Map<String, Float> = mapOf("big" to 1.2f, "Big" to 1.8f, "bigg" to 2.4f, "Bigg" to 3f)
            .flatMap { (k, v) -> listOf("", "l", "r", "m").map { k + it to v } }.toMap()

        val LAPS: Map<String, OverflowNode.Alignment> =
            enums("mathclap CENTER clap CENTER mathrlap LEFT rlap LEFT mathllap RIGHT llap RIGHT")

        val HEADINGS: Map<String, HeadingNode.Level> = enums(
            "section LEVEL_1 subsection LEVEL_2 subsubsection LEVEL_3 paragraph LEVEL_4 subparagraph LEVEL_5",
        )

        val DISPLAYS: Map<String, DisplayStyle.Display> = enums(
            "displaystyle DISPLAY textstyle TEXT scriptstyle SCRIPT scriptscriptstyle SCRIPT_SCRIPT",
        )

        val SIZES: Map<String, Sizing.Size> = enums(
            """
            tiny TINY scriptsize SCRIPT_SIZE footnotesize FOOTNOTE_SIZE small SMALL
            normalsize NORMAL_SIZE large LARGE Large LARGER LARGE LARGEST huge HUGE Huge HUGER
            """,
        )

        val ENCLOSURES: Map<String, MathEnclose.EnclosureSide> = enums(
            """
            box BOX roundedbox ROUNDED_BOX circle CIRCLE left LEFT right RIGHT top TOP bottom BOTTOM
            updiagonalstrike UP_DIAGONAL_STRIKE downdiagonalstrike DOWN_DIAGONAL_STRIKE
            verticalstrike VERTICAL_STRIKE horizontalstrike HORIZONTAL_STRIKE
            """,
        )

        val MATRICES: Map<String, Fenced.Delimiter> = enums(
            "matrix NONE pmatrix PARENS bmatrix BRACKETS Bmatrix BRACES vmatrix BAR Vmatrix DOUBLE_BAR",
        )

        val CASES: Map<String, Cases.Kind> = enums("cases CASES dcases DCASES rcases REVERSED")

        /** Large operators and named functions whose limits stack in display style. */
        val STRETCHY = words(
            """
            sum prod coprod bigcup bigcap bigoplus bigotimes bigodot biguplus bigsqcup bigvee
            bigwedge lim limsup liminf max min sup inf det gcd Pr
            """,
        )

        val OPERATORS = STRETCHY + words(
            """
            int iint iiint oint sin cos tan cot sec csc arcsin arccos arctan sinh cosh tanh coth
            log ln lg exp arg deg dim hom ker
            """,
        )

        val TEXTS = words("text textrm textnormal mbox textit textbf textsf texttt textup hbox")

        val CLASSES = words("mathord mathop mathbin mathrel mathopen mathclose mathpunct mathinner")

        val ALIGNS = words("align flalign alignat aligned alignedat")

        val PRIMES = listOf("′", "″", "‴", "⁗")

        /** Tokens that end a list and so cannot start an argument. */
        val CLOSERS = setOf("}", "]", "&", "\\\\", "\\end", "\\right", "\\middle")

        val GROUP_STOPS = setOf("}", "\\end")

        val ROW_STOPS = setOf("&", "\\\\", "\\end")

        val LEFT_STOPS = setOf("\\right", "\\middle", "}", "\\end")

        val LENGTH = Regex("""[-+]?\s*(\d+\.?\d*|\.\d+)\s*[a-zA-Z]{2}""")

        val ATTRIBUTE = Regex("""([\w-]+)\s*=\s*"([^"]*)"""")
    }
}
