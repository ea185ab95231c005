/*
 * Identifies a printer attached as a USB device from its product name and product ID, with no
 * command traffic. The device comes from the port, or from UsbDeviceDiscoverer by the port's
 * identifier when the port holds none.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import android.hardware.usb.UsbDevice
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbDeviceDiscoverer

internal class UsbDevicePrinterSpec(
    val port: UsbRawPort,
    private val context: Context,
) : BasePrinterSpec(port) {
    override val rawPort: Port
        get() = port

    override fun identifyPrinter(timeout: Int) {
        val usbDevice: UsbDevice? = port.device
            ?: UsbDeviceDiscoverer.findDevice(port.identifier, context)
        val productName: String? = usbDevice?.productName

        // A device without a product name is treated like a missing device, so the not-found error
        // is logged and thrown before any field is set.
        if (null == usbDevice || null == productName) {
            throw StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message).also {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
            }
        }

        // After the null check, smart casts let usbDevice and productName be used as non-null, and
        // the emulation then follows from the profile's model.
        val printerInformation = PrinterProfile.specForProductName(productName, usbDevice.productId)
        this.printerInformation = printerInformation

        emulation = getEmulation(printerInformation.model)
    }
}
