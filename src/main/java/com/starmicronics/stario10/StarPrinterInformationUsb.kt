/*
 * Holds a USB port name and serial number; both are null until filled in.
 */
package com.starmicronics.stario10

class StarPrinterInformationUsb {
    var portName: String? = null
        internal set

    var usbSerialNumber: String? = null
        internal set

    override fun toString(): String {
        return "portName : $portName usbSerialNumber : $usbSerialNumber"
    }
}
