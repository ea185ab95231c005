/*
 * Drives a printer in ESC/POS emulation before and after a print job. It writes cut and paper feed
 * commands, then polls status until detailInternal.etbCounter reaches a target value. prepareSend
 * checks status, writes a full cut and two feeds, waits for the counter to reach 0, then writes a
 * partial cut and calls sendControl. finishSend writes a feed, a full cut and a feed, then waits
 * for the counter to reach 1. Both methods spend one millisecond budget, tracked by a local
 * Stopwatch, and poll every 100 ms.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.command.CutCommands
import com.starmicronics.stario10.internal.command.PaperFeedCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * This class is used to execute the necessary processing
 * when controlling a printer in ESC/POS emulation.
 */
internal class EscPosPrinterControl(
    port: PrinterPort,
    isSpoolPrintSupported: Boolean = false,
    isStarConfigSupported: Boolean = false,
    isGetCommandAvailableInformationSupported: Boolean = false,
) : BasePrinterControl(port, isSpoolPrintSupported, isStarConfigSupported, isGetCommandAvailableInformationSupported) {

    /**
     * This method is used to initialize the printer.
     *
     * @param timeout (unit: millisecond)
     * @throws StarIO10Exception
     * @throws StarIO10UnprintableException
     */
    override fun prepareSend(timeout: Int) {
        val stopwatch = Stopwatch()

        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        // A printer that is already in error is rejected before any bytes are sent.
        val status = port.getStatus(timeout - stopwatch.elapsedMillis().toInt())

        if (status.hasError) {
            val exception = StarIO10UnprintableException(
                message = StarIO10ErrorMessage.DeviceHasError.message,
                errorCode = StarIO10ErrorCode.DeviceHasError,
                status = status
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        // The full cut, feed two and feed six commands are joined and sent in a single write,
        // using the remaining budget.
        val commands = mutableListOf<Byte>()
        commands.addAll(CutCommands.FullCutCommands.buildFullCut().toList())
        commands.addAll(PaperFeedCommands.PaperFeed.buildFeedTwo().toList())
        commands.addAll(PaperFeedCommands.PaperFeed.buildFeedSix().toList())
        port.writeBytes(commands, timeout - stopwatch.elapsedMillis().toInt())

        // Each poll checks for errors first, then the counter, then the deadline. So a poll that
        // sees 0 still ends the wait even when it arrives after the deadline.
        try {
            do {
                val cutPollingResult = port.getStatusWithLog(
                    timeout = timeout - stopwatch.elapsedMillis().toInt()
                )
                if (cutPollingResult.hasError) {
                    throw StarIO10UnprintableException(
                        message = StarIO10ErrorMessage.DeviceHasError.message,
                        errorCode = StarIO10ErrorCode.DeviceHasError,
                        status = cutPollingResult
                    )
                }

                if (cutPollingResult.detailInternal.etbCounter == 0) {
                    break
                }
                if (timeout < stopwatch.elapsedMillis()) {
                    // This empty-message exception only marks the deadline. The catch replaces it,
                    // because the elapsed time already exceeds timeout there.
                    throw StarIO10Exception("")
                }
                Thread.sleep(100)
            } while (true)
        } catch (e: StarIO10Exception) {
            // Past the deadline, any caught StarIO10Exception becomes a
            // StarIO10UnprintableException with InitializeFailed. Before the deadline, the caught
            // exception is rethrown unchanged.
            val exception = if (timeout < stopwatch.elapsedMillis()) {
                StarIO10UnprintableException(StarIO10ErrorMessage.InitializeFailed.message)
            } else {
                e
            }
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        // This is reached only after the counter read 0. The partial cut and sendControl each get
        // whatever budget is left.
        port.writeBytes(CutCommands.FullCutCommands.buildPartialCut().toList(), timeout - stopwatch.elapsedMillis().toInt())

        port.sendControl(timeout - stopwatch.elapsedMillis().toInt())
    }

    /**
     * This method is used to wait until printing has finished.
     *
     * @param timeout (unit: millisecond)
     * @throws StarIO10Exception
     * @throws StarIO10UnprintableException
     */
    override fun finishSend(timeout: Int) {
        val stopwatch = Stopwatch()

        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        // All three commands are written inside the try. A write failure therefore gets the same
        // timeout mapping as a polling failure.
        val commands = mutableListOf<Byte>()
        commands.addAll(PaperFeedCommands.PaperFeed.buildFeedOne().toList())
        commands.addAll(CutCommands.FullCutCommands.buildFullCut().toList())
        commands.addAll(PaperFeedCommands.PaperFeed.buildFeedSix().toList())

        try {
            port.writeBytes(commands, timeout - stopwatch.elapsedMillis().toInt())

            do {
                val cutPollingResult = port.getStatusWithLog(timeout = timeout - stopwatch.elapsedMillis().toInt())

                if (cutPollingResult.hasError) {
                    throw StarIO10UnprintableException(
                        message = StarIO10ErrorMessage.DeviceHasError.message,
                        errorCode = StarIO10ErrorCode.DeviceHasError,
                        status = cutPollingResult
                    )
                }

                // The wait here ends at a count of 1, not at 0 as in prepareSend.
                if (cutPollingResult.detailInternal.etbCounter == 1) {
                    break
                }
                if (timeout < stopwatch.elapsedMillis()) {
                    throw StarIO10Exception("")
                }
                Thread.sleep(100)
            } while (true)
        } catch (e: Exception) {
            // Any Exception is caught here. Past the deadline it is turned into PrintingTimeout;
            // otherwise it is rethrown as is.
            val exception = if (timeout < stopwatch.elapsedMillis()) {
                StarIO10UnprintableException(
                    message = StarIO10ErrorMessage.PrintTimedOut.message,
                    errorCode = StarIO10ErrorCode.PrintingTimeout,
                )
            } else {
                e
            }
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * This method is used to send the initialization command.
     *
     * @param timeout (unit: millisecond)
     */
    fun sendInitCommands(timeout: Int) {
        // This is a single write that uses the whole timeout, with no Stopwatch and no reply read.
        port.writeBytes(ControlCommands.StatusCommand.buildClearStatus().toList(), timeout)
    }

    /**
     * The constructor values are exposed again as overridden base properties. The
     * command-availability flag goes only to the base constructor.
     */
    override val port = port

    override val isSpoolPrintSupported = isSpoolPrintSupported

    override val isStarConfigSupported = isStarConfigSupported
}
