package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.DisabledCommandParser
import com.starmicronics.stario10.internal.commandparser.EtbCounterParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.PrinterStatusParser
import com.starmicronics.stario10.internal.printercontrol.EscPosPrinterControl
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ResponseReader
import com.starmicronics.stario10.internal.util.Stopwatch

internal class TcpPrinterPort(val tcpPort: LanRawPort) : AbstractPrinterPort(tcpPort) {
    /**
     * Holds bytes from the fallback reads that the counter parser has not consumed yet; it is emptied
     * on close.
     */
    private val buffer = BoundedBuffer<Byte>()

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }

        val query: PrinterStatusParser = DisabledCommandParser()

        // status is read over a separate connection to port 9101
        while (true) {
            // A StarIO10Exception is retried every 100 ms while time remains. Once the remaining
            // budget goes negative, that exception is rethrown.
            try {
                with(LanRawPort(tcpPort.identifier, 9101)) {
                    // The status connection takes its printerInfo from the main port.
                    printerInfo = tcpPort.printerInfo
                    connect(timeout - stopwatch.elapsedMillis().toInt())
                    // Closed whether or not the status arrives, so a retry leaves no socket open.
                    try {
                        ResponseReader.awaitResponse(this, query, timeout - stopwatch.elapsedMillis().toInt())
                    } finally {
                        close()
                    }
                }
                break
            } catch (e: StarIO10Exception) {
                if (timeout - stopwatch.elapsedMillis().toInt() < 0) {
                    throw e
                }
                Thread.sleep(100)
            }
        }

        // After the status read, a single NULL byte is sent on the main connection within the
        // remaining budget.
        tcpPort.writeBytes(listOf(ControlCode.NULL.value), timeout - stopwatch.elapsedMillis().toInt())
        return query.getPrinterStatus()
    }

    /**
     * Up to 1024 bytes from the main port are appended to buffer. Only a successful counter parse
     * sets the counter and drops the parsed range; otherwise the bytes stay buffered for the next
     * call.
     */
    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        val status = queryStatus(timeout)
        val query = EtbCounterParser()
        val response = rawPort.readBytes(1024)
        buffer.addAll(response)
        val result = query.parseResponse(buffer.peekAll().toList(), buffer.available())
        if (result.state == ParseState.Success) {
            status.detailInternal.etbCounter = query.etbCounter
            buffer.discardRange(result.range)
        }
        return status
    }

    /**
     * Clearing buffer here keeps bytes from this connection out of later counter parses.
     */
    override fun close() {
        rawPort.close()
        buffer.clear()
    }

    override fun sendControl(timeout: Int) {
        val control = EscPosPrinterControl(this)
        control.sendInitCommands(timeout)
    }
}
