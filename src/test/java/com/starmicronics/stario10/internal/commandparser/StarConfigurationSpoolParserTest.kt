/*
 * Tests the request bytes and reply parsing of the configuration and spool commands directly,
 * without a printer. b turns ints into bytes. le writes a number little-endian in a given width.
 * frame wraps a body in the reply header 1B 1D 29, an area byte and a four-byte body length. parse
 * hands a whole buffer to parseResponse and returns only its ParseState, after which the parser's
 * fields hold what it read. Each reply kind is tried whole, cut one byte short (Incomplete) and
 * malformed (Failure).
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.SpoolJobState
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.command.PasswordArea
import com.starmicronics.stario10.internal.printerspec.isSpoolPrintSupported
import com.starmicronics.stario10.internal.printerspec.isStarConfigSupported
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Star configuration and spool replies as the parsers read them, good and malformed. */
class StarConfigurationSpoolParserTest {
    private fun b(vararg v: Int) = v.map { it.toByte() }
    /**
     * Byte i is n shifted right by 8 times i, so le(263, 2) gives 07 01 and le(3, 4) gives 03 00
     * 00 00.
     */
    private fun le(n: Int, size: Int) = (0 until size).map { (n shr (8 * it)).toByte() }
    /**
     * The length counts only the body, not the four header bytes or itself.
     */
    private fun frame(area: Int, body: List<Byte>) = b(0x1B, 0x1D, 0x29, area) + le(body.size, 4) + body
    /**
     * The full buffer size is passed as the length, so the parser sees every byte.
     */
    private fun ResponseParser.parse(data: List<Byte>) = parseResponse(data, data.size).state

    @Test
    fun profilesStateWhichModelsSpoolAndTakeStarConfiguration() {
        // The profile flags say mC_Label3 has both features, mC_Print3 only spooling and mPOP
        // neither, matching what the integration tests expect.
        assertTrue(StarPrinterModel.mC_Label3.isSpoolPrintSupported() && StarPrinterModel.mC_Label3.isStarConfigSupported())
        assertTrue(StarPrinterModel.mC_Print3.isSpoolPrintSupported())
        assertFalse(StarPrinterModel.mC_Print3.isStarConfigSupported())
        assertFalse(StarPrinterModel.mPOP.isSpoolPrintSupported() || StarPrinterModel.mPOP.isStarConfigSupported())
    }

    @Test
    fun configurationSetReply() {
        // The set request is an area 0x23 frame whose body is 0x30 followed by the JSON bytes.
        assertEquals(frame(0x23, b(0x30) + "{}".toByteArray().toList()), ConfigResponseParser("{}").bytes)

        val applied = ConfigResponseParser("{}")
        // The leading 00 17 is skipped to find the frame; body 30 00 01 reads as enabled, with
        // level 1 from the third byte.
        assertEquals(ParseState.Success, applied.parse(b(0x00, 0x17) + frame(0x23, b(0x30, 0x00, 0x01))))
        assertTrue(applied.isEnabled)
        assertEquals(1, applied.level)

        val refused = ConfigResponseParser("{}")
        // A second body byte of 01 reads as not enabled, and 0x0A gives level 10.
        assertEquals(ParseState.Success, refused.parse(frame(0x23, b(0x30, 0x01, 0x0A))))
        assertFalse(refused.isEnabled)
        assertEquals(10, refused.level)

        val partial = ConfigResponseParser("{}")
        // Cut one byte short the reply is Incomplete, and level keeps its initial 255.
        assertEquals(ParseState.Incomplete, partial.parse(frame(0x23, b(0x30, 0x00, 0x01)).dropLast(1)))
        assertEquals(255, partial.level)
        // A first body byte other than 0x30 fails, and so does a body shorter than three bytes.
        assertEquals(ParseState.Failure, ConfigResponseParser("{}").parse(frame(0x23, b(0x31, 0x00, 0x00))))
        assertEquals(ParseState.Failure, ConfigResponseParser("{}").parse(frame(0x23, b(0x30, 0x00))))
    }

    @Test
    fun areaTextReply() {
        // The text request body is 0x31 then the password, so "pw" gives length 3; the area byte
        // is 0x23 for User and 0x3B for Factory, and a null password leaves the body at 0x31
        // alone.
        assertEquals(b(0x1B, 0x1D, 0x29, 0x23, 3, 0, 0, 0, 0x31) + "pw".toByteArray().toList(), TextResponseParser(PasswordArea.User, "pw").bytes)
        assertEquals(b(0x1B, 0x1D, 0x29, 0x3B, 1, 0, 0, 0, 0x31), TextResponseParser(PasswordArea.Factory, null).bytes)

        // toByteArray encodes UTF-8, so é takes two bytes; getting the text back equal shows the
        // parser decodes UTF-8.
        val text = "{\"title\":\"é\"}"
        val reply = frame(0x3B, b(0x31) + text.toByteArray().toList())
        val factory = TextResponseParser(PasswordArea.Factory, null)
        // The leading 23 00 is skipped even though 0x23 is also an area byte.
        assertEquals(ParseState.Success, factory.parse(b(0x23, 0x00) + reply))
        assertEquals(text, factory.text)

        assertEquals(ParseState.Incomplete, TextResponseParser(PasswordArea.Factory, null).parse(reply.dropLast(1)))
        // A reply for the other area is not this request's reply.
        assertEquals(ParseState.Incomplete, TextResponseParser(PasswordArea.User, null).parse(reply))
        // Any result code but 0x31 (for example a refused password) fails.
        assertEquals(ParseState.Failure, TextResponseParser(PasswordArea.User, "x").parse(frame(0x23, b(0x30))))
    }

    @Test
    fun spoolJobStartRequestAndReply() {
        val info = SpoolJobSettings(note = "", appInfo = "app", hostModel = "hm", hostOS = "Android15", hostIP = "10.9.0.1")
        val command = SpoolJobStartCommand(b(0xAA), StarSpoolJobSettings(false, 1000, "n"), info)
        // Bytes from 14 to the next-to-last are the JSON: a 14-byte header comes before it and the
        // one print data byte after it.
        val json = SpoolJobSettings.parse(String(command.bytes.subList(14, command.bytes.size - 1).toByteArray()))
        // The header is the prefix, area 0x20, a four-byte length of total minus 8, then 30 00,
        // timeout 1000 as E8 03, and a two-byte JSON length of total minus 15.
        assertEquals(b(0x1B, 0x1D, 0x29, 0x20) + le(command.bytes.size - 8, 4) + b(0x30, 0x00, 0xE8, 0x03) + le(command.bytes.size - 15, 2),
            command.bytes.subList(0, 14))
        // The note comes from StarSpoolJobSettings ("n") rather than the empty note in info; the
        // other fields come from info.
        assertEquals(listOf("n", "app", "hm", "Android15", "10.9.0.1"), listOf(json.note, json.appInfo, json.hostModel, json.hostOS, json.hostIP))
        assertEquals(0xAA.toByte(), command.bytes.last())

        // Body bytes 1 and 2 are the job id little-endian, 07 01 giving 263.
        assertEquals(ParseState.Success, command.parse(frame(0x20, b(0x30, 0x07, 0x01, 0x00, 0x00))))
        assertTrue(command.isOk)
        assertEquals(263, command.jobId)

        val full = SpoolJobStartCommand(emptyList(), StarSpoolJobSettings(), info)
        // Here the last two bytes 01 02 give isOk false and state 2.
        assertEquals(ParseState.Success, full.parse(frame(0x20, b(0x30, 0x00, 0x00, 0x01, 0x02))))
        assertFalse(full.isOk)
        assertEquals(2, full.state)

        // The same parser is reused: a four-byte body fails, and so does kind 0x31.
        assertEquals(ParseState.Incomplete, full.parse(frame(0x20, b(0x30, 0, 0, 0, 0)).dropLast(1)))
        assertEquals(ParseState.Failure, full.parse(frame(0x20, b(0x30, 0, 0, 0))))
        assertEquals(ParseState.Failure, full.parse(frame(0x20, b(0x31, 0, 0, 0, 0))))
    }

    /**
     * Entry layout: id (2 bytes), state (1), elapsed (4), interface (1), retry (1), timeout (2),
     * JSON length (2), JSON; json.length counts characters, which equals the byte count for the
     * ASCII JSON used here.
     */
    private fun entry(id: Int, state: Int, elapsed: Int, iface: Int, retry: Int, timeout: Int, json: String) =
        le(id, 2) + b(state) + le(elapsed, 4) + b(iface, retry) + le(timeout, 2) + le(json.length, 2) + json.toByteArray().toList()

    private val hostJson = "{\"note\":\"n\",\"app_info\":\"app\",\"host_model\":\"hm\",\"host_OS\":\"os\",\"host_IP\":\"10.9.0.1\"}"

    @Test
    fun spoolJobStatusReply() {
        val parser = SingleSpoolJobStatusParser(263)
        // The single-status request body is 31 then the job id, 263 as 07 01, so the length is 3.
        assertEquals(b(0x1B, 0x1D, 0x29, 0x20, 3, 0, 0, 0, 0x31, 0x07, 0x01), parser.bytes)
        // The reply body is 31, the job id, a result byte 00, then an entry without its own id
        // (drop(2)); state 6 reads as PrintSucceeded, interface 4 as Lan and retry 1 as true.
        assertEquals(ParseState.Success, parser.parse(b(0x17) + frame(0x20, b(0x31) + le(263, 2) + b(0x00) + entry(0, 6, 12, 4, 1, 300, hostJson).drop(2))))
        assertTrue(parser.isResponded && parser.isSucceeded)
        val status = parser.status!!
        assertEquals(listOf<Any>(263, SpoolJobState.PrintSucceeded, 12, SpoolJobReceivedInterface.Lan, true, 300, "n"),
            listOf(status.jobId, status.jobState, status.elapsedTime, status.jobReceivedInterface,
                status.jobSettings.isRetryEnabled, status.jobSettings.timeout, status.jobSettings.note))
        assertEquals(listOf("app", "hm", "os", "10.9.0.1"), listOf(status.appInfo, status.hostModel, status.hostOS, status.hostIpAddress))

        val unknown = SingleSpoolJobStatusParser(9)
        // Result byte 01 reads as responded but not succeeded; 02 reads as not responded.
        assertEquals(ParseState.Success, unknown.parse(frame(0x20, b(0x31, 0x09, 0x00, 0x01))))
        assertTrue(unknown.isResponded && !unknown.isSucceeded)
        val disabled = SingleSpoolJobStatusParser(9)
        assertEquals(ParseState.Success, disabled.parse(frame(0x20, b(0x31, 0x09, 0x00, 0x02))))
        assertFalse(disabled.isResponded)

        val good = frame(0x20, b(0x31, 0x09, 0x00, 0x00) + entry(0, 1, 0, 3, 0, 0, hostJson).drop(2))
        // The good reply cut by one byte is Incomplete.
        assertEquals(ParseState.Incomplete, SingleSpoolJobStatusParser(9).parse(good.dropLast(1)))
        // The announced JSON size runs past the body.
        assertEquals(ParseState.Failure, SingleSpoolJobStatusParser(9).parse(frame(0x20, b(0x31, 0x09, 0x00, 0x00) + entry(0, 1, 0, 3, 0, 0, hostJson).drop(2).dropLast(1))))
        // A body missing the result byte fails, and so does kind 0x30.
        assertEquals(ParseState.Failure, SingleSpoolJobStatusParser(9).parse(frame(0x20, b(0x31, 0x09, 0x00))))
        assertEquals(ParseState.Failure, SingleSpoolJobStatusParser(9).parse(frame(0x20, b(0x30, 0x09, 0x00, 0x00))))
    }

    @Test
    fun spoolJobListReply() {
        val parser = SpoolJobStatusParser(5000)
        // The list request body is 0x32 followed by two bytes taken from the constructor argument.
        assertEquals(b(0x1B, 0x1D, 0x29, 0x20, 3, 0, 0, 0, 0x32, 0xD0, 0x07), parser.bytes)
        val entries = entry(1, 6, 3, 4, 1, 10, hostJson) + entry(2, 3, 0, 3, 0, 0, "{}")
        // The reply body is 32, an entry count of 2 little-endian, a result byte 00, then the
        // entries; the leading 00 is skipped.
        assertEquals(ParseState.Success, parser.parse(b(0x00) + frame(0x20, b(0x32) + le(2, 2) + b(0x00) + entries)))
        assertTrue(parser.jobListReceived)
        assertEquals(listOf(1, 2), parser.jobStatuses.map { it.jobId })
        assertEquals(listOf(SpoolJobState.PrintSucceeded, SpoolJobState.Printing), parser.jobStatuses.map { it.jobState })
        // Each host address comes from its entry's JSON, so "{}" yields an empty string.
        assertEquals(listOf("10.9.0.1", ""), parser.jobStatuses.map { it.hostIpAddress })
        // Interface 3 reads as Bluetooth, and state 3 in the same entry as Printing.
        assertEquals(SpoolJobReceivedInterface.Bluetooth, parser.jobStatuses[1].jobReceivedInterface)

        val disabled = SpoolJobStatusParser(1)
        // Result byte 01 leaves jobListReceived false while the parse itself still succeeds.
        assertEquals(ParseState.Success, disabled.parse(frame(0x20, b(0x32, 0, 0, 0x01))))
        assertFalse(disabled.jobListReceived)

        // A cut reply is Incomplete.
        assertEquals(ParseState.Incomplete, SpoolJobStatusParser(1).parse(frame(0x20, b(0x32, 0, 0, 0)).dropLast(1)))
        // Two entries announced, one sent; a JSON length past the payload; a wrong kind.
        assertEquals(ParseState.Failure, SpoolJobStatusParser(2).parse(frame(0x20, b(0x32, 2, 0, 0) + entry(1, 1, 0, 4, 0, 0, "{}"))))
        assertEquals(ParseState.Failure, SpoolJobStatusParser(1).parse(frame(0x20, b(0x32, 1, 0, 0) + entry(1, 1, 0, 4, 0, 0, "{}").dropLast(1))))
        assertEquals(ParseState.Failure, SpoolJobStatusParser(1).parse(frame(0x20, b(0x31, 0, 0, 0))))
    }
}
