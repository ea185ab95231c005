/*
 * Serves printers on a USB accessory port. queryStatus clears the buffer, sends a sensor query and
 * parses the reply with a new parser, and sendControl does nothing, so no idle wait happens before
 * sending.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.commandparser.EmulationCommandParser
import com.starmicronics.stario10.internal.commandparser.EmulationEnabledParser
import com.starmicronics.stario10.internal.rawport.UsbAccessoryPort
import com.starmicronics.stario10.internal.util.ResponseReader

internal open class RawStatusPort(private val port: UsbAccessoryPort) : AbstractPrinterPort(port) {

    override val rawPort: UsbAccessoryPort get() {
        return port
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        // Clearing first keeps earlier bytes from being parsed as the answer.
        clearBuffer()

        val commandParser: EmulationCommandParser = EmulationEnabledParser(emulation)

        commandParser.bytes = ControlCommands.SensorCommands.buildSensorQuery()
        ResponseReader.awaitResponse(rawPort, commandParser, timeout)

        return commandParser.status
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }

    override fun sendControl(timeout: Int) {

    }
}
