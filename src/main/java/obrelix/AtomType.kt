package obrelix

/**
 * TeX atom types.
 */
enum class AtomType {
    /**
     * TeX chooses the spacing between two atoms from the pair of their types.
     */
    ORD,
    OP,
    BIN,
    REL,
    OPEN,
    CLOSE,
    PUNCT,
    INNER,
}
