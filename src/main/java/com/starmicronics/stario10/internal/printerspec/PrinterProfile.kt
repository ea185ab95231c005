package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.internal.command.BroadcastCommands

/**
 * Static capabilities of one printer family. Defaults: port open supported, every other support
 * flag off, minimum version V1_0_0, no Bluetooth LE connect delay, no product id check.
 */
class PrinterProfile(
    val emulation: StarPrinterEmulation,
    val starXpandCommandParserModelName: String,
    val firmwareNamePattern: Pair<String, String>,
    val deviceModelPattern: Pair<String, String>? = null,
    val exModelNamePattern: Pair<String, String>? = null,
    val detectModelByExModelName: Boolean = false,
    val minimumRsVersion: String = BroadcastCommands.FirmwareVersion.V1_0_0.versionName,
    val bluetoothDeviceNamePattern: Pair<String, String>? = null,
    val peripheralNamePattern: Pair<String, String>? = null,
    val productIds: List<Int>? = null,
    val isNeedToCheckProductId: Boolean = false,
    val productNamePattern: Pair<String, String>? = null,
    val legacyUsb: Boolean = false,
    val isGetStatusViaTcp9100: Boolean = false,
    val bluetoothLeWriteWithoutResponse: Boolean = false,
    val bluetoothLeConnectDelay: Int = 0,
    val supportAutoSwitchInterface: Boolean = false,
    val supportInputDevice: Boolean = false,
    val supportDisplay: Boolean = false,
    val supportPortOpen:Boolean = true,
    val supportSpoolPrint: Boolean = false,
    val supportStarConfig: Boolean = false,
    val supportGetCommandAvailableInformation: Boolean = false,
    val firmwareUpdateCapability: SpecFlags? = null
) {
    /**
     * An empty companion lets extensions be declared on PrinterProfile.Companion.
     */
    companion object {}
}
