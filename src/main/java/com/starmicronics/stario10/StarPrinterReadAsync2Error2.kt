/*
 * When invoked, formats the stored invalid-operation error through Logger.formatError to produce a
 * log line for a read call.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterReadAsync2Error2(private val error: StarIO10InvalidOperationException) : () -> String {
    override operator fun invoke(): String {
        return Logger.formatError(error)
    }
}
