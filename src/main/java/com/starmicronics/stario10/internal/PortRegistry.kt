/*
 * Opens raw device ports and keeps a process-wide list of open ports, so a second open of the same
 * device is refused with StarIO10InUseException. openPort prepares the port on a background
 * coroutine and registers it under portLock. It then connects on the calling thread, which blocks
 * by polling until the coroutine ends. Ports leave the list through unregisterPort, which is
 * called directly, from both close methods, or when connect fails.
 */
package com.starmicronics.stario10.internal

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.rawport.PortFactory
import com.starmicronics.stario10.internal.rawport.TargetType
import com.starmicronics.stario10.internal.settingdeviceport.SettingPort
import com.starmicronics.stario10.internal.util.Stopwatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class PortRegistry {
    companion object PortManager {
        /**
         * Entries are matched by isSameDevice when checking use, but are removed by equality with
         * the instance that was added.
         */
        private val openPorts = mutableListOf<Port>()
        private val portLock = ReentrantLock()

        /**
         * The check takes no lock itself; openPort calls it while holding portLock so that the
         * check and the add happen as one step.
         */
        fun isInUse(port: Port): Boolean {
            return openPorts.any { openPort -> openPort.isSameDevice(port) }
        }

        fun openPort(
            interfaceType: InterfaceType,
            identifier: String,
            timeout: Int,
            context: Context,
            targetType: TargetType = TargetType.Print,
            subIdentifiers: List<String>? = null,
        ): Port {
            // LAN timeouts are raised to at least 1000 ms: a timeout of 500 becomes 1000 on LAN
            // but stays 500 on other interfaces.
            val actualTimeout = if (interfaceType == InterfaceType.Lan)
                timeout.coerceAtLeast(1000)
            else
                timeout
            // prepare and connect share one budget, and each receives actualTimeout minus the
            // stopwatch's elapsedMillis; with 1000 and 300 already spent, the next call gets 700.
            val stopwatch = Stopwatch()
            synchronized(stopwatch) { if (!stopwatch.isRunning) stopwatch.start() }

            val port = PortFactory.create(interfaceType, identifier, context, targetType, subIdentifiers)
            var errorToThrow: Exception? = null
            // A SupervisorJob does not complete by itself, so every exit path of the coroutine
            // calls job.complete(). That takes the job out of the active state and ends the
            // polling loop below.
            val job = SupervisorJob()
            val scope = CoroutineScope(Dispatchers.Default + job)
            scope.launch {
                try {
                    port.prepare(actualTimeout - stopwatch.elapsedMillis().toInt())
                } catch (e: Exception) {
                    errorToThrow = e
                    job.complete()
                    return@launch
                }

                try {
                    portLock.lock()

                    // A device that is already listed is rejected and the new port is not added,
                    // so the earlier holder keeps it.
                    if (isInUse(port)) {
                        val exception = StarIO10InUseException(
                            StarIO10ErrorMessage.TheDeviceIsInUseByAnotherProcess.message
                        )
                        Logger.createLogger(this).logLazy(LogLevel.Info) {
                            Logger.formatError(exception)
                        }
                        errorToThrow = exception
                    } else {
                        openPorts.add(port)
                    }
                } catch (e: Exception) {
                    errorToThrow = e
                    job.complete()
                    return@launch
                } finally {
                    portLock.unlock()
                }
                job.complete()
            }
            // Wait until the preparation coroutine has finished
            while (job.isActive) {
                Thread.sleep(10)
            }
            // Errors from prepare or from the in-use check surface here, before connect is
            // attempted.
            errorToThrow?.let { throw it }
            try {
                port.connect(actualTimeout - stopwatch.elapsedMillis().toInt())
                return port
            } catch (e: Exception) {
                // The port was added during preparation, so it must be removed again or the device
                // would stay marked as in use.
                unregisterPort(port)
                throw e
            }
        }

        fun closePrinterPort(port: PrinterPort) {
            unregisterPort(port.rawPort)
        }

        fun closeSettingDevicePort(port: SettingPort) {
            unregisterPort(port.rawPort)
        }

        fun unregisterPort(port: Port) {
            portLock.withLock {
                openPorts.remove(port)
            }
        }
    }
}
