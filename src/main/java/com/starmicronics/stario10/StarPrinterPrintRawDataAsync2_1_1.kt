/*
 * Holds an invalid-operation exception from construction; each invocation returns
 * Logger.formatParameters of that exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterPrintRawDataAsync2_1_1(private val exception: StarIO10InvalidOperationException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
