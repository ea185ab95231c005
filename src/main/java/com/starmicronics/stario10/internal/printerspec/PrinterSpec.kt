/*
 * Wraps the model spec table. createSpecMap merges the shared table with extra entries. The
 * specFor functions pass that merged map to the PrinterSpecTable matcher that turns a reported
 * name into detection information. The remaining functions and properties read one field of a
 * model's profile. No map is cached, so an entry added in createSpecMap reaches every reader at
 * once. A model missing from the map gets false, null, 0, Unknown or the 1.0.0 version name,
 * depending on the reader.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.command.BroadcastCommands
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

/**
 * Builds a new map on every call: the shared table plus three StarPRNT entries. Every lookup and
 * property below calls this, so each access rebuilds the whole map.
 */
internal fun PrinterProfile.Companion.createSpecMap(): Map<StarPrinterModel, PrinterProfile> {
    // All three added models share this emulation, so getEmulation returns StarPRNT for SM_S230i,
    // SK1_4x and SK5_3x.
    val starPrntEmulation = StarPrinterEmulation.StarPRNT
    // If this table also lists SM_S230i, SK1_4x or SK5_3x, the entry built below replaces it. For
    // example, getDisplayName(SK5_3x) then returns SK5_3X whatever the table holds.
    val specList = PrinterSpecTable.specs

    // Map plus keeps the table's order and lets these right-hand entries replace any entry with
    // the same key in PrinterSpecTable.specs.
    return specList + linkedMapOf(
        StarPrinterModel.SM_S230i to PrinterProfile(
            emulation = starPrntEmulation,
            variant = "SM_S230i",
            exModelNamePattern = """^SM-S23[0-9]I.*""" to null,
            ledCounts = listOf(67),
        ),
        StarPrinterModel.SK1_4x to PrinterProfile(
            emulation = starPrntEmulation,
            variant = "SK1_4X",
            exModelNamePattern = """^SK1-4[0-9].*""" to null,
            ledCounts = listOf(81),
            seriesNameRegex = """^SK1-4[0-9].*""" to null,
        ),
        StarPrinterModel.SK5_3x to PrinterProfile(
            emulation = starPrntEmulation,
            variant = "SK5_3X",
            exModelNamePattern = """^SK5-3[0-9].*""" to null,
            deviceModelPattern = """^SK5.*\(STR-001\)$""" to null,
            ledCounts = listOf(79),
            seriesNameRegex = """^SK5.*""" to null,
        ),
    )
}

/**
 * Every matcher receives the merged map, so the three models added above can be detected by each
 * detection path.
 */
internal fun PrinterProfile.Companion.specForDeviceModel(
    deviceModel: String?,
): ModelDetectionInformation {
    // Because the merged map is passed, the three added models take part in device-model matching.
    // How a null deviceModel is treated is left to matchDeviceModel.
    val specMap = createSpecMap()
    return PrinterSpecTable.matchDeviceModel(
        deviceModel = deviceModel,
        specMap = specMap,
    )
}

/**
 * LanPrinterSpec calls this as its second lookup when the first match has requiresExModelName set.
 * It passes an empty string for a null name.
 */
internal fun PrinterProfile.Companion.specForExModelName(
    exModelName: String?,
): ModelDetectionInformation {
    val specMap = createSpecMap()
    return PrinterSpecTable.matchExModelName(
        exModelName = exModelName,
        specMap = specMap,
    )
}
/**
 * Unlike the device-model and extended-name lookups, this one requires a non-null firmware name.
 */
internal fun PrinterProfile.Companion.specForFirmwareName(
    firmwareName: String,
): ModelDetectionInformation {
    val specMap = createSpecMap()
    return PrinterSpecTable.matchFirmwareName(
        firmwareName = firmwareName,
        specMap = specMap,
    )
}

/**
 * BluetoothLePrinterSpec passes the port's model name here after turning null into an empty
 * string.
 */
internal fun PrinterProfile.Companion.specForPeripheralName(
    peripheralName: String,
): ModelDetectionInformation {
    val specMap = createSpecMap()
    return PrinterSpecTable.matchPeripheralName(
        peripheralName = peripheralName,
        specMap = specMap,
    )
}

/**
 * Null when the model has no entry in the map.
 */
internal fun StarPrinterModel.getDisplayName(): String? {
    // variant serves as the display name, so getDisplayName(SK1_4x) returns SK1_4X from the entry
    // added above.
    val spec = PrinterProfile.createSpecMap()
    return spec[this]?.variant
}

/**
 * Each capability flag below reads false for a model without an entry, so an unlisted model gets
 * none of these features.
 */
internal val StarPrinterModel.isGetStatusViaTcp9100: Boolean
    get() {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.isGetStatusViaTcp9100 ?: false
    }

internal val StarPrinterModel.usesUsbStatusReadPort: Boolean
    get() {
        val spec = PrinterProfile.createSpecMap()
        // Reads the profile's legacyUsb flag. A model uses the USB status read port exactly when
        // its profile marks it legacy USB.
        return spec[this]?.legacyUsb ?: false
    }

/**
 * Falls back to the 1.0.0 version name when the model is missing or its profile sets no minimum
 * version.
 */
internal fun getFirmwareVersion(model: StarPrinterModel): String =
    with(model) {
        val spec = PrinterProfile.createSpecMap()
        val version = spec[this]?.firmwareVersion

        if (version == null) {
            return BroadcastCommands.FirmwareVersion.V1_0_0.versionName
        }

        return version
    }

internal fun isAutoSwitchInterfaceSupported(model: StarPrinterModel): Boolean =
    with(model) {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.supportAutoSwitchInterface ?: false
    }

internal fun StarPrinterModel.isDisplaySupported(): Boolean =
    run {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.supportDisplay ?: false
    }

internal fun StarPrinterModel.isGetCommandAvailableInformationSupported(): Boolean =
    run {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.supportGetCommandAvailableInformation ?: false
    }

internal fun StarPrinterModel.isInputDeviceSupported(): Boolean =
    run {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.supportInputDevice ?: false
    }

internal fun isSupportedModel(model: StarPrinterModel): Boolean =
    with(model) {
        val spec = PrinterProfile.createSpecMap()
        // A model counts as supported only when its profile sets supportPortOpen. An entry with
        // that flag false is reported unsupported, the same as a model with no entry.
        return spec[this]?.supportPortOpen ?: false
    }

internal fun StarPrinterModel.isSpoolPrintSupported(): Boolean =
    run {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.supportSpoolPrint ?: false
    }

internal fun StarPrinterModel.isStarConfigSupported(): Boolean =
    run {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.supportStarConfig ?: false
    }

internal fun needsBluetoothLeWriteType(model: StarPrinterModel): Boolean =
    with(model) {
        val spec = PrinterProfile.createSpecMap()
        // The result is the profile's bluetoothLeWriteWithoutResponse flag, and false for a model
        // with no entry.
        return spec[this]?.bluetoothLeWriteWithoutResponse ?: false
    }

internal val StarPrinterModel.requiresExModelName: Boolean
    get() {
        val spec = PrinterProfile.createSpecMap()
        // LanPrinterSpec checks this flag after its device-model match to decide whether to match
        // again by extended model name.
        return spec[this]?.detectModelByExModelName ?: false
    }

internal fun getSpecDetails(model: StarPrinterModel): PrinterCapability? =
    with(model) {
        val spec = PrinterProfile.createSpecMap()
        // Unlike the Boolean readers, this has no default. A model with no entry gives null, so
        // callers must handle null.
        return spec[this]?.capability
    }

/**
 * An unlisted model reports the Unknown emulation rather than null.
 */
internal fun getEmulation(model: StarPrinterModel): StarPrinterEmulation =
    with(model) {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.emulation ?: StarPrinterEmulation.Unknown
    }

/**
 * productID defaults to null, so callers that have no USB product ID can pass only the name.
 */
internal fun PrinterProfile.Companion.specForProductName(
    productName: String?,
    productID: Int? = null,
): ModelDetectionInformation {
    val specMap = createSpecMap()
    // The argument named productID here goes to the matcher's productId parameter.
    return PrinterSpecTable.matchProductName(
        productName = productName,
        productId = productID,
        specMap = specMap,
    )
}

internal fun PrinterProfile.Companion.specForBluetoothName(
    bluetoothDeviceName: String,
): ModelDetectionInformation {
    val specMap = createSpecMap()
    // Device names go to matchBluetoothName, a different matcher from the peripheral-name one used
    // by specForPeripheralName.
    return PrinterSpecTable.matchBluetoothName(
        bluetoothDeviceName = bluetoothDeviceName,
        specMap = specMap,
    )
}

/**
 * An unlisted model gets a delay of 0.
 */
internal fun getBluetoothLeOpenWaitTime(model: StarPrinterModel): Int =
    with(model) {
        val spec = PrinterProfile.createSpecMap()
        return spec[this]?.bluetoothLeConnectDelay ?: 0
    }
