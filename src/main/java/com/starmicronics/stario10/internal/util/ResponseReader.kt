/*
 * Sends a request through a printer port and polls for the answer until a response parser accepts
 * it. The generic helpers branch on whether the port is a Port or a PrinterPort, and
 * awaitResponseOn drives them. It writes the parser's bytes, peeks at whatever has arrived, lets
 * the parser judge it and, on success, reads the matched range. A parse failure, a timeout or a
 * closed port each end the wait with a logged exception.
 */
package com.starmicronics.stario10.internal.util

import android.util.Range
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.ResponseParser
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.Port

internal class ResponseReader {
    companion object {
        /**
         * An object of any other type counts as closed, which makes awaitResponseOn fail at once
         * with OpenFailed.
         */
        fun <T> isPortOpen(port: T): Boolean {
            return when (port) {
                is Port -> port.isOpen()
                is PrinterPort -> port.isOpen()
                else -> false
            }
        }

        /**
         * Objects of any other type are ignored and nothing is written.
         */
        fun <T> writeData(port: T, data: List<Byte>, writeTimeout: Int) {
            when (port) {
                is Port -> port.writeBytes(data, writeTimeout)
                is PrinterPort -> port.writeBytes(data, writeTimeout)
            }
        }

        /**
         * Both kinds of port are read with peekBytes; after a successful parse
         * the matched range is read separately.
         */
        fun <T> readData(port: T, size: Int): List<Byte> {
            return when (port) {
                is Port -> port.peekBytes(size)
                is PrinterPort -> port.peekBytes(size)
                else -> emptyList()
            }
        }

        /**
         * These overloads accept only the two supported port types before handing off to the
         * generic code.
         */
        internal fun awaitResponse(port: PrinterPort, response: ResponseParser, writeTimeout: Int, requestData: Boolean = true) {
            awaitResponseOn(port, response, writeTimeout, requestData)
        }

        internal fun awaitResponse(port: Port, response: ResponseParser, writeTimeout: Int, requestData: Boolean = true) {
            awaitResponseOn(port, response, writeTimeout, requestData)
        }

        /**
         * Optionally writes the request, then polls the port until the parser accepts or rejects
         * the response, the timeout passes or the port is no longer open.
         */
        internal fun <T> awaitResponseOn(port: T, response: ResponseParser, writeTimeout: Int, requestData: Boolean) {
            val stopwatch = Stopwatch()
            synchronized(stopwatch) {
                if (!stopwatch.running) {
                    stopwatch.start()
                }
            }
            // The write gets what remains of writeTimeout, so one budget covers both sending and
            // waiting.
            if (requestData) {
                writeData(port, response.bytes, writeTimeout - stopwatch.elapsedMillis().toInt())
            }
            while (isPortOpen(port)) {
                // Each pass peeks up to 65535 bytes and hands all of them to the parser, which
                // reports whether they form a complete, invalid or still partial response.
                val size = 65535
                val data = readData(port, size)
                if (data.isNotEmpty()) {
                    val parseResult = response.parseResponse(data, data.size)
                    if (parseResult.state == ParseState.Success) {
                        // Only the range the parser reports as its match is read before returning.
                        readData(port, parseResult.range)
                        return
                    } else if (parseResult.state == ParseState.Failure) {
                        val exception = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
                        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                        throw exception
                    }
                }
                // writeTimeout also bounds the whole wait, measured from before the write. With a
                // value of 1000, the loop gives up on the first check after more than 1000 ms have
                // passed.
                if (writeTimeout < stopwatch.elapsedMillis()) {
                    val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                // Polls every 10 ms, so empty data or a partial response simply waits for more
                // bytes.
                Thread.sleep(10)
            }
            // Reached only when the port reports that it is not open, either before or during the
            // wait.
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception

        }

        fun <T> readData(port: T, range: Range<Int>): List<Byte> {
            return when (port) {
                is Port -> port.readRange(range)
                is PrinterPort -> port.readBytesInRange(range)
                else -> emptyList()
            }
        }
    }
}
