/*
 * Finds an eight-byte counter reply anywhere in the received data and keeps its counter byte.
 * parseResponse scans each start position that leaves room for all eight bytes. The first match
 * sets etbCounter and returns the matched range, while too little data or no match gives
 * Incomplete, never Failure. Reading etbCounter before any match logs and throws.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.PaperFeedCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.ControlCode

/**
 * Matches ESC GS ETX, then 0 or 1, then 0 0, then the counter byte, then NUL. The counter byte is
 * the seventh of these eight bytes.
 */
internal class EtbCounterParser : ResponseParser {
    override val bytes = PaperFeedCommands.PaperFeed.buildFeedSix().toList()

    /**
     * This stays null until a match. A later match replaces it, and a failed scan leaves the
     * earlier value in place.
     */
    private var _etbCounter: Int? = null
    var etbCounter: Int
        get() {
            _etbCounter?.let { return it }
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
        set(value) {
            _etbCounter = value
        }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Fewer than eight bytes can hold no reply, so the parser waits for more.
        if (length < MINIMUM_COMMAND_LENGTH) {
            return ParseResult(ParseState.Incomplete)
        }

        // The bound length - 8 keeps i + 7 inside the first length bytes.
        for (i in 0..length - MINIMUM_COMMAND_LENGTH) {
            // Start positions are tried from the lowest, so the earliest frame in the data wins.
            if (
                data[i] == ControlCode.ESC.value &&
                data[i + 1] == ControlCode.GS.value &&
                data[i + 2] == ControlCode.ETX.value &&
                (data[i + 3] == 0x0.toByte() || data[i + 3] == 0x1.toByte()) &&
                data[i + 4] == 0x0.toByte() &&
                data[i + 5] == 0x0.toByte() &&
                data[i + 7] == ControlCode.NULL.value
            ) {
                // The unsigned conversion keeps high bytes positive: 0xFF gives 255, not -1.
                etbCounter = data[i + 6].toUByte().toInt()
                // A frame at index 2 in ten bytes gives Range(2, 10), which covers exactly its
                // eight bytes.
                return ParseResult(ParseState.Success, Range(i, i + 8))
            }
        }

        // Data that holds no frame is never rejected, so the caller keeps reading until a frame
        // appears.
        return ParseResult(ParseState.Incomplete)
    }

    companion object {
        private const val MINIMUM_COMMAND_LENGTH = 8
    }
}
