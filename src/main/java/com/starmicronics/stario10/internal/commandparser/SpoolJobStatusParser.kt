/*
 * Requests and reads the spool job list. The request bytes come from createDataSizeCommand(size).
 * parseResponse scans a reply for the ESC, GS, 41, 32 header and reads a four-byte payload length.
 * When the payload's complete byte is zero, it decodes each job record into jobStatuses and sets
 * jobListReceived.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.SpoolJobCommands.SpoolJobCommandFactory
import com.starmicronics.stario10.internal.spooler.SpoolJobEnums
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

internal class SpoolJobStatusParser(size: Int): ResponseParser {
    override var bytes: List<Byte>

    private var jobCount: Int
    var jobListReceived: Boolean
        private set

    val jobStatuses: MutableList<StarSpoolJobStatus>

    init {
        jobStatuses = mutableListOf()
        bytes = SpoolJobCommandFactory.builder.createDataSizeCommand(size)
        jobCount = 0
        jobListReceived = false
    }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // For Header
        val requiredLength = 8
        if (length < requiredLength) {
            return ParseResult(ParseState.Incomplete)
        }

        var index = 0

        // Bytes that do not begin the header are skipped one at a time; if no header is found, the
        // result is Incomplete.
        while (index + 4 <= length) {
            val rawHeader = data.subList(index, index + 4)

            if (rawHeader[0] != ControlCode.ESC.value || rawHeader[1] != ControlCode.GS.value
                || rawHeader[2] != 41.toByte() || rawHeader[3] != 32.toByte()) {
                index += 1
                continue
            }

            if (length < index + 8) { // For Header
                return ParseResult(ParseState.Incomplete)
            }

            val payloadLengthRaw = data.subList(index + 4, index + 8)

            val payloadLength = PacketUtils.decodeInt32(payloadLengthRaw)

            // The payload's first four bytes (the kind, two count bytes and the complete byte) are
            // read below, so a shorter payload is a Failure.
            if (payloadLength < 4) {
                return ParseResult(ParseState.Failure)
            }

            // Waits until the whole payload has arrived; a payloadLength of 100 at index 0 needs a
            // length of at least 108.
            if (length - index - 8 < payloadLength) {
                return ParseResult(ParseState.Incomplete)
            }

            val payload = data.subList(index + 8, index + payloadLength + 8)
            val kind = payload[0]
            // Only a reply of kind 0x32, the kind used by the data size request, is accepted.
            if (kind != 0x32.toByte()) {
                return ParseResult(ParseState.Failure)
            }

            val jobNumber = payload[1].toUByte().toInt() + payload[2].toUByte().toInt() * 256
            val complete = payload[3]

            jobCount = jobNumber

            // A complete byte of zero means the list follows in this payload; any other value
            // returns Success with jobListReceived false.
            if (complete == 0x00.toByte()) {
                jobListReceived = true

                if (jobNumber == 0) {
                    return ParseResult(ParseState.Success)
                }

                // Job records start after the kind, count and complete bytes. Each has 13 fixed
                // bytes: the id (2), the state, the elapsed time (4), the interface, the retry
                // flag, the timeout (2) and the JSON length (2). The JSON follows them.
                var startingIndex = 4

                for (jobIndex in 0 until jobCount) {
                    // A record cut short by the payload end fails the whole parse, and statuses
                    // added earlier in this loop stay in jobStatuses.
                    if (payload.size < startingIndex + 13) {
                        return ParseResult(ParseState.Failure)
                    }

                    val status = StarSpoolJobStatus()
                    status.jobId =
                        payload[startingIndex].toUByte()
                            .toInt() + payload[startingIndex + 1].toUByte().toInt() * 256

                    val rawStatus = payload[startingIndex + 2]
                    status.jobState = SpoolJobEnums.toJobState(rawStatus.toInt())
                    status.elapsedTime =
                        PacketUtils.decodeInt32(payload.subList(startingIndex + 3, startingIndex + 7))
                    status.jobReceivedInterface =
                        SpoolJobEnums.toReceivedInterface(payload[startingIndex + 7].toInt())

                    val retryEnabled = payload[startingIndex + 8] == 0x01.toByte()
                    val timeout = payload[startingIndex + 9].toUByte().toInt() + payload[startingIndex + 10].toUByte().toInt() * 256

                    val rawSpoolJobSettingsLength =
                        payload[startingIndex + 11].toUByte().toInt() + payload[startingIndex + 12].toUByte().toInt() * 256
                    if (payload.size < startingIndex + 13 + rawSpoolJobSettingsLength) {
                        return ParseResult(ParseState.Failure)
                    }
                    val rawJson = String(
                        (payload.subList(startingIndex + 13, startingIndex + 13 + rawSpoolJobSettingsLength)).toByteArray(),
                        Charsets.UTF_8,
                    )

                    val spoolJobSettings = SpoolJobSettings.parse(rawJson)

                    status.jobSettings = StarSpoolJobSettings(
                        retryEnabled,
                        timeout,
                        spoolJobSettings.note)
                    status.appInfo = spoolJobSettings.appInfo
                    status.hostModel = spoolJobSettings.hostModel
                    status.hostOS = spoolJobSettings.hostOS
                    status.hostIpAddress = spoolJobSettings.hostIP

                    jobStatuses.add(status)
                    // Moves past the fixed part and the JSON, so 40 JSON bytes put the next record
                    // 53 bytes further on.
                    startingIndex += 13 + rawSpoolJobSettingsLength
                }

                return ParseResult(ParseState.Success)
            }

            this.jobListReceived = false
            return ParseResult(ParseState.Success)
        }

        return ParseResult(ParseState.Incomplete)
    }
}
