/*
 * Frames commands in an extended envelope. The envelope is a four-byte escape, a 16-bit length, a
 * three-byte control category, and then the payload.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

internal class ExtendedCommands {
    class ExtendedCommand {
        companion object {
            /**
             * A fixed seven-byte header: the same four-byte escape as wrapCommand, then 0x01, 0x00
             * and 0x31.
             */
            fun buildExtendedHeader(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x29.toByte(),
                    0x49.toByte(),
                    0x01,
                    0x00,
                    0x31.toByte(),

            )

            fun wrapCommand(command: List<Byte>): List<Byte> {
                val escape = listOf(
                        ControlCode.ESC.value,
                        ControlCode.GS.value,
                        0x29.toByte(),
                        0x49.toByte(),
                )

                val controlCat = byteArrayOf(0x7F.toByte(), 0x00, 0x00).toList()
                // The length counts the payload plus the three controlCat bytes, so a 4-byte
                // command encodes 7.
                val header = escape + PacketUtils.encodeInt16(command.size + 3) + controlCat

                return header + command
            }
        }
    }
}
