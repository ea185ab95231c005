/*
 * Recognises the printer's "SM-" identification line in a reply to the reset command and derives a
 * printer profile and a version string from it. The results go into the printerInfo and modelName
 * fields inherited from PrinterInfoParser, but only when both could be derived. A line without its
 * LF NUL terminator yields Incomplete, while a complete but unrecognised line yields Failure.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.command.PrinterResetCommands
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.specForFirmwareName
import com.starmicronics.stario10.internal.util.ControlCode

internal class ListPrefixParser : PrinterInfoParser() {

    private val commandBytes: List<Byte> = PrinterResetCommands.ResetCommand.buildResetCommand().toList()

    override val bytes: List<Byte>
        get() = commandBytes

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        if (length < PRINTER_INFO_LENGTH) return ParseResult(ParseState.Incomplete)

        // Look for an "SM-" line terminated by LF NUL
        var optionalPrinterInfo: String? = null
        var startOfInfo = 0
        var endOfStatus = 0
        // Any "SM-" prefix counts, and the first one followed by LF NUL wins.
        for (i in 0..(length - PRINTER_INFO_LENGTH)) {
            if (data[i] == 'S'.code.toByte() && data[i + 1] == 'M'.code.toByte() && data[i + 2] == '-'.code.toByte()) {
                for (j in (i + 3) until length) {
                    if (data[j - 1] == ControlCode.LF.value && data[j] == ControlCode.NULL.value) {
                        optionalPrinterInfo = String(data.toByteArray().copyOfRange(i, j - 1), Charsets.US_ASCII)
                        endOfStatus = j - PRINTER_INFO_END_SEQUENCE_LENGTH
                        break
                    }
                }
                startOfInfo = i
            }
            if (optionalPrinterInfo != null) break
        }
        val printerInfo = optionalPrinterInfo ?: return ParseResult(ParseState.Incomplete)

        val printerModel = PrinterProfile.specForFirmwareName(printerInfo)
        // "SM-T300 Ver5.0" splits into ["SM-T300 ", "5.0"], giving version "5.0". A line with no
        // "Ver", or with more than one, gives null.
        val version = printerInfo.split(VERSION_TAG).let { if (it.size == 2) it[1] else null }

        // Both an identified model and a version are required, so an unknown firmware name fails
        // even when a version is present.
        val parsedSuccessfully = (printerModel.model != StarPrinterModel.Unknown) && (version != null)

        return if (parsedSuccessfully) {
            this.printerInfo = printerModel
            this.modelName = version!!
            // The range runs from the 'S' to one past the NUL, the same as the interface reply.
            ParseResult(ParseState.Success, Range(startOfInfo, endOfStatus + 3))
        } else {
            ParseResult(ParseState.Failure)
        }
    }

    companion object {
        private const val PRINTER_INFO_LENGTH = 5
        private const val PRINTER_INFO_END_SEQUENCE_LENGTH = 2
        const val VERSION_TAG = "Ver"
    }
}
