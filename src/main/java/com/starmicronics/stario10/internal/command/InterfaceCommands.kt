/*
 * Builds one fixed interface request with a count field, returned as a new read-only list on every
 * call.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class InterfaceCommands {
    class InterfaceRequest {
        companion object {
            /**
             * The list has nine bytes in all: four of prefix, two of count, and the three data
             * bytes those two count.
             */
            fun buildInterfaceRequest(): List<Byte> {
                // As in wrapCommand, the two bytes after the prefix count what follows: 0x03 0x00
                // precedes three data bytes.
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x29.toByte(),
                    0x49.toByte(),
                    0x03,
                    0x00,
                    0x33,
                    0x00,
                    0x00,
                )
            }
        }
    }
}
