/*
 * Finds the input-device status reply in the received bytes and reads two flags from it. The
 * constructor builds the request bytes. parseResponse scans for the four-byte header and decodes
 * the byte after it. highFlag and isConnected can be read only after that succeeds, since their
 * getters throw StarIO10UnknownException while unset.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.InputDeviceCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.BitFlags
import com.starmicronics.stario10.internal.util.ControlCode

internal class FlagStatusParser : ResponseParser {

    override val bytes: List<Byte>

    var highFlag: Boolean
        get() {
            // When no value has been parsed or set, the getter logs at Info level and then throws.
            highFlagValue?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        set(value) {
            highFlagValue = value
        }
    private var highFlagValue: Boolean? = null

    var isConnected: Boolean
        get() {
            isConnectedValue?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        private set(value) {
            isConnectedValue = value
        }
    private var isConnectedValue: Boolean? = null

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Five bytes are needed: four header bytes plus one flag byte.
        if (length < 5)
            return ParseResult(ParseState.Incomplete)

        // The last start tried is length - 5, so index + 4 stays inside the received data. For
        // example, with length 7, starts 0 to 2 are checked.
        val index = (0..(length - 5)).firstOrNull { index ->
            if (data[index] == ControlCode.ESC.value
                && data[index + 1] == ControlCode.RS.value
                && data[index + 2] == 0x42.toByte()
                && data[index + 3] == 0x31.toByte()) {
                return@firstOrNull true
            }

            false
        } ?: return ParseResult(ParseState.Incomplete)

        // FLAG_1 of the fifth byte gives highFlag and FLAG_2 gives isConnected.
        highFlagValue = BitFlags(data[index + 4]).contains(BitFlags.FLAG_1)
        isConnectedValue = BitFlags(data[index + 4]).contains(BitFlags.FLAG_2)

        // The range spans the five bytes of the message, from its header to one past the flag
        // byte.
        return ParseResult(ParseState.Success, Range(index, index + 5))
    }

    init {
        bytes = InputDeviceCommands.InputDeviceRequests.buildInputDeviceStatusRequest().toList()
    }

}
