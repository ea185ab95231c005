/*
 * Collects printers reported by a subclass's discover method, drops repeats, and forwards each
 * accepted result and the end of discovery to the user callback on the main thread. startDiscovery
 * starts the AsyncWorker, and stopDiscovery expires its deadline. prepare checks availability and
 * clears earlier results, and run wraps discover with a filtering callback. Found printers are
 * kept in a buffer. That buffer is guarded by a lock that stopDiscovery also holds while expiring
 * the deadline, so a found-printer check never overlaps a stop.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.AsyncWorker
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.DeadlineTimer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal abstract class BaseDeviceDiscoveryManager(protected val context: Context) :
    AsyncWorker(), StarDeviceDiscoveryManager {
    companion object {
        /**
         * True only when the identifier equals FIRST_FOUND_DEVICE; a null identifier is compared
         * as an empty string, so it matches only if that constant is empty.
         */
        fun isFirstFoundDeviceIdentifier(identifier: String?): Boolean {
            return StarConnectionSettings.FIRST_FOUND_DEVICE.compareTo(identifier ?: "") == 0
        }
    }

    override var callback: StarDeviceDiscoveryManager.Callback? = null
    /**
     * There is no separate stored value; reads and writes go straight to the worker's delayMillis.
     */
    override var discoveryTime: Int
        get() = delayMillis
        set(value) {
            delayMillis = value
        }
    override var isEnabledFindSameDevice: Boolean = false

    // 排他制御用オブジェクト
    private val foundPrintersLock: Any = Any()

    private val foundPrinters = BoundedBuffer<StarPrinter>()

    val printers: Collection<StarPrinter>
        get() = foundPrinters.peekAll()

    abstract suspend fun discover(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: DeadlineTimer)
    abstract fun checkAvailability()

    override suspend fun run(cancellationToken: DeadlineTimer) {
        return this.discover(
            object : StarDeviceDiscoveryManager.Callback {
                override fun onDiscoveryFinished() {
                    scope.launch {
                        withContext(Dispatchers.Main) {
                            notifyDiscoveryFinished()
                        }
                    }
                }

                override fun onPrinterFound(printer: StarPrinter) {
                    synchronized(foundPrintersLock) {
                        val alreadyFound = containsPrinter(printer)
                        // With isEnabledFindSameDevice false, any printer whose identifier was
                        // already seen is dropped. With it true, repeats are dropped only for
                        // Bluetooth and USB. A repeated printer on any other interface is reported
                        // again but not added to the buffer a second time.
                        val shouldExclude = alreadyFound && !isEnabledFindSameDevice
                        val shouldFilter = alreadyFound && isEnabledFindSameDevice &&
                                printer.connectionSettings.interfaceType in arrayOf(
                            InterfaceType.Bluetooth,
                            InterfaceType.Usb
                        )

                        // 既に見つけたプリンターを除外する or isEnabledFindSameDevice=trueでBluetoothまたはUSBの場合とりあえず既に見つけているプリンターを除外しように。
                        if (
                            shouldExclude ||
                            shouldFilter ||
                            cancellationToken.expired
                        ) {
                            // Results arriving after the deadline has expired are dropped too;
                            // because synchronized is inline, this return leaves onPrinterFound
                            // itself.
                            return
                        }

                        // リストになければ設定する
                        if (!alreadyFound) {
                            foundPrinters.addAll(listOf(printer))
                        }

                        // The user callback runs later on the main thread, never while foundPrintersLock is
                        // held.
                        scope.launch {
                            withContext(Dispatchers.Main) {
                                notifyPrinterFound(printer)
                            }
                        }
                    }
                }
            },
            cancellationToken
        )
    }

    /**
     * Matches on connection identifier alone, scanning every buffered printer, so two entries with
     * the same identifier count as the same device whatever their other details.
     */
    protected fun containsPrinter(printer: StarPrinter): Boolean {
        return this.foundPrinters.peekAll().any {
            it.connectionSettings.identifier == printer.connectionSettings.identifier
        }
    }

    /**
     * The log message is built lazily and only when a callback is set; the callback call itself is
     * skipped when it is null.
     */
    protected fun notifyPrinterFound(printer: StarPrinter) {
        if (callback != null) {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters(printer)
            }
        }
        this.callback?.onPrinterFound(printer)
    }

    protected fun notifyDiscoveryFinished() {
        if (callback != null) {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
        }
        this.callback?.onDiscoveryFinished()
    }

    override fun startDiscovery() {
        Logger.createLogger(this)
            .logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
        super.start()
    }

    override fun stopDiscovery() {
        Logger.createLogger(this)
            .logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
        // Holding the same lock as onPrinterFound makes the expiry land before or after a whole
        // found-printer check, never in the middle of one, so no printer is accepted once the stop
        // completes.
        synchronized(foundPrintersLock) {
            super.expireDeadline()
        }
    }

    override fun prepare() {
        checkAvailability()
        // Clearing here lets a new discovery report printers that an earlier run already found.
        foundPrinters.clear()
    }
}
