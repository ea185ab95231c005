/*
 * Four constants name the link type used to reach a printer.
 */
package com.starmicronics.stario10

enum class InterfaceType {
    Lan,
    Bluetooth,
    BluetoothLE,
    Usb
}
