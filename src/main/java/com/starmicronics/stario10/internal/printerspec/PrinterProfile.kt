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
    val supportInputDevice: Boolean = false,
    val supportDisplay: Boolean = false,
    val supportPortOpen:Boolean = true,
    val supportSpoolPrint: Boolean = false,
    val supportStarConfig: Boolean = false,
    val supportGetCommandAvailableInformation: Boolean = false,
    val capability: PrinterCapability? = null,
    // Stated by the table entries but read nowhere, so they are not kept as properties.
    seriesNameRegex: Pair<String, String?>? = null,
    ledCounts: List<Int>? = null,
    isStatusReceiveCapability: Boolean = false,
    isPrinterConnectionCapability: Boolean = false,
    isPrinterDiscoveryCapability: Boolean = false,
    isSupportedOtherDevices: Boolean = false,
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
