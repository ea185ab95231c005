package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.internal.command.BroadcastCommands

/**
 * Static capabilities of one printer family. Defaults: port open supported, every other support
 * flag off, minimum version V1_0_0, no Bluetooth LE connect delay, no product id check.
 */
class PrinterProfile(
    val emulation: StarPrinterEmulation,
    val variant: String,
    val firmwareNamePattern: Pair<String, String?> = Pair("", null),
    val deviceModelPattern: Pair<String, String?>? = null,
    val exModelNamePattern: Pair<String, String?>? = null,
    val detectModelByExModelName: Boolean = false,
    val firmwareVersion: String = BroadcastCommands.FirmwareVersion.V1_0_0.versionName,
    val bluetoothDeviceNamePattern: Pair<String, String?>? = null,
    val peripheralNamePattern: Pair<String, String?>? = null,
    val productIds: List<Int>? = null,
    val isNeedToCheckProductId: Boolean = false,
    val productNamePattern: Pair<String, String?>? = null,
    val legacyUsb: Boolean = false,
    val isGetStatusViaTcp9100: Boolean = false,
    val bluetoothLeWriteWithoutResponse: Boolean = false,
    val bluetoothLeConnectDelay: Int = 0,
    val supportAutoSwitchInterface: Boolean = false,
    // The table states peripheral (input device, display) support as isSupportedOtherDevices.
    isSupportedOtherDevices: Boolean = false,
    val supportInputDevice: Boolean = isSupportedOtherDevices,
    val supportDisplay: Boolean = isSupportedOtherDevices,
    val supportPortOpen:Boolean = true,
    // The table states spool printing as isStatusReceiveCapability (the spool job status the host
    // receives), and Star configuration as capability.supportsStarConfiguration (firmware is
    // updated through Star configuration, which needs it).
    isStatusReceiveCapability: Boolean = false,
    val capability: PrinterCapability? = null,
    val supportSpoolPrint: Boolean = isStatusReceiveCapability,
    val supportStarConfig: Boolean = capability?.supportsStarConfiguration == true,
    val supportGetCommandAvailableInformation: Boolean = false,
    // Stated by the table entries but read nowhere, so they are not kept as properties.
    seriesNameRegex: Pair<String, String?>? = null,
    ledCounts: List<Int>? = null,
    isPrinterConnectionCapability: Boolean = false,
    isPrinterDiscoveryCapability: Boolean = false,
    isDefaultPrinter: Boolean = false,
    isCashDrawerOpenCapability: Boolean = false,
    isPhysicalDevice: Boolean = false,
    isDiscoverableBLEDevice: Boolean = false,
    isDiscoverableUSBDevice: Boolean = false,
) {
    /**
     * An empty companion lets extensions be declared on PrinterProfile.Companion.
     */
    companion object {}
}
