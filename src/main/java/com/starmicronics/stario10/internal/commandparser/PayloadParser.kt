/*
 * Finds the input-device data reply in the received bytes and extracts the payload it carries.
 * parseResponse locates a four-byte header and reads the two-byte little-endian length after it.
 * It then copies that many following bytes into payload, whose getter throws
 * StarIO10UnknownException until a parse has set it.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.InputDeviceCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.ControlCode
import java.math.BigInteger

internal class PayloadParser : ResponseParser {

    override val bytes: List<Byte>

    var payload: List<Byte>
        get() {
            payloadValue?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        set(value) {
            payloadValue = value
        }
    private var payloadValue: List<Byte>? = null

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        if (length < 6)
            return ParseResult(ParseState.Incomplete)

        // Starts up to length - 6 are tried, so the header and both length bytes lie inside the
        // received data.
        val index = (0..(length - controlMessageEndIndex)).firstOrNull { index ->
            if (data[index] == ControlCode.ESC.value
                && data[index + 1] == ControlCode.GS.value
                && data[index + 2] == 0x42.toByte()
                && data[index + 3] == dataRequestFunction.toByte()) {
                return@firstOrNull true
            }

            false
        } ?: return ParseResult(ParseState.Incomplete)

        val payloadStartIndex = index + controlMessageEndIndex
        // The payload length is stored in little-endian order.
        val bytesInLittleEndianOrder = data.toByteArray().copyOfRange(index + 4, payloadStartIndex)
        // Reversing gives big-endian bytes for BigInteger. For example, length bytes 0x05 0x00
        // become 5, so a header at 0 gives a payload from 6 to 11.
        val payloadEndIndex = BigInteger(bytesInLittleEndianOrder.reversedArray()).toInt() + payloadStartIndex
        // The payload has not fully arrived, so nothing is stored and the result is Incomplete.
        if (length < payloadEndIndex)
            return ParseResult(ParseState.Incomplete)

        payloadValue = data.toByteArray().copyOfRange(payloadStartIndex, payloadEndIndex).toList()

        // The range covers the header, the length bytes and the payload.
        return ParseResult(ParseState.Success, Range(index, payloadEndIndex))
    }

    companion object {

        private const val controlMessageEndIndex: Int = 6

        private const val dataRequestFunction: Int = 0x32

    }

    init {
        bytes = InputDeviceCommands.InputDeviceRequests.buildInputDeviceDataRequest().toList()
    }
}
