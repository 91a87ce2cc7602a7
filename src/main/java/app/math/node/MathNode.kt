package app.math.node

/**
 * The syntax tree that the parser builds and the layouts draw.
 *
 * Every node is a data class or data object, because the layout cache keys on equality.
 * Containers override [children] so that tree searches (equation numbering, `\tag`) reach
 * every descendant; rows are flattened and optional parts skipped when absent.
 */
sealed class MathNode {
    open val children: List<MathNode> get() = emptyList()

    // ---- atoms ----

    /** Letters, digits, operators, punctuation and symbol commands, as their own text. */
    data class SymbolNode(val text: String) : MathNode()

    /** `\ ` and `~`; [fallbackText] is used where [text] is empty. */
    data class SpaceNode(val text: String, val fallbackText: String) : MathNode()

    /** Explicit spacing such as `\,` or `\hspace{1em}`; [width] is a length string. */
    data class SpacingNode(val width: String) : MathNode()

    /** `\\` outside environments: the rows split here. */
    data object LineBreakNode : MathNode()

    /** `\text{}` and friends: upright text in the main family. */
    data class TextLabelNode(val text: String) : MathNode()

    // ---- groups ----

    /** A braced group `{...}`. */
    data class GroupNode2(override val children: List<MathNode>) : MathNode()

    /** `\not x`: the child struck through. */
    data class GroupNode(val child: MathNode) : MathNode() {
        override val children: List<MathNode> get() = listOf(child)
    }

    /** The whole input. */
    data class DocumentNode(override val children: List<MathNode>) : MathNode()

    // ---- scripts and fractions ----

    /** `x^{s}`: [second] is the superscript. */
    data class ScriptPairNode(val first: MathNode, val second: MathNode) : MathNode() {
        override val children: List<MathNode> get() = listOf(first, second)
    }

    /** `x_{s}`: [second] is the subscript. */
    data class ScriptPairAltNode(val first: MathNode, val second: MathNode) : MathNode() {
        override val children: List<MathNode> get() = listOf(first, second)
    }

    /** Accents and over/under shapes on [body]. */
    data class ScriptNode(val body: MathNode, val kind: ScriptKind) : MathNode() {
        override val children: List<MathNode> get() = listOf(body)

        enum class ScriptKind {
            Hat, Tilde, Bar, Dot, DoubleDot, TripleDot, Grave, Acute, Check, Breve, Ring, Passthrough,
            WideHat, WideTilde, WideTildeInverted, WideCheck, OverLine, UnderLine,
            RightArrow, LeftArrow, LeftRightArrow, LeftArrowWide, RightArrowWide,
            ArcAbove, ArcBelow, BelowBase, AboveBase, BothBase, WideBreve, WideBreveInverted,
        }
    }

    /** Fractions: [base] is the numerator, [script] the denominator. */
    data class ScriptedLabel(val kind: ScriptKind, val base: MathNode, val script: MathNode) : MathNode() {
        override val children: List<MathNode> get() = listOf(base, script)

        enum class ScriptKind { INHERIT, NO_LINE, ABOVE_DISPLAY, BELOW_DISPLAY, TEXT }
    }

    /** Binomials, drawn in parentheses without a rule. */
    data class FractionNode(val numerator: MathNode, val denominator: MathNode) : MathNode() {
        override val children: List<MathNode> get() = listOf(numerator, denominator)
    }

    data class RadicalNode(val radicand: MathNode, val index: MathNode? = null) : MathNode() {
        override val children: List<MathNode> get() = listOfNotNull(index, radicand)
    }

    /** Large operators and named functions; [base] is the name without backslash. */
    data class AccentNode(
        val base: String,
        val over: MathNode? = null,
        val under: MathNode? = null,
        val position: Position = Position.AUTO,
        val stretchy: Boolean = false,
    ) : MathNode() {
        override val children: List<MathNode> get() = listOfNotNull(over, under)

        /** ALWAYS puts the scripts at the side, NEVER stacks them, AUTO decides by style. */
        enum class Position { ALWAYS, NEVER, AUTO }
    }

    /** `\clap`, `\rlap`, `\llap`: content that takes no width. */
    data class OverflowNode(val alignment: Alignment, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content

        enum class Alignment { CENTER, LEFT, RIGHT }
    }

    /** A delimiter scaled by `\big` and friends, or a `\middle` one sized to its row. */
    data class TextNode(val text: String, val scale: Float = 1f, val isScaled: Boolean = false) : MathNode()

    /** `\left ... \right`. */
    data class OverUnderNode(
        override val children: List<MathNode>,
        val leftText: String,
        val rightText: String,
    ) : MathNode()

    /** `\overset`, `\underset`, `\stackrel`. */
    data class ChainNode(val base: MathNode, val sup: MathNode? = null, val sub: MathNode? = null) : MathNode() {
        override val children: List<MathNode> get() = listOfNotNull(sup, base, sub)
    }

    /** `\sideset`: a base with up to four corner scripts. */
    data class CrossNode(
        val base: MathNode,
        val topLeft: MathNode? = null,
        val bottomLeft: MathNode? = null,
        val topRight: MathNode? = null,
        val bottomRight: MathNode? = null,
    ) : MathNode() {
        override val children: List<MathNode>
            get() = listOfNotNull(topLeft, bottomLeft, base, topRight, bottomRight)
    }

    /** `\prescript`. */
    data class TripleNode(val base: MathNode, val top: MathNode? = null, val bottom: MathNode? = null) : MathNode() {
        override val children: List<MathNode> get() = listOfNotNull(top, bottom, base)
    }

    /** `\tensor`: true marks a superscript. */
    data class PairListNode(val base: MathNode, val pairs: List<Pair<Boolean, MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = listOf(base) + pairs.map { it.second }
    }

    data class ExtensibleArrow(val kind: ArrowKind, val above: MathNode, val below: MathNode? = null) : MathNode() {
        override val children: List<MathNode> get() = listOfNotNull(above, below)

        enum class ArrowKind {
            RIGHT, LEFT, BOTH, RIGHT_HARPOON, LEFT_HARPOON,
            RIGHT_DOUBLE, LEFT_DOUBLE, BOTH_DOUBLE, MAPS_TO, DOUBLE_LINE,
        }
    }

    // ---- tables and environments ----

    /** `\substack`. */
    data class MatrixNode(val rows: List<List<MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = rows.flatten()
    }

    /** The matrix environments. */
    data class Fenced(
        val delimiter: Delimiter,
        val rows: List<List<MathNode>>,
        val columnSpec: String? = null,
    ) : MathNode() {
        override val children: List<MathNode> get() = rows.flatten()

        enum class Delimiter { NONE, PARENS, BRACKETS, BRACES, BAR, DOUBLE_BAR }
    }

    /** `array` and `tabular`. */
    data class Table(val columnSpec: String, val rows: List<List<MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = rows.flatten()
    }

    /** `\hline`. */
    data object HorizontalRule : MathNode()

    /** `\cline{a-b}`, columns 1-based and inclusive. */
    data class HorizontalRange(val startCol: Int, val endCol: Int) : MathNode()

    /** `\multicolumn`. */
    data class Span(val columnSpec: String, val colSpan: Int, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content
    }

    /** `subarray`. */
    data class Array(val columnSpec: String, val rows: List<List<MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = rows.flatten()
    }

    /** Each branch is (condition, value). */
    data class Cases(val kind: Kind, val branches: List<Pair<MathNode, MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = branches.flatMap { listOf(it.second, it.first) }

        enum class Kind { CASES, DCASES, REVERSED }
    }

    /** `align`, `flalign`, `alignat`, `aligned`, `alignedat`. */
    data class AlignNode(val environmentName: String?, val rows: List<List<MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = rows.flatten()
    }

    /** `split`. */
    data class StaggerBlock(val rows: List<List<MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = rows.flatten()
    }

    /** `eqnarray`. */
    data class SectionNode(val name: String?, val rows: List<List<MathNode>>) : MathNode() {
        override val children: List<MathNode> get() = rows.flatten()
    }

    /** `multline`: one group per line. */
    data class NamedNode(val name: String?, val nodes: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = nodes
    }

    /** `gathered`, and the body of `gather`. */
    data class Block(override val children: List<MathNode>) : MathNode()

    /** `equation`, `gather` and any other environment. */
    data class EnvironmentNode(val name: String, val body: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = body
    }

    /** `subequations`. */
    data class AlignmentNode(val nodes: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = nodes
    }

    /** `\mathord` and the other class commands. */
    data class ContainerNode(val nodes: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = nodes
    }

    // ---- references and tags ----

    /** `\label{k}`. */
    data class LabelNode(val label: String) : MathNode()

    /** `\ref{k}`. */
    data class TextNode2(val text: String) : MathNode()

    /** `\eqref{k}`. */
    data class FenceNode(val content: String) : MathNode()

    /** `\tag`, `\tag*`, `\notag`. */
    data class FencedNode(val hidesDelimiters: Boolean, val body: GroupNode2) : MathNode() {
        override val children: List<MathNode> get() = listOf(body)
    }

    // ---- boxes and enclosures ----

    /** `\boxed`, `\fbox`. */
    data class MathRow(override val children: List<MathNode>) : MathNode()

    /** `\enclose`. */
    data class MathEnclose(
        val notations: List<EnclosureSide>,
        val attributes: Map<String, String>,
        override val children: List<MathNode>,
    ) : MathNode() {
        enum class EnclosureSide {
            BOX, ROUNDED_BOX, CIRCLE, LEFT, RIGHT, TOP, BOTTOM,
            UP_DIAGONAL_STRIKE, DOWN_DIAGONAL_STRIKE, VERTICAL_STRIKE, HORIZONTAL_STRIKE,
        }
    }

    /** `\phantom`. */
    data class MathPhantom(override val children: List<MathNode>) : MathNode()

    /** `\hphantom`. */
    data class MathSubscript(override val children: List<MathNode>) : MathNode()

    /** `\vphantom`. */
    data class MathSpace(override val children: List<MathNode>) : MathNode()

    /** `\smash`, `\smash[t]`, `\smash[b]`. */
    data class MathScripts(val kind: ScriptKind, override val children: List<MathNode>) : MathNode() {
        enum class ScriptKind { BOTH, TOP, BOTTOM }
    }

    /** `\colorbox` and `\fcolorbox`. */
    data class MathTextNode(
        val color: String,
        val outlineColor: String?,
        override val children: List<MathNode>,
    ) : MathNode()

    /** `\href` and `\url`. */
    data class MathTable(val content: String, override val children: List<MathNode>) : MathNode()

    // ---- styles ----

    /** `\mathbf` and the other alphabets. */
    data class Styled(val variant: Variant, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content

        enum class Variant {
            BOLD_UPRIGHT, BOLD, ITALIC, UPRIGHT, SANS_SERIF, MONOSPACE,
            BLACKBOARD_BOLD, FRAKTUR, SCRIPT, CALLIGRAPHIC,
        }
    }

    /** `\tiny` .. `\Huge`. */
    data class Sizing(val size: Size, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content

        enum class Size {
            TINY, SCRIPT_SIZE, FOOTNOTE_SIZE, SMALL, NORMAL_SIZE, LARGE, LARGER, LARGEST, HUGE, HUGER,
        }
    }

    /** `\displaystyle` .. `\scriptscriptstyle`. */
    data class DisplayStyle(val style: Display, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content

        enum class Display { DISPLAY, TEXT, SCRIPT, SCRIPT_SCRIPT }
    }

    /** `\color`, `\textcolor` with the [color] they set. */
    data class StringStyleNode(val color: String, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content
    }

    /** `\section` .. `\subparagraph`. */
    data class HeadingNode(val level: Level, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content

        enum class Level { LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5 }
    }

    /** `\RL`, `\LR`. */
    data class DirectionNode(val mode: Mode, val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content

        enum class Mode { RTL, LTR }
    }

    /** `\raisebox` (SINGLE) and `\rule` (PAIRED); the lengths are strings. */
    data class ScriptsNode(
        val kind: Kind,
        val content: List<MathNode>,
        val offset: String? = null,
        val width: String? = null,
        val height: String? = null,
    ) : MathNode() {
        override val children: List<MathNode> get() = content

        enum class Kind { SINGLE, PAIRED }
    }

    /** `$...$`, `\(...\)`. */
    data class TextStyleNode(val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content
    }

    /** `$$...$$`, `\[...\]`. */
    data class DisplayStyleNode(val content: List<MathNode>) : MathNode() {
        override val children: List<MathNode> get() = content
    }

    /** `\allowbreak`. */
    data object EmptyLeadingNode : MathNode()

    /** `\nobreak`. */
    data object EmptyTrailingNode : MathNode()

    /** `\par`. */
    data object EmptyBlockNode : MathNode()

    /** `\strut`. */
    data object EmptyInlineNode : MathNode()

    /** `\relax`. */
    data object BlankNode : MathNode()

    /** `\null`. */
    data object PlaceholderNode : MathNode()
}
