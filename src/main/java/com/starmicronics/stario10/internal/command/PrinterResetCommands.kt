/*
 * Provides two fixed sequences: a two-byte reset and a five-byte firmware version request.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class PrinterResetCommands {
    class ResetCommand  {
        companion object {
            fun buildResetCommand(): List<Byte> = listOf(
                ControlCode.ESC.value,
                ControlCode.GS.value
            )
        }
    }

    class FirmwareVersionCommands {
        companion object {
            /**
             * After the three-byte ESC 0x23 0x2A head, the request is terminated by LF followed by
             * a NULL byte.
             */
            fun buildFirmwareVersionRequest(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    0x23.toByte(),
                    0x2A.toByte(),
                    ControlCode.LF.value,
                    ControlCode.NULL.value
            )
        }
    }


}
