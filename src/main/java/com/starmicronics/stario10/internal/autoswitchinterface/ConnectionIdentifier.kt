/*
 * Holds the addresses one printer reports on its different connections, plus an optional specified
 * identifier, and decides whether two such records describe the same printer. Every comparison
 * goes through the companion's matches, which refuses nulls and the UNAVAILABLE_FORMAT sentinel,
 * so a field the printer could not report never links two records.
 */
package com.starmicronics.stario10.internal.autoswitchinterface

import com.starmicronics.stario10.internal.util.TextUtils

internal class ConnectionIdentifier {
    private var macAddress: String? = null
    private var wlanMacAddress: String? = null
    private var bluetoothAddress: String? = null
    private var bluetoothLEAddress: String? = null
    private var usbSerialNumber: String? = null
    private var specifiedIdentifier: String? = null

    fun setBluetoothAddress(address: String?) {
        bluetoothAddress = address
    }

    fun getBluetoothAddress(): String? = bluetoothAddress

    fun setMacAddress(address: String?) {
        macAddress = address
    }

    fun setSpecifiedIdentifier(identifier: String?) {
        specifiedIdentifier = identifier
    }

    fun getSpecifiedIdentifier(): String? = specifiedIdentifier

    fun setWlanMacAddress(address: String?) {
        wlanMacAddress = address
    }

    fun getWlanMacAddress(): String? = wlanMacAddress

    /**
     * Only the four address fields pass through TextUtils.normalizeMacAddress. The USB serial
     * number and specified identifier keep their exact text, and null fields stay null.
     */
    fun normalizeAddresses() {
        macAddress?.let { macAddress = TextUtils.normalizeMacAddress(it) }
        wlanMacAddress?.let { wlanMacAddress = TextUtils.normalizeMacAddress(it) }
        bluetoothAddress?.let { bluetoothAddress = TextUtils.normalizeMacAddress(it) }
        bluetoothLEAddress?.let { bluetoothLEAddress = TextUtils.normalizeMacAddress(it) }
    }

    /**
     * The sentinel counts as present here, so a record filled with UNAVAILABLE_FORMAT passes this
     * check even though matches ignores those fields.
     */
    fun hasAllFields(): Boolean =
        specifiedIdentifier != null &&
            macAddress != null &&
            wlanMacAddress != null &&
            bluetoothAddress != null &&
            bluetoothLEAddress != null &&
            usbSerialNumber != null

    fun setBluetoothLEAddress(address: String?) {
        bluetoothLEAddress = address
    }

    fun getBluetoothLEAddress(): String? = bluetoothLEAddress

    fun getMacAddress(): String? = macAddress

    fun setUsbSerialNumber(serialNumber: String?) {
        usbSerialNumber = serialNumber
    }

    fun getUsbSerialNumber(): String? = usbSerialNumber

    fun matchesSpecifiedIdentifier(other: ConnectionIdentifier): Boolean =
        matches(specifiedIdentifier, other.specifiedIdentifier)

    /**
     * Uses the non-short-circuit or, so all five pairs are compared. One equal pair is enough:
     * equal WLAN addresses return true even when the MAC addresses differ.
     */
    fun matchesAnyAddress(other: ConnectionIdentifier): Boolean =
        matches(macAddress, other.macAddress) or
            matches(wlanMacAddress, other.wlanMacAddress) or
            matches(bluetoothAddress, other.bluetoothAddress) or
            matches(bluetoothLEAddress, other.bluetoothLEAddress) or
            matches(usbSerialNumber, other.usbSerialNumber)

    companion object {
        const val UNAVAILABLE_FORMAT = "Unavailable__DefinedByStar"

        // Both sides must be non-null, equal and not the sentinel. Two nulls give false, and two
        // UNAVAILABLE_FORMAT values give false as well.
        fun matches(left: String?, right: String?): Boolean =
            left != null && right != null && left == right && left != UNAVAILABLE_FORMAT && right != UNAVAILABLE_FORMAT
    }
}
