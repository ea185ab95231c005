/*
 * Identifies a printer attached as a USB accessory from the model string the accessory reports,
 * without exchanging any data with it. The accessory is taken from the port or, if the port holds
 * none, looked up again through UsbAccessoryDiscoverer by the port's identifier.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import android.hardware.usb.UsbAccessory
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.rawport.UsbAccessoryPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbAccessoryDiscoverer

internal class UsbAccessoryPrinterSpec(
    val port: UsbAccessoryPort,
    private val context: Context,
) : BasePrinterSpec(port) {
    override val rawPort: Port
        get() = port

    override fun identifyPrinter(timeout: Int) {
        // If neither source finds the accessory, a not-found error is logged at Info level and
        // thrown, and printerInformation and emulation stay unchanged.
        val usbAccessory: UsbAccessory = port.accessory
            ?: UsbAccessoryDiscoverer.findAccessory(port.identifier, context)
            ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message).also {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
            }

        val printerInformation = PrinterProfile.specForProductName(usbAccessory.model)
        this.printerInformation = printerInformation

        emulation = getEmulation(printerInformation.model)
    }
}
