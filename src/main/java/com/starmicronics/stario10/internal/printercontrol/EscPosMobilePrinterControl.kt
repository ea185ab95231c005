/*
 * Runs the steps around a print job for a printer in ESC/POS Mobile emulation: prepareSend before
 * the data and finishSend after it, both over the PrinterPort. Each method starts its own
 * Stopwatch and gives every port call only the part of timeout still left. Both write drawer pulse
 * commands and accept only a one-byte reply of 0x26 or 0x27. Any other byte raises
 * StarIO10BadResponseException, and a status with hasError raises StarIO10UnprintableException
 * with DeviceHasError. Every failure is logged at Info level before it is thrown.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.CutCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * This class is used to execute the necessary processing
 * when controlling a printer in ESC/POS Mobile emulation.
 */
internal class EscPosMobilePrinterControl(
    port: PrinterPort,
    isSpoolPrintSupported: Boolean = false,
    isStarConfigSupported: Boolean = false,
    isGetCommandAvailableInformationSupported: Boolean = false,
) : BasePrinterControl(port, isSpoolPrintSupported, isStarConfigSupported, isGetCommandAvailableInformationSupported) {

    /**
     * This method is used to initialize the printer.
     *
     * @param timeout (unit: millisecond)
     * @throws StarIO10BadResponseException
     * @throws StarIO10UnprintableException
     */
    override fun prepareSend(timeout: Int) {
        // Later port calls get timeout minus the elapsed time. For example, with timeout 10000 and
        // a status read that takes 1500 ms, the write below gets 8500.
        val stopwatch = Stopwatch()

        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        // Status is checked first, so a printer that is already in error fails before any command
        // bytes are written.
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

        val openDrawerPulse2 = CutCommands.DrawerCommands.buildOpenDrawerPulse2().toList()
        val openDrawerPulse1 = CutCommands.DrawerCommands.buildOpenDrawerPulse1().toList()

        // Pulse 2 and then pulse 1 go out in one write. The two lists are kept so that pulse 2 can
        // be sent again after the reply.
        val commands = mutableListOf<Byte>()
        commands.addAll(openDrawerPulse2)
        commands.addAll(openDrawerPulse1)
        port.writeBytes(commands, timeout - stopwatch.elapsedMillis().toInt())

        val data = port.readBytesWithTimeout(bytesToRead = 1, timeout = timeout - stopwatch.elapsedMillis().toInt())

        if ((data[0] != 0x26.toByte()) && (data[0] != 0x27.toByte())) {
            val exception = StarIO10BadResponseException(
                message = StarIO10ErrorMessage.BadResponseFromDevice.message
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        // This runs only after a valid reply byte. Pulse 2 alone is written a second time, and
        // nothing more is read.
        port.writeBytes(openDrawerPulse2.toList(), timeout - stopwatch.elapsedMillis().toInt())
    }

    /**
     * This method is used to wait until printing has finished.
     *
     * @param timeout (unit: millisecond)
     * @throws StarIO10BadResponseException
     * @throws StarIO10UnprintableException
     */
    override fun finishSend(timeout: Int) {
        val stopwatch = Stopwatch()

        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        // Pulse 1 is written and one byte is read. A failure in either step goes to the catch
        // below.
        val data = try {
            port.writeBytes(CutCommands.DrawerCommands.buildOpenDrawerPulse1().toList(), timeout - stopwatch.elapsedMillis().toInt())
            port.readBytesWithTimeout(bytesToRead = 1, timeout = timeout - stopwatch.elapsedMillis().toInt())
        } catch (e: Exception) {
            // The caught exception is kept unless the elapsed time already exceeds timeout. In
            // that case it is replaced by a PrintingTimeout error.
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

        if ((data[0] != 0x26.toByte()) && (data[0] != 0x27.toByte())) {
            val exception = StarIO10BadResponseException(
                message = StarIO10ErrorMessage.BadResponseFromDevice.message
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        // Status is read only after a valid reply, so a device error shows up after the reply
        // check.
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
    }

    /**
     * The constructor values are exposed again as the base class's overridden properties. The
     * command-availability flag goes only to the base constructor.
     */
    override val port = port

    override val isSpoolPrintSupported = isSpoolPrintSupported

    override val isStarConfigSupported = isStarConfigSupported
}
