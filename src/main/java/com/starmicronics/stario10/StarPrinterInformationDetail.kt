/*
 * Groups the LAN, Bluetooth, Bluetooth LE and USB views that StarPrinterInformation.detail fills
 * in. Each group starts as an empty instance, so a caller never gets a null group, only null
 * fields inside one.
 */
package com.starmicronics.stario10

class StarPrinterInformationDetail {
    var lan: StarPrinterInformationLan = StarPrinterInformationLan()
        internal set

    var bluetooth: StarPrinterInformationBluetooth = StarPrinterInformationBluetooth()
        internal set

    var bluetoothLE: StarPrinterInformationBluetoothLE = StarPrinterInformationBluetoothLE()
        internal set

    var usb: StarPrinterInformationUsb = StarPrinterInformationUsb()
        internal set

    override fun toString(): String {
        return "lan : [ $lan ] bluetooth : [ $bluetooth ] bluetoothLE : [ $bluetoothLE ] usb : [ $usb ]"
    }
}
