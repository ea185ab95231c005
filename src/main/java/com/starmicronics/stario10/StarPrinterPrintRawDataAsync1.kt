/*
 * Keeps a list of bytes; invoking passes the whole list to Logger.formatParameters and returns its
 * result.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterPrintRawDataAsync1(private val bytes: List<Byte>) : () -> String {
    override fun invoke() = Logger.formatParameters(
        bytes
    )
}
