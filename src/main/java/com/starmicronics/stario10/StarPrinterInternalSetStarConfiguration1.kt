/*
 * Holds an unknown exception from construction; invoking returns the Logger.formatParameters
 * result for that exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterInternalSetStarConfiguration1(private val exception: StarIO10UnknownException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
