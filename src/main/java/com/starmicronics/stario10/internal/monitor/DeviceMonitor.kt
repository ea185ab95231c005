/*
 * Holds the delegates an app registers and keeps one status monitor per delegate, built by
 * MonitorFactory. Setting any delegate immediately rebuilds its monitor. Setting printerModel
 * rebuilds all four, because the input device and display monitors exist only for models that
 * support them. Factory failures are logged and rethrown as StarIO10UnknownException. The start,
 * stop, prepare and run hooks are empty here, for subclasses to fill in.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.AsyncWorker
import com.starmicronics.stario10.internal.util.DeadlineTimer
import kotlinx.coroutines.sync.Mutex

/**
 * Each monitor field is null unless its delegate is set and, for input device and display, the
 * current model supports it.
 */
internal open class DeviceMonitor(val mutex: Mutex) : AsyncWorker() {
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            // The delegate is stored before the monitor is built, so it stays set even if building
            // the monitor throws.
            field = value
            try {
                // A null delegate makes the factory return null, and the safe cast then leaves the
                // monitor null.
                printerMonitor = MonitorFactory.createPrinterMonitor(value) as? PrinterStatusListener
            } catch (cause: Exception) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }
    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            try {
                drawerMonitor = MonitorFactory.createDrawerMonitor(value) as? DrawerMonitor
            } catch (cause: Exception) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }
    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            try {
                // Uses the printerModel current at this moment, so an unsupported model yields a
                // null monitor until the model is set again.
                inputDeviceMonitor = MonitorFactory.createInputDeviceMonitor(value, printerModel) as? InputDeviceMonitor
            } catch (cause: Exception) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }
    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            try {
                displayMonitor = MonitorFactory.createDisplayMonitor(value, printerModel) as? DisplayMonitor
            } catch (cause: Exception) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }

    var printerMonitor: PrinterStatusListener? = null
    var drawerMonitor: DrawerMonitor? = null
    var inputDeviceMonitor: InputDeviceMonitor? = null
    var displayMonitor: DisplayMonitor? = null

    var printerPort: PrinterPort? = null
    var listener: MonitorErrorHandler? = null
    /**
     * Starts as Unknown. Assigning it replaces every monitor with a new instance, so parser state
     * held by the old monitors is discarded.
     */
    var printerModel = StarPrinterModel.Unknown
        set(value) {
            field = value

            // Input device and display monitors depend on the model, so rebuild all of them
            try {
                // The printer and drawer monitors don't depend on the model, but they are
                // recreated here too.
                printerMonitor = MonitorFactory.createPrinterMonitor(printerDelegate) as? PrinterStatusListener
                drawerMonitor = MonitorFactory.createDrawerMonitor(drawerDelegate) as? DrawerMonitor
                inputDeviceMonitor = MonitorFactory.createInputDeviceMonitor(inputDeviceDelegate, value) as? InputDeviceMonitor
                displayMonitor = MonitorFactory.createDisplayMonitor(displayDelegate, value) as? DisplayMonitor
            } catch (cause: Exception) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }

    open fun onStart() {
    }

    open fun onStop() {
    }

    override fun prepare() {
    }

    override suspend fun run(cancellationToken: DeadlineTimer) {
    }

    /**
     * Clears all four delegates first, so any kind missing from the list ends up null rather than
     * keeping an older value.
     */
    fun setDelegates(delegates: List<Any>) {
        printerDelegate = null
        drawerDelegate = null
        displayDelegate = null
        inputDeviceDelegate = null

        // Each assignment goes through the property setter and rebuilds that monitor. If two items
        // share a kind, the last one wins. Items matching none of the four interfaces are ignored.
        delegates.forEach {
            // An object implementing several delegate interfaces is assigned only to the first
            // match, in the order printer, drawer, display, input device.
            if (it is PrinterDelegate) {
                printerDelegate = it
            } else if (it is DrawerDelegate) {
                drawerDelegate = it
            } else if (it is DisplayDelegate) {
                displayDelegate = it
            } else if (it is InputDeviceDelegate) {
                inputDeviceDelegate = it
            }
        }
    }
}
