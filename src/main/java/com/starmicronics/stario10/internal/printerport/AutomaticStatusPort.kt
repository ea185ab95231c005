/*
 * Wraps a LAN raw port for printers that push status frames on their own, keeping those frames
 * apart from the data callers read. Each read first drains the socket into receiveQueue, and
 * fillBuffer turns that into the latest automaticStatus plus payload bytes in pendingQueue, which
 * serves readBytes, readBytesInRange and peekBytes. For IFBD-HE05/06 interfaces, sendControl and
 * queryStatus rely on the pushed status. For other printers, sendControl waits for idle, and
 * queryStatus asks for status on the same port or through a short-lived connection to port 9101.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.commandparser.EmulationCommandParser
import com.starmicronics.stario10.internal.commandparser.EmulationDisabledParser
import com.starmicronics.stario10.internal.commandparser.EmulationEnabledParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.StarPrinterControl
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ResponseReader
import com.starmicronics.stario10.internal.util.Stopwatch

internal class AutomaticStatusPort(
    val port: LanRawPort,
    private val getStatusViaTcp9100: Boolean
) : AbstractPrinterPort(port) {

    /**
     * Set only by sendControl on the IFBD-HE05/06 path or by a Success in fillBuffer; queryStatus
     * on that path returns it directly, so one of those must have run first.
     */
    private lateinit var automaticStatus: StarPrinterStatus

    /**
     * Raw bytes not yet parsed; an incomplete frame's bytes stay here between fillBuffer calls.
     */
    private val receiveQueue = BoundedBuffer<Byte>()

    private val pendingQueue = BoundedBuffer<Byte>()

    /**
     * False when printerInfo or its name is null, so only a matching name selects the
     * pushed-status path.
     */
    private val ifbdHe05 = (port.printerInfo?.name?.contains("IFBD-HE05/06") == true)

    private fun controlWait(timeout: Int) {
        val session = StarPrinterControl(this)
        session.waitForIdle(timeout)
    }

    override fun readBytes(size: Int): List<Byte> {
        fillBuffer()
        return pendingQueue.take(size).toList()
    }

    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        fillBuffer()
        return pendingQueue.takeRange(range).toList()
    }

    override fun peekBytes(size: Int): List<Byte> {
        fillBuffer()
        return pendingQueue.peek(size).toList()
    }

    override val rawPort: Port get() {
        return port
    }

    /**
     * Both queues are emptied after the socket closes so bytes from this connection cannot surface
     * on a later read.
     */
    override fun close() {
        rawPort.close()
        receiveQueue.clear()
        pendingQueue.clear()
    }

    override fun sendControl(timeout: Int) {
        if (ifbdHe05) {

            val sw = Stopwatch()
            synchronized(sw) {
                if (!sw.isRunning) {
                    sw.start()
                }
            }

            val commandParser: EmulationCommandParser = EmulationDisabledParser(emulation)
            try {
                // The budget is timeout minus the time already elapsed; requestData is passed as
                // false.
                ResponseReader.awaitResponse(port, commandParser, timeout - sw.elapsedMillis().toInt(), requestData = false)
            } catch (ex: Exception) {
                val exception = StarIO10InUseException(StarIO10ErrorMessage.TheDeviceIsInUseByAnotherHost.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            automaticStatus = commandParser.status
        } else {
            controlWait(timeout)
        }
    }

    // Drains the port, then splits the received bytes into automatic status responses and payload data.
    private fun fillBuffer() {
        // Reads of up to 1024 bytes repeat until one returns nothing, so all bytes already
        // available are collected before parsing starts.
        while (true) {
            val received = port.readBytes(1024)
            if (received.isNotEmpty()) {
                receiveQueue.addAll(received)
            } else {

                val recvBuffer = arrayListOf<Byte>()
                // Walks a snapshot of receiveQueue one byte at a time, reparsing the growing
                // recvBuffer with a new parser each step; any state other than Success or Failure
                // leaves the bytes queued and appends the next one. Example: a 5-byte frame
                // followed by 2 bytes of the next gives Success at the fifth byte, and the 2 bytes
                // stay in receiveQueue for the next call.
                for (recvByte in receiveQueue.peekAll().toByteArray()) {
                    recvBuffer.add(recvByte)
                    val commandParser: EmulationCommandParser = EmulationEnabledParser(emulation)
                    val parseResponse = commandParser.parseResponse(recvBuffer, recvBuffer.size)
                    if (parseResponse.state == ParseState.Success) {

                        // On Success the parsed status replaces automaticStatus, and the parser's
                        // payload is queued for callers.
                        automaticStatus = commandParser.status
                        pendingQueue.addAll(commandParser.payload)

                        receiveQueue.discardRange(Range(0, recvBuffer.size))
                        recvBuffer.clear()
                    } else if (parseResponse.state == ParseState.Failure) {

                        // The failed bytes leave receiveQueue too, so its front stays at the
                        // start of recvBuffer.
                        receiveQueue.discardRange(Range(0, recvBuffer.size))
                        recvBuffer.clear()
                    }
                }
                break
            }
        }
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        if (ifbdHe05) {
            fillBuffer()
            return automaticStatus
        } else {
            val sw = Stopwatch()
            synchronized(sw) {
                if (!sw.isRunning) {
                    sw.start()
                }
            }

            // Bytes left on the port are dropped so they are not taken as the reply to this query.
            port.clearBuffer()

            val commandParser: EmulationCommandParser = EmulationEnabledParser(emulation)

            if (getStatusViaTcp9100) {
                commandParser.bytes = ControlCommands.SensorCommands.buildSensorQuery()
                ResponseReader.awaitResponse(port, commandParser, timeout - sw.elapsedMillis().toInt())
            } else {

                var sended = false

                // Retry the status request on port 9101 until the timeout has elapsed.
                while (true) {
                    try {
                        // Each attempt opens a new connection to port 9101 on the same host,
                        // carrying over printerInfo.
                        val statusPort = LanRawPort(port.identifier, port = 9101)
                        statusPort.printerInfo = port.printerInfo

                        statusPort.connect(timeout - sw.elapsedMillis().toInt())

                        commandParser.bytes = ControlCommands.BufferCommands.buildBufferPadding()

                        // Closed whether or not the status arrives, so a retry leaves no socket
                        // open.
                        try {
                            ResponseReader.awaitResponse(
                                statusPort,
                                commandParser,
                                timeout - sw.elapsedMillis().toInt()
                            )
                        } finally {
                            statusPort.close()
                        }

                        sended = true
                        break
                    } catch (ex: StarIO10Exception) {
                        if (timeout - sw.elapsedMillis().toInt() < 0) {
                            throw ex
                        } else {

                            Thread.sleep(100)
                        }
                    }
                }

                if (sended) {

                    // After the 9101 exchange succeeds, a single NULL byte goes out on the main
                    // port within the remaining budget.
                    port.writeBytes(listOf(ControlCode.NULL.value), timeout - sw.elapsedMillis().toInt())
                }
            }

            return commandParser.status
        }
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }
}
