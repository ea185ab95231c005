/*
 * Captures an unknown exception; invocation returns Logger.formatParameters with that exception as
 * sole argument.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterPrintAsync4_1_2(private val exception: StarIO10UnknownException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
