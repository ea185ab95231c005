/*
 * Captures a text string; invoking returns Logger.formatParameters of that text.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterPrintAsync1(private val text: String) : () -> String {
    override fun invoke() = Logger.formatParameters(
        text
    )
}
