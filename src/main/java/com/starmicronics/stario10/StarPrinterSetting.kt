/*
 * Exposes a printer's optional settings groups, of which only firmware exists here. Construction
 * tries to build StarPrinterSettingFirmware from the port, information, control, context, scope
 * and mutex. If that throws any Exception, firmware stays null, so callers must null-check it.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

class StarPrinterSetting internal constructor(
    port: PrinterPort,
    information: StarPrinterInformation,
    printerControl: PrinterControl,
    context: Context, scope: CoroutineScope,
    mutex: Mutex
) {
    var firmware: StarPrinterSettingFirmware? = null
        private set

    init {
        // Firmware settings stay unavailable when they cannot be created.
        try {
            firmware = StarPrinterSettingFirmware(port, information, printerControl, context, scope, mutex)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns true only when firmware was created, so the result follows whether construction
     * succeeded.
     */
    internal fun existsAvailableFunction(): Boolean {

        var available = false
        if (firmware != null) {
            available = true
        }
        return available
    }
}
