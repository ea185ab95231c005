/*
 * Wraps an Android UsbDevice in a data class, so equality and hashing follow the device.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbDevice

internal data class UsbDeviceInformation(val device: UsbDevice)
