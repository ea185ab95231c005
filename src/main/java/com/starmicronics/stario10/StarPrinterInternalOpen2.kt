/*
 * Keeps an unsupported-model exception; invocation returns Logger.formatParameters of the
 * exception given at construction.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterInternalOpen2(private val exception: StarIO10UnsupportedModelException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
