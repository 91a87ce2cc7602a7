/*
 * Keeps the bundled math fonts in memory as raw bytes, keyed by short names such as
 * "Main-Regular". A lazy map reads every listed file from the classpath the first time it is used.
 * After that, ensureLoaded can warm it ahead of time and bytes answers from memory.
 */
package obrelix

/**
 * The bundled math fonts, read from the classpath folder `/fonts` once per process.
 */
object TrigBaseFontMetrics {
    private val names = listOf(
        "Main-Regular", "Main-Bold", "Main-Italic", "Math-Italic", "AMS-Regular",
        "Caligraphic-Regular", "Fraktur-Regular", "Script-Regular", "SansSerif-Regular",
        "Typewriter-Regular", "Size1-Regular", "Size2-Regular", "Size3-Regular", "Size4-Regular",
    )

    // A file missing from the classpath is left out of the map.
    private val files: Map<String, ByteArray> by lazy {
        names.mapNotNull { name ->
            TrigBaseFontMetrics::class.java.getResourceAsStream("/fonts/KaTeX_$name.ttf")
                ?.use { name to it.readBytes() }
        }.toMap()
    }

    /** Reads the font files on the first call; later calls return at once. */
    fun ensureLoaded() {
        // Reading the property is enough, because it runs the lazy initializer, whose result is
        // then kept.
        files
    }

    /** The bytes of the font file named like "Main-Regular", or null when it is not bundled. */
    fun bytes(name: String): ByteArray? = files[name]
}
