package com.starmicronics.stario10

/**
 * Closes [printer], ignoring any exception raised while closing.
 */
internal suspend fun closeOnCommunicationError(printer: StarPrinter) {
    try {
        // Any Exception from closing or awaiting is swallowed, so this never rethrows one.
        printer.closeAsync().await()
    } catch (e: Exception) {
        // ignored
    }
}
