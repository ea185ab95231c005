/*
 * Base for printer sessions over a raw port. detect checks the port, then hands off to the
 * subclass's identifyPrinter, which gives emulation and printerInformation their real values.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.Port

/**
 * Emulation and model stay Unknown until identifyPrinter sets them.
 */
abstract internal class BasePrinterSpec(
    override val rawPort: Port
) : PrinterSession {

    override var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
    override var printerInformation: ModelDetectionInformation =
        ModelDetectionInformation(StarPrinterModel.Unknown)

    override fun detect(timeout: Int) {
        // identifyPrinter runs only if rawPort.isOpen() returns true. Otherwise an unknown error is
        // logged at Info and thrown.
        if (rawPort.isOpen()) {
            identifyPrinter(timeout)
        } else {
            val ex = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }
    }

    /**
     * Called only from detect, with the same timeout, after rawPort has been found open, so an
     * implementation can talk to the printer directly.
     */
    abstract fun identifyPrinter(timeout: Int)
}
