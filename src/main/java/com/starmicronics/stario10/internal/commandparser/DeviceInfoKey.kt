/*
 * Names the device details that DeviceInfoParser can extract from responses.
 */
package com.starmicronics.stario10.internal.commandparser

internal enum class DeviceInfoKey {
    BluetoothAddress, MacAddress, WLANMacAddress, UsbSerialNumber, ProductSerialNumber, BluetoothLEAddress;
}
