/*
 * Captures an unknown exception, building its Logger.formatParameters string only when the object
 * is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterInternalRead1(private val exception: StarIO10UnknownException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
