/*
 * Adds UsbDevice helpers. inEndpoint and outEndpoint scan only interface 0 and return the first
 * endpoint in the requested direction, or null if none matches. starSerialNumber reads the
 * device's serial number and keeps it only when it is at least eight characters long. Reading the
 * serial can fail without USB permission, and that failure is raised as a library exception
 * instead of a raw SecurityException.
 */
package com.starmicronics.stario10.internal.extension

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger

internal val UsbDevice.inEndpoint: UsbEndpoint?
    get() {
        val usbInterface = getInterface(0)
        (0 until usbInterface.endpointCount).forEach { index ->
            val endpoint = usbInterface.getEndpoint(index)
            if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                return endpoint
            }
        }
        return null
    }

internal val UsbDevice.outEndpoint: UsbEndpoint?
    get() {
        val usbInterface = getInterface(0)
        (0 until usbInterface.endpointCount).forEach { index ->
            val endpoint = usbInterface.getEndpoint(index)
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                return endpoint
            }
        }
        return null
    }

internal val UsbDevice.starSerialNumber: String?
    get() {
        try {
            return serialNumber?.let {
                // Serials shorter than eight characters yield null, as does a device that reports
                // no serial; a serial of exactly eight characters is kept.
                if (it.length < 8) {
                    null
                } else {
                    it
                }
            }
        } catch (e: SecurityException) {
            // Need the USB permission
            throw StarIO10IllegalHostDeviceStateException(
                message = StarIO10ErrorMessage.UsbUnavailable.message,
                errorCode = StarIO10ErrorCode.UsbUnavailable,
            )
        } catch (e: Exception) {
            // Any other exceptions
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            // Any other failure is logged at Info level and rethrown as a StarIO10UnknownException
            // carrying only the generic unexpected-state message.
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }
