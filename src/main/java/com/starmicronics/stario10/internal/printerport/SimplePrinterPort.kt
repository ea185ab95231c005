package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.StatusParser
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.util.ResponseReader

internal class SimplePrinterPort(val simplePort: BluetoothPort) : AbstractPrinterPort(simplePort) {
    /**
     * Clears the buffer, then reads with the basic parser. The fallback calls this method, so both
     * status getters do the same query.
     */
    override fun queryStatus(timeout: Int): StarPrinterStatus {
        rawPort.clearBuffer()

        val parser = StatusParser()

        ResponseReader.awaitResponse(simplePort, parser, timeout)
        return parser.getStatus()
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }

    override fun sendControl(timeout: Int) {
        // no control commands are sent on this port
    }
}
