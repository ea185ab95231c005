/*
 * Parses the firmware version reply, ESC # * , then text ending in LF NUL. parseResponse finds the
 * header, cuts out the text and looks it up with PrinterProfile.specForFirmwareName. On success it
 * stores the spec in printerInfo and derived text in modelName, and returns the span of bytes the
 * reply took.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.command.PrinterResetCommands.FirmwareVersionCommands
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.specForFirmwareName
import com.starmicronics.stario10.internal.util.ControlCode

internal class ModelVersionParser : PrinterInfoParser() {
    // Response: ESC # * , <version> LF NUL
    override val bytes = FirmwareVersionCommands.buildFirmwareVersionRequest().toList()
    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Six bytes is the four-byte header plus LF NUL with no text, so a shorter buffer cannot
        // hold a reply yet.
        if (length < MINIMUM_VERSION_LENGTH) {
            return ParseResult(ParseState.Incomplete)
        }

        var firmwareVersion: String? = null
        var endIndex = 0
        var startIndex = 0
        for (i in 0..length - MINIMUM_VERSION_LENGTH) {
            if (data[i] == ControlCode.ESC.value &&
                data[i + 1] == '#'.code.toByte() &&
                data[i + 2] == '*'.code.toByte() &&
                data[i + 3] == ','.code.toByte()
            ) {
                startIndex = i + 4
                for (j in startIndex until length) {
                    // At j = startIndex, data[j - 1] is the comma, so the text may be empty;
                    // endIndex ends up as the last text byte.
                    if (data[j - 1] == ControlCode.LF.value && data[j] == ControlCode.NULL.value) {
                        endIndex = j - 2
                        firmwareVersion = String(data.toByteArray().copyOfRange(startIndex, j - 1), Charsets.US_ASCII)
                        break
                    }
                }
            }

            // A header with no terminator after it does not stop the scan, so a later header can
            // still match.
            if (firmwareVersion != null || i == length - MINIMUM_VERSION_LENGTH) {
                break
            }
        }

        if (firmwareVersion == null) {
            return ParseResult(ParseState.Incomplete)
        }

        val info = PrinterProfile.specForFirmwareName(firmwareVersion)

        val spacer = if (info.model == StarPrinterModel.SP700) {
            firmwareVersion.substring(2).let {
                when {
                    it.startsWith("J1") ||
                    it.startsWith("T1") ||
                    it.startsWith("KR") -> { it.substring(2) }
                    else                -> { it }
                }
            }
        } else {
            // Text such as ABCVer1.2 splits into two parts and gives 1.2; no Ver, or more than
            // one, gives null and so Failure.
            firmwareVersion.split(VERSION_MARKER).let { if (it.size == 2) it[1] else null }
        }

        return if ((info.model == StarPrinterModel.Unknown) || (spacer == null)) {
            ParseResult(ParseState.Failure)
        } else {
            this.printerInfo = info
            this.modelName = spacer

            // Example: header at 3, five text bytes at 7..11, LF at 12 and NUL at 13 give endIndex
            // 11 and Range(3, 14), which ends one past the NUL.
            ParseResult(ParseState.Success, Range(startIndex - 4, endIndex + 3))
        }

    }

    companion object {
        const val VERSION_MARKER = "Ver"
        private const val MINIMUM_VERSION_LENGTH = 6
    }
}
