package com.starmicronics.stario10.internal.commandparser

/**
 * Status parser whose status is never reported as complete.
 */
internal class DisabledCommandParser: PrinterStatusParser() {
    /**
     * This value is a constant, so it never changes after construction.
     */
    override val isStatusComplete = false
}
