/*
 * Printer port over a UsbRawPort. It reads status with a compound status parser and sends ESC/POS
 * init commands as its control step. Both status getters share one private read helper.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.CompoundStatusParser
import com.starmicronics.stario10.internal.printercontrol.EscPosPrinterControl
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.ResponseReader

internal class ProtocolPrinterPort(val protocolPort: UsbRawPort) : AbstractPrinterPort(protocolPort) {
    /**
     * Raw port input is cleared before the compound status read; queryStatusFallback skips that
     * step.
     */
    override fun queryStatus(timeout: Int): StarPrinterStatus {
        rawPort.clearBuffer()
        return readStatusFromPort(protocolPort, timeout)
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return readStatusFromPort(protocolPort, timeout)
    }

    override fun sendControl(timeout: Int) {
        // The control object receives this printer port, so init commands go out through this
        // port's methods.
        val control = EscPosPrinterControl(this)
        control.sendInitCommands(timeout)
    }

    /**
     * awaitResponse fills the parser from port within timeout, and then the parsed status is
     * returned. Callers here always pass protocolPort.
     */
    private fun readStatusFromPort(port: Port, timeout: Int): StarPrinterStatus {
        val parser = CompoundStatusParser()

        ResponseReader.awaitResponse(port, parser, timeout)
        return parser.queryStatus()
    }
}
