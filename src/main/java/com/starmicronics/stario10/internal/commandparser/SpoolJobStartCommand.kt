/*
 * Builds a spool-job start command from print data and both settings objects, then parses a reply
 * of ESC GS 0x29 0x20, a 4-byte body length and the body. A body starting with 0x30 sets isOk,
 * state and a 16-bit jobId. jobId and state throw until a reply has set them, so read them only
 * after parseResponse returns Success. Short buffers stay Incomplete, while a body shorter than 5
 * bytes or with another first byte is Failure.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

internal class SpoolJobStartCommand(
    data: List<Byte>,
    starSpoolJobSettings: StarSpoolJobSettings,
    additionalInfo: SpoolJobSettings
) : ResponseParser {
    
    /**
     * Set once at construction and not changed by parsing.
     */
    override var bytes: List<Byte>
    init {
        bytes = SpoolJobCommands
            .SpoolJobCommandFactory
            .builder
            .createStartJobCommand(data, starSpoolJobSettings, additionalInfo)
    }
    
    /**
     * False until a reply whose status byte at body offset 3 is 0x00.
     */
    var isOk = false
        private set

    /**
     * Null means no reply has been parsed yet, which makes the getter throw.
     */
    private var _jobId: Int? = null

    // Throws until a response has been parsed
    var jobId: Int
        get() {
            _jobId?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        set(value) {
            _jobId = value
        }

    private var _state: Int? = null

    // Throws until a response has been parsed
    var state: Int
        get() {
            _state?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        set(value) {
            _state = value
        }
    
    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        if (length < 8) {
            return ParseResult(ParseState.Incomplete)
        }

        // Only the 4 header bytes must fit here; the length field and body are checked once a
        // header matches.
        for (i in 0..length - 4) {
            val commandBytes = data.subList(i, i + 4)
            if (commandBytes[0] == ControlCode.ESC.value
                && commandBytes[1] == ControlCode.GS.value
                && commandBytes[2] == 0x29.toByte()
                && commandBytes[3] == 0x20.toByte()) {

                // The 4-byte length field after the header has not fully arrived yet.
                if (length < i + 8) {
                    return ParseResult(ParseState.Incomplete)
                }

                val bodyByteLength = PacketUtils.decodeInt32(data.subList(i + 4, i + 8)) // byte length

                // Body offsets 0 to 4 are read below, so a shorter body cannot be parsed.
                if (bodyByteLength < 5) {
                    return ParseResult(ParseState.Failure)
                }

                if (length < i + 8 + bodyByteLength) {
                    return ParseResult(ParseState.Incomplete)
                }

                val responseBytes = data.subList(i + 8, i + 8 + bodyByteLength)

                if (responseBytes[0] != 0x30.toByte()) {
                    return ParseResult(ParseState.Failure)
                }

                isOk = responseBytes[3] == 0x00.toByte()
                // The byte is signed, so 0xff gives a state of -1.
                state = responseBytes[4].toInt()
                // The job id is little-endian: body bytes 0x34, 0x12 give 0x12 * 256 + 0x34 =
                // 4660.
                jobId = responseBytes[2].toUByte().toInt() * 256 + responseBytes[1].toUByte().toInt()

                return ParseResult(ParseState.Success)
            }
        }

        return ParseResult(ParseState.Incomplete)
    }
}
