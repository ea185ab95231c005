/*
 * Runs several discovery managers as one and forwards every printer they find to a single
 * callback. discover first starts each child, retrying failed starts every 10 ms until all have
 * started or the deadline passes. It then waits until every started child reports
 * onDiscoveryFinished, stopping them once on expiry. The started list is shared with the
 * children's finish callbacks and guarded by lock.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManager.Callback
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.internal.util.DeadlineTimer
import kotlinx.coroutines.delay

internal class MultiDiscoveryManager(
    private val managers: List<StarDeviceDiscoveryManager>,
    context: Context
) : BaseDeviceDiscoveryManager(context) {
    private val lock = Any()

    /**
     * Children that are not BaseDeviceDiscoveryManager are skipped, and the first child that
     * throws ends the check with its exception.
     */
    override fun checkAvailability() {
        managers.forEach { manager ->
            if (manager is BaseDeviceDiscoveryManager) {
                manager.checkAvailability()
            }
        }
    }

    override suspend fun discover(callback: Callback, cancellationToken: DeadlineTimer) {
        var toBeStarted = managers.toMutableList()

        val started = mutableListOf<StarDeviceDiscoveryManager>()
        while (!cancellationToken.expired) {
            // A copy is iterated because a successful start removes the manager from toBeStarted.
            val snapshot = toBeStarted.toList()
            snapshot.forEach { mgr ->
                mgr.callback = object : Callback {
                    override fun onDiscoveryFinished() {
                        synchronized(lock) {
                            started.remove(mgr)
                        }
                    }

                    override fun onPrinterFound(printer: StarPrinter) {
                        callback.onPrinterFound(printer)
                    }
                }
                // Settings are copied on each attempt so every child runs with the parent's time
                // limit and duplicate setting.
                mgr.discoveryTime = this.discoveryTime
                mgr.isEnabledFindSameDevice = this.isEnabledFindSameDevice

                // Starting and adding under the lock means a child that finishes at once cannot
                // remove itself before it is added; otherwise it would stay in started with no
                // finish callback left to remove it.
                synchronized(lock) {
                    try {
                        mgr.startDiscovery()
                        started.add(mgr)
                        toBeStarted.remove(mgr)
                    } catch (e: Exception) {
                        // a manager that fails to start is retried on the next pass
                    }
                }
            }
            if (toBeStarted.isEmpty()) break
            delay(10)
        }

        var stopped = false
        // Managers that never started are neither waited for nor stopped. On expiry stopDiscovery
        // is called once for each started child, and polling goes on until their finish callbacks
        // empty the list.
        while (!started.isEmpty()) {
            if (cancellationToken.expired && !stopped) {
                synchronized(lock) {
                    started.forEach { it.stopDiscovery() }
                    stopped = true
                }
            }
            delay(10)
        }

        callback.onDiscoveryFinished()
    }

}
