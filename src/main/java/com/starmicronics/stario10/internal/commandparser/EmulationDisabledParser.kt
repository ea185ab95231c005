/*
 * Reports status as never complete by returning a constant false, passing the emulation to
 * EmulationCommandParser.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterEmulation

internal class EmulationDisabledParser(emulation: StarPrinterEmulation) : EmulationCommandParser(emulation) {
    private val enabled = false
    override fun isStatusComplete(): Boolean
        = enabled
}
