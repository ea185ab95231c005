/*
 * Passes logger setup, header and message calls to a native library, loading that library on the
 * first call to any of them.
 */
package com.starmicronics.starlogger

internal object StarLogger {

    private var libraryLoaded = false

    private external fun initFromJni(directoryPath: String)

    private external fun logFromJni(message: String)

    private external fun setHeaderFromJni(header: String)

    internal fun initialize(directoryPath: String) {
        ensureLibraryLoaded()

        initFromJni(directoryPath = directoryPath)
    }

    internal fun log(message: String) {
        ensureLibraryLoaded()

        logFromJni(message = message)
    }

    internal fun setHeader(header: String) {
        ensureLibraryLoaded()

        setHeaderFromJni(header = header)
    }

    private fun ensureLibraryLoaded() {
        if (!libraryLoaded) {
            // If loading throws, the flag below stays false, so the next call tries to load again.
            System.loadLibrary("StarLogger")
            libraryLoaded = true
        }
    }
}
