/*
 * Keeps a list of BluetoothLEInformation entries, keyed by address, as one JSON file in the app's
 * storage directory. Saving loads the whole list, changes it in memory and writes the whole list
 * back. Lookups read the file again on each call. Read and write errors are printed and swallowed,
 * and an unreadable file counts as an empty store.
 */
package com.starmicronics.stario10.internal.starbledevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.util.AppStorage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

internal class BleInformationStore {
    /**
     * Root object of the JSON file; its empty default list is also what a missing or unreadable
     * file yields.
     */
    @Serializable
    @SerialName("com.starmicronics.stario10.internal.starbledevicediscoverymanager.BluetoothLEDeviceIdentifierManager.JsonBluetoothLEInformationList")
    class BleInformationList(
        val bleInformation: MutableList<BluetoothLEInformation> = mutableListOf()
    )

    companion object {
        const val bleInformationFileName = "ble_information.json"

        fun saveBleInformation(bleInfo: BluetoothLEInformation, context: Context) {
            // For example, with stored A and B, saving A again updates A in place and writes A, B,
            // while saving C writes A, B, C.
            val currentList = loadBleInformationList(context)

            // Update the stored entry with the same address, or append a new one
            val info = currentList.bleInformation.find { it.address == bleInfo.address }
            // Only these five fields are copied; find picks the first match, so with duplicate
            // addresses only the first one changes.
            if (info != null) {
                info.rssi = bleInfo.rssi
                info.modelName = bleInfo.modelName
                info.capPrintService = bleInfo.capPrintService
                info.capWLanSettingService = bleInfo.capWLanSettingService
                info.wLanSettingServiceStatus = bleInfo.wLanSettingServiceStatus
            } else {
                currentList.bleInformation.add(bleInfo)
            }

            writeBleInformationList(currentList, context)
        }

        fun loadBleInformationList(context: Context): BleInformationList {
            val bleInformationFile = getBleInformationFile(context)
            if (!bleInformationFile.exists()) {
                return BleInformationList()
            }

            return try {
                val text = bleInformationFile.readText()
                // The target type is inferred from the return type; malformed JSON or a schema
                // mismatch falls into the catch.
                Json.decodeFromString(text)
            } catch (e: Exception) {
                e.printStackTrace()
                BleInformationList()
            }
        }

        fun findBleInformation(address: String, context: Context): BluetoothLEInformation? {
            return loadBleInformationList(context).bleInformation.find { it.address == address }
        }

        fun writeBleInformationList(
            data: BleInformationList,
            context: Context,
        ) {
            try {
                val text = Json.encodeToString(data)
                val file = getBleInformationFile(context)
                // outputStream() truncates the file, so the new JSON replaces the old content
                // completely.
                file.outputStream().use { stream ->
                    stream.write(text.toByteArray())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getBleInformationFile(context: Context): File {
            return File(AppStorage.getStorageDirectory(context), bleInformationFileName)
        }
    }
}
