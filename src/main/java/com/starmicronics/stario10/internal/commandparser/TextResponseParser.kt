package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.PasswordArea
import com.starmicronics.stario10.internal.command.PasswordCommands
import com.starmicronics.stario10.internal.util.PacketUtils
import com.starmicronics.stario10.internal.util.ControlCode

/**
 * Class for creating and parsing commands to read the text of a password area.
 */
internal class TextResponseParser(
    private val area: PasswordArea,
    password: String?
) : ResponseParser {

    /**
     * The text read from the area
     */
    var text: String = ""
        private set

    /**
     * List of data to write.
     */
    override val bytes: List<Byte>

    /**
     * Parses a response.
     *
     * This function is given the data read from the printer. The parser returns its parsing
     * state.
     *
     * @param data The data read from the printer which is pending parsing.
     * @param length How much data was actually received.
     *
     * @return An updated parse result.
     */
    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // The header is 8 bytes: ESC, GS, 41, the area byte, then four length bytes; with fewer
        // than 8 bytes the search range is empty.
        val controlMessageEndIndex = 8
        ((0..length - controlMessageEndIndex).firstOrNull { index ->
            if (data[index] == ControlCode.ESC.value
                && data[index + 1] == ControlCode.GS.value
                && data[index + 2] == 41.toByte()
                && data[index + 3] == area.code
            ) {
                return@firstOrNull true
            }

            false
        })?.also { controlMessageIndex ->
            val resultCodeIndex = controlMessageIndex + controlMessageEndIndex
            // The length counts from the result code byte; a header at 0 with length 5 gives
            // result code at 8, text at 9 to 12 and end 13.
            val contentEndIndex = PacketUtils.decodeInt32(data.subList(controlMessageIndex + 4, resultCodeIndex)) + resultCodeIndex

            // Waits until the whole announced content has arrived.
            if (length < contentEndIndex) return ParseResult(ParseState.Incomplete)

            val textStartIndex = resultCodeIndex + 1
            val resultCodeContent = data.subList(resultCodeIndex, textStartIndex)

            val resultSuccessCode = 49.toByte()
            // Only a result code of 49 counts as success; any other code fails the parse.
            if (resultCodeContent[0] != resultSuccessCode) {
                return ParseResult(ParseState.Failure)
            }

            // The text excludes the result code byte and is decoded as UTF-8.
            text = String(data.subList(textStartIndex, contentEndIndex).toByteArray(), Charsets.UTF_8)

            return ParseResult(ParseState.Success)
        }
        // No header has been found in the received data yet.
        return ParseResult(ParseState.Incomplete)
    }

    init {
        bytes = PasswordCommands.PasswordCommandFactory.builder.createPasswordCommand(area, password)
    }

}
