package com.starmicronics.stario10.internal.rawport

/**
 * Distinguishes the kind of device a RawPort communicates with.
 *
 * @property Print Port for sending print jobs to the printer.
 * @property SettingDevice Special Port for device setting function.
 */
internal enum class TargetType {
    /**
     * Print accepts Usb, BluetoothLE, Bluetooth and Lan; SettingDevice accepts only BluetoothLE.
     */
    Print,
    SettingDevice
}
