/*
 * Gets printer status over classic Bluetooth the same way as the BLE port. queryStatus puts the
 * sensor query into the parser, passes both to ResponseReader.awaitResponse with the timeout as
 * write timeout, and returns the parser's status. sendControl waits for the printer to go idle.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.commandparser.EmulationEnabledParser
import com.starmicronics.stario10.internal.printercontrol.StarPrinterControl
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.util.ResponseReader

internal class BluetoothStarPrinterPort(override val rawPort: BluetoothPort) : AbstractPrinterPort(rawPort) {
    override fun sendControl(timeout: Int) {
        StarPrinterControl(printerPort = this).waitForIdle(timeoutMillis = timeout)
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        // Discards unread input so the parser sees only data that follows this query.
        rawPort.clearBuffer()

        val parser = EmulationEnabledParser(emulation)
        parser.bytes = ControlCommands.SensorCommands.buildSensorQuery()
        ResponseReader.awaitResponse(
            port = rawPort,
            response = parser,
            writeTimeout = timeout,
        )

        return parser.status
    }

    override fun queryStatusFallback(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }
}
