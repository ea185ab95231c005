/*
 * Stateless singleton whose invocation returns Logger.formatParameters called with no arguments.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal object StarPrinterCloseAsync1 : () -> String {
    override fun invoke() = Logger.formatParameters(
    )
}
