/*
 * Builds the file command from a name and contents, then scans the device reply for an ESC GS 0x5d
 * 0x46 0x31 header. The result byte 11 bytes after the header's start decides the outcome: 0x00
 * clears isStored, 0x01 sets it, and any other value is Failure.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.FileCommand
import com.starmicronics.stario10.internal.util.ControlCode

internal class FileStoreParser(fileName: String, fileByteArray: ByteArray) {
    var fileData: ByteArray = FileCommand.Factory.buildFileCommand(fileName, fileByteArray)

    /**
     * Stays true until a reply with result 0x00 is parsed.
     */
    var isStored = true
        private set

    fun parseResponse(data: List<Byte>, length: Int) : ParseResult {

        if (length < 12) return ParseResult(ParseState.Incomplete)

        // Each start index leaves room for the full 12-byte reply, so the result byte at i + 11 is
        // always within length.
        for (i in 0..length - 12) {
            val responseBytes = data.subList(i, i + 5)
            if (responseBytes[0] == ControlCode.ESC.value &&
                responseBytes[1] == ControlCode.GS.value &&
                responseBytes[2] == 0x5d.toByte() &&
                responseBytes[3] == 0x46.toByte() &&
                responseBytes[4] == 0x31.toByte()
            ) {
                if (length < i + 12) return ParseResult(ParseState.Incomplete)

                val result = data[i + 11]
                if (result == 0x00.toByte()) {
                    isStored = false
                    return ParseResult(ParseState.Success)
                }
                if (result == 0x01.toByte()) {
                    isStored = true
                    return ParseResult(ParseState.Success)
                }

                return ParseResult(ParseState.Failure)
            }
        }

        return ParseResult(ParseState.Incomplete)
    }
}
