/*
 * Serves printers on a USB raw port. sendControl waits for the printer to become idle through a
 * StarPrinterControl session on this port, and queryStatus sends a sensor query and returns the
 * status parsed from the reply.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.commandparser.EmulationCommandParser
import com.starmicronics.stario10.internal.commandparser.EmulationEnabledParser
import com.starmicronics.stario10.internal.printercontrol.StarPrinterControl
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.ResponseReader

internal open class ControlStatusPort(private val port: UsbRawPort) : AbstractPrinterPort(port) {

    private fun controlWait(timeout: Int) {
        val session = StarPrinterControl(this)
        session.waitForIdle(timeout)
    }

    override fun sendControl(timeout: Int) {
        controlWait(timeout)
    }

    override val rawPort: UsbRawPort get() {
        return port
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {

        // Earlier bytes are cleared first so the reply is not mixed with leftovers; awaitResponse
        // then gets the whole timeout.
        clearBuffer()

        val commandParser: EmulationCommandParser = EmulationEnabledParser(emulation)

        commandParser.bytes = ControlCommands.SensorCommands.buildSensorQuery()
        ResponseReader.awaitResponse(rawPort, commandParser, timeout)

        return commandParser.status
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }

}
