package com.starmicronics.stario10.internal.commandparser

internal data class MountedInterfaces constructor (
    var hasUsbB: Boolean = false,
    var hasUsbA_mfi: Boolean = false,
    var hasUsbA_aoa: Boolean = false,
    var hasUsbC: Boolean = false,
    var hasUsbC_mfi: Boolean = false,
    var hasUsbC_aoa: Boolean = false,
    var hasUsbC_cdc: Boolean = false,
    var hasBluetooth: Boolean = false,
    var hasBluetoothNoMfi: Boolean = false,
    var hasBle: Boolean = false,
    var hasEthernet: Boolean = false,
    var hasWirelessLan: Boolean = false
) {
    constructor(interfaceString: String) : this() {
        interfaceString.split(",").forEach {
            when (it) {
                "ETHERNET" -> hasEthernet = true
                "USB-A-AOA" -> hasUsbA_aoa = true
                "USB-C-AOA" -> hasUsbC_aoa = true
                "USB-C-CDC" -> hasUsbC_cdc = true
                "BT" -> hasBluetoothNoMfi = true
                "BLE" -> hasBle = true
                "BT-I" -> hasBluetooth = true
                "WLAN" -> hasWirelessLan = true
                "USB-A" -> hasUsbA_mfi = true
                "USB-B" -> hasUsbB = true
                "USB-C" -> hasUsbC = true
                "USB-C-I" -> hasUsbC_mfi = true
            }
        }
    }

    fun isNonDefault() = this != MountedInterfaces()

    fun hasAnyUsb() = hasUsbB || hasUsbA_aoa || hasUsbC || hasUsbC_aoa
}
