/*
 * Builds the fixed four-byte display status request. Each call returns a new read-only list of the
 * same bytes, which callers can append to a larger request.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class DisplayCommands {
    class DisplayStatusRequest {
        companion object {
            /**
             * Four fixed bytes, using the ESC RS prefix also seen in the sensor select and paper
             * settings commands.
             */
            fun buildDisplayStatusRequest(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.RS.value,
                    0x42.toByte(),
                    0x41.toByte()
            )
        }
    }
}
