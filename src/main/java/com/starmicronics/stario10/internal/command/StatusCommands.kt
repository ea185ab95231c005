/*
 * Builds the status request, which shares FileCommand's four-byte ESC GS 0x5D 0x46 prefix but ends
 * with 0x32 where the file command puts 49.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class StatusCommands {
    class StatusRequest {
        companion object {
            fun buildStatusRequest(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x5D.toByte(),
                    0x46.toByte(),
                    0x32.toByte(),
            )
        }
    }
}
