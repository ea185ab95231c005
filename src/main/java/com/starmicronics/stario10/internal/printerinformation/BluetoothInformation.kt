/*
 * Holds one Android BluetoothDevice in a data class, so equality follows that device.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.bluetooth.BluetoothDevice

internal data class BluetoothInformation(
    val device: BluetoothDevice
)
