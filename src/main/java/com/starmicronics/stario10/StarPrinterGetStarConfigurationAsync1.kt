/*
 * Argument-free singleton; invoking it returns whatever Logger.formatParameters yields for no
 * parameters.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal object StarPrinterGetStarConfigurationAsync1 : () -> String {
    override fun invoke() = Logger.formatParameters(
    )
}
