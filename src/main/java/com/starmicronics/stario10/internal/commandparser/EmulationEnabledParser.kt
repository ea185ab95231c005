package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterEmulation

/**
 * Reports status as always complete by returning a constant true, passing the emulation to
 * EmulationCommandParser.
 */
internal class EmulationEnabledParser(emulation: StarPrinterEmulation) : EmulationCommandParser(emulation) {
    private val enabled = true
    override fun isStatusComplete(): Boolean
        = enabled
}
