package com.starmicronics.stario10.internal.rawport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscoveryManager
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.TextUtils
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Serial Port Profile connection over an RFCOMM socket; received bytes are kept in a buffer and
 * the read methods serve from it.
 */
internal class BluetoothPort internal constructor(identifier: String) : AbstractRawPort(identifier) {
    private var device: BluetoothDevice? = null
    private var socket: BluetoothSocket? = null
    private val buffer = BoundedBuffer<Byte>()

    companion object {
        // Standard Bluetooth Serial Port Profile service UUID, used when creating the RFCOMM
        // socket.
        const val SPP_UUID_STRING: String = "00001101-0000-1000-8000-00805F9B34FB"
        val SPP_UUID: UUID = UUID.fromString(SPP_UUID_STRING)
    }

    @SuppressLint("MissingPermission")
    private fun checkAdapterEnabled() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is null on hosts without Bluetooth, and any state other than STATE_ON,
        // including turning on or off, is rejected.
        if (adapter == null || adapter.state != BluetoothAdapter.STATE_ON) {
            val e = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.BluetoothUnavailable.message,
                StarIO10ErrorCode.BluetoothUnavailable
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
            throw e
        }
    }

    @SuppressLint("MissingPermission")
    override fun prepare() {
        // Perform setup of the RawPort.
        // Prepare the host device for the connection.
        // If the preparation fails, should call StarIO10Exception here.

        checkAdapterEnabled()
    }

    @SuppressLint("MissingPermission")
    override fun doOpen(timeout: Int) {
        // Resolve the target device if it is not known yet.

        if (device == null) { device = findDevice(identifier) }
    }

    @SuppressLint("MissingPermission")
    override fun doAfterOpen(timeout: Int) {
        // Connect the RFCOMM socket, retrying until the timeout elapses.
        // On timeout the socket is closed and a StarIO10Exception is thrown.

        val timer = Stopwatch().apply {
            synchronized(this) {
                if (!isRunning) {
                    start()
                }
            }
        }


        this.device?.let { device ->
            val tmpSocket = device.createInsecureRfcommSocketToServiceRecord(BluetoothPort.SPP_UUID)
            var timeouted = false
            while(true) {
                val job = SupervisorJob()
                // connect() blocks, so it runs on the Default dispatcher while this thread polls
                // the timeout.
                CoroutineScope(Dispatchers.Default + job).launch {
                    try {
                        tmpSocket.connect()
                        socket = tmpSocket
                    } catch (e: Exception) {
                        // A failed attempt is retried until the timeout elapses.
                    }
                    // Reached on success and on failure, so the polling loop below always ends
                    // once the attempt returns.
                    job.complete()
                }
                while (job.isActive) {
                    if (timer.elapsedMillis() > timeout) {
                        // Closing the socket from this thread makes a blocked connect() fail,
                        // which ends the attempt and lets the job complete.
                        tmpSocket.close()
                        timeouted = true
                    }
                    Thread.sleep(10)
                }
                // A connect that finishes as the timeout passes got its socket closed above, so it
                // fails like the timeout.
                if (this.socket != null && !timeouted) {
                    break
                }
                if (timeouted) {
                    this.socket = null
                    val e = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                    throw e
                }
                Thread.sleep(10)
            }
        }
            ?: run {
                // device is only null here if doOpen did not run or did not resolve it.
                val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                throw e
            }
    }

    override fun doClose() {
        // Close the connection with the target device.

        try {
            // Streams are closed before the socket; an IOException skips the rest, but the finally
            // block still runs.
            this.socket?.run {
                this.outputStream?.close()
                this.inputStream?.close()
                this.close()
            }
        } catch (ignored: IOException) {
            // Errors while closing are ignored.
        } finally {
            // The socket and any unread bytes are dropped even when closing fails, so a later open
            // starts clean.
            this.socket = null
            this.buffer.clear()
        }
    }

    fun fillBuffer() {
        val socket = this.socket
            ?: run {
                val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                throw e
            }

        // One call reads at most 10240 bytes.
        val buff = ByteArray(10240)
        try {
            // read() would block with nothing pending, so it is only called when data is
            // available; the call may add nothing.
            if (1 <= socket.inputStream.available()) {
                val cnt = socket.inputStream.read(buff, 0, buff.size)
                // read() returns -1 at end of stream, and only non-negative counts are appended.
                if (0 <= cnt) {
                    val data = buff.toList().subList(0, cnt)
                    this.buffer.addAll(data)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatReceived(data.toByteArray()) }
                }
            }
        } catch (ignored: IOException) {
            // Read errors are ignored; the buffer keeps its current content.
        }
    }

    override fun readRangeFromPort(range: Range<Int>): List<Byte> {
        // Read received data between the range
        // and return bytes. For the most part, if an error occurs,
        // you should throw StarIO10Exception.

        if (buffer.available() < range.upper) { fillBuffer() }
        return this.buffer.takeRange(range).toList()
    }

    override fun doPeekBytes(size: Int): List<Byte> {
        // Read received data with the specified byte count
        // and return bytes. For the most part, if an error occurs,
        // you should throw StarIO10Exception.

        if (buffer.available() < size) { fillBuffer() }
        // doPeekBytes and doReadChunk differ only in calling peek instead of take on the buffer.
        return this.buffer.peek(size).toList()
    }

    override fun doReadChunk(size: Int): List<Byte> {
        // Read received data with the specified byte count
        // and return bytes. For the most part, if an error occurs,
        // you should throw StarIO10Exception.

        if (buffer.available() < size) { fillBuffer() }
        return this.buffer.take(size).toList()
    }

    @SuppressLint("MissingPermission")
    override fun write(data: List<Byte>, timeout: Int) {
        // Send data to the target device.
        // For the most part, if an error occurs, you should throw StarIO10Exception.
        val timer = Stopwatch().apply {
            synchronized(this) {
                if (!isRunning) {
                    start()
                }
            }
        }

        val socket = this.socket
        socket?.run {
            try {
                val data = data.toByteArray()

                var written = 0
                // Data is sent in slices of at most 1024 bytes; for example, 2500 bytes go out as
                // 1024, 1024 and 452.
                val mtuSize = 1024 // maximum bytes per write

                while (written < data.size) {
                    val remainingCount = data.size - written
                    val sendingCount = if (remainingCount < mtuSize) {
                        remainingCount
                    } else {
                        mtuSize
                    }

                    val upper = written + sendingCount
                    val sending = data.copyOfRange(written, upper)
                    this.outputStream.write(sending, 0, sendingCount)
                    written += sendingCount
                    Logger.createLogger(this@BluetoothPort).logLazy(LogLevel.Info) { Logger.formatWrite(sending) }
                    // The timeout is checked only after each slice, so a slice already started is
                    // always written in full.
                    if (timeout < timer.elapsedMillis().toInt()) {
                        throw StarIO10Exception("")
                    }
                }
                return
            } catch (e: Exception) {
                val writeFailed = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message)
                Logger.createLogger(this@BluetoothPort).logLazy(LogLevel.Info) { Logger.formatError(writeFailed) }
                throw writeFailed
            }
        }
            ?: run {
                // Writing without a connected socket fails here.
                val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                throw e
            }
    }

    @SuppressLint("MissingPermission")
    fun findDevice(identifier: String): BluetoothDevice {
        // The identifier is used as the Bluetooth address.
        val device = BluetoothDiscoveryManager.findDevice(identifier)
        if (device == null) {
            val e = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
            throw e
        } else {
            return device
        }
    }

    @SuppressLint("MissingPermission")
    override fun getDeviceInfo(): List<String> {
        // The order is identifier, then the device name if not empty, then the normalized MAC
        // address; only the identifier appears when no device is known.
        val info: MutableList<String> = mutableListOf()

        info.add(this.identifier)

        val macAddress = this.device?.let {
            TextUtils.normalizeMacAddress(it.getAddress())
        }

        this.device?.let {
            // The platform gives no name for a device whose name is not known yet.
            if(0 < (it.getName()?.length ?: 0))
            {
                info.add(it.getName())
            }
        }

        macAddress?.run {
            info.add((this))
        }

        return info
    }

    override val interfaceType: InterfaceType get() {
        return InterfaceType.Bluetooth
    }
}
