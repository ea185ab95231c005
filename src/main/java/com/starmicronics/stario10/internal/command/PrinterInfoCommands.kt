/*
 * Supplies one fixed four-byte printer-info request, ESC followed by 0x2A, 0x72 and 0x42, returned
 * as a new list.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class PrinterInfoCommands {
    class PrinterInfoCommand {
        companion object {
            fun buildPrinterInfoRequest(): List<Byte> = listOf(
                ControlCode.ESC.value,
                0x2A.toByte(),
                0x72.toByte(),
                0x42.toByte()
            )
        }
    }
}
