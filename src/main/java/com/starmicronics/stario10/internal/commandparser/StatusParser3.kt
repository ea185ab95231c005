/*
 * Reads a one-byte printer status that answers the sound-setting command and converts it into a
 * StarPrinterStatus. parseResponse checks that the byte has two marker bits, then derives the
 * paper-empty and cover-open flags from two other bits. Reading status before a successful parse
 * logs and throws StarIO10UnknownException instead of returning null.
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

internal class StatusParser3 : ResponseParser {

    private val commandBytes: List<Byte> = ControlCommands.SoundCommands.buildSoundDataSet().toList()

    override val bytes: List<Byte>
        get() = commandBytes

    /**
     * The getter never returns null, because the nullable type only marks that no parse has
     * happened yet.
     */
    var status: StarPrinterStatus? = null
        get() {
            if (field != null) return field

            val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
        private set

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // An empty buffer waits for more data, while a non-empty one is judged solely by its first
        // byte.
        if (length == 0) return ParseResult(ParseState.Incomplete)
        if (!data[0].isValidStatusByte()) return ParseResult(ParseState.Failure)
        status = data[0].parseStatus()
        // Exactly one byte is consumed, so anything after it stays for later parsers.
        return ParseResult(ParseState.Success, Range(0, 1))
    }

    private fun Byte.isValidStatusByte(): Boolean {
        // Both FLAG_16 and FLAG_32 must be set, otherwise the byte is rejected as not being a
        // status reply.
        val hasFlag16 = BitFlags(this).contains(BitFlags.FLAG_16)
        val hasFlag32 = BitFlags.fromByte(this).contains(BitFlags.FLAG_32)
        return hasFlag16 && hasFlag32
    }

    fun Byte.parseStatus(): StarPrinterStatus {
        val printerStatus = StarPrinterStatus()
        val paperEmpty = BitFlags(this).contains(BitFlags.FLAG_1)
        val coverOpen = BitFlags.fromByte(this).contains(BitFlags.FLAG_2)
        printerStatus.paperEmpty = paperEmpty
        printerStatus.coverOpen = coverOpen
        // hasError reflects only these two conditions, so any other bits in the byte do not affect
        // it.
        printerStatus.hasError = paperEmpty || coverOpen
        return printerStatus
    }
}
