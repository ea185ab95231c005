/*
 * When invoked, formats the stored invalid-operation error through Logger.formatError for a write
 * call's log.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterWriteAsync2Error1(private val error: StarIO10InvalidOperationException) : () -> String {
    override operator fun invoke(): String {
        return Logger.formatError(error)
    }
}
