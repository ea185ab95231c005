/*
 * Holds a printer's Bluetooth LE address, device name and signal strength (rssi); all default to
 * null.
 */
package com.starmicronics.stario10

class StarPrinterInformationBluetoothLE {
    var address: String? = null
        internal set

    var deviceName: String? = null
        internal set

    var rssi: Int? = null
        internal set

    override fun toString(): String {
        return "address : $address deviceName : $deviceName rssi : $rssi"
    }
}
