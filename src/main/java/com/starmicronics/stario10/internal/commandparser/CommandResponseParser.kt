/*
 * Wraps the command for sending, then scans the reply for a frame that echoes it and reads the
 * flag byte after the echo into isEnabled. Frames with another echo are skipped, and any buffer
 * without a complete matching frame stays Incomplete.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.ExtendedCommands
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

internal class CommandResponseParser(private val command: List<Byte>) : ResponseParser {

    override val bytes: List<Byte> = ExtendedCommands.ExtendedCommand.wrapCommand(command)

    var isEnabled = false

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // The last start index is length - 8, so header bytes i..i+6 and the first echo byte all
        // lie inside the received length.
        val range = length - 8
        if (range < 0) return ParseResult(ParseState.Incomplete)

        for (i in 0..range) {
            if (
                data[i] == ControlCode.ESC.value &&
                data[i + 1] == ControlCode.GS.value &&
                data[i + 2] == 0x29.toByte() &&
                data[i + 3] == 0x49.toByte() &&
                data[i + 6] == 0x7f.toByte()
            ) {
                val commandLength = PacketUtils.decodeInt16(listOf(data[i + 4], data[i + 5]))
                // A length too short to hold the echo plus 3 bytes is treated as still arriving,
                // not as a failure.
                if (commandLength < command.size + 3) {
                    return ParseResult(ParseState.Incomplete)
                }

                if (length < i + 5 + commandLength) {
                    return ParseResult(ParseState.Incomplete)
                }

                val isEcho = command == data.subList(i + 7, i + 7 + command.size)

                // Another command's reply may share this header, so scanning moves on to later
                // offsets.
                if (!isEcho) continue

                // Both 0x00 and 0xff count as disabled; any other byte enables.
                isEnabled = data[i + 7 + command.size] != 0x00.toByte() && data[i + 7 + command.size] != 0xff.toByte()

                return ParseResult(ParseState.Success)
            }
        }

        return ParseResult(ParseState.Incomplete)
    }
}
