/*
 * Captures an Int index at construction; invoking returns Logger.formatParameters of that index.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterGetSpoolJobStatusAsync1(private val index: Int) : () -> String {
    override fun invoke() = Logger.formatParameters(
        index
    )
}
