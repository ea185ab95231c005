/*
 * Stores an invalid-operation exception, producing Logger.formatParameters of it only when the
 * object is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterGetStarConfigurationAsync2_1_1(private val exception: StarIO10InvalidOperationException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
