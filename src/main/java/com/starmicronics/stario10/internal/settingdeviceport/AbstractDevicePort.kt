/*
 * Adapts a raw Port to the SettingPort interface by forwarding each call to rawPort, and copies
 * read results into new mutable lists. Both flush and clearBuffer only clear the raw receive
 * buffer, and clearBuffer ignores its timeout. readBytesWithTimeout builds on readBytes, polling
 * until the requested count is gathered or the timeout passes.
 */
package com.starmicronics.stario10.internal.settingdeviceport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.util.Stopwatch

internal abstract class AbstractDevicePort(override val rawPort: Port): SettingPort {
    // region STPort

    override fun isOpen(): Boolean {
        return rawPort.isOpen()
    }

    override fun peekBytes(size: Int): MutableList<Byte> {
        return rawPort.peekBytes(size).toMutableList()
    }

    override fun close() {
        rawPort.close()
    }

    override fun readBytes(size: Int): MutableList<Byte> {
        return rawPort.readBytes(size).toMutableList()
    }

    override fun flush() {
        rawPort.clearBuffer()
    }

    override fun clearBuffer(timeout: Int) {
        // Discards what has been received; the port stays open.
        rawPort.clearBuffer()
    }

    override fun readRange(range: Range<Int>): List<Byte> {
        return rawPort.readRange(range)
    }

    override fun readBytesWithTimeout(size: Int, timeout: Int): MutableList<Byte> {
        val buffer = mutableListOf<Byte>()

        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (stopwatch.running == false) {
                stopwatch.start()
            }
        }

        do {
            // Requests only the missing count: with size 8 after 3 bytes have arrived, it asks for
            // 5.
            val bytes = readBytes(size - buffer.size)
            buffer += bytes

            if (buffer.size == size) {
                break
            }

            // Checked after each read, so even a timeout of 0 gets one read attempt; the error is
            // logged before it is thrown.
            if (timeout < stopwatch.elapsedMillis()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                Logger.createLogger(this@AbstractDevicePort).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }

            // Waits 10 ms between polls so an idle port is not read in a tight loop.
            Thread.sleep(10)
        } while (true)

        return buffer
    }

    override fun writeBytes(data: List<Byte>, timeout: Int) {
        rawPort.writeBytes(data, timeout)
    }

    // endregion STPort
}
