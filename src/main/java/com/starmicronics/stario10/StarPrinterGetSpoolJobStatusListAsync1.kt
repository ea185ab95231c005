/*
 * Keeps the Int index passed in; each invocation returns Logger.formatParameters of that index.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterGetSpoolJobStatusListAsync1(private val index: Int) : () -> String {
    override fun invoke() = Logger.formatParameters(
        index
    )
}
