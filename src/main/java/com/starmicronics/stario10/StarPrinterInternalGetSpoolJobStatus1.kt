/*
 * Stores an unknown exception; the string comes from Logger.formatParameters only when this is
 * invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterInternalGetSpoolJobStatus1(private val exception: StarIO10UnknownException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
