/*
 * Sends a sensor query and parses the one status byte that comes back. parseResponse looks only at
 * the first byte, checks its marker bits with isStatusByte, and then builds a new
 * StarPrinterStatus from its remaining bits in parseStatus. Unlike the realtime parser, each
 * success replaces status with a new object. Reading status before a success logs and throws.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.BitFlags

/**
 * Parses a single status byte into a [StarPrinterStatus].
 */
internal class SensorStatusParser: ResponseParser {
    /**
     * The request these bytes make is the one whose reply parseResponse expects at byte 0.
     */
    override val bytes = ControlCommands.SensorCommands.buildSensorQuery().toList()

    private var _status: StarPrinterStatus? = null
    /**
     * Reading this before a status byte is parsed logs and throws. Only parseResponse can set it.
     */
    var status: StarPrinterStatus
        get() {
            _status?.let { return it }
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
        private set(value) {
            _status = value
        }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        if (length == 0) {
            return ParseResult(ParseState.Incomplete)
        }

        // Only byte 0 is checked. If it is not a status byte, the result is Failure and later
        // bytes are not searched.
        val firstByteIndex = 0
        // A success consumes exactly one byte, Range(0, 1), and leaves any later bytes to the
        // caller.
        return if (isStatusByte(data[firstByteIndex])) {
            status = parseStatus(data[firstByteIndex])
            ParseResult(ParseState.Success, Range(firstByteIndex, firstByteIndex + 1))
        } else {
            ParseResult(ParseState.Failure)
        }
    }

    /**
     * A byte counts as a status byte only when FLAG_1 is clear and FLAG_16 is set.
     */
    private fun isStatusByte(byte: Byte): Boolean {
        // FLAG_128 is not checked here, because in this byte it carries the drawer signal.
        val one = BitFlags(byte).contains(BitFlags.FLAG_1)
        val sixteen = BitFlags(byte).contains(BitFlags.FLAG_16)
        return !one && sixteen
    }

    /**
     * FLAG_1 and FLAG_16 are the marker and map to no field. A byte with FLAG_16 and FLAG_128 set
     * gives only drawerOpenCloseSignal, with hasError false. A byte with FLAG_16, FLAG_2 and
     * FLAG_32 set gives coverOpen, paperNearEmpty and hasError.
     */
    private fun parseStatus(data: Byte): StarPrinterStatus {
        // The status is new on every parse, so fields that this byte does not cover keep the
        // defaults of a new StarPrinterStatus.
        val status = StarPrinterStatus()
        val coverOpen = BitFlags(data).contains(BitFlags.FLAG_2)
        val paperNearEmptyLower = BitFlags(data).contains(BitFlags.FLAG_4)
        val paperNearEmptyUpper = BitFlags(data).contains(BitFlags.FLAG_32)
        val paperEmpty = BitFlags(data).contains(BitFlags.FLAG_8)
        val mechanicalError = BitFlags(data).contains(BitFlags.FLAG_64)
        val drawerOpenCloseSignal = BitFlags(data).contains(BitFlags.FLAG_128)

        status.coverOpen = coverOpen
        // Either near-empty bit alone is enough to set paperNearEmpty.
        status.paperNearEmpty = paperNearEmptyLower || paperNearEmptyUpper
        status.paperEmpty = paperEmpty
        // Only mechanicalError is set in detailInternal; the other detail fields stay at their
        // defaults.
        status.detailInternal.mechanicalError = mechanicalError
        status.drawerOpenCloseSignal = drawerOpenCloseSignal
        // Near-empty paper and the drawer signal are reported but never set hasError.
        status.hasError = coverOpen || paperEmpty || mechanicalError

        return status
    }
}
