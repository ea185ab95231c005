/*
 * Sends a full cut followed by four realtime status requests, then reads the reply bytes into one
 * StarPrinterStatus. parseResponse checks the response bytes in the order of statusParameters and
 * applies each one through applyParameter to a single status object kept in statusValue. The
 * status property throws until at least one byte has been applied. The object is kept across
 * calls, so partial data parsed again writes the same fields again.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.CutCommands
import com.starmicronics.stario10.internal.command.ControlCommands.StatusCommand
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.BitFlags

/**
 * Class for creating and parsing commands to retrieve printer status.
 */
internal class RealtimeStatusParser : ResponseParser {

    /**
     * List of data to write.
     */
    override val bytes: List<Byte>
        get() = emptyList<Byte>()
            .plus(CutCommands.FullCutCommands.buildFullCut().toList())
            .plus(statusParameters.flatMap { StatusCommand.buildRealtimeStatus(it).toList() })

    /**
     * The status of the printer.
     * @throws StarIO10UnknownException
     */
    var status: StarPrinterStatus
        get() {
            // Reading status before a successful parse logs at Info level and throws instead of
            // returning a default.
            statusValue?.let { return it }
            // The exception is created here so that the same object is both logged and thrown.
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        private set(value) {
            statusValue = value
        }
    private var statusValue: StarPrinterStatus? = null

    /**
     * Parses a response.
     *
     * This function is given the data read from the printer. The parser returns its parsing
     * state and the touched subset of the given data.
     *
     * @param data The data read from the printer which is pending parsing.
     * @param length How much data was actually received.
     *
     * @return An updated parse result.
     */
    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Nothing has been received yet, so the parser waits for more data.
        if (length == 0) return ParseResult(ParseState.Incomplete)

        // The byte at each index belongs to the parameter at the same index, so byte 0 is N1 and
        // byte 3 is N4.
        statusParameters.forEachIndexed { index, parameter ->
            if (length - 1 < index)
                // Too few bytes so far; each later call applies all bytes again from index 0.
                return ParseResult(ParseState.Incomplete)

            // One byte with the wrong bit pattern fails the whole response, though earlier bytes
            // may already be applied to statusValue.
            if (!isValidStatusByte(data[index])) {
                // Bytes checked before this one stay applied in statusValue, so status can still
                // be read after a Failure.
                return ParseResult(ParseState.Failure)
            }

            // The same status object is reused so each parameter adds its flags to the earlier
            // ones.
            val status: StarPrinterStatus = statusValue ?: StarPrinterStatus()
            // Every field is assigned, not combined, so applying the same bytes again on a later
            // call gives the same result.
            statusValue = status.applyParameter(parameter, data[index])
        }

        // With four parameters the consumed range is Range(0, 4).
        return ParseResult(ParseState.Success, Range(0, statusParameters.size))
    }

    /**
     * Changes the receiver in place and returns it; other status types leave it unchanged.
     */
    fun StarPrinterStatus.applyParameter(parameter: StatusCommand.StatusType, data: Byte): StarPrinterStatus {
        // Each branch reads its own bits of its own byte. N1 decides hasError only from FLAG_8,
        // and the other error fields are kept in detailInternal.
        return when (parameter) {
            StatusCommand.StatusType.N1 -> {
                drawerOpenCloseSignal = BitFlags(data).contains(BitFlags.FLAG_4)
                hasError = BitFlags(data).contains(BitFlags.FLAG_8)
                this
            }
            StatusCommand.StatusType.N2 -> {
                coverOpen = BitFlags(data).contains(BitFlags.FLAG_4)
                // This value is kept only when N3 is not applied after N2, for example after a
                // Failure on the N3 byte.
                detailInternal.unrecoverableError = BitFlags(data).contains(BitFlags.FLAG_64)
                this
            }
            StatusCommand.StatusType.N3 -> {
                detailInternal.mechanicalError = BitFlags(data).contains(BitFlags.FLAG_4)
                detailInternal.manualCutError = BitFlags(data).contains(BitFlags.FLAG_8)
                // N2 also writes this flag, but N3 is applied after it, so N3's bit is the value
                // that is kept.
                detailInternal.unrecoverableError = BitFlags(data).contains(BitFlags.FLAG_32)
                this
            }
            StatusCommand.StatusType.N4 -> {
                // Both paper fields come from the N4 byte; a byte with only FLAG_16 set leaves
                // both false.
                paperNearEmpty = BitFlags(data).contains(BitFlags.FLAG_8)
                paperEmpty = BitFlags(data).contains(BitFlags.FLAG_64)
                this
            }
            else -> this
        }
    }

    /**
     * Holds what every instance shares: the parameter order and the byte check.
     */
    companion object {

        /**
         * This order sets both the order of the request bytes and which response byte maps to
         * which type.
         */
        private val statusParameters = listOf(
            StatusCommand.StatusType.N1,
            StatusCommand.StatusType.N2,
            StatusCommand.StatusType.N3,
            StatusCommand.StatusType.N4
        )

        /**
         * A byte passes only with FLAG_16 set and FLAG_1 and FLAG_128 clear; a byte with only
         * FLAG_16 set passes.
         */
        fun isValidStatusByte(value: Byte): Boolean =
            !BitFlags(value).contains(BitFlags.FLAG_1)
                    && BitFlags(value).contains(BitFlags.FLAG_16)
                    && !BitFlags(value).contains(BitFlags.FLAG_128)

    }

}
