/*
 * Feeds crafted printer replies to two response parsers through parseResponse and checks the
 * returned state and consumed range. Neither parser may throw: junk before a status reply is
 * counted into the consumed range, a malformed length field ends in Failure, and a reply that
 * stops mid-token ends in Incomplete so the caller waits for more bytes.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterEmulation
import org.junit.Assert.assertEquals
import org.junit.Test

/** Replies that the status and broadcast parsers must bound or refuse, not throw on. */
class StatusBroadcastParserTest {
    /**
     * Hands over the whole list and its size as the readable length, so each parser sees every
     * byte at once.
     */
    private fun ResponseParser.parse(data: List<Byte>) = parseResponse(data, data.size)

    @Test
    fun statusAfterJunkIsConsumedToItsEnd() {
        // One junk byte, then a 9-byte status (0x23: FLAG_32, FLAG_2 and FLAG_1).
        val data = listOf<Byte>(0x00, 0x23) + List<Byte>(8) { 0 }
        val result = EmulationDisabledParser(StarPrinterEmulation.StarPRNT).parse(data)
        assertEquals(ParseState.Success, result.state)
        // The range takes in the junk byte at index 0 and the nine status bytes, so it ends at 1 +
        // 9 = 10.
        assertEquals(Range(0, 10), result.range)
    }

    @Test
    fun broadcastWithBadLengthOrCutTokenIsNotThrown() {
        val negativeLength = "STR_BCAST".toByteArray().toList() + List<Byte>(15) { 0 } + listOf(0xFF.toByte(), 0) +
            "RS1.0.0".toByteArray().toList() + List<Byte>(300) { 0 }
        assertEquals(ParseState.Failure, BroadcastInfoParser().parse(negativeLength).state)

        val cutToken = "x".repeat(290).toByteArray().toList() + "RS1.0.0STR_BCAST".toByteArray().toList()
        assertEquals(ParseState.Incomplete, BroadcastInfoParser().parse(cutToken).state)
    }
}
