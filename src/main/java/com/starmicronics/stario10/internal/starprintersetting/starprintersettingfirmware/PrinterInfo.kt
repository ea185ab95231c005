/*
 * Holds printer model, connected interface, current and update versions and serial number, and
 * turns them into the map FirmwareUpdateLog nests under "printerInfo".
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

class PrinterInfo(
    val model: String,
    val connectedInterface: Int?,
    val currentVersion: String,
    val updateVersion: String,
    val productSerialNumber: String
) {
    fun toMap(): MutableMap<String, Any> {
        var map = mutableMapOf<String, Any>()
        map["model"] = model
        // A null interface leaves the key out entirely instead of storing null.
        connectedInterface?.let { map["connectedInterface"] = connectedInterface }
        map["currentVersion"] = this.currentVersion
        map["updateVersion"] = this.updateVersion
        map["productSerialNumber"] = this.productSerialNumber
        return map
    }
}
