/*
 * Finds the interface-list reply in a printer response buffer and turns its text into a
 * MountedInterfaces value. The request sent for it comes from InterfaceCommands through bytes.
 * parseResponse returns Incomplete until a full header-plus-terminated string has arrived. It then
 * replaces interfaces and returns the byte range the reply occupied.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.internal.command.InterfaceCommands
import com.starmicronics.stario10.internal.util.ControlCode

internal class InterfacesParser : ResponseParser {

    var interfaces = MountedInterfaces()

    private val commandBytes: List<Byte> = InterfaceCommands.InterfaceRequest.buildInterfaceRequest().toList()

    override val bytes: List<Byte>
        get() = commandBytes

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        if (length < INTERFACE_STRING_LENGTH) return ParseResult(ParseState.Incomplete)

        // Look for the ESC GS ) I 3 0 '3' header followed by a string terminated by LF NUL
        var optionalInterfaceString: String? = null
        var startOfString = 0
        var endOfStatus = 0
        // The scan stops at length - 9, so the seven header bytes at i..i+6 always stay in bounds.
        for (i in 0..(length - INTERFACE_STRING_LENGTH)) {
            if (data[i] == ControlCode.ESC.value && data[i + 1] == ControlCode.GS.value &&
                data[i + 2] == ')'.code.toByte() && data[i + 3] == 'I'.code.toByte() &&
                data[i + 4] == 3.toByte() && data[i + 5] == 0.toByte() && data[i + 6] == '3'.code.toByte()
            ) {
                // The text starts 9 bytes after the header start, so the two bytes after the '3'
                // are skipped and not inspected.
                startOfString = i + INTERFACE_STRING_OFFSET
                for (j in startOfString until length) {
                    // The text ends before the LF, so neither the LF nor the NUL becomes part of
                    // the string.
                    if (data[j - 1] == ControlCode.LF.value && data[j] == ControlCode.NULL.value) {
                        optionalInterfaceString =
                            String(data.toByteArray().copyOfRange(startOfString, j - 1), Charsets.US_ASCII)
                        endOfStatus = j - INTERFACE_STRING_END_SEQUENCE_LENGTH
                        break
                    }
                }
            }
            if (optionalInterfaceString != null) break
        }
        val interfaceString = optionalInterfaceString ?: return ParseResult(ParseState.Incomplete)

        interfaces = MountedInterfaces(interfaceString)

        // With the header at 0, "WLAN" at 9..12, LF at 13 and NUL at 14, j is 14, endOfStatus is
        // 12 and the range is (0, 15).
        return ParseResult(ParseState.Success, Range(startOfString - INTERFACE_STRING_OFFSET, endOfStatus + 3))
    }

    companion object {
        private const val INTERFACE_STRING_OFFSET = 9
        private const val INTERFACE_STRING_LENGTH = 9
        private const val INTERFACE_STRING_END_SEQUENCE_LENGTH = 2
    }
}
