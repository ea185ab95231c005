/*
 * When invoked, returns the parameter text from Logger.formatParameters for a read call.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal object StarPrinterReadAsync1 : () -> String {
    override operator fun invoke(): String {
        return Logger.formatParameters()
    }
}
