/*
 * Identifies a Bluetooth LE printer from information its port already holds. The port's model
 * label is matched by peripheral-name patterns, and the resulting model then picks the emulation.
 * The port must have its printer information set before identifyPrinter runs, or the call throws a
 * not-found error.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.Port

/**
 * Spec built from the printer information held by a Bluetooth LE port.
 */
internal class BluetoothLePrinterSpec(val port: BluetoothLeRawPort) : BasePrinterSpec(port) {

    override val rawPort: Port
        get() = port

    /**
     * Sets printerInformation and then emulation on success. On failure it throws before either is
     * assigned.
     */
    override fun identifyPrinter(timeout: Int) {
        // Read once into a local so that the null check and the lookup below see the same value.
        val information = port.printerInformation
        // Without printer information the device counts as not found, and emulation and model stay
        // Unknown.
        if (information != null) {

            // A null model label is passed to the profile lookup as an empty string.
            printerInformation =
                PrinterProfile.specForPeripheralName(
                    information.modelName ?: ""
                )
            // Emulation follows the matched model, so a model without an entry gets Unknown
            // through getEmulation.
            emulation = getEmulation(printerInformation.model)
        } else {
            val ex = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message)
            // The not-found error is logged at Info level before it is thrown to the caller.
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }
    }
}
