/*
 * Implements a raw byte port over Android USB host. doOpen finds the device; doAfterOpen asks for
 * permission, claims one interface and sets up one read and one write UsbRequest on its first IN
 * and OUT endpoints; doClose tears them down. Writes are split into chunks and queued on the write
 * request. Reads are pulled on demand by a background coroutine into a shared byte queue, which
 * serves the peek, take and range reads. Both transfer loops wait on the same connection with
 * requestWait, which can return either request, so each loop skips the other's completions.
 * checkOpen guards every transfer, and its fields are set only when doAfterOpen succeeds.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.extension.starSerialNumber
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbDeviceDiscoverer
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.UsbPermissionRequester
import java.nio.ByteBuffer
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UsbRawPort(identifier: String, private val context: Context) :
    AbstractRawPort(identifier) {

    /**
     * Set by doOpen from discovery while still null; if it is set beforehand, doOpen skips
     * discovery. Cleared by doClose and by a failed doAfterOpen.
     */
    var device: UsbDevice? = null

    private var usbInterface: UsbInterface? = null

    private var connection: UsbDeviceConnection? = null

    private var readRequest: UsbRequest? = null

    private var writeRequest: UsbRequest? = null

    /**
     * True when no background read is running; written by the fetch coroutine and polled by the
     * calling thread in ensureBuffered, hence volatile.
     */
    @Volatile private var fetchIdle: Boolean = true

    override val interfaceType: InterfaceType get() {
        return InterfaceType.Usb
    }

    /**
     * Only checks that the USB system service exists, throwing UsbUnavailable otherwise before any
     * open work starts.
     */
    override fun prepare() {
        val usbManager = context.getSystemService(Context.USB_SERVICE)
        usbManager ?: run {
            val exception = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.message,
                StarIO10ErrorCode.UsbUnavailable
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Resolves the device from the identifier only when none is set; a found device is stored, and
     * opening the connection is left to doAfterOpen.
     */
    override fun doOpen(timeout: Int) {
        if (device == null) {
            val found = UsbDeviceDiscoverer.findDevice(identifier, context)
            if (found != null) {
                device = found
                return
            }

            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFoundCallClose.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Requires doOpen to have set a device, else it throws an unexpected-state error. No field is
     * written until every step has passed, so a failure leaves no half-open state.
     */
    override fun doAfterOpen(timeout: Int) {
        val deviceNonNull = device
        if (deviceNonNull != null) {
            // What this open has created so far, closed again if a later step fails.
            var connectionCandidate: UsbDeviceConnection? = null
            var readRequestCandidate: UsbRequest? = null
            var writeRequestCandidate: UsbRequest? = null
            try {
                val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

                val permissionRequester = UsbPermissionRequester(context)
                // Without granted permission the open fails with UsbUnavailable rather than a
                // communication error.
                if (!permissionRequester.requestDevicePermission(deviceNonNull)) {
                    throw StarIO10IllegalHostDeviceStateException(
                        StarIO10ErrorMessage.UsbUnavailable.message,
                        StarIO10ErrorCode.UsbUnavailable
                    )
                }

                // One exception object is reused for each failing step below, so all of them
                // report OpenFailed.
                val commException =
                    StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)

                val interfaceCandidates = (0 until deviceNonNull.interfaceCount).map {
                    deviceNonNull.getInterface(it)
                }
                // Prefer the printer class interface, then fall back to HID or CDC data
                val usbInterfaceCandidate = interfaceCandidates.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
                    ?: interfaceCandidates.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID || it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                    ?: throw commException

                // openDevice returns null when the device cannot be opened.
                connectionCandidate = usbManager.openDevice(deviceNonNull)
                    ?: throw commException

                // force = true detaches a kernel driver bound to the interface so that it can be
                // claimed.
                if (!connectionCandidate.claimInterface(usbInterfaceCandidate, true)) {
                    throw commException
                }

                val endpoints = (0 until usbInterfaceCandidate.endpointCount).map {
                    usbInterfaceCandidate.getEndpoint(it)
                }
                // The first IN and the first OUT endpoint are used; an interface lacking either
                // direction cannot be opened.
                val inEndpoint =
                    endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
                        ?: throw commException
                val outEndpoint =
                    endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
                        ?: throw commException

                readRequestCandidate = UsbRequest()
                if (!readRequestCandidate.initialize(connectionCandidate, inEndpoint)) {
                    throw commException
                }

                writeRequestCandidate = UsbRequest()
                if (!writeRequestCandidate.initialize(connectionCandidate, outEndpoint)) {
                    throw commException
                }

                usbInterface = usbInterfaceCandidate
                connection = connectionCandidate
                device = deviceNonNull
                readRequest = readRequestCandidate
                writeRequest = writeRequestCandidate
            } catch (e: Exception) {
                // Closing the connection also releases a claimed interface.
                readRequestCandidate?.close()
                writeRequestCandidate?.close()
                connectionCandidate?.close()
                // The device is cleared too, so the next open runs discovery again.
                device = null
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                throw e
            }
        } else {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * The interface is released and the connection closed only when a device is set. Requests are
     * cancelled and closed in either case.
     */
    override fun doClose() {
        device?.also {
            connection?.also {
                it.releaseInterface(usbInterface)
                it.close()
            }
        }

        cancelRequests(read = true, write = true)
        readRequest?.close()
        writeRequest?.close()

        device = null
        connection = null
        readRequest = null
        writeRequest = null
        // Bytes buffered from this connection are dropped, so a reopen starts with an empty queue.
        byteQueue.clear()
    }

    /**
     * Called before each transfer; the non-null assertions that follow it rely on this check.
     */
    private fun checkOpen() {
        if (device == null || connection == null || readRequest == null || writeRequest == null) {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Holds bytes read from the device but not yet consumed; storeReceived fills it on the fetch
     * coroutine, and the peek, read and range methods drain it.
     */
    private val byteQueue = BoundedBuffer<Byte>()

    /**
     * Blocks until one background fetch for the missing byte count ends, e.g. size 100 with 30
     * queued fetches 70. A single fetch may bring fewer bytes than asked, and the method returns
     * when it ends without checking the count again.
     */
    private fun ensureBuffered(size: Int) {
        val n = size - byteQueue.available()
        if (n > 0) {
            Stopwatch().run { synchronized(this) { if (!running) start() } }
            if (fetchIdle) {
                fetchIdle = false
                // fetchIdle is false while a fetch runs, so at most one coroutine reads at a time.
                CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
                    withContext(Dispatchers.IO) {
                        try {
                            // A fetch that receives zero bytes is tried once more.
                            if (!readChunk(n)) readChunk(n)
                            fetchIdle = true
                        } catch (e: Exception) {
                            // fetchIdle is reset on failure too; otherwise the polling loop below
                            // would never end.
                            fetchIdle = true
                            cancelRequests(read = true)
                        }
                    }
                }
            }
            // The caller polls every 10 ms; if a fetch is already running, it waits for that one
            // instead of starting another.
            while (!fetchIdle) {
                Thread.sleep(10L)
            }
        }
    }

    /**
     * Queues one read and waits for its completion, returning true when bytes arrived. Buffer size
     * example: size 10 gives 64 bytes, 70 gives 70, and 20000 is capped at 10240.
     */
    private fun readChunk(size: Int): Boolean {
        val bufferSize = min(if (size < MIN_READ_SIZE) MIN_READ_SIZE else size, 10240)
        val byteBuffer = ByteBuffer.wrap(ByteArray(bufferSize))
        checkOpen()
        val c = connection!!
        val r = readRequest!!
        val w = writeRequest!!
        var queued = false
        // If queue throws IllegalStateException, the request is taken as still queued from before;
        // pending is false, so the loop first sets queued and then waits.
        var pending = try {
            if (r.queue(byteBuffer)) true else throw Exception()
        } catch (e: IllegalStateException) {
            false
        }
        while (true) {
            if (pending) {
                pending = false
                // requestWait returns any completed request on this connection, so a write
                // completion is skipped and the wait goes on; a null or unknown result ends the
                // read with an unexpected-state error.
                when (c.requestWait(READ_TIMEOUT_MS.toLong())) {
                    // With queued set, this completion is the earlier one: whatever the buffer
                    // holds is stored, the buffer is queued again, and the loop waits for the new
                    // completion.
                    r -> if (queued) {
                        storeReceived(byteBuffer)
                        if (r.queue(byteBuffer)) {
                            queued = false
                            pending = true
                        } else throw Exception()
                    } else {
                        return storeReceived(byteBuffer)
                    }
                    w -> pending = true
                    else -> {
                        val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                        throw exception
                    }
                }
            } else {
                queued = true
                pending = true
            }
        }
    }

    /**
     * position() is how many bytes the request wrote into the buffer, and only those are copied
     * into the queue. Returns false for zero bytes so the caller can retry.
     */
    private fun storeReceived(receiveBuffer: ByteBuffer): Boolean {
        val n = receiveBuffer.position()
        return if (n <= 0) false else {

            receiveBuffer.array().sliceArray(0 until n).also {
                byteQueue.addAll(it.toList())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatReceived(it) }
            }
            true
        }
    }

    /**
     * Sends data in chunks of at most MAX_XFER_LENGTH, waiting for each before the next; e.g.
     * 40000 bytes go as 16384, 16384 and 7232. timeout spans the whole call, not each chunk.
     */
    override fun write(data: List<Byte>, timeout: Int) {
        var dataIndex = 0
        val stopwatch = Stopwatch().apply { synchronized(this) { if (!running) start() } }
        checkOpen()
        val c = connection!!
        val r = readRequest!!
        val w = writeRequest!!
        while (dataIndex < data.size) {
            val transferLength =
                if (MAX_XFER_LENGTH < (data.size - dataIndex)) MAX_XFER_LENGTH else data.size - dataIndex
            // Each wait gets what is left of timeout, but never less than MIN_TIMEOUT_MS: timeout
            // 1000 with 950 ms gone gives 100.
            val timeoutRest = (timeout - stopwatch.elapsedMillis().toInt()).run { if (this < MIN_TIMEOUT_MS) MIN_TIMEOUT_MS else this }
            val transferEnd = dataIndex + transferLength
            var queued = false
            val subList = data.subList(dataIndex, transferEnd).toByteArray()
            val byteBuffer = ByteBuffer.wrap(subList)
            try {
                // An IllegalStateException means the write request is still busy: queued stays
                // false, the next write completion is taken as the earlier one, and the chunk is
                // queued then.
                queued = try {
                    if (w.queue(byteBuffer)) true else throw Exception()
                } catch (e: IllegalStateException) {
                    false
                }
                while (true) {
                    when (c.requestWait(timeoutRest.toLong())) {
                        w -> if (queued) break
                             else if (w.queue(byteBuffer)) queued = true
                             else throw Exception()
                        // Read completions are ignored here, since requestWait on this connection
                        // also returns the read request.
                        r -> {}
                        else -> {
                            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                            throw exception
                        }
                    }
                }
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatWrite(subList) }
                dataIndex = transferEnd
            } catch (e: Exception) {
                cancelRequests(read = false, write = true)
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }
    }

    /**
     * Cancels nothing by default; callers choose which request to cancel.
     */
    private fun cancelRequests(read: Boolean = false, write: Boolean = false) {
        if (read) readRequest?.cancel()
        if (write) writeRequest?.cancel()
    }

    override fun doPeekBytes(size: Int): List<Byte> {
        ensureBuffered(size)
        return byteQueue.peek(size).toList()
    }

    override fun doReadChunk(size: Int): List<Byte> {
        ensureBuffered(size)
        return byteQueue.take(size).toList()
    }

    override fun readRangeFromPort(range: Range<Int>): List<Byte> {
        // Bytes up to range.upper are buffered before the range is taken.
        ensureBuffered(range.upper)
        return byteQueue.takeRange(range).toList()
    }

    /**
     * Returns the identifier, then the device name when a device is set, then its serial number
     * only if the name was present; with no device, the list holds just the identifier.
     */
    override fun getDeviceInfo(): List<String> {
        val ret = mutableListOf(identifier)
        val name = device?.deviceName
        val serial = device?.starSerialNumber
        if (name != null) {
            ret.add(name)
            serial?.also { ret.add(it) }
        }
        return ret
    }

    companion object {
        /**
         * MIN_READ_SIZE is the smallest read buffer, READ_TIMEOUT_MS bounds each read wait,
         * MIN_TIMEOUT_MS is the floor for a write wait, and MAX_XFER_LENGTH is the largest write
         * chunk.
         */
        private const val MIN_READ_SIZE = 64
        private const val READ_TIMEOUT_MS = 300
        private const val MIN_TIMEOUT_MS = 100
        private const val MAX_XFER_LENGTH = 16384
    }
}
