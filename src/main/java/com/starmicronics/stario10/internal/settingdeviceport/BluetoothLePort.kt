/*
 * Wraps a BluetoothLeRawPort as a setting port and exposes it with its concrete type through
 * rawPort and bluetoothLePort; cancel does nothing.
 */
package com.starmicronics.stario10.internal.settingdeviceport

import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort

/**
 * Setting port over Bluetooth LE.
 */
internal class BluetoothLePort(private val bluetoothPort: BluetoothLeRawPort): AbstractDevicePort(bluetoothPort) {
    override val rawPort: BluetoothLeRawPort
        get() = bluetoothPort

    override fun cancel(timeout: Int) {
    }

    val bluetoothLePort: BluetoothLeRawPort
        get() = bluetoothPort
}
