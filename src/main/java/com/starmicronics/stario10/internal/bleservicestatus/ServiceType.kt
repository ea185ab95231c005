/*
 * Maps each BLE service kind to a fixed integer code.
 */
package com.starmicronics.stario10.internal.bleservicestatus

internal enum class ServiceType(val value: Int) {
    PrintService(0x0001),
    WLanSettingService(0x0002),
}
