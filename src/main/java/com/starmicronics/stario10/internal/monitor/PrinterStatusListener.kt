/*
 * Turns each new printer status into delegate callbacks, firing one only when a watched flag
 * differs from the previous status. It sends no request bytes and accepts any response at once, so
 * in a poll it only consumes the status it is given. Error, paper empty, paper near empty and
 * cover changes are checked in that order, and the status is stored only after all four. With no
 * earlier status, every check fires on the first reading.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger

internal class PrinterStatusListener(
    private val delegate: PrinterDelegate?
)
    : StatusMonitor {

    private val emptyResponse = listOf<Byte>()
    /**
     * Contributes nothing to the combined write in a poll.
     */
    override val rawBytes get() = emptyResponse

    override fun handleResponse(response: List<Byte>): Boolean {
        return true
    }

    /**
     * Always true, so a status is fetched whenever this listener is among the polled monitors.
     */
    override val isConnected = true

    /**
     * Null until the first status arrives, which makes the first reading report every flag.
     */
    private var lastStatus: StarPrinterStatus? = null

    override fun onStatus(status: StarPrinterStatus) {
        val prevStatus = lastStatus

        dispatchErrorChange(prevStatus, status)
        dispatchPaperEmptyChange(prevStatus, status)
        dispatchPaperNearEmptyChange(prevStatus, status)
        dispatchCoverChange(prevStatus, status)

        lastStatus = status
    }

    /**
     * With a null delegate the error is dropped and nothing is logged; each notify method below
     * behaves the same way.
     */
    override fun onError(exception: StarIO10Exception) {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onCommunicationError(exception)
        }
    }

    fun dispatchErrorChange(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // For example, if the previous status had no error and the new one has an error, onError
        // fires once; further readings that still have an error fire nothing until it clears, when
        // onReady fires.
        if (prevStatus == null || prevStatus.hasError != nextStatus.hasError)
        {
            if (nextStatus.hasError) {
                notifyError()
            } else {
                notifyReady()
            }
        }
    }

    fun dispatchPaperEmptyChange(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if (prevStatus == null || prevStatus.paperEmpty != nextStatus.paperEmpty)
        {
            if (nextStatus.paperEmpty) {
                notifyPaperEmpty()
            } else {
                notifyPaperReady()
            }
        }
    }

    fun dispatchPaperNearEmptyChange(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // Only a change to near empty is announced; a change back sends no callback, since there
        // is no matching ready event here.
        if (prevStatus == null || prevStatus.paperNearEmpty != nextStatus.paperNearEmpty) {
           if (nextStatus.paperNearEmpty) {
               notifyPaperNearEmpty()
           }
        }
    }

    fun dispatchCoverChange(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if (prevStatus == null || prevStatus.coverOpen != nextStatus.coverOpen)
        {
            if (nextStatus.coverOpen) {
                notifyCoverOpened()
            } else {
                notifyCoverClosed()
            }
        }
    }

    fun notifyReady() {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onReady()
        }
    }

    fun notifyError() {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onError()
        }
    }

    fun notifyPaperEmpty() {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onPaperEmpty()
        }
    }

    fun notifyPaperReady() {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onPaperReady()
        }
    }

    fun notifyPaperNearEmpty() {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onPaperNearEmpty()
        }
    }

    fun notifyCoverOpened() {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onCoverOpened()
        }

    }

    fun notifyCoverClosed() {
        delegate?.let {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
            it.onCoverClosed()
        }
    }
}
