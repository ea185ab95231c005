/*
 * Holds Bluetooth LE values in a mutable, serializable data class; every field has a default, so
 * an empty instance can be filled in later, with rssi starting at -127.
 */
package com.starmicronics.stario10.internal.printerinformation

import com.starmicronics.stario10.WLanSettingServiceStatus
import kotlinx.serialization.Serializable

@Serializable
internal data class BluetoothLEInformation(
    var rssi: Int = -127,
    var deviceName: String? = null,
    var modelName: String? = null,
    var address: String? = null,
    var capPrintService: Boolean = false,
    var capWLanSettingService: Boolean = false,
    var wLanSettingServiceStatus: WLanSettingServiceStatus? = null
)
