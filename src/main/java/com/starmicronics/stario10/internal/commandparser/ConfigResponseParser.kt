package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.PasswordCommands
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

/**
 * isEnabled and level change only when a response parses as Success.
 */
internal class ConfigResponseParser(starConfig : String) : ResponseParser {
    private val headerBytes = PasswordCommands.PasswordCommandFactory.builder.createConfigCommand(starConfig)

    var isEnabled = false
        get
        private set
    /**
     * Stays 255 until a successful parse.
     */
    var level = 255

        get
        private set

    override val bytes: List<Byte> get() {
        return headerBytes
    }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Subtracting 8 keeps the 4 header bytes and the 4 length bytes in bounds before
        // decodeInt32 reads them.
        val endRange = length - 8
        if (endRange >= 0) {
            // Search through the response for the command header, check the subsequent data for the end of packet pattern,
            // and retrieve the bytes pertaining to the config setting value. (prepended 0x30)
            (0..endRange).firstOrNull {
                // esc, gs, ), #, then
                // 4-byte data length
                // 0x30
                // config enabled - 0x00 = enabled
                // password-protected mode level
                data[it] == ControlCode.ESC.value && data[it + 1] == ControlCode.GS.value && data[it + 2] == ')'.code.toByte() && data[it + 3] == '#'.code.toByte()
            }?.let { headerStart ->
                // Example header: <1b 1d 29 23> <02 00 00 00> <30> <02>
                // Example valid config: <1b 1d 29 23> <03 00 00 00> <30 00 01>
                val packetDataStart = headerStart + 4
                val packetDataEnd = packetDataStart + 4

                // With the example header <03 00 00 00> at index 0, contentLength is 3 and
                // allBytesReceived is 11.
                val contentLength = PacketUtils.decodeInt32(data.subList(packetDataStart, packetDataEnd))
                val allBytesReceived = packetDataEnd + contentLength

                // contentLength is at least 3 (a status byte, the enabled flag and the level)
                if(length < allBytesReceived) {
                    // Only the first header found is considered. The parser waits for its full
                    // content.
                    return ParseResult(ParseState.Incomplete)
                } else {
                    val configBytes = data.subList(packetDataEnd, allBytesReceived)

                    // If the status byte is not 0x30, this config command failed
                    if (contentLength > 2 && configBytes[0] == 0x30.toByte()) {
                        // Query configuration value with prepended status
                        isEnabled = configBytes[1] == 0x00.toByte()
                        // Byte.toInt() sign-extends, so level bytes above 0x7F come out negative.
                        level = configBytes[2].toInt()

                        return ParseResult(ParseState.Success)
                    } else {
                        // This covers a status other than 0x30 or content shorter than 3 bytes.
                        return ParseResult(ParseState.Failure)
                    }
                }
            }
        }
        // No header has been found yet.
        return ParseResult(ParseState.Incomplete)
    }
}
