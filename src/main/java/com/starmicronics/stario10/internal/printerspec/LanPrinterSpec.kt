/*
 * Identifies a LAN printer in up to two lookups. The device model string picks a profile first.
 * For models flagged to need it, the extended model name picks again. The final model then sets
 * the emulation, and both results are stored on the spec.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.stardevicediscoverymanager.LanDeviceDiscoveryManager

internal class LanPrinterSpec(val port: LanRawPort) : BasePrinterSpec(port) {
    override val rawPort: Port
        get() = port

    /**
     * Unlike the Bluetooth LE spec, this one uses timeout, for the fallback discovery lookup.
     */
    override fun identifyPrinter(timeout: Int) {
        // Prefers the information already cached on the port. Only when it is absent does this run
        // a discovery lookup for this identifier, bounded by timeout.
        val nicInformation = port.printerInfo
            ?: LanDeviceDiscoveryManager.findPrinter(listOf(port.identifier), timeout)

        // A local var lets the second lookup replace the first match before the single assignment
        // to the property.
        var printerInformation = PrinterProfile.specForDeviceModel(nicInformation.deviceModel)
        // Models with this flag are resolved again from the extended model name. A missing name is
        // matched as an empty string.
        if (printerInformation.model.requiresExModelName) {
            printerInformation = PrinterProfile.specForExModelName(nicInformation.exModelName ?: "")
        }
        // Only the final match is stored. When the extended-name lookup runs, the device-model
        // match is discarded.
        this.printerInformation = printerInformation

        // Emulation is taken from the final model, so a printer resolved by extended name gets
        // that model's emulation, not the first match's.
        emulation = getEmulation(printerInformation.model)
    }
}
