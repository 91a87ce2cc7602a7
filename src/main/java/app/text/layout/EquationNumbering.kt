/*
 * Assigns equation numbers to labels by walking a math node tree depth-first with one counter
 * shared by every branch. buildLabelNumbers drives the walk. The isNumbered* predicates decide
 * whether a node takes a number: its name must not end in '*', it must be in NUMBERED_ENVIRONMENTS
 * where that is checked, and no FencedNode may appear anywhere inside it. The collect* helpers
 * then gather the LabelNode labels that receive that number. Alignment containers hand out
 * lettered sub-numbers such as "3a" to their numbered children, and the result maps each label to
 * its number string.
 */
package app.text.layout

import app.math.node.MathNode

object EquationNumbering {
    
    /**
     * Scans the root node tree and returns a map of labels to their calculated numbers.
     */
    fun buildLabelNumbers(nodes: List<MathNode>): Map<String, String> {
        // Map writes use plain assignment, so a label collected twice keeps whichever number was
        // written last in the walk.
        val map = mutableMapOf<String, String>()
        // Shared by every branch of the walk, so numbers follow document order across all node
        // kinds, starting at 1.
        var counter = 0
        
        fun nextNumber(): String {
            // Increments before reading, so the first call yields "1" and the third yields "3".
            counter++
            return counter.toString()
        }
        
        fun assignNumbers(currentNodes: List<MathNode>) {
            for (node in currentNodes) {
                when (node) {
                    is MathNode.EnvironmentNode -> {
                        if (isNumberedEnvironmentWithBody(node.name, node.body)) {
                            // The outer environment takes its number before its body is walked, so
                            // an equation holding a numbered nested environment gets 1 and the
                            // inner one gets 2.
                            val num = nextNumber()
                            // collectLabels stops at nested environments, leaving their labels for
                            // the recursive call below to number.
                            collectLabels(node.body).forEach { label -> map[label] = num }
                        }
                        assignNumbers(node.body)
                    }
                    is MathNode.AlignNode -> {
                        if (isNumberedBlock(node)) {
                            val num = nextNumber()
                            // All rows share one number here; an align block with labels in rows 1
                            // and 2 maps both labels to the same string.
                            collectAllLabels(node.rows).forEach { label -> map[label] = num }
                        }
                        node.rows.forEach { assignNumbers(it) }
                    }
                    is MathNode.NamedNode -> {
                        if (isNumberedGroup(node)) {
                            val num = nextNumber()
                            collectLabels(node.nodes).forEach { label -> map[label] = num }
                        }
                    }
                    is MathNode.SectionNode -> {
                        // Sections only need a non-null name without a trailing '*' and no
                        // FencedNode; their name is not checked against NUMBERED_ENVIRONMENTS.
                        if (isNumberedSection(node)) {
                            val num = nextNumber()
                            collectAllLabels(node.rows).forEach { label -> map[label] = num }
                        }
                        node.rows.forEach { assignNumbers(it) }
                    }
                    is MathNode.AlignmentNode -> {
                        // The container always consumes a number, even when none of its children
                        // is numbered. Its own top-level labels get the plain number, and numbered
                        // child environments and align blocks get that number plus a letter. With
                        // the counter at 2 this gives "3", then "3a" and "3b" for the children,
                        // and the next numbered node elsewhere gets "4".
                        val num = nextNumber()
                        var subLetter = 'a'
                        collectDirectLabels(node.nodes).forEach { label -> map[label] = num }
                        // Only direct children are inspected, and they are not passed to
                        // assignNumbers, so sub-numbering never advances the shared counter.
                        node.nodes.forEach { child ->
                            when (child) {
                                is MathNode.EnvironmentNode -> {
                                    if (isNumberedEnvironmentWithBody(child.name, child.body)) {
                                        val subNum = "$num$subLetter"
                                        // Char increment moves 'a' to 'b', and so on; only
                                        // numbered children advance the letter.
                                        subLetter++
                                        collectLabels(child.body).forEach { label -> map[label] = subNum }
                                    }
                                }
                                is MathNode.AlignNode -> {
                                    if (isNumberedBlock(child)) {
                                        val subNum = "$num$subLetter"
                                        subLetter++
                                        collectAllLabels(child.rows).forEach { label -> map[label] = subNum }
                                    }
                                }
                                else -> { }
                            }
                        }
                    }
                    is MathNode.GroupNode2 -> {
                        assignNumbers(node.children)
                    }
                    is MathNode.DocumentNode -> {
                        assignNumbers(node.children)
                    }
                    is MathNode.OverUnderNode -> {
                        // Recursively check children of OverUnderNode (might contain groups)
                        assignNumbers(node.children)
                    }
                    is MathNode.ContainerNode -> {
                        // Containers are transparent to equation numbering flow
                        assignNumbers(node.nodes)
                    }
                    is MathNode.Block -> {
                        assignNumbers(node.children)
                    }
                    else -> {
                        // Any other node kind is searched through its generic children, so labels
                        // beneath unrecognized wrappers are still reached.
                        val children = node.children
                        if (children.isNotEmpty()) {
                            assignNumbers(children)
                        }
                    }
                }
            }
        }
        
        assignNumbers(nodes)
        return map
    }
    
    private val NUMBERED_ENVIRONMENTS = setOf(
        "equation", "align", "gather", "multline", 
        "eqnarray", "flalign", "alignat"
    )
    
    private fun isNumberedEnvironmentWithBody(name: String, body: List<MathNode>): Boolean {
        // A starred name marks the unnumbered form and is rejected before the set lookup.
        if (name.endsWith("*")) return false
        if (name !in NUMBERED_ENVIRONMENTS) return false
        
        // A FencedNode anywhere in the body suppresses the number
        if (containsUnnumbered(body)) return false
        return true
    }
    
    private fun isNumberedBlock(node: MathNode.AlignNode): Boolean {
        // An AlignNode with no environment name is never numbered.
        val name = node.environmentName ?: return false
        if (name.endsWith("*")) return false
        // aligned and gathered are rejected by name; they are also absent from
        // NUMBERED_ENVIRONMENTS.
        if (name == "aligned" || name == "gathered") return false
        if (name.removeSuffix("*") !in NUMBERED_ENVIRONMENTS) return false
        
        // A FencedNode in any row suppresses the number
        return !anyRowUnnumbered(node.rows)
    }
    
    private fun isNumberedGroup(node: MathNode.NamedNode): Boolean {
        val name = node.name ?: return false
        if (name.endsWith("*")) return false
        
        // A FencedNode among the children suppresses the number
        return !containsUnnumbered(node.nodes)
    }
    
    /**
     * Public check by name only, with the same starred, aligned/gathered and set-membership rules;
     * unlike the private predicates, it does not look for a FencedNode.
     */
    fun isNumberedEnvironment(name: String): Boolean {
        if (name.endsWith("*")) return false
        if (name == "aligned" || name == "gathered") return false
        return name in NUMBERED_ENVIRONMENTS
    }
    
    private fun isNumberedSection(node: MathNode.SectionNode): Boolean {
        val name = node.name ?: return false
        if (name.endsWith("*")) return false
        
        // A FencedNode in any row suppresses the number
        return !anyRowUnnumbered(node.rows)
    }
    
    /**
     * Scans a list of nodes recursively for any FencedNode.
     */
    private fun containsUnnumbered(nodes: List<MathNode>): Boolean {
        for (node in nodes) {
            // The search follows node.children to every depth, so a FencedNode nested anywhere
            // suppresses the number; an empty list returns false.
            if (node is MathNode.FencedNode) return true
            
            val children = node.children
            if (children.isNotEmpty()) {
                if (containsUnnumbered(children)) return true
            }
        }
        return false
    }
    
    private fun anyRowUnnumbered(rows: List<List<MathNode>>): Boolean {
        return rows.any { row -> containsUnnumbered(row) }
    }
    
    /**
     * Collects all labels from a node tree recursively.
     */
    private fun collectLabels(nodes: List<MathNode>): List<String> {
        val labels = mutableListOf<String>()
        for (node in nodes) {
            // GroupNode2 is opened explicitly and other nodes through their children, except
            // EnvironmentNode and AlignmentNode, which are skipped entirely.
            when (node) {
                is MathNode.LabelNode -> labels.add(node.label)
                is MathNode.GroupNode2 -> labels.addAll(collectLabels(node.children))
                is MathNode.EnvironmentNode -> { /* nested env labels belong to their own numbering */ }
                is MathNode.AlignmentNode -> { /* nested alignment labels belong to sub-numbering */ }
                else -> {
                    val children = node.children
                    if (children.isNotEmpty()) {
                        labels.addAll(collectLabels(children))
                    }
                }
            }
        }
        return labels
    }
    
    /**
     * Collects labels directly inside an overall alignment container,
     * excluding labels inside child environments (which get their own numbers).
     */
    private fun collectDirectLabels(nodes: List<MathNode>): List<String> {
        // Only LabelNodes at the top level of the list count; labels inside any child, numbered or
        // not, are not collected here.
        return nodes.filterIsInstance<MathNode.LabelNode>().map { it.label }
    }
    /**
     * Collects all labels from all rows of a multi-row block.
     */
    private fun collectAllLabels(rows: List<List<MathNode>>): List<String> {
        // Labels from every row are concatenated in row order, and each row is searched with
        // collectLabels' skipping rules.
        return rows.flatMap { collectLabels(it) }
    }
}
