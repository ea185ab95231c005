/*
 * Printer port over a BluetoothPort that reads status with a compound status parser and readies
 * the printer with ESC/POS init commands. Both status getters go through readStatusFromPort.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.CompoundStatusParser
import com.starmicronics.stario10.internal.printercontrol.EscPosPrinterControl
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.util.ResponseReader

internal class ByteStreamPrinterPort(val byteStreamPort: BluetoothPort) : AbstractPrinterPort(byteStreamPort) {
    /**
     * Raw port input is cleared before the status read; the fallback reads without
     * clearing it.
     */
    override fun queryStatus(timeout: Int): StarPrinterStatus {
        rawPort.clearBuffer()
        return readStatusFromPort(byteStreamPort, timeout)
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return readStatusFromPort(byteStreamPort, timeout)
    }

    override fun sendControl(timeout: Int) {
        initializePrinter(timeout)
    }

    /**
     * sendControl does nothing but call this. The control object is given this printer port rather
     * than the raw port.
     */
    fun initializePrinter(timeout: Int) {
        val control = EscPosPrinterControl(this)
        control.sendInitCommands(timeout)
    }

    /**
     * awaitResponse feeds the parser from port within timeout, and only then is the parsed status
     * read back. The port is passed in, and callers here pass byteStreamPort.
     */
    fun readStatusFromPort(port: Port, timeout: Int): StarPrinterStatus {
        val parser = CompoundStatusParser()

        ResponseReader.awaitResponse(port, parser, timeout)
        return parser.queryStatus()
    }
}
