/*
 * When invoked, formats the stored invalid-operation error through Logger.formatError for a
 * configuration-setting call.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterSetStarConfigurationAsync2Error1 (private val error: StarIO10InvalidOperationException) : () -> String {
    override operator fun invoke(): String {
        return Logger.formatError(error)
    }
}
