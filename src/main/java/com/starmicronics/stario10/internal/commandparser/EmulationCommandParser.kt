/*
 * Decodes a printer's status response from a byte stream and pulls out an optional payload carried
 * in an extended block. parseResponse tries each offset in turn as a header through parseAt.
 * parseAt checks the header, uses lengthOf to find where the status ends, and, when the extended
 * flag is set, finds a ":B" marker and slices out the payload. It then stores the result of
 * parseStatus. The status and payload getters expose that shared state and throw until a parse has
 * succeeded. Subclasses supply isStatusComplete, which changes when parseResponse stops scanning.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.BitFlags
import java.math.BigInteger

/**
 * The emulation argument is read only in parseStatus, where StarGraphic takes the print-head
 * thermistor error from a different bit than the other emulations.
 */
internal abstract class EmulationCommandParser(
    private val emulation: StarPrinterEmulation
) : ResponseParser {

    /**
     * Stays null until parseAt gets past every Failure and Incomplete check; read through status.
     */
    private var statusValue: StarPrinterStatus? = null

    /**
     * After any Success this is non-null: either the sliced payload, or an empty list when there
     * is no extended block or its length is zero.
     */
    var payloadData: List<Byte>? = null

    /**
     * Required by ResponseParser; nothing in this class reads or writes it.
     */
    override var bytes: List<Byte> = emptyList()

    /**
     * Reading this before a successful parse logs the error at Info level and throws
     * StarIO10UnknownException, so callers must check for Success first.
     */
    val payload: List<Byte>
        get() = payloadData ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

    private fun setStatus(value: StarPrinterStatus) {
        statusValue = value
    }

    /**
     * Follows the same contract as payload, but for the decoded status.
     */
    val status: StarPrinterStatus
        get() = statusValue ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

    /**
     * Each offset is tried as a header, so leading noise is skipped. For example, with [0x00,
     * 0x23, ...], offset 0 fails because bit 0 is clear, and offset 1 is parsed. Empty input, or
     * input where every offset fails, returns Incomplete.
     */
    override fun parseResponse(
        data: List<Byte>,
        length: Int
    ): ParseResult {
        for (index in 0 until length) {
            val result = parseAt(data, length, index)
            // Once isStatusComplete() is true, the result for the current offset is returned
            // whatever its state, so a Failure can come back without the later offsets being
            // tried.
            if (isStatusComplete() || result.state != ParseState.Failure) {
                return result
            }
        }
        return ParseResult(ParseState.Incomplete)
    }

    /**
     * A header must have bit 0 set and bits 4 and 7 clear. For example, 0x23 qualifies, while 0x13
     * (bit 4 set) and 0xA3 (bit 7 set) do not.
     */
    private fun isStartByte(value: Byte): Boolean {
        return BitFlags(value).contains(BitFlags.FLAG_1) &&
                !BitFlags(value).contains(BitFlags.FLAG_16) &&
                !BitFlags(value).contains(BitFlags.FLAG_128)

    }

    /**
     * Returns Incomplete when more bytes could still complete the frame, and Failure when the
     * frame starting at from cannot be valid.
     */
    private fun parseAt(
        data: List<Byte>,
        length: Int,
        from: Int
    ): ParseResult {
        if (length <= from)
            return ParseResult(ParseState.Incomplete)

        if (!this.isStartByte(data[from]))
            return ParseResult(ParseState.Failure)

        var endIndex = this.lengthOf(data[from])
        // A count below 2 could not cover the header plus the second byte, which is read below for
        // the extended flag.
        if (endIndex < 2)
            return ParseResult(ParseState.Failure)

        // From here on endIndex counts from the start of data, like statusEnd.
        endIndex += from
        val statusEnd = endIndex
        // For example, a header 0x23 at from 1 gives a count of 9, so statusEnd is 10 and at least
        // 10 bytes must have arrived.
        if (length < statusEnd)
            return ParseResult(ParseState.Incomplete)

        // Extended block: 2-byte length, then data holding a ":B" marker followed by a 2-byte payload size
        if (BitFlags(data[from + 1]).contains(BitFlags.FLAG_128)) {
            // Bit 7 of the second status byte announces the block. Its two length bytes must have
            // arrived before they can be read.
            if (length < statusEnd + 2)
                return ParseResult(ParseState.Incomplete)

            // BigInteger reads the bytes as big-endian two's complement, so 0x00 0x10 gives 16 and
            // 0x01 0x00 gives 256. A negative value leaves the search range below empty, which
            // ends in Failure.
            val payloadLength =
                BigInteger(data.subList(statusEnd, statusEnd + 2).toByteArray()).toInt()
            // From here endIndex is the end of the whole frame, including the block.
            endIndex = statusEnd + 2 + payloadLength
            // With a zero length, no marker is searched for, and the frame ends right after the
            // two length bytes.
            if (payloadLength != 0) {
                if (length < endIndex)
                    return ParseResult(ParseState.Incomplete)

                var commandHead = -1
                // The search starts one byte past the first block byte and stops at the first ':'
                // directly followed by 'B' inside the block. commandHead then points at the 'B'.
                for (index in (statusEnd + 3) until endIndex) {
                    val first = data[index].toInt().toChar()
                    if (first == ':') {
                        if (index + 1 < endIndex && data[index + 1].toInt().toChar() == 'B') {
                            commandHead = index + 1
                            break
                        }
                    }
                }
                if (commandHead == -1)
                    return ParseResult(ParseState.Failure)

                // The two bytes after 'B' hold the payload size, and the payload starts right
                // after them.
                val payloadHead = commandHead + 3
                if (endIndex < payloadHead)
                    return ParseResult(ParseState.Failure)

                // The size uses the same signed big-endian decoding. For example, with commandHead
                // 20, payloadHead is 23; size bytes 0x00 0x04 select indices 23..26, which needs
                // endIndex to be at least 27.
                val payloadSize = BigInteger(data.subList(commandHead + 1, payloadHead).toByteArray()).toInt()
                if (payloadSize < 0 || endIndex < payloadHead + payloadSize)
                    return ParseResult(ParseState.Failure)
                // A size of 0 gives IntRange(h, h - 1), so the slice is an empty list.
                payloadData = data.slice(
                    IntRange(
                        payloadHead,
                        payloadSize + payloadHead - 1
                    )
                )
            }
        }

        // The status is decoded only after every Failure check has passed, so a rejected frame
        // leaves the stored status as it was. It covers the header through statusEnd and excludes
        // the extended block.
        setStatus(
            parseStatus(data.subList(from, statusEnd))
        )

        if (payloadData == null)
            payloadData = emptyList()

        // The range starts at 0, not at from, so any noise skipped before the header is counted as
        // consumed.
        return ParseResult(ParseState.Success, Range(0, endIndex))
    }

    /**
     * Packs bits 6, 5, 3, 2 and 1 into a 5-bit value, skipping bits 0, 4 and 7, which are fixed by
     * isStartByte. The mapping is 64→16, 32→8, 8→4, 4→2 and 2→1. For example, 0x23 gives 8 | 1 =
     * 9, and the result range is 0..31.
     */
    fun lengthOf(value: Byte): Int {
        return ((BitFlags(value).intersect(BitFlags.FLAG_64).bits or
                BitFlags(value).intersect(BitFlags.FLAG_32).bits) shr 2) or
                (BitFlags(value).intersect(BitFlags.FLAG_8).bits shr 1) or
                (BitFlags(value).intersect(BitFlags.FLAG_4).bits shr 1) or
                (BitFlags(value).intersect(BitFlags.FLAG_2).bits shr 1)
    }

    /**
     * Byte 0 is the header, and byte n maps to the fields below. Each block runs only when data is
     * long enough, so a short status leaves the later fields at their StarPrinterStatus defaults.
     */
    private fun parseStatus(
        data: List<Byte>
    ): StarPrinterStatus {
        val status = StarPrinterStatus()
        if (2 <= data.size) {
            val detail = status.detailInternal
            // Packs bits 5, 3, 2 and 1 the same way as lengthOf, leaving out bit 6 and the
            // extended flag in bit 7. The range is 0..15.
            detail.functionIdentifier =
                (BitFlags(data[1]).intersect(BitFlags.FLAG_32).bits shr 2) or
                        (BitFlags(data[1]).intersect(BitFlags.FLAG_8).bits shr 1) or
                        (BitFlags(data[1]).intersect(BitFlags.FLAG_4).bits shr 1) or
                        (BitFlags(data[1]).intersect(BitFlags.FLAG_2).bits shr 1)
        }
        if (3 <= data.size) {
            status.coverOpen = BitFlags(data[2]).contains(BitFlags.FLAG_32)
            status.hasError = BitFlags(data[2]).contains(BitFlags.FLAG_8)
            status.drawerOpenCloseSignal = BitFlags(data[2]).contains(BitFlags.FLAG_4)
        }
        if (4 <= data.size) {
            val detail = status.detailInternal
            detail.printHeadOverTemperature = BitFlags(data[3]).contains(BitFlags.FLAG_64)
            detail.unrecoverableError = BitFlags(data[3]).contains(BitFlags.FLAG_32)
            detail.cutterError = BitFlags(data[3]).contains(BitFlags.FLAG_8)
            // StarGraphic reads bit 2 here, and every other emulation reads bit 1.
            detail.printHeadThermistorError =
                if (emulation == StarPrinterEmulation.StarGraphic) BitFlags(data[3]).contains(
                    BitFlags.FLAG_4
                )
                else
                    BitFlags(data[3]).contains(BitFlags.FLAG_2)
        }
        if (5 <= data.size) {
            val detail = status.detailInternal
            detail.receiveBufferOverflow = BitFlags(data[4]).contains(BitFlags.FLAG_64)
            detail.paperSeparatorError = BitFlags(data[4]).contains(BitFlags.FLAG_8)
            detail.paperJamError = BitFlags(data[4]).contains(BitFlags.FLAG_4)
            detail.voltageError = BitFlags(data[4]).contains(BitFlags.FLAG_2)
        }
        if (6 <= data.size) {
            status.detailInternal.rollPositionError = BitFlags(data[5]).contains(BitFlags.FLAG_32)
            status.paperEmpty = BitFlags(data[5]).contains(BitFlags.FLAG_8)
            // Either bit 2 or bit 1 marks paper as near empty.
            status.paperNearEmpty = BitFlags(data[5]).contains(BitFlags.FLAG_4) || BitFlags(data[5]).contains(BitFlags.FLAG_2)
        }
        if (7 <= data.size) {
            status.detailInternal.paperPresent = BitFlags(data[6]).contains(BitFlags.FLAG_2)
        }
        if (8 <= data.size) {
            // Decoded with the same bit packing as lengthOf, giving a range of 0..31.
            status.detailInternal.etbCounter =
                ((BitFlags(data[7]).intersect(BitFlags.FLAG_64).bits or BitFlags(data[7]).intersect(
                    BitFlags.FLAG_32
                ).bits) shr 2) or
                        (BitFlags(data[7]).intersect(BitFlags.FLAG_8).bits shr 1) or
                        (BitFlags(data[7]).intersect(BitFlags.FLAG_4).bits shr 1) or
                        (BitFlags(data[7]).intersect(BitFlags.FLAG_2).bits shr 1)
        }
        // The size checks jump from 8 to 10, so byte index 8 is not decoded.
        if (10 <= data.size) {
            val detail = status.detailInternal
            detail.boardOverTemperature = BitFlags(data[9]).contains(BitFlags.FLAG_64)
            detail.drawerOpenError = BitFlags(data[9]).contains(BitFlags.FLAG_32)
            detail.flashAccessError = BitFlags(data[9]).contains(BitFlags.FLAG_8)
            detail.eepromAccessError = BitFlags(data[9]).contains(BitFlags.FLAG_4)
            detail.sramAccessError = BitFlags(data[9]).contains(BitFlags.FLAG_2)
        }
        if (11 <= data.size) {
            val detail = status.detailInternal
            detail.boardThermistorError = BitFlags(data[10]).contains(BitFlags.FLAG_64)
            detail.sensorAdjustmentError = BitFlags(data[10]).contains(BitFlags.FLAG_32)
            detail.printUnitOpen = BitFlags(data[10]).contains(BitFlags.FLAG_8)
        }
        if (12 <= data.size) {
            status.detailInternal.connectedInterface =
                ((BitFlags(data[11]).intersect(BitFlags.FLAG_64).bits or
                        BitFlags(data[11]).intersect(BitFlags.FLAG_32).bits) shr 2) or
                        (BitFlags(data[11]).intersect(BitFlags.FLAG_8).bits shr 1) or
                        (BitFlags(data[11]).intersect(BitFlags.FLAG_4).bits shr 1) or
                        (BitFlags(data[11]).intersect(BitFlags.FLAG_2).bits shr 1)
        }
        if (13 <= data.size) {
            val detail = status.detailInternal
            // Bit 6 set means ByCommand and clear means ByHand. Drawer 2 uses bit 3 the same way.
            detail.drawer1OpenedMethod = if ((BitFlags(data[12]).intersect(BitFlags.FLAG_64).bits shr 6) == 1) DrawerOpenedMethod.ByCommand else DrawerOpenedMethod.ByHand
            detail.drawer1OpenCloseSignal = BitFlags(data[12]).contains(BitFlags.FLAG_32)
            detail.drawer2OpenedMethod = if ((BitFlags(data[12]).intersect(BitFlags.FLAG_8).bits shr 3) == 1) DrawerOpenedMethod.ByCommand else DrawerOpenedMethod.ByHand
            detail.drawer2OpenCloseSignal = BitFlags(data[12]).contains(BitFlags.FLAG_4)
            // The readiness flag is inverted: devices 1 and 2 count as ready when bit 1 is clear.
            detail.externalDevice12Ready = !BitFlags(data[12]).contains(BitFlags.FLAG_2)
        }
        if (14 <= data.size) {
            val detail = status.detailInternal
            detail.drawer3OpenedMethod = if ((BitFlags(data[13]).intersect(BitFlags.FLAG_64).bits shr 6) == 1) DrawerOpenedMethod.ByCommand else DrawerOpenedMethod.ByHand
            detail.drawer3OpenCloseSignal = BitFlags(data[13]).contains(BitFlags.FLAG_32)
            detail.drawer4OpenedMethod = if ((BitFlags(data[13]).intersect(BitFlags.FLAG_8).bits shr 3) == 1) DrawerOpenedMethod.ByCommand else DrawerOpenedMethod.ByHand
            detail.drawer4OpenCloseSignal = BitFlags(data[13]).contains(BitFlags.FLAG_4)
            detail.externalDevice34Ready = !BitFlags(data[13]).contains(BitFlags.FLAG_2)
        }
        if (15 <= data.size) {
            val detail = status.detailInternal
            detail.externalDevice1Connected = BitFlags(data[14]).contains(BitFlags.FLAG_64)
            detail.externalDevice2Connected = BitFlags(data[14]).contains(BitFlags.FLAG_32)
            detail.externalDevice3Connected = BitFlags(data[14]).contains(BitFlags.FLAG_8)
            detail.externalDevice4Connected = BitFlags(data[14]).contains(BitFlags.FLAG_4)
        }
        if (16 <= data.size) {
            val detail = status.detailInternal
            detail.partsReplacementNotification = BitFlags(data[15]).contains(BitFlags.FLAG_64)
            detail.cleaningNotification = BitFlags(data[15]).contains(BitFlags.FLAG_32)
            // For example, 0x0A (bits 3 and 1 set) gives (8 | 2) >> 1 = 5. The range is 0..7.
            detail.detectedPaperWidth =
                (BitFlags(data[15]).intersect(BitFlags.FLAG_8).bits or
                        BitFlags(data[15]).intersect(BitFlags.FLAG_4).bits or
                        BitFlags(data[15]).intersect(BitFlags.FLAG_2).bits) shr 1
        }
        return status
    }

    /**
     * Subclasses decide this. Once it returns true, parseResponse returns the result for the
     * current offset even if it is a Failure.
     */
    abstract fun isStatusComplete(): Boolean
}
