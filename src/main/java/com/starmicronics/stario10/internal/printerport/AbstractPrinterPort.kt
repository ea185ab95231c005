/*
 * Shared base for printer ports: buffer, read, write, open and close calls go straight to the
 * wrapped raw Port, while subclasses supply the two status queries and the control step. getStatus
 * and getStatusWithLog call queryStatus and queryStatusFallback respectively, then log the status
 * at Info. waitUntilReady connects the raw port and then calls sendControl, with both steps
 * drawing on one timeout budget. readBytesWithTimeout polls readBytes until the exact count
 * arrives or the time runs out.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.util.Stopwatch

internal abstract class AbstractPrinterPort(override val rawPort: Port) : PrinterPort {
    override var emulation = StarPrinterEmulation.Unknown

    /**
     * getStatus calls this one. getStatusWithLog calls queryStatusFallback instead.
     */
    abstract fun queryStatus(timeout: Int): StarPrinterStatus
    abstract fun queryStatusFallback(timeout: Int): StarPrinterStatus

    override fun clearBuffer() {
        rawPort.clearBuffer()
    }

    override fun close() {
        rawPort.close()
    }

    override fun getStatus(timeout: Int): StarPrinterStatus {
        val status = queryStatus(timeout)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatStatus(status) }
        return status
    }

    override fun getStatusWithLog(timeout: Int): StarPrinterStatus {
        val status = queryStatusFallback(timeout)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatStatus(status) }
        return status
    }

    override fun isOpen(): Boolean {
        return rawPort.isOpen()
    }

    override fun peekBytes(bytesToRead: Int): List<Byte> {
        return rawPort.peekBytes(bytesToRead)
    }

    override fun readBytes(bytesToRead: Int): List<Byte> {
        return rawPort.readBytes(bytesToRead)
    }

    override fun readBytesInRange(rangeToRead: Range<Int>): List<Byte> {
        return rawPort.readRange(rangeToRead)
    }

    /**
     * Each pass asks only for the bytes still missing. For example, with bytesToRead 8 and a first
     * read of 3, the next call asks for 5. The timeout is checked after the read, so at least one
     * read happens even when timeout is 0 or negative.
     */
    override fun readBytesWithTimeout(bytesToRead: Int, timeout: Int): List<Byte> {
        val buffer = ArrayList<Byte>()
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        while (true) {
            buffer.addAll(readBytes(bytesToRead - buffer.size))
            if (buffer.size == bytesToRead) {
                return buffer
            }

            // The comparison is strict: with timeout 100, polling continues while elapsed time is
            // at most 100 ms, with 10 ms sleeps between passes.
            if (timeout < stopwatch.elapsedMillis()) {
                break
            }
            Thread.sleep(10)
        }

        // On timeout, bytes gathered so far are dropped and the exception is logged before it is
        // thrown.
        val reason = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(reason) }
        throw reason
    }

    override fun waitUntilReady(timeout: Int) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        // Each step gets only what is left of timeout. For example, with 5000 ms and a 1200 ms
        // connect, sendControl receives about 3800 ms.
        rawPort.connect(timeout - stopwatch.elapsedMillis().toInt())
        sendControl(timeout - stopwatch.elapsedMillis().toInt())
    }

    override fun writeBytes(data: List<Byte>, timeout: Int) {
        rawPort.writeBytes(data, timeout)
    }
}
