package math.metrics

/**
 * Per-character metrics for math fonts.
 */
object FontMetrics {
    /**
     * Get width for a character in ems (multiply by fontSize for pixels).
     */
    fun charWidth(codePoint: Int): Float {
        // Keys are Unicode code points, so callers pass Char.code. Any code point not listed,
        // including digits and unlisted letters, yields 0, the same as the entries written as
        // 0.00000f. The result is in ems: 0.13889 at size 20 gives about 2.78.
        return when (codePoint) {
            66 -> 0.05017f  // B
            67 -> 0.07153f  // C
            68 -> 0.02778f  // D
            69 -> 0.05764f  // E
            70 -> 0.13889f  // F
            72 -> 0.08125f  // H
            73 -> 0.07847f  // I
            74 -> 0.09618f  // J
            75 -> 0.07153f  // K
            76 -> 0.00000f  // L
            77 -> 0.10903f  // M
            78 -> 0.10903f  // N
            79 -> 0.02778f  // O
            80 -> 0.13889f  // P
            82 -> 0.00773f  // R
            83 -> 0.05764f  // S
            84 -> 0.13889f  // T
            85 -> 0.10903f  // U
            86 -> 0.22222f  // V
            87 -> 0.13889f  // W
            88 -> 0.07847f  // X
            89 -> 0.22222f  // Y
            90 -> 0.07153f  // Z
            99 -> 0.00000f  // c
            101 -> 0.00000f // e
            102 -> 0.10764f // f
            103 -> 0.03588f // g
            104 -> 0.00000f // h
            105 -> 0.00000f // i
            106 -> 0.05724f // j
            107 -> 0.03148f // k
            108 -> 0.01968f // l
            109 -> 0.00000f // m
            110 -> 0.00000f // n
            111 -> 0.00000f // o
            113 -> 0.03588f // q
            114 -> 0.02778f // r
            115 -> 0.00000f // s
            117 -> 0.00000f // u
            118 -> 0.03588f // v
            119 -> 0.02691f // w
            120 -> 0.00000f // x
            121 -> 0.03588f // y
            122 -> 0.04398f // z
            // Greek letters
            915 -> 0.13889f  // Gamma
            // Greek entries are keyed by the code points of the Greek letters themselves, not by
            // their Latin names.
            920 -> 0.02778f  // Theta
            926 -> 0.07569f  // Xi
            928 -> 0.08125f  // Pi
            931 -> 0.05764f  // Sigma
            933 -> 0.13889f  // Upsilon
            936 -> 0.11000f  // Psi
            937 -> 0.05017f  // Omega
            945 -> 0.00370f  // alpha
            946 -> 0.05278f  // beta
            947 -> 0.05556f  // gamma
            948 -> 0.03785f  // delta
            950 -> 0.07378f  // zeta
            951 -> 0.03588f  // eta
            952 -> 0.02778f  // theta
            953 -> 0.00000f  // iota
            954 -> 0.00000f  // kappa
            955 -> 0.00000f  // lambda
            956 -> 0.00000f  // mu
            957 -> 0.06366f  // nu
            958 -> 0.04601f  // xi
            959 -> 0.00000f  // omicron
            960 -> 0.03588f  // pi
            962 -> 0.07986f  // sigma final
            963 -> 0.03588f  // sigma
            964 -> 0.11320f  // tau
            965 -> 0.03588f  // upsilon
            967 -> 0.00000f  // chi
            968 -> 0.03588f  // psi
            969 -> 0.03588f  // omega
            982 -> 0.02778f  // pi variant
            else -> 0.0f
        }
    }

    /**
     * Both values are in ems, like the result of charWidth.
     */
    data class VerticalMetrics(val depth: Float, val height: Float)

    fun verticalMetrics(codePoint: Int): VerticalMetrics {
        return when (codePoint) {
            // Only the listed code points get their own values. Every other code point falls back
            // to depth 0 and height 0.69444, which is also the value listed for 94.
            94 /* ^ */ -> VerticalMetrics(0f, 0.69444f)
            // 126 is the only entry with a nonzero depth.
            126 /* ~ */ -> VerticalMetrics(0.35f, 0.31786f)
            168 /* ¨ */ -> VerticalMetrics(0f, 0.66786f)
            8403 -> VerticalMetrics(0f, 0.66786f)
            711 /* ˇ */ -> VerticalMetrics(0f, 0.62847f)
            713 /* ˉ */ -> VerticalMetrics(0f, 0.56778f)
            714 /* ˊ */ -> VerticalMetrics(0f, 0.69444f)
            715 /* ˋ */ -> VerticalMetrics(0f, 0.69444f)
            728 /* ˘ */ -> VerticalMetrics(0f, 0.69444f)
            729 /* ˙ */ -> VerticalMetrics(0f, 0.66786f)
            730 /* ˚ */ -> VerticalMetrics(0f, 0.69444f)
            else -> VerticalMetrics(0f, 0.69444f)
        }
    }

    /**
     * Get overall spacing for a character (em units).
     */
    fun getMathSpacing(codePoint: Int): Float {
        // Kotlin takes the first matching branch, so a code point listed twice would make the
        // later branch unreachable.
        return when (codePoint) {
            65 -> 0.13889f  // A
            66, 67, 69, 70, 71, 77, 78, 79, 80, 81, 82, 83, 84, 88, 90 -> 0.08334f  // B, C, E, F, G, M, N, O, P, Q, R, S, T, X, Z
            68, 72, 75 -> 0.05556f  // D, H, K
            73 -> 0.11111f      // I
            74 -> 0.16667f      // J
            76, 85 -> 0.02778f  // L, U
            99, 101, 111, 114, 115, 121, 122 -> 0.05556f  // c, e, o, r, s, y, z
            100, 102 -> 0.16667f  // d, f
            103, 117, 118, 120 -> 0.02778f  // g, u, v, x
            108, 112, 113, 116, 119 -> 0.08334f  // l, p, q, t, w

            // Greek letters
            915, 920, 926, 931, 934, 937 -> 0.08334f  // Γ, Θ, Ξ, Σ, Φ, Ω
            916, 923 -> 0.16667f  // Δ, Λ
            928, 933, 936 -> 0.05556f  // Π, Υ, Ψ
            946, 949, 950, 952, 961, 962, 966, 977, 981, 1009 -> 0.08334f  // β, ε, ζ, θ, ρ, ς, φ, ϑ, ϕ, ϱ
            948, 951, 953, 959, 967, 1013 -> 0.05556f  // δ, η, ι, ο, χ, ϵ
            958, 968 -> 0.11111f  // ξ, ψ
            945, 956, 957, 964, 965 -> 0.02778f  // α, μ, ν, τ, υ

            // Private-use glyphs
            57911 -> 0.08334f
            // These code points lie in the Unicode private-use area, so the glyph they denote
            // depends on the loaded font.
            57649 -> 0.02778f
            else -> 0.0f
        }
    }

    /**
     * Get fraction spacing (in em units).
     */
    fun getFractionSpacing(display: Boolean): Float {
        // Display style gets the larger gap: at size 20 that is 8.89 against 3.89.
        return if (display) 0.44445f else 0.19445f
    }
}
