/*
 * Builds byte frames for config and password commands. Each frame starts with ESC, GS, 0x29 and an
 * area byte, followed by a length from PacketUtils.encodeInt32, a one-byte kind and the string's
 * bytes. One shared builder in the companion object serves all callers.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

internal class PasswordCommands {
    class PasswordCommandFactory {
        companion object {
            val builder: PasswordCommandBuilder = PasswordCommandBuilder()
        }

        class PasswordCommandBuilder {
            fun createConfigCommand(starConfig: String): List<Byte> {
                val bytes = starConfig.toByteArray().toList()
                val length = bytes.count()

                val result = mutableListOf<Byte>(ControlCode.ESC.value, ControlCode.GS.value,
                                0x29, 0x23)
                // The length counts the 0x30 kind byte plus the text bytes, so a 10-byte config
                // string gives 11.
                result.addAll(PacketUtils.encodeInt32(length + 1))
                result.add(0x30)
                result.addAll(bytes)

                return result
            }

            fun createPasswordCommand(area: PasswordArea, password: String?): List<Byte> {
                val commands = mutableListOf<Byte>(ControlCode.ESC.value, ControlCode.GS.value, 0x29, area.code)

                val readCommand = 0x31.toByte()

                // A null or empty password yields a frame with length 1 that holds only the 0x31
                // byte.
                if (password == null || password.isEmpty()) {
                    commands.addAll(PacketUtils.encodeInt32(1))
                    commands.add(readCommand)
                    return commands
                }

                val preparedPassword = password.toByteArray().toList()

                // The length is a byte count, not a character count: Kotlin's toByteArray encodes
                // UTF-8, so "é" adds 2.
                commands.addAll(PacketUtils.encodeInt32(preparedPassword.count() + 1))
                commands.add(readCommand)
                commands.addAll(preparedPassword)

                return commands
            }
        }
    }
}
