/*
 * Connects to a LAN printer over TCP and presents it as a raw port. prepare checks the
 * local-network permission and that an IPv4 address exists. doOpen finds and caches the printer's
 * NIC information in printerInfo, and doAfterOpen then connects to it and starts a background
 * receive loop. That loop fills a bounded buffer, which peek, read and range reads take from,
 * while write sends bytes straight to the socket in 1024-byte chunks within a deadline. doClose
 * empties the buffer, expires the loop's token, closes the streams and socket, and clears the
 * buffer, so socket, token and printerInfo are shared state set and reset in that order.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.stardevicediscoverymanager.LanDeviceDiscoveryManager
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.IpAddressValidator
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.Stopwatch
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * port is the TCP port used for every connect attempt, 9100 by default; subIdentifiers are extra
 * identifiers passed to discovery and reported by getDeviceInfo; context is read only by the
 * permission check, which is skipped when it is null.
 */
internal class LanRawPort(
    identifier: String,
    private val port: Int = 9100,
    private val subIdentifiers: List<String>? = null,
    private val context: Context? = null,
) : AbstractRawPort(identifier) {

    /** Printer information */
    var printerInfo: NicInformation? = null

    /** Network socket for communications */
    private var socket: Socket? = null

    /** Cancellation token for socket operations */
    private var cancellationToken = DeadlineTimer()

    /** Buffer for system management of received data */
    private val buffer = BoundedBuffer<Byte>()

    override val interfaceType: InterfaceType get() {
        return InterfaceType.Lan
    }

    override fun prepare() {
        checkNetworkAccess()
    }

    /**
     * Discovery runs only while printerInfo is null, so a reopen reuses the cached address instead
     * of searching again.
     */
    override fun doOpen(timeout: Int) {
        if (printerInfo == null) {
            // The primary identifier comes first, then subIdentifiers in order: identifier "A"
            // with ["B", "C"] searches ["A", "B", "C"].
            val identifiers = mutableListOf(identifier)
            subIdentifiers?.let {
                for (identifier in it) {
                    identifiers.add(identifier)
                }
            }
            printerInfo = discoverPrinter(identifiers, timeout)
        }
    }

    override fun doAfterOpen(timeout: Int) {
        // A fresh stopwatch is started here so each connect attempt gets only what is left of
        // timeout.
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.running) {
                stopwatch.start()
            }
        }

        printerInfo?.let {
            while (true) {
                try {
                    val address = InetSocketAddress(it.ipAddress, port)
                    val networkSocket = Socket()
                    // The connect timeout is the remaining budget: timeout 5000 with 300 ms
                    // already spent gives 4700 ms.
                    networkSocket.connect(
                        address,
                        timeout - stopwatch.elapsedMillis().toInt()
                    )
                    socket = networkSocket
                    // Each connection gets its own token: a previous close leaves the old one
                    // expired, and the loop of that connection keeps seeing it so.
                    cancellationToken = DeadlineTimer()
                    startReceiveLoop(networkSocket, cancellationToken)
                    break
                } catch (e: Exception) {
                    var isInUseError = false
                    // A refused connection (ECONNREFUSED in the cause) is reported as in-use;
                    // every other failure becomes OpenFailed.
                    val starIO10Exception: StarIO10Exception = if (e.cause is ErrnoException) {
                        if ((e.cause as ErrnoException).errno == OsConstants.ECONNREFUSED) {
                            isInUseError = true
                            StarIO10InUseException(StarIO10ErrorMessage.TheDeviceIsInUseByAnotherHost.message)
                        } else {
                            StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
                        }
                    } else {
                        StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
                    }
                    // Refusals are retried every 100 ms only during the first second and while
                    // more than 800 ms remain: timeout 3000 at 400 ms elapsed leaves 2600, so it
                    // retries; at 1000 ms elapsed the in-use error is thrown.
                    if (isInUseError && stopwatch.elapsedMillis() < 1000 && timeout - stopwatch.elapsedMillis().toInt() > 800) {
                        // Retry only if there is a possibility
                        Thread.sleep(100)
                    } else {
                        Logger.createLogger(this).logLazy(LogLevel.Info) {
                            Logger.formatError(starIO10Exception)
                        }
                        throw starIO10Exception
                    }
                }
            }
            // Returns after a successful connect, because the let block ends only by break or
            // throw.
            return
        }
        // Reached only when printerInfo is still null, so there is no address to connect to.
        val starIO10Exception = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) {
            Logger.formatError(starIO10Exception)
        }
        throw starIO10Exception
    }

    override fun doClose() {
        try {
            // Pending output is flushed and the output side is half-closed before input is
            // touched, so written data is sent before teardown.
            socket?.outputStream?.flush()
            try {
                socket?.shutdownOutput()
            } catch (e: Exception) {
                // Do nothing
            }
            // If the buffer data is not completely taken, wait for it to be taken.
            while (buffer.take(1024).toList().isNotEmpty()) {
                // Each pass removes and discards up to 1024 buffered bytes, sleeping 10 ms between
                // passes, until a take comes back empty.
                Thread.sleep(10)
            }
            socket?.shutdownInput()
        } catch (e: Exception) {
            // Do nothing
        }

        // Expiring the token makes the receive loop exit at its next check, which comes within
        // about 10 ms because reads time out at that interval.
        cancellationToken.expired = true

        try {
            socket?.inputStream?.close()
        } catch (e: Exception) {
            // Do nothing
        }

        try {
            socket?.outputStream?.close()
        } catch (e: Exception) {
            // Do nothing
        }

        try {
            socket?.close()
        } catch (e: Exception) {
            // Do nothing
        }
        // With the socket null, a later write throws the unexpected-state error until doAfterOpen
        // connects again.
        socket = null
        buffer.clear()
    }

    override fun doPeekBytes(byteCount: Int): List<Byte> {
        // Peek leaves the bytes in the buffer, while doReadChunk removes them.
        return buffer.peek(byteCount).toList()
    }

    override fun doReadChunk(byteCount: Int): List<Byte> {
        return buffer.take(byteCount).toList()
    }

    override fun write(data: List<Byte>, timeout: Int) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.running) {
                stopwatch.start()
            }
        }

        val networkSocket = socket
        if (networkSocket != null) {
            try {
                var writePosition = 0
                // Data is cut into 1024-byte chunks with a shorter last one: 2500 bytes go out as
                // 1024, 1024 and 452.
                var chunkLength = 1024
                val byteArrayData = data.toByteArray()
                while (writePosition < data.size) {
                    val remaining = data.size - writePosition
                    if (remaining < chunkLength) {
                        chunkLength = remaining
                    }
                    val chunkToSend = byteArrayData.copyOfRange(
                        writePosition,
                        writePosition + chunkLength
                    )

                    // Each chunk is written on its own single-thread executor so that future.get
                    // can bound the blocking write by the time left; writePosition only advances
                    // inside the task, after its write has finished.
                    val executor = Executors.newSingleThreadExecutor()
                    val future = executor.submit {
                        networkSocket.getOutputStream().write(chunkToSend, 0, chunkLength)
                        writePosition += chunkLength
                    }

                    try {
                        future.get(
                            (timeout - stopwatch.elapsedMillis()).toLong(),
                            TimeUnit.MILLISECONDS
                        )
                    } catch (t: TimeoutException) {
                        // Cancel the thread
                        future.cancel(true)
                        // This timeout error is caught by the outer catch and turned into
                        // WriteFailed, like any other write error.
                        throw StarIO10Exception("")
                    } finally {
                        // The executor is shut down after every chunk, whether the write
                        // succeeded, timed out or failed.
                        executor.shutdownNow()
                    }
                    Logger.createLogger(this).logLazy(LogLevel.Info) {
                        Logger.formatWrite(chunkToSend)
                    }
                }
            } catch (e: Exception) {
                val starIO10Exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) {
                    Logger.formatError(starIO10Exception)
                }
                throw starIO10Exception
            }
        } else {
            // Writing before a connection exists, or after doClose, ends here.
            val starIO10Exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatError(starIO10Exception)
            }
            throw starIO10Exception
        }
    }

    /**
     * Called from the receive coroutine on an IO thread; it appends the bytes to the buffer that
     * the peek and read methods take from.
     */
    fun onDataReceived(data: ByteArray) {
        buffer.addAll(data.toList())
        Logger.createLogger(this).logLazy(LogLevel.Info) {
            Logger.formatReceived(data)
        }
    }

    /**
     * The class's own identifier, not the list, is validated: unless isFirstFoundDevice accepts
     * it, it must be an IPv4 or IPv6 literal, or an argument error is thrown before any search.
     */
    fun discoverPrinter(identifiers: List<String>, timeout: Int): NicInformation {
        if (!isFirstFoundDevice(identifier)) {
            if (!IpAddressValidator.isIpv4Address(identifier) && !IpAddressValidator.isIpv6Address(identifier)) {
                val starIO10ArgumentException =
                    StarIO10ArgumentException(StarIO10ErrorMessage.InvalidIdentifier.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) {
                    Logger.formatError(starIO10ArgumentException)
                }
                throw starIO10ArgumentException
            }
        }
        return (LanDeviceDiscoveryManager.findPrinter(identifiers, timeout))
    }

    /**
     * The local-network permission is checked only on SDK 37 and above and only when a context was
     * given; the IPv4 check always runs.
     */
    fun checkNetworkAccess(){
        // Stop process if required permissions are not present
        if (Build.VERSION.SDK_INT >= 37) {
            context?.let {
                if (it.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_DENIED) {
                    val starIO10IllegalHostDeviceStateException = StarIO10IllegalHostDeviceStateException(
                        StarIO10ErrorMessage.LocalNetworkAccessIsNotPermitted.message,
                        StarIO10ErrorCode.NetworkUnavailable
                    )
                    Logger.createLogger(this).logLazy(LogLevel.Info) {
                        Logger.formatError(starIO10IllegalHostDeviceStateException)
                    }
                    throw starIO10IllegalHostDeviceStateException
                }
            }
        }

        // Stop process if network is unavailable
        if (!NetworkUtils.hasIpv4Address()) {
            val starIO10IllegalHostDeviceStateException = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.NetworkUnavailable.message,
                StarIO10ErrorCode.NetworkUnavailable
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatError(starIO10IllegalHostDeviceStateException)
            }
            throw starIO10IllegalHostDeviceStateException
        }
    }

    fun startReceiveLoop(networkSocket: Socket, cancellationToken: DeadlineTimer) {
        // Each call creates its own scope, and nothing here cancels it; the loop ends only through
        // the token it was given.
        val job = SupervisorJob()
        val scope = CoroutineScope(Dispatchers.Default + job)

        // Set independent timeout for communications (different from connection timeout)
        networkSocket.soTimeout = 10

        scope.launch {
            withContext(Dispatchers.IO) {
                while (!cancellationToken.expired) {
                    // Process a portion of reception
                    try {
                        val receiveBuffer = ByteArray(1024)
                        val bytesRead = networkSocket.getInputStream().read(
                            receiveBuffer,
                            0,
                            1024
                        )

                        // A negative count (end of stream) adds nothing but does not stop the
                        // loop; a 300-byte read passes receiveBuffer[0..299] on.
                        if (bytesRead >= 0) {
                            val chunk = receiveBuffer.slice(0 until bytesRead).toByteArray()
                            onDataReceived(chunk)
                        }
                    } catch (e: Exception) {
                        // Receive timeout is normal.
                    }
                    // Pauses 10 ms between reads whether or not data arrived.
                    delay(10)
                }
            }
        }
    }

    override fun readRangeFromPort(range: Range<Int>): List<Byte> {
        // Takes the bytes in the given range out of the shared buffer, so they are consumed like
        // doReadChunk's.
        return buffer.takeRange(range).toList()
    }

    /**
     * Patterns are listed as identifier, then the IP address and device name (only when both are
     * known), then subIdentifiers; duplicates are kept.
     */
    override fun getDeviceInfo(): List<String> {
        val matchPatterns = mutableListOf<String>()
        matchPatterns.add(identifier)
        val address = printerInfo?.ipAddress
        val name = printerInfo?.deviceName
        if (address != null && name != null) {
            matchPatterns.add(address)
            matchPatterns.add(name)
        }
        subIdentifiers?.let {
            for (identifier in it) {
                matchPatterns.add(identifier)
            }
        }
        return matchPatterns
    }

    override fun getAddress(): String {
        // Returns an empty string until discovery has filled printerInfo.
        return printerInfo?.ipAddress ?: ""
    }
}
