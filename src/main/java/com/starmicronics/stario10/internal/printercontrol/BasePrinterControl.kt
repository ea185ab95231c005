/*
 * Provides the shared base for printer controls. sendData runs a subclass prepareSend hook, a port
 * write and a finishSend hook, giving each the time left from one timeout budget. The spool,
 * configuration and command operations first check a capability flag and then throw. A cleared
 * flag gives an unsupported-model exception, and a set flag with no override gives an
 * unknown-state exception, so a subclass that sets a flag must override the matching methods to
 * return anything. Every error thrown here is logged at Info level before it propagates.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.PasswordArea
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * The three flags decide which require checks pass: spool printing, StarConfig and area settings,
 * and sendCommand.
 */
internal abstract class BasePrinterControl(
    open val port: PrinterPort,
    open val isSpoolPrintSupported: Boolean,
    open val isStarConfigSupported: Boolean,
    open val isGetCommandAvailableInformationSupported: Boolean,
) : PrinterControl {

    // MARK: PrinterControl

    @Suppress("UNUSED_PARAMETER")
    override fun spoolPrintJob(
        data: List<Byte>,
        starSpoolJobSettings: StarSpoolJobSettings,
        additionalInfo: SpoolJobSettings,
        timeout: Int,
    ): Int {
        // A model without spool support fails here with an unsupported-model error, while a
        // supported one falls through to the unknown-state error because the base has no
        // implementation.
        requireSpoolPrintSupported()

        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    override fun sendData(data: List<Byte>, timeout: Int) {
        // A fresh stopwatch per call, started before the first step, measures the time used across
        // all three steps.
        val stopwatch = Stopwatch()

        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        // Each step receives the timeout minus the time used so far, and the remainder may reach
        // zero or below. For example, with timeout 10000, if prepareSend takes 3000 ms the write
        // gets 7000, and if the write then takes 6500 ms finishSend gets 500.
        prepareSend(timeout - stopwatch.elapsedMillis().toInt())

        try {
            port.writeBytes(data, timeout - stopwatch.elapsedMillis().toInt())
        } catch (e: StarIO10Exception) {
            // Within the deadline the port error is passed on; past it, a print timeout is reported instead.
            if (stopwatch.elapsedMillis().toInt() <= timeout) {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                throw e
            }

            // For example, with timeout 5000, a port error raised at 5200 ms becomes this
            // PrintingTimeout error.
            val error = StarIO10UnprintableException(StarIO10ErrorMessage.PrintTimedOut.message, StarIO10ErrorCode.PrintingTimeout)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }

        finishSend(timeout - stopwatch.elapsedMillis().toInt())
    }

    /**
     * prepareSend and finishSend run before and after the write, each with the remaining budget in
     * milliseconds.
     */
    abstract fun prepareSend(timeout: Int)
    abstract fun finishSend(timeout: Int)

    @Suppress("UNUSED_PARAMETER")
    override fun getSpoolJobList(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        requireSpoolPrintSupported()

        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    @Suppress("UNUSED_PARAMETER")
    override fun setStarConfig(starConfig: String, timeout: Int): StarConfigurationSetResult {
        requireStarConfigSupported()

        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    @Suppress("UNUSED_PARAMETER")
    override fun getAreaSetting(area: PasswordArea, password: String?, timeout: Int): String {
        // Area settings are gated on the same StarConfig flag as setStarConfig.
        requireStarConfigSupported()

        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    @Suppress("UNUSED_PARAMETER")
    override fun sendCommand(command: List<Byte>, timeout: Int): Boolean {
        // sendCommand is gated by the command-availability flag, not by the spool or StarConfig
        // flags.
        requireGetCommandAvailableInformationSupported()

        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    @Suppress("UNUSED_PARAMETER")
    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        requireSpoolPrintSupported()

        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    /**
     * The three require guards share one pattern: they return normally when their flag is set, and
     * otherwise log and throw an unsupported-model error before any other work runs.
     */
    fun requireStarConfigSupported() {
        if (isStarConfigSupported) return

        val error = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    fun requireSpoolPrintSupported() {
        if (isSpoolPrintSupported) return

        val error = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    fun requireGetCommandAvailableInformationSupported() {
        if (isGetCommandAvailableInformationSupported) return

        val error = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }
}
