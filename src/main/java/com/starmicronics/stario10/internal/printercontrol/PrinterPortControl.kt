/*
 * Writes byte data to a printer port within a millisecond time limit, so that a slow or failed
 * write can be reported as a print timeout. Only sendData does any work; prepareSend and
 * finishSend are empty. sendData times its own write, gives the port whatever time is left, and
 * logs any failure before rethrowing it.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal class PrinterPortControl(
    override val port: PrinterPort,
    override val isSpoolPrintSupported: Boolean = false,
    override val isStarConfigSupported: Boolean = false,
    override val isGetCommandAvailableInformationSupported: Boolean = false
) : BasePrinterControl(
    port,
    isSpoolPrintSupported,
    isStarConfigSupported,
    isGetCommandAvailableInformationSupported
) {
    /**
     * Nothing needs to be done before a send on this kind of port.
     */
    override fun prepareSend(timeout: Int) {}

    override fun sendData(data: List<Byte>, timeout: Int) {
        val stopWatch = Stopwatch()
        synchronized(stopWatch) {
            if (!stopWatch.running) {
                stopWatch.start()
            }
        }
        try {
            // The port gets the time left in the limit, for example 5000 minus 2 elapsed gives
            // 4998.
            port.writeBytes(data, timeout - stopWatch.elapsedMillis().toInt())
        } catch (e: StarIO10Exception) {
            // A failure is reported as a printing timeout only once the elapsed time has passed
            // the limit; earlier failures are rethrown unchanged.
            if (stopWatch.elapsedMillis().toInt() > timeout) {
                val e1 = StarIO10UnprintableException(
                    StarIO10ErrorMessage.PrintTimedOut.message,
                    StarIO10ErrorCode.PrintingTimeout
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e1) }
                throw e1
            } else {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                throw e
            }
        }
    }

    /**
     * Nothing needs to be done after a send on this kind of port.
     */
    override fun finishSend(timeout: Int) {}
}
