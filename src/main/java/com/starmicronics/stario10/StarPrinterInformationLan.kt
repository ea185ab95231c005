/*
 * Holds a printer's LAN IP address, MAC address and unique ID; all default to null.
 */
package com.starmicronics.stario10

class StarPrinterInformationLan {
    var ipAddress: String? = null
        internal set

    var macAddress: String? = null
        internal set

    var uniqueId: String? = null
        internal set

    override fun toString(): String {
        return "ipAddress : $ipAddress macAddress : $macAddress uniqueId : $uniqueId"
    }
}
