/*
 * Parses a real-time status reply that may contain ETB counter blocks, and merges both into one
 * StarPrinterStatus. parseResponse cuts each counter block out of the received bytes, then runs
 * the status parser on the rest. queryStatus reads the results afterwards and attaches the counter
 * only if one could be read.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterStatus

internal class CompoundStatusParser : ResponseParser {

    val statusParser = RealtimeStatusParser()
    val detailParser = EtbCounterParser()

    override val bytes: List<Byte> = statusParser.bytes

    fun queryStatus(): StarPrinterStatus {
        val status = statusParser.status
        try {
            status.detailInternal.etbCounter = detailParser.etbCounter
        } catch (e: Exception) {
            // Leave the counter unset when it could not be read.
        }
        return status
    }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        var result = ParseResult(ParseState.Incomplete)
        var remaining: List<Byte> = data
        var remainingLength = length

        // Remove every detail block from the data before parsing the status bytes.
        while (true) {
            val detailResult = detailParser.parseResponse(remaining, remainingLength)

            if (detailResult.state != ParseState.Success)
                break

            val range = detailResult.range!!
            val lower: Int = range.lower
            val upper: Int = range.upper
            remaining = remaining.toMutableList().also { it.subList(lower, upper).clear() }
            remainingLength -= upper - lower
        }

        if (remainingLength > 0) {
            // Tries each start offset in turn, so leading bytes that the status parser rejects are
            // skipped. The first result that is not Failure is kept.
            for (start in 0 until remainingLength) {
                result = statusParser.parseResponse(
                    remaining.toByteArray().copyOfRange(start, remaining.size).toList(),
                    remainingLength - start
                )

                if (result.state != ParseState.Failure)
                    break
            }

            if (result.state != ParseState.Failure)
                return result

            // No offset parsed, so the result is Incomplete rather than Failure, leaving room for
            // more data.
            return ParseResult(ParseState.Incomplete)
        }

        // Reached only when all bytes were removed as counter data, so the initial Incomplete is
        // returned.
        return result
    }

}
