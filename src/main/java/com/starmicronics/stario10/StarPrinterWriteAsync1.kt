/*
 * When invoked, copies the written bytes into an array and formats them with Logger.formatWrite
 * for the log.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterWriteAsync1(private val bytes: List<Byte>) : () -> String {
    override operator fun invoke(): String {
        return Logger.formatWrite(bytes.toByteArray())
    }
}
