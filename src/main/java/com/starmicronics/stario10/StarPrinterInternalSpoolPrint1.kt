/*
 * Wraps an unknown exception; the returned string is Logger.formatParameters of it, computed per
 * invocation.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterInternalSpoolPrint1(private val exception: StarIO10UnknownException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
