/*
 * Wraps an invalid-operation exception; calling the object returns Logger.formatParameters of the
 * stored exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterGetSpoolJobStatusListAsync2_1_1(private val exception: StarIO10InvalidOperationException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
