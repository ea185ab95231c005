/*
 * Captures an unknown exception at construction; invoking returns Logger.formatParameters applied
 * to that exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterInternalGetSpoolJobStatusList1(private val exception: StarIO10UnknownException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
