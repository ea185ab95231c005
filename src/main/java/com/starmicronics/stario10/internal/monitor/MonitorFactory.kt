/*
 * Creates the monitor for each kind of delegate, returning null when no delegate is given. Input
 * device and display monitors also need a printer model that supports them, checked via the
 * printerspec extensions. Results are typed as StatusMonitor?, so DeviceMonitor casts them back to
 * the concrete class.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerspec.isDisplaySupported
import com.starmicronics.stario10.internal.printerspec.isInputDeviceSupported

internal class MonitorFactory {
    companion object {
        /**
         * Printer and drawer monitors depend only on the delegate being present.
         */
        fun createPrinterMonitor(delegate: PrinterDelegate?): StatusMonitor? {
            return if (delegate != null) {
                PrinterStatusListener(delegate)
            } else {
                null
            }
        }
        fun createDrawerMonitor(delegate: DrawerDelegate?): StatusMonitor? {
            return if (delegate != null) {
                DrawerMonitor(delegate)
            } else {
                null
            }
        }
        fun createInputDeviceMonitor(delegate: InputDeviceDelegate?, model: StarPrinterModel): StatusMonitor? {
            // Returns null if either the delegate is missing or the model lacks input device
            // support.
            return if (delegate != null && model.isInputDeviceSupported()) {
                InputDeviceMonitor(delegate)
            } else {
                null
            }
        }
        fun createDisplayMonitor(delegate: DisplayDelegate?, model: StarPrinterModel): StatusMonitor? {
            // Returns null if either the delegate is missing or the model lacks display support.
            return if (delegate != null && model.isDisplaySupported()) {
                DisplayMonitor(delegate)
            } else {
                null
            }
        }
    }
}
