package com.norvitix.lib.metadata

/** Guesses the charset name of text bytes, or null when it cannot tell. */
interface CharsetDetector {
    fun detect(bytes: ByteArray): String?
}

interface CharsetDetectorFactory {
    /**
     * Supplies a CharsetDetector for the running platform.
     */
    fun create(): CharsetDetector
}
