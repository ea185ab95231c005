/*
 * Declares the firmware-sending contract. An implementation holds the open port and the printer
 * control and writes the whole image in sendFirmware.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printerport.PrinterPort

/**
 * Sends a firmware image to the printer over its open port. FirmwareUpdaterFactory picks the
 * implementation from the model's spec details.
 */
internal interface FirmwareUpdater {
    val port: PrinterPort
    val printerControl: PrinterControl

    /**
     * data is the complete firmware image. How it is split and sent is up to the implementation.
     */
    fun sendFirmware(data: ByteArray)
}
