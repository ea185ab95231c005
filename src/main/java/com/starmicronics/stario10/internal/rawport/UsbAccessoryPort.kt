/*
 * Implements a raw port over an Android USB accessory connection. Opening finds the accessory by
 * identifier, asks for permission, opens a file descriptor (retrying on older Android), wraps it
 * in input and output streams and starts a background coroutine that copies incoming bytes into a
 * bounded buffer. Writes go straight to the output stream, while peek, chunk and range reads are
 * served from that buffer. Closing expires the shared DeadlineTimer, sends a sensor query while
 * the read loop is still active, waits up to three seconds for the loop to end, then closes the
 * streams and descriptor and clears the buffer.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Range

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbAccessoryDiscoverer
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.UsbPermissionRequester

import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UsbAccessoryPort(
    identifier: String,
    private val context: Context,
) : AbstractRawPort(identifier) {

    /**
     * Kept once found so a later doOpen skips discovery; reset to null when doAfterOpen fails, so
     * the next open searches again.
     */
    var accessory: UsbAccessory? = null
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var readJob: Job? = null

    /**
     * Filled by the read loop and drained only by doPeekBytes, doReadChunk and readRangeFromPort.
     */
    private var buffer = BoundedBuffer<Byte>()
    /**
     * Reset on each open and expired in doClose; the read loop checks it before every read.
     */
    private val cancellationToken = DeadlineTimer()

    override val interfaceType get() = InterfaceType.Usb
    /**
     * The identifier always comes first; model and serial are added only when an accessory is set
     * and the value is non-null.
     */
    override fun getDeviceInfo(): List<String> {
        val info = mutableListOf<String>()
        info.add(identifier)
        accessory?.model?.let { info.add(it) }
        accessory?.serial?.let { info.add(it) }
        return info
    }

    override fun prepare() {
        checkUsbService()
    }

    override fun doOpen(timeout: Int) {
        if (accessory == null) {
            accessory = findAccessory(identifier)
        }
    }

    override fun doAfterOpen(timeout: Int) {
        // doOpen must have run first, since this step needs the accessory it sets.
        val acc = accessory ?: throw StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
        try {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val requester = UsbPermissionRequester(context)
            val granted = requester.requestAccessoryPermission(acc)
            if (!granted) throw StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.message,
                StarIO10ErrorCode.UsbUnavailable,
            )
            // Retries opening the accessory up to openRetryLimit more times, 500 ms apart
            var desc: ParcelFileDescriptor? = null
            // With openRetryLimit 1 (API 28 or lower), i runs 0..1, giving two attempts and at
            // most one 500 ms sleep; with 0 there is a single attempt and no sleep.
            for (i in 0..openRetryLimit) {
                desc = manager.openAccessory(acc)
                if (desc != null || i >= openRetryLimit) break
                Thread.sleep(500)
            }
            val fd = desc?.fileDescriptor
                ?: throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
            val input = FileInputStream(fd)
            val output = FileOutputStream(fd)
            // Fields are assigned only after a usable descriptor exists, so a failed open leaves
            // them untouched.
            descriptor = desc
            inputStream = input
            outputStream = output
            cancellationToken.reset()
            startReadLoop(input, cancellationToken)
        } catch (e: Exception) {
            // Any failure clears the accessory and rethrows the same exception after logging it.
            accessory = null
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
            throw e
        }
    }

    override fun doClose() {
        // The token is expired first so the read loop stops after its current read; the short
        // sleep gives it a chance to notice.
        cancellationToken.expired = true
        Thread.sleep(20)
        readJob?.let { job ->
            if (job.isActive) {
                try {
                    // Sends the stop command and waits up to 3 seconds for the read loop to end
                    write(ControlCommands.SensorCommands.buildSensorQuery(), 0)
                    val stopwatch = Stopwatch()
                    synchronized(stopwatch) {
                        if (!stopwatch.isRunning) {
                            stopwatch.start()
                        }
                    }
                    // Polls every 10 ms and ends early once the read job is no longer active; any
                    // exception is ignored so closing always proceeds.
                    do {
                        if (readJob?.isActive != true) break
                        Thread.sleep(10)
                    } while (3000L >= stopwatch.elapsedMillis())
                } catch (_: Exception) {
                }
            }
        }
        // Streams and descriptor are closed and cleared, and buffered bytes are dropped, so
        // nothing carries over to the next open.
        inputStream?.close()
        outputStream?.close()
        descriptor?.close()
        descriptor = null
        inputStream = null
        outputStream = null
        buffer.clear()
    }

    fun checkUsbService() {
        // getSystemService returns null when the USB service is absent, which is turned into a
        // UsbUnavailable error.
        context.getSystemService(Context.USB_SERVICE)
            ?: throw StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.message,
                StarIO10ErrorCode.UsbUnavailable,
            ).also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
    }

    /**
     * When the port is not open, outputStream is null, so no bytes are written but they are still
     * logged; any write exception becomes a StarIO10CommunicationException.
     */
    override fun write(data: List<Byte>, timeout: Int) {
        val barr = data.toByteArray()
        try {
            outputStream?.write(barr, 0, barr.size)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatBytes(barr) }
        } catch (e: Exception) {
            StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message).also {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                throw it
            }
        }
    }

    /**
     * A null result from discovery becomes StarIO10NotFoundException.
     */
    fun findAccessory(identifier: String): UsbAccessory =
        UsbAccessoryDiscoverer.findAccessory(identifier, context) ?: throw StarIO10NotFoundException(
            StarIO10ErrorMessage.DeviceNotFound.message,
        ).also {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
        }

    fun startReadLoop(inputStream: FileInputStream, cancellationToken: DeadlineTimer) {
        // Each open launches a new scope with a SupervisorJob; the loop itself runs on the IO
        // dispatcher.
        readJob = CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            withContext(Dispatchers.IO) {
                while (!cancellationToken.isExpired()) {
                    try {
                        val b = ByteArray(1024)
                        // Reads up to 1024 bytes; for example a return of 300 stores bytes 0 to
                        // 299. A return of -1 stores nothing, and read errors are ignored while
                        // the loop keeps going.
                        val len = inputStream.read(b, 0, 1024)
                        if (0 <= len) {
                            storeReceived(b.slice(0 until len).toByteArray())
                        }
                    } catch (_: Exception) {
                    }
                    // The 10 ms pause between reads is also a suspension point where the coroutine
                    // can be cancelled.
                    delay(10)
                }
            }
        }
    }

    private fun storeReceived(barr: ByteArray) {
        buffer.addAll(barr.toList())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatReceived(barr) }
    }

    /**
     * All three read methods use the buffer and never the stream directly.
     */
    override fun doPeekBytes(size: Int): List<Byte> =
        buffer.peek(size).toList()

    override fun doReadChunk(size: Int): List<Byte> =
        buffer.take(size).toList()

    override fun readRangeFromPort(range: Range<Int>): List<Byte> =
        buffer.takeRange(range).toList()

    companion object {
        // On API 28 or lower the open gets one extra attempt; on newer versions there is none.
        @JvmField
        val openRetryLimit: Int = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) 1 else 0
    }
}
