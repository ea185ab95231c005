/*
 * Supplies the shared open-state tracking and guard logic for raw ports. Each public operation
 * checks the opened flag. When the state is wrong, it logs and throws an invalid-operation
 * exception; otherwise it delegates to an abstract hook that a subclass implements. connect drives
 * the open sequence (prepare, doOpen, doAfterOpen) under one timeout budget and marks the port
 * opened only at the end. Reads go through readBytes into doReadChunk, which readBytesWithTimeout
 * polls and clearBuffer drains.
 */
package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.TextUtils

/**
 * @suppress
 */
internal abstract class AbstractRawPort(override val identifier: String) : Port {
    /**
     * Single source of truth for isOpen. Only connect sets it to true and only close resets it, so
     * every guard below depends on that pairing.
     */
    open var opened = false

    abstract override fun getDeviceInfo(): List<String>

    override fun isOpen(): Boolean {
        return opened
    }

    override fun getAddress(): String {
        return identifier
    }

    abstract fun doClose()

    /**
     * doClose runs before the flag is cleared, so if doClose throws, the port still reports itself
     * as open.
     */
    override fun close() {
        if (isOpen()) {
            doClose()
            opened = false
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * prepare is called before every write, not just once at open.
     */
    override fun writeBytes(data: List<Byte>, timeout: Int) {
        if (isOpen()) {
            prepare()
            write(data, timeout)
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }


    abstract fun doAfterOpen(timeout: Int)

    abstract fun doOpen(timeout: Int)

    /**
     * open checks the state and runs prepare and doOpen, but never sets opened, so calling it on
     * its own leaves isOpen false and a later connect will open again.
     */
    final fun open(timeout: Int) {
        if (!isOpen()) {
            prepare()
            doOpen(timeout)
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * The timeout is one budget shared by both phases. For example, with timeout 5000 and doOpen
     * taking 1200 ms, doAfterOpen receives about 3800.
     */
    final override fun connect(timeout: Int) {
        val sw = Stopwatch()
        synchronized(sw) {
            if (!sw.running) {
                sw.start()
            }
        }

        if (!isOpen()) {
            open(timeout - sw.elapsedMillis().toInt())
            doAfterOpen(timeout - sw.elapsedMillis().toInt())
            // The flag is set only after both phases succeed, so a failure in either phase leaves
            // the port reported as closed.
            opened = true
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Collects exactly size bytes by repeated partial reads, or throws a communication exception
     * once the elapsed time exceeds timeout.
     */
    override fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte> {
        if (isOpen()) {
            prepare()

            val buffer: MutableList<Byte> = mutableListOf()
            val sw = Stopwatch()
            synchronized(sw) {
                if (!sw.running) {
                    sw.start()
                }
            }

            do {
                // Asks only for the missing remainder. For example, with size 8 and a first read
                // returning 3 bytes, the next call requests 5.
                buffer.addAll(readBytes(size - buffer.size))

                // With size 0 the loop exits after a single readBytes(0) call and returns an empty
                // list.
                if (buffer.size == size) {
                    break
                }

                // The timeout is checked after a read attempt, so at least one read always happens
                // even when timeout is 0 or negative.
                if (timeout < sw.elapsedMillis()) {
                    val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }

                // Polls in 10 ms steps instead of busy-spinning while the port has nothing to
                // deliver.
                Thread.sleep(10)
            } while (true)

            return buffer
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * read port data.
     * @param size Reading data size.
     */
    abstract fun doReadChunk(size: Int): List<Byte>

    abstract fun doPeekBytes(size: Int): List<Byte>

    abstract fun readRangeFromPort(range: Range<Int>): List<Byte>

    override fun readBytes(size: Int): List<Byte> {
        if (isOpen()) {
            return doReadChunk(size)
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    override fun peekBytes(size: Int): List<Byte> {
        if (isOpen()) {
            return doPeekBytes(size)
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    override fun readRange(range: Range<Int>): List<Byte> {
        if (isOpen()) {
            return readRangeFromPort(range)
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Relies on doReadChunk returning an empty list when no data is pending; it drains in
     * 1024-byte chunks.
     */
    override fun clearBuffer() {
        if (isOpen()) {
            // Read and discard until nothing is left to receive.
            while (readBytes(1024).isNotEmpty()) {
            }
        } else {
            val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * prepare to communicate with port.
     */
    abstract fun prepare()

    /**
     * Checks the host side before the port is registered and connected; the check takes no time
     * budget of its own.
     */
    override fun prepare(timeout: Int) {
        prepare()
    }

    /**
     * write data to port.
     * @param data Write data.
     * @param timeout Write timeout.
     */
    abstract fun write(data: List<Byte>, timeout: Int)


    /**
     * normalize address or identifier param.
     * @param addressOrIdentifier address or identifier.
     */
    fun normalizeAddress(addressOrIdentifier: String): String {
        return TextUtils.normalizeMacAddress(addressOrIdentifier)
    }

    /**
     * Two ports match when their interface types are equal and at least one device-info entry of
     * this port appears in the other port's list.
     */
    override fun isSameDevice(port: Port): Boolean {
        if (interfaceType != port.interfaceType) {
            return false
        }

        val deviceInfo1 = getDeviceInfo()

        // A port with no device info never matches, even when the other port also has none.
        if (deviceInfo1.isEmpty()) {
            return false
        }

        for (d1 in deviceInfo1) {
            // The other port's getDeviceInfo is fetched again for each entry checked.
            if (port.getDeviceInfo().contains(d1)) {
                return true
            }
        }

        return false
    }

    fun isFirstFoundDevice(s: String?): Boolean {
        // Returns true only for an exact match with the literal. A null argument is compared as an
        // empty string and so yields false.
        return "FirstFoundDevice__DefinedByStar".compareTo(s ?: "") == 0
    }
}
