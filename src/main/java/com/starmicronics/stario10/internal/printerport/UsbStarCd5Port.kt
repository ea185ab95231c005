/*
 * Gets status for the StarCD5 emulation over USB by polling the raw port's read stream and feeding
 * each chunk to one StatusParser, without sending any request. sendControl sends nothing either.
 * queryStatus makes five read passes 10 ms apart unless it throws on timeout first. It then
 * returns the last successfully parsed status or throws.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.StatusParser
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal open class UsbStarCd5Port(override val rawPort: UsbRawPort) : AbstractPrinterPort(rawPort) {
    override fun sendControl(timeout: Int) {
        // NOTE: No operation
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        val parser = StatusParser()
        // Cleared after every pass, so each parseResponse call sees only the bytes from that
        // pass's read.
        val responseBuffer = mutableListOf<Byte>()
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        var tryCount = 0
        var status: StarPrinterStatus? = null

        // Success does not end the loop early, so all five passes run. A later successful parse
        // replaces the earlier status, and a failed parse leaves it unchanged.
        while (tryCount < 5) {
            responseBuffer.addAll(rawPort.readBytes(1024))

            if (responseBuffer.isNotEmpty()) {
                val result = parser.parseResponse(responseBuffer, responseBuffer.size)
                if (result.state == ParseState.Success) {
                    status = parser.getStatus()
                }
            }
            responseBuffer.clear()

            // Checked after each read, using a strict comparison. Going past the timeout throws
            // only while no pass has parsed a status.
            if (status == null && timeout < stopwatch.elapsedMillis()) {
                StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                    .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
                    .let { throw it }
            }

            // With five passes, the loop sleeps about 50 ms in total even when the first read
            // parses.
            Thread.sleep(10L)

            tryCount += 1
        }

        // Example: if only the third pass parses, that status is returned after the fifth pass.
        status?.let {
            return@queryStatus it
        }

        // Reached when five passes finish within the timeout and none of them parsed, so the error
        // reports a bad response rather than a timeout.
        StarIO10CommunicationException(StarIO10ErrorMessage.BadResponseFromDevice.message)
            .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
            .let { throw it }
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }
}
