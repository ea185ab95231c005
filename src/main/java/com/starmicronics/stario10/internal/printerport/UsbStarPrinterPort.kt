/*
 * Gets status for Star emulations over USB by reading status bytes that arrive on the raw port,
 * without sending a query, and reuses the same read loop to drain pending input in clearBuffer.
 * readStatus reads chunks of up to 1024 bytes until a read is empty, or until a chunk is wholly
 * one response after at least two successful parses. queryStatus repeats readStatus every 10 ms
 * until it gets a status or the timeout passes. sendControl sends clear commands through
 * StarPrinterControl.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.EmulationEnabledParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.StarPrinterControl
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal open class UsbStarPrinterPort(rawPort: UsbRawPort) : AbstractPrinterPort(rawPort) {
    override fun sendControl(timeout: Int) {
        StarPrinterControl(printerPort = this).sendClearCommands(timeout)
    }

    override fun clearBuffer() {
        // Draining reads and parses everything buffered and discards the result, so the next
        // readStatus starts on newer data.
        readStatus()
    }

    fun readStatus(): StarPrinterStatus? {
        var status: StarPrinterStatus? = null
        var tryCount = 0

        while (true) {
            // A new parser on each pass means no parse state carries over between chunks.
            val parser = EmulationEnabledParser(emulation)

            val receivedData = rawPort.readBytes(1024)
            val receivedSize = receivedData.size
            val result = parser.parseResponse(data = receivedData, length = receivedSize)
            // Number of bytes the parsed response spans; it equals receivedSize when the chunk
            // holds exactly one response.
            val responseSize = result.range.upper - result.range.lower

            if (result.state == ParseState.Success) {
                status = parser.status
                // Counts successful parses, not reads, so chunks that do not parse never satisfy
                // the second exit condition.
                tryCount += 1
            }

            // Example: two 9-byte reads, each parsed whole, end the loop after the second read. A
            // 20-byte read whose response spans 9 bytes keeps the loop reading. An empty read ends
            // it at once and returns the last status, or null if nothing parsed.
            if (receivedData.isEmpty() || (responseSize == receivedSize && tryCount >= 2)) {
                break
            }
        }

        return status
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        var status: StarPrinterStatus? = null

        while (true) {
            status = readStatus()
            // The check uses <= and follows the read, so readStatus runs at least once even with a
            // timeout of 0.
            if (status != null || timeout <= stopwatch.elapsedMillis()) break
            Thread.sleep(10L)
        }

        status?.let {
            return@queryStatus it
        }

        StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
            .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
            .let { throw it }
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }
}
