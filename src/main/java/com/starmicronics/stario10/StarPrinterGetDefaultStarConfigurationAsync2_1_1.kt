/*
 * Keeps the invalid-operation exception given at construction; invoking returns
 * Logger.formatParameters of that exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterGetDefaultStarConfigurationAsync2_1_1(private val exception: StarIO10InvalidOperationException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
