/*
 * Chooses how firmware reaches a printer model. Models whose spec details report
 * star-configuration support get a StarConfigurationFirmwareUpdater. Every other case gets a
 * RawFirmwareUpdater, including models with no spec details.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.getSpecDetails

internal class FirmwareUpdaterFactory {
    companion object {
        fun create(port: PrinterPort, model: StarPrinterModel, printerControl: PrinterControl): FirmwareUpdater {
            val specDetails = getSpecDetails(model)

            // A null spec falls through to the raw updater instead of raising an error.
            if (specDetails != null) {
                if (specDetails.supportsStarConfiguration) {
                    return StarConfigurationFirmwareUpdater(port, printerControl)
                }
            }

            return RawFirmwareUpdater(port, printerControl)
        }
    }
}
