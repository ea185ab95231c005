/*
 * Holds an unknown exception; each invocation of this function object returns
 * Logger.formatParameters of that exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterOpenRawPortWithAutoSwitchInterface1(private val exception: StarIO10UnknownException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
