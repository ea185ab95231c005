/*
 * Finds and decodes a four-byte printer status in a reply buffer. parseResponse tries each offset
 * in turn through parseStatusAt. That method checks the start byte, waits for four bytes, checks
 * the three continuation bytes and stores the result of parseStatus. getPrinterStatus hands the
 * stored value back. Subclasses decide through isStatusComplete when scanning may stop, and bytes
 * defaults to the single byte 0x33.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.BitFlags

internal abstract class PrinterStatusParser: ResponseParser {
    override var bytes: List<Byte> = listOf(0x33)

    private var printerStatus: StarPrinterStatus? = null

    fun setPrinterStatus(value: StarPrinterStatus) { printerStatus = value}

    /**
     * Logs and throws StarIO10UnknownException when no status has been parsed or set yet, so it is
     * only usable after a Success or a setPrinterStatus call.
     */
    fun getPrinterStatus(): StarPrinterStatus {
        val status = printerStatus
        if (status != null) {
            return status
        }
        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
        throw error
    }

    /**
     * Continuation bytes have FLAG_16 and FLAG_128 clear; the other bits may take any value.
     */
    fun isContinuationByte(value: Byte): Boolean {
        val flags = BitFlags(value = value)
        return !flags.contains(BitFlags.FLAG_16) && !flags.contains(BitFlags.FLAG_128)
    }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Each offset is tried in turn. A Failure means no valid status starts there, and scanning
        // moves one byte on; a Success or Incomplete stops the scan at once. If isStatusComplete
        // is true, the result is returned even when it is a Failure.
        for (i in 0 until length) {
            val result = parseStatusAt(data, length, i)

            if (this.isStatusComplete) { return result }
            if (result.state != ParseState.Failure) { return result }
        }

        // Reached when length is zero or every offset failed.
        return ParseResult(state = ParseState.Incomplete)
    }

    abstract val isStatusComplete: Boolean

    // The first status byte has FLAG_16 set and FLAG_1, FLAG_2 and FLAG_128 cleared.
    fun isStatusStart(value: Byte): Boolean {
        val flags = BitFlags(value)
        return !flags.contains(BitFlags.FLAG_1) && !flags.contains(BitFlags.FLAG_2) &&
                flags.contains(BitFlags.FLAG_16) && !flags.contains(BitFlags.FLAG_128)
    }

    fun parseStatusAt(data: List<Byte>, length: Int, startIndex: Int): ParseResult {
        if (length <= startIndex) {
            return ParseResult(state = ParseState.Incomplete)
        }

        val firstByte = data[startIndex]
        if (!isStatusStart(firstByte)) {
            return ParseResult(state = ParseState.Failure)
        }

        val requiredLength = 4
        // All four bytes must be present: with length 6 and startIndex 3, 6 < 7 gives Incomplete.
        if (length < startIndex + requiredLength) {
            return ParseResult(state = ParseState.Incomplete)
        }

        // The remaining bytes must be continuation bytes; otherwise the data is misaligned.
        for (offset in 1 until requiredLength) {
            val continuationByte = data[startIndex + offset]

            if (!isContinuationByte(continuationByte)) {
                return ParseResult(state = ParseState.Failure)
            }
        }

        val rawStatus = data.subList(startIndex, startIndex + requiredLength)

        this.printerStatus = parseStatus(rawStatus)

        // The range marks the four status bytes with bounds startIndex and startIndex + 4.
        return ParseResult(state = ParseState.Success, range = Range(startIndex, startIndex + requiredLength))
    }

    /**
     * Reads only bytes 0 to 2. Byte 3 is checked as a continuation byte but not decoded, so data
     * needs at least three items.
     */
    fun parseStatus(data: List<Byte>): StarPrinterStatus {
        val status = StarPrinterStatus()
        status.drawerOpenCloseSignal = BitFlags(value = data[0]).contains(BitFlags.FLAG_4)
        status.hasError = BitFlags(value = data[0]).contains(BitFlags.FLAG_8)
        status.coverOpen = BitFlags(value = data[0]).contains(BitFlags.FLAG_32)
        status.detailInternal.paperSeparatorError = BitFlags(value = data[1]).contains(BitFlags.FLAG_4)
        status.detailInternal.cutterError = BitFlags(value = data[1]).contains(BitFlags.FLAG_8)
        status.detailInternal.unrecoverableError = BitFlags(value = data[1]).contains(BitFlags.FLAG_32)

        // Each paper state needs both of its two flags set; one flag alone reports false.
        status.paperNearEmpty = BitFlags(value = data[2]).contains(BitFlags.FLAG_1) && BitFlags(value = data[2]).contains(BitFlags.FLAG_2)
        status.paperEmpty = BitFlags(value = data[2]).contains(BitFlags.FLAG_4) && BitFlags(value = data[2]).contains(BitFlags.FLAG_8)

        return status
    }
}
