/*
 * Stores an invalid-operation exception; invoking returns Logger.formatParameters applied to the
 * exception held since construction.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterOpenAsync2_1_1(private val exception: StarIO10InvalidOperationException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
