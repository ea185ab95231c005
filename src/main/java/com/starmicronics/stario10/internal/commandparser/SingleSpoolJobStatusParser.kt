/*
 * Builds the job-id request for one spool job and parses the reply to it. The caller writes
 * `bytes`, then calls parseResponse again with the whole buffer received so far until it returns
 * Success or Failure. Each pass searches for the ESC GS 0x29 0x20 header and waits for the full
 * body the header announces. The result code then sets the two flags, and on success the parser
 * also fills `status`. The caller should read `status` only when both flags are true, because that
 * is the only branch that assigns it.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.spooler.SpoolJobEnums
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

/**
 * Requests the status of one spool job and parses the reply. On success `status` is filled in;
 * `isResponded` and `isSucceeded` report the reply's result code.
 */
internal class SingleSpoolJobStatusParser(jobId: Int) : ResponseParser {
    /**
     * Built once from jobId at construction. This is the request the caller writes before it feeds
     * replies to parseResponse.
     */
    override var bytes: List<Byte> = SpoolJobCommands.SpoolJobCommandFactory.builder.createJobIdCommand(jobId)

    // Throws until a successful status response has been parsed
    var status: StarSpoolJobStatus? = null
        get() {
            // Returns the stored status once the success branch of parseResponse has assigned it.
            // Until then, every read logs an UnknownError and throws.
            field?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }

    /**
     * Stays false until a reply has been parsed. After that it is true for result codes 0x00 and
     * 0x01 and false for any other code.
     */
    var isResponded = false
        private set
    var isSucceeded = false
        private set

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // The 4-byte header plus the 4-byte body length needs at least 8 bytes.
        if (length < 8) return ParseResult(ParseState.Incomplete)

        // Scans every offset where a 4-byte header fits. The first header found decides the
        // result.
        for (i in 0..length - 4) {
            val commandBytes = data.subList(i, i + 4)
            // The header is matched byte by byte, so stray bytes before it are skipped. A header
            // that starts within 7 bytes of the end only asks for more data.
            if (commandBytes[0] == ControlCode.ESC.value && commandBytes[1] == ControlCode.GS.value && commandBytes[2] == 0x29.toByte() && commandBytes[3] == 0x20.toByte()) {
                if (length < i + 8) return ParseResult(ParseState.Incomplete)

                val bodyByteLength =
                    PacketUtils.decodeInt32(data.subList(i + 4, i + 8)) // byte length

                // The body must reach at least index 3, which holds the result code.
                if (bodyByteLength < 4) return ParseResult(ParseState.Failure)

                // Waits for the whole body. For example, a header at offset 2 with a body length
                // of 20 needs 30 bytes.
                if (length < i + 8 + bodyByteLength) return ParseResult(ParseState.Incomplete)

                // The body starts right after the 4-byte header and the 4-byte length field. Any
                // bytes after the body are ignored.
                val responseBytes = data.subList(i + 8, i + 8 + bodyByteLength)

                // A first body byte other than 0x31 means this is not a status reply.
                if (responseBytes[0] != 0x31.toByte()) return ParseResult(ParseState.Failure)

                // Byte 3 is the result code. 0x00 is a full status, 0x01 is a reply without a job,
                // and any other value leaves both flags false.
                if (responseBytes[3] == 0x00.toByte()) {
                    // The fixed part of a success body is 15 bytes. Bytes 13..14 hold the size of
                    // the trailing additional-info text.
                    if (responseBytes.size < 15) return ParseResult(ParseState.Failure)
                    // The size is little-endian: byte 13 = 0x10 and byte 14 = 0x01 give 272.
                    val additionalInfoSize = responseBytes[14].toUByte().toInt() * 256 + responseBytes[13].toUByte().toInt()
                    if (responseBytes.size < 15 + additionalInfoSize) return ParseResult(ParseState.Failure)

                    isResponded = true
                    isSucceeded = true

                    val status = StarSpoolJobStatus()
                    // The job id is little-endian 16-bit in bytes 1..2.
                    status.jobId = responseBytes[2].toUByte().toInt() * 256 + responseBytes[1].toUByte().toInt()
                    // Byte 4 is the job state, bytes 5..8 are the elapsed time as a 32-bit value,
                    // and byte 9 is the interface the job was received on.
                    status.jobState = SpoolJobEnums.toJobState(responseBytes[4].toInt())
                    status.elapsedTime = PacketUtils.decodeInt32(responseBytes.subList(5, 9))
                    status.jobReceivedInterface = SpoolJobEnums.toReceivedInterface(responseBytes[9].toInt())

                    // Only exactly 0x01 counts as enabled.
                    val retryEnabled = responseBytes[10] == 0x01.toByte()

                    // The timeout is little-endian in bytes 11..12. For example, 0x2C then 0x01
                    // gives 1 * 256 + 44 = 300.
                    val timeout = responseBytes[12].toUByte().toInt() * 256 + responseBytes[11].toUByte().toInt()
                    // The additional-info text is decoded with Kotlin's default UTF-8 conversion.
                    // SpoolJobSettings.parse then splits it into the note, app and host fields.
                    val additionalInfo =
                        String(responseBytes.subList(15, 15 + additionalInfoSize).toByteArray())
                    val parsedAdditionalInfo = SpoolJobSettings.parse(additionalInfo)

                    status.jobSettings =
                        StarSpoolJobSettings(retryEnabled, timeout, parsedAdditionalInfo.note)
                    status.appInfo = parsedAdditionalInfo.appInfo
                    status.hostModel = parsedAdditionalInfo.hostModel
                    status.hostOS = parsedAdditionalInfo.hostOS
                    status.hostIpAddress = parsedAdditionalInfo.hostIP

                    // Set only after every field has been read, so the getter keeps throwing on
                    // any earlier Failure.
                    this.status = status

                } else if (responseBytes[3] == 0x01.toByte()) {
                    isResponded = true
                    isSucceeded = false
                } else {
                    isResponded = false
                    isSucceeded = false
                }

                // Success is returned for every result code once a full body has been read. The
                // caller tells the outcomes apart through isResponded and isSucceeded.
                return ParseResult(ParseState.Success)
            }
        }

        // No header has arrived yet.
        return ParseResult(ParseState.Incomplete)
    }
}
