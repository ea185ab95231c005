/*
 * Supplies the port and printer control that FirmwareUpdater requires; subclasses implement the
 * actual firmware transfer.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printerport.PrinterPort

internal abstract class AbstractFirmwareUpdater(
    override val port: PrinterPort,
    override val printerControl: PrinterControl
) : FirmwareUpdater
