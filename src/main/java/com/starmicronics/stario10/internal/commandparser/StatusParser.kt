/*
 * Reads the first byte of a printer reply into a StarPrinterStatus, taking only the drawer signal
 * from it. It keeps the result for getStatus, which throws until a byte has been parsed.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger

internal class StatusParser : ResponseParser {
    private var statusValue: StarPrinterStatus? = null

    override var bytes: List<Byte> = emptyList()

    /**
     * Logs at Info level and throws StarIO10UnknownException if parseResponse has not yet
     * succeeded.
     */
    fun getStatus(): StarPrinterStatus {
        return statusValue ?: kotlin.run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    private fun setStatus(value: StarPrinterStatus?) {
        statusValue = value
    }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        if (length == 0) {
            // waiting for new data
            return ParseResult(ParseState.Incomplete)
        }

        setStatus(StarPrinterStatus().apply {
            // Only the top bit counts: 0x80 and above give true, 0x7F and below give false.
            drawerOpenCloseSignal = (data[0].toInt() and 0xFF) >= 0x80
            hasError = false
        })

        // Reports exactly the first byte as consumed.
        return ParseResult(ParseState.Success, Range(0, 1))
    }
}
