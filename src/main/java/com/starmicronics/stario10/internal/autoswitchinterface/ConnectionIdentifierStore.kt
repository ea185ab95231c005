/*
 * Keeps a list of printer connection identifiers in a JSON file under the app's storage directory
 * and looks entries up in it. queryIdentifier reads device info from an open port into a
 * ConnectionIdentifier. saveIdentifier and findIdentifier each start by reloading the whole file
 * through loadIdentifiers, and saveIdentifier then rewrites the whole file through
 * writeIdentifiers. File and parse failures are swallowed, so a missing or unreadable file behaves
 * like an empty list.
 */
package com.starmicronics.stario10.internal.autoswitchinterface

import android.content.Context
import com.starmicronics.stario10.internal.commandparser.DeviceInfoKey
import com.starmicronics.stario10.internal.commandparser.DeviceInfoParser
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter
import com.starmicronics.stario10.internal.util.AppStorage
import com.starmicronics.stario10.internal.util.ResponseReader
import java.io.File
import java.io.FileOutputStream

internal class ConnectionIdentifierStore {
    companion object ConnectionIdentifierFileAccess {
        const val CONNECTION_IDENTIFIER_FILE = "connection_identifier.json"
        const val SPECIFIED_IDENTIFIER_KEY = "specified_identifier"
        const val MAC_ADDRESS_KEY = "mac_address"
        const val WLAN_MAC_ADDRESS_KEY = "wlan_mac_address"
        const val BLUETOOTH_ADDRESS_KEY = "bluetooth_address"
        const val BLUETOOTH_LE_ADDRESS_KEY = "bluetooth_le_address"
        const val USB_SERIAL_NUMBER_KEY = "usb_serial_number"

        /**
         * Waits through ResponseReader.awaitResponse with the given timeout, then reads five
         * values, and each one the parser lacks becomes UNAVAILABLE_FORMAT. The result has all
         * five address fields, so it survives loadIdentifiers' filter once saved. Its specified
         * identifier stays null, so matchesSpecifiedIdentifier on it is false until a caller sets
         * one.
         */
        fun queryIdentifier(port: PrinterPort, responseWaitTimeoutMillis: Int): ConnectionIdentifier {
            val parser = DeviceInfoParser()
            ResponseReader.awaitResponse(port, parser, responseWaitTimeoutMillis)
            val macAddress = parser.getParsedValue(DeviceInfoKey.MacAddress) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            val wlanMacAddress = parser.getParsedValue(DeviceInfoKey.WLANMacAddress) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            val bluetoothAddress = parser.getParsedValue(DeviceInfoKey.BluetoothAddress) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            val usbSerial = parser.getParsedValue(DeviceInfoKey.UsbSerialNumber) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            val bluetoothLE = parser.getParsedValue(DeviceInfoKey.BluetoothLEAddress) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            return ConnectionIdentifier().apply {
                setMacAddress(macAddress)
                setWlanMacAddress(wlanMacAddress)
                setBluetoothAddress(bluetoothAddress)
                setUsbSerialNumber(usbSerial)
                setBluetoothLEAddress(bluetoothLE)
            }
        }

        /**
         * The first stored entry with the same specified identifier is replaced first; failing
         * that, the first entry sharing any address is replaced; otherwise the record is appended.
         * The new object replaces the old one whole, so fields only the old entry had are dropped,
         * and later entries that also match stay in place. Example: with stored A having mac m1
         * and B having wlan w2, a new record with mac m1 and wlan w2 but no specified identifier
         * replaces A only.
         */
        fun saveIdentifier(information: ConnectionIdentifier, context: Context) {
            val identifiers = loadIdentifiers(context).toMutableList()
            var isUpdated = false

            for (i in identifiers.indices) {
                if (information.matchesSpecifiedIdentifier(identifiers[i])) {
                    identifiers[i] = information
                    isUpdated = true
                    break
                }
            }

            if (!isUpdated) {
                for (i in identifiers.indices) {
                    if (information.matchesAnyAddress(identifiers[i])) {
                        identifiers[i] = information
                        isUpdated = true
                        break
                    }
                }
            }

            if (!isUpdated) {
                identifiers.add(information)
            }

            writeIdentifiers(identifiers, context)
        }

        /**
         * An address match is returned at once only when hasAllFields holds, which also requires a
         * specified identifier. Otherwise a specified-identifier match replaces it; if none
         * exists, the earlier address match, possibly null, is kept. Example: a stored entry
         * sharing a MAC but lacking a specified identifier, looked up with a record that has none
         * either, is returned after fillMissingFields.
         */
        fun findIdentifier(information: ConnectionIdentifier, context: Context): ConnectionIdentifier? {
            val identifiers = loadIdentifiers(context)
            var match: ConnectionIdentifier? = null

            for (identifier in identifiers) {
                if (information.matchesAnyAddress(identifier)) {
                    match = identifier
                    break
                }
            }

            if (match != null && match.hasAllFields()) {
                return match
            }

            // An incomplete address match is replaced by a specified-identifier match when one exists
            for (identifier in identifiers) {
                if (information.matchesSpecifiedIdentifier(identifier)) {
                    match = identifier
                    break
                }
            }

            if (match != null) {
                match = fillMissingFields(match)
            }

            return match
        }

        /**
         * Returns an empty list when the storage directory is unavailable, the file is missing or
         * the top level is not a JSON array. Non-object entries, non-string keys or values, and
         * unknown keys are skipped. An exception stops parsing and returns whatever entries were
         * collected so far.
         */
        fun loadIdentifiers(context: Context): List<ConnectionIdentifier> {
            val result = mutableListOf<ConnectionIdentifier>()
            val file = getIdentifierFile(context) ?: return result
            if (!file.exists()) {
                return result
            }

            try {
                val jsonString = file.readText(Charsets.UTF_8)
                val parsed = JsonParser().parseValue(jsonString)

                if (parsed !is List<*>) {
                    return result
                }

                for (entryValue in parsed) {
                    val entry = entryValue as? Map<*, *> ?: continue
                    val identifier = ConnectionIdentifier()

                    for ((keyValue, propertyValue) in entry) {
                        val key = keyValue as? String ?: continue
                        val value = propertyValue as? String ?: continue
                        when (key) {
                            SPECIFIED_IDENTIFIER_KEY -> identifier.setSpecifiedIdentifier(value)
                            MAC_ADDRESS_KEY -> identifier.setMacAddress(value)
                            WLAN_MAC_ADDRESS_KEY -> identifier.setWlanMacAddress(value)
                            BLUETOOTH_ADDRESS_KEY -> identifier.setBluetoothAddress(value)
                            BLUETOOTH_LE_ADDRESS_KEY -> identifier.setBluetoothLEAddress(value)
                            USB_SERIAL_NUMBER_KEY -> identifier.setUsbSerialNumber(value)
                        }
                    }

                    // An entry is kept only with all five address fields; the specified identifier
                    // may be absent.
                    if (
                        identifier.getMacAddress() != null &&
                        identifier.getWlanMacAddress() != null &&
                        identifier.getBluetoothAddress() != null &&
                        identifier.getBluetoothLEAddress() != null &&
                        identifier.getUsbSerialNumber() != null
                    ) {
                        result.add(identifier)
                    }
                }
            } catch (_: Exception) {
            }

            return result
        }

        /**
         * Mutates and returns the same instance, replacing each null address field with
         * UNAVAILABLE_FORMAT and leaving the specified identifier null. Entries from
         * loadIdentifiers already have every address field, so for them this changes nothing.
         */
        fun fillMissingFields(information: ConnectionIdentifier): ConnectionIdentifier {
            if (information.getMacAddress() == null) {
                information.setMacAddress(ConnectionIdentifier.UNAVAILABLE_FORMAT)
            }
            if (information.getWlanMacAddress() == null) {
                information.setWlanMacAddress(ConnectionIdentifier.UNAVAILABLE_FORMAT)
            }
            if (information.getBluetoothAddress() == null) {
                information.setBluetoothAddress(ConnectionIdentifier.UNAVAILABLE_FORMAT)
            }
            if (information.getBluetoothLEAddress() == null) {
                information.setBluetoothLEAddress(ConnectionIdentifier.UNAVAILABLE_FORMAT)
            }
            if (information.getUsbSerialNumber() == null) {
                information.setUsbSerialNumber(ConnectionIdentifier.UNAVAILABLE_FORMAT)
            }
            return information
        }

        fun writeIdentifiers(identifiers: List<ConnectionIdentifier>, context: Context) {
            val jsonWriter = JsonWriter()
            val items = mutableListOf<Map<String, String>>()

            for (identifier in identifiers) {
                // Null fields are left out of the object rather than written out.
                val item = mutableMapOf<String, String>()

                identifier.getSpecifiedIdentifier()?.let { item[SPECIFIED_IDENTIFIER_KEY] = it }
                identifier.getMacAddress()?.let { item[MAC_ADDRESS_KEY] = it }
                identifier.getWlanMacAddress()?.let { item[WLAN_MAC_ADDRESS_KEY] = it }
                identifier.getBluetoothAddress()?.let { item[BLUETOOTH_ADDRESS_KEY] = it }
                identifier.getBluetoothLEAddress()?.let { item[BLUETOOTH_LE_ADDRESS_KEY] = it }
                identifier.getUsbSerialNumber()?.let { item[USB_SERIAL_NUMBER_KEY] = it }
                items.add(item)
            }

            val json = jsonWriter.serializeArray(items, 0)
            try {
                val file = getIdentifierFile(context)
                if (file != null) {
                    // FileOutputStream overwrites the file, so the list passed in becomes the
                    // entire stored content. A null file writes nothing, and write errors are
                    // swallowed without any report.
                    FileOutputStream(file).use { stream ->
                        stream.write(json.toByteArray(Charsets.UTF_8))
                    }
                }
            } catch (_: Exception) {
            }
        }

        fun getIdentifierFile(context: Context): File? {
            // Any exception from AppStorage.getStorageDirectory becomes null, which callers treat
            // as no file: loading yields an empty list and writing does nothing.
            return try {
                File(AppStorage.getStorageDirectory(context), CONNECTION_IDENTIFIER_FILE)
            } catch (_: Exception) {
                null
            }
        }
    }
}
