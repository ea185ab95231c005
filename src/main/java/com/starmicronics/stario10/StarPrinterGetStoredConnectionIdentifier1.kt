/*
 * Keeps an argument exception from construction; each invocation returns Logger.formatParameters
 * of that exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterGetStoredConnectionIdentifier1(private val exception: StarIO10ArgumentException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
