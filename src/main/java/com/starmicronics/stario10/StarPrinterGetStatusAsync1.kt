/*
 * Singleton with no state; invocation returns Logger.formatParameters given an empty argument
 * list.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal object StarPrinterGetStatusAsync1 : () -> String {
    override fun invoke() = Logger.formatParameters(
    )
}
