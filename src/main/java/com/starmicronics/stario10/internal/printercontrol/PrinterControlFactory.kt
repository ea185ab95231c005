/*
 * Chooses the PrinterControl implementation for a connection from the port's emulation. It builds
 * that implementation with three capability flags computed from the printer model. The four Star
 * emulations share one class, and StarCD5, EscPos and EscPosMobile each get their own. Any other
 * emulation raises StarIO10UnknownException after the exception is logged.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.isGetCommandAvailableInformationSupported
import com.starmicronics.stario10.internal.printerspec.isSpoolPrintSupported
import com.starmicronics.stario10.internal.printerspec.isStarConfigSupported

internal class PrinterControlFactory {

    companion object {

        /**
         * The emulation is read from the port, not the model. The model only supplies the
         * isSpoolPrintSupported, isStarConfigSupported and
         * isGetCommandAvailableInformationSupported flags, each evaluated when the control is
         * created.
         */
        fun create(port: PrinterPort, model: StarPrinterModel): PrinterControl {
            return when (port.emulation) {
                // All four Star emulations share StarPrinterControl.
                StarPrinterEmulation.StarLine,
                StarPrinterEmulation.StarDot,
                StarPrinterEmulation.StarPRNT,
                StarPrinterEmulation.StarGraphic -> StarPrinterControl(
                    printerPort = port,
                    isSpoolPrintSupported = (model.isSpoolPrintSupported()),
                    isStarConfigSupported = (model.isStarConfigSupported()),
                    isGetCommandAvailableInformationSupported = (model.isGetCommandAvailableInformationSupported())
                )

                // StarCD5 uses PrinterPortControl instead of StarPrinterControl.
                StarPrinterEmulation.StarCD5 -> PrinterPortControl(
                    port = port,
                    isSpoolPrintSupported = (model.isSpoolPrintSupported()),
                    isStarConfigSupported = (model.isStarConfigSupported()),
                    isGetCommandAvailableInformationSupported = (model.isGetCommandAvailableInformationSupported())
                )

                // EscPos and EscPosMobile get separate classes. Their prepareSend and finishSend
                // use different command sequences and completion checks: counter polling in one, a
                // one-byte reply in the other.
                StarPrinterEmulation.EscPos -> EscPosPrinterControl(
                    port = port,
                    isSpoolPrintSupported = (model.isSpoolPrintSupported()),
                    isStarConfigSupported = (model.isStarConfigSupported()),
                    isGetCommandAvailableInformationSupported = (model.isGetCommandAvailableInformationSupported())
                )

                StarPrinterEmulation.EscPosMobile -> EscPosMobilePrinterControl(
                    port = port,
                    isSpoolPrintSupported = (model.isSpoolPrintSupported()),
                    isStarConfigSupported = (model.isStarConfigSupported()),
                    isGetCommandAvailableInformationSupported = (model.isGetCommandAvailableInformationSupported())
                )

                else -> throw StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage()).also {
                    // The also block runs on the new exception before it is thrown. The exception
                    // is logged at Info level, with this companion object as the logger source.
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                }
            }
        }
    }
}
