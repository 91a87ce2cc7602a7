/*
 * Writes tagged error lines and optional stack traces to standard error.
 */
package logging

/**
 * Minimal logging to standard error.
 */
object Log {
    /** Prints "E/[tag]: [message]" and, when given, the stack trace of [throwable]. */
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$tag: $message")
        throwable?.printStackTrace(System.err)
    }
}
