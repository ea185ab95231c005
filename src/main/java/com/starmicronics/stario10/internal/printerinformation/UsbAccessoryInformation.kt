/*
 * Wraps an Android UsbAccessory in a data class, so equality and hashing follow the accessory.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbAccessory

internal data class UsbAccessoryInformation(val accessory: UsbAccessory)
