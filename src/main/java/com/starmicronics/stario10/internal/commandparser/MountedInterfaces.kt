/*
 * Holds one flag per interface a printer reports, all false by default, and can build itself from
 * the comma-separated interface string.
 */
package com.starmicronics.stario10.internal.commandparser

internal data class MountedInterfaces constructor (
    var usb: Boolean = false,
    var usbMfi: Boolean = false,
    var hasUsbA_aoa: Boolean = false,
    var usbCType: Boolean = false,
    var usbCMfi: Boolean = false,
    var hasUsbC_aoa: Boolean = false,
    var hasUsbC_cdc: Boolean = false,
    var bluetooth: Boolean = false,
    var bluetoothNonMfi: Boolean = false,
    var bluetoothLe: Boolean = false,
    var lan: Boolean = false,
    var wiFi: Boolean = false,
    var usbA: Boolean = false,
    var usbMicroB: Boolean = false,
    var lightning: Boolean = false
) {
    /**
     * Tokens are matched exactly, with no trimming. Unknown tokens are ignored and repeated tokens
     * are harmless. usbA, usbMicroB and lightning are never set here.
     */
    constructor(interfaceString: String) : this() {
        interfaceString.split(",").forEach {
            when (it) {
                "ETHERNET" -> lan = true
                "USB-A-AOA" -> hasUsbA_aoa = true
                "USB-C-AOA" -> hasUsbC_aoa = true
                "USB-C-CDC" -> hasUsbC_cdc = true
                "BT" -> bluetoothNonMfi = true
                "BLE" -> bluetoothLe = true
                "BT-I" -> bluetooth = true
                "WLAN" -> wiFi = true
                "USB-A" -> usbMfi = true
                "USB-B" -> usb = true
                "USB-C" -> usbCType = true
                "USB-C-I" -> usbCMfi = true
            }
        }
    }

    /**
     * This relies on data-class equality, so it is true as soon as any flag is set.
     */
    fun isNonDefault() = this != MountedInterfaces()

    /**
     * Only these four flags count. The MFi, CDC, usbA and usbMicroB flags do not.
     */
    fun hasAnyUsb() = usb || hasUsbA_aoa || usbCType || hasUsbC_aoa
}
