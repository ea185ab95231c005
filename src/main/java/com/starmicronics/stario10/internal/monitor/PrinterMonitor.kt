/*
 * Polls a printer port on a loop and fans each reading out to the attached status monitors. run
 * repeats pollStatus under the shared mutex, pausing 500 ms between polls, until the cancellation
 * token expires. Each poll fetches one status for all monitors, writes their combined request
 * bytes, then reads replies until each monitor has accepted them or the 10000 ms budget runs out.
 * Any exception is reported to every monitor and the listener, and then expireDeadline is called.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.Stopwatch
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PrinterMonitor(mutex: Mutex)
    : DeviceMonitor(mutex)
{
    override suspend fun run(cancellationToken: DeadlineTimer) {
        // With no port there is nothing to poll, so run logs an unexpected state and returns at
        // once.
        val port = printerPort
        if(port == null) {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                StarIO10ErrorMessage.unexpectedStateMessage()
            }
        } else {
            val timeout = 10000
            while (!cancellationToken.expired) {
                // The mutex is held only while polling, so other code sharing it can use the port
                // during the pause.
                mutex.withLock {
                    pollStatus(port, timeout)
                }

                delay(500)

                // Checked again after the pause so no new poll starts once the token has expired
                // while waiting.
                if (cancellationToken.expired) {
                    break
                }
            }
        }
    }

    override fun onStart() {
        start()
    }

    override fun onStop() {
        expireDeadline()
    }

    override fun prepare() {
    }

    /**
     * Only the monitors that are set are returned, so the list can be empty.
     */
    fun listeners(): List<StatusMonitor> {
        return listOfNotNull(
            printerMonitor,
            drawerMonitor,
            inputDeviceMonitor,
            displayMonitor
        )
    }

    /**
     * The timeout is one budget for the whole call: each port operation gets what is left of it.
     * For example, with 10000 ms and 2500 ms already used, getStatus is given 7500 ms.
     */
    fun pollStatus(port: PrinterPort, timeout: Int)
    {
        try {
            val stopwatch = Stopwatch()
            synchronized(stopwatch) {
                if(!stopwatch.running) {
                    stopwatch.start()
                }
            }

            // With no monitors attached the poll does nothing, not even clearing the buffer.
            val listeners = listeners()
            if(listeners.isEmpty()) {
                return
            }

            val rawBytes = mutableListOf<Byte>()
            var connected = false
            for(listener in listeners) {
                // The status is fetched if any single monitor reports it is connected.
                connected = connected or listener.isConnected
                // Request bytes of all monitors are joined in list order and sent as one write.
                rawBytes += listener.rawBytes
            }


            if(connected) {
                val status = port.getStatus(timeout - stopwatch.elapsedMillis().toInt())
                for (listener in listeners) {
                    // Stops handing out the status as soon as the monitor is stopped or timed out,
                    // so later monitors in the list may miss this reading.
                    if(isRunning && !isTimedOut) {
                        listener.onStatus(status)
                    } else {
                        return
                    }
                }
            } else {
                port.clearBuffer()
            }

            if(rawBytes.isNotEmpty()) {
                port.writeBytes(rawBytes, timeout - stopwatch.elapsedMillis().toInt())

                val response = mutableListOf<Byte>()
                var listenersNotResponded = mutableListOf<StatusMonitor>()
                listenersNotResponded.addAll(listeners)
                // Read until every listener has accepted the accumulated response or the timeout elapses
                do {
                    // Each chunk is added to one growing buffer, and every waiting monitor sees
                    // the whole buffer each pass, not just the new bytes.
                    val bytesRead = port.readBytes(1024)
                    response += bytesRead

                    // A copy is iterated so monitors can be removed from the waiting list inside
                    // the loop.
                    for (listener in listenersNotResponded.toTypedArray()) {
                        if(isRunning && !isTimedOut) {
                            if (listener.handleResponse(response)) {
                                listenersNotResponded.remove(listener)
                            }
                        } else {
                            return
                        }
                    }
                } while(listenersNotResponded.isNotEmpty() && timeout >= stopwatch.elapsedMillis())
            }
        } catch (e: Exception) {
            // Errors from the library pass through unchanged; anything else is logged and replaced
            // with an unknown-state exception.
            val exception = if (e is StarIO10Exception) {
                e
            } else {
                val unknownException = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) {
                    Logger.formatError(unknownException)
                }
                unknownException
            }
            printerMonitor?.onError(exception)
            drawerMonitor?.onError(exception)
            inputDeviceMonitor?.onError(exception)
            displayMonitor?.onError(exception)
            listener?.onCommunicationError(exception)

            // After an error the monitor calls expireDeadline, as onStop does.
            expireDeadline()
        }
    }
}
