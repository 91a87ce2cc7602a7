package app.text.layout

/**
 * Stateful numbering tracker for equation generation.
 * Keeps a running counter and resolves labels to precomputed numbers.
 */
class NumberingState(private val labelToNumber: Map<String, String>) {
    /**
     * This counter is separate from the one in EquationNumbering.buildLabelNumbers, so nextNumber
     * values need not match the precomputed label numbers.
     */
    private var counter = 0
    
    /**
     * Increments the global counter and returns the next number as a string.
     */
    fun nextNumber(): String {
        counter++
        return counter.toString()
    }
    
    /**
     * Resolves a label to its pre-calculated number
     */
    fun getNumber(label: String): String? {
        // Returns null for a label absent from the map.
        return labelToNumber[label]
    }
}
