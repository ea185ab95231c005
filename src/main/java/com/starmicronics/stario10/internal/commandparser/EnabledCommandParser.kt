package com.starmicronics.stario10.internal.commandparser

/**
 * Status parser whose status is always reported as complete.
 */
internal class EnabledCommandParser: PrinterStatusParser() {
    /**
     * This value is a constant, so it never changes after construction.
     */
    override val isStatusComplete = true
}
