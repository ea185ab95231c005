/*
 * Reads the reply to the display status request held in bytes. parseResponse scans for the ESC RS
 * 'B' 'A' header and sets flagOne and isConnected from the byte after it. The getters throw until
 * such a reply has been parsed.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.DisplayCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.BitFlags
import com.starmicronics.stario10.internal.util.ControlCode

/**
 * Looks for ESC RS 'B' 'A' followed by one flags byte. It exposes bits FLAG_1 and FLAG_2 of that
 * byte as flagOne and isConnected.
 */
internal class ResponseFlagsParser : ResponseParser {
    override val bytes = DisplayCommands.DisplayStatusRequest.buildDisplayStatusRequest().toList()

    /**
     * Stays null until a matching reply is parsed; a later call with no match leaves the previous
     * value in place.
     */
    private var _flagOne: Boolean? = null
    var flagOne: Boolean
        get() {
            // Reading this before a successful parse logs a StarIO10UnknownException and then
            // throws it. isConnected behaves the same way.
            _flagOne?.let { return it }
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
        set(value) {
            _flagOne = value
        }

    private var _isConnected: Boolean? = null
    var isConnected: Boolean
        get() {
            _isConnected?.let { return it }
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
        set(value) {
            _isConnected = value
        }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Five bytes is the header plus the flags byte, so fewer cannot hold a full reply.
        if (length < FLAG_BYTE_COUNT) {
            return ParseResult(ParseState.Incomplete)
        }
        // ESC RS 'B' 'A' <flags>
        for (i in 0..length - FLAG_BYTE_COUNT) {
            // The last start tried is length - 5, so the flags byte at i + 4 is always within
            // length.
            if (data[i] == ControlCode.ESC.value &&
                data[i + 1] == ControlCode.RS.value &&
                data[i + 2] == 'B'.code.toByte() &&
                data[i + 3] == 'A'.code.toByte()
            ) {
                val flags = BitFlags(data[i + FLAG_BYTE_COUNT - 1])
                flagOne = flags.contains(BitFlags.FLAG_1)
                isConnected = flags.contains(BitFlags.FLAG_2)

                // The range ends one past the flags byte, so a header at 2 gives Range(2, 7).
                return ParseResult(ParseState.Success, Range(i, i + FLAG_BYTE_COUNT))
            }
        }
        // A buffer without the header is reported as Incomplete however long it is; this parser
        // never returns Failure.
        return ParseResult(ParseState.Incomplete)
    }

    companion object {
        private const val FLAG_BYTE_COUNT = 5
    }
}
