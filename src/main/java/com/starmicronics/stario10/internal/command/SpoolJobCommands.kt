/*
 * Builds spool job frames that share the header ESC, GS, 41, 32, followed by a payload length from
 * PacketUtils.encodeInt32 and a kind byte. Kind 48 starts a job carrying print data, 49 names a
 * job id and 50 sends a data size. Every two-byte value is written low byte first using % 256 and
 * / 256. SpoolJobStatusParser builds its request with createDataSizeCommand and looks for the same
 * header in replies.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PacketUtils

internal class SpoolJobCommands {
    class SpoolJobCommandFactory {
        companion object {
            val builder: SpoolJobCommandBuilder = SpoolJobCommandBuilder()
        }

        class SpoolJobCommandBuilder {
            fun createStartJobCommand(
                data: List<Byte>,
                starSpoolJobSettings: StarSpoolJobSettings,
                additionalInfo: SpoolJobSettings
            ): List<Byte> {
                val builder = mutableListOf<Byte>()
                val escape = byteArrayOf(ControlCode.ESC.value, ControlCode.GS.value, 41, 32).toList()
                val commandKind = byteArrayOf(48).toList()
                val retryEnabled = if (starSpoolJobSettings.isRetryEnabled) {
                    byteArrayOf(1).toList()
                } else {
                    byteArrayOf(0).toList()
                }
                // The timeout is two bytes, low byte first, so 1000 gives 232 then 3.
                val timeoutInMs = byteArrayOf(
                    (starSpoolJobSettings.timeout % 256).toByte(),
                    (starSpoolJobSettings.timeout / 256).toByte()).toList()
                // Merges the caller's note with the app and host fields from additionalInfo. The
                // JSON text's byte size, not its character count, is then sent as a two-byte
                // prefix.
                val value = SpoolJobSettings(note = starSpoolJobSettings.note, appInfo = additionalInfo.appInfo, hostModel = additionalInfo.hostModel,
                    hostOS = additionalInfo.hostOS, hostIP = additionalInfo.hostIP).toJson().toByteArray()
                val spoolDataSize = byteArrayOf((value.size % 256).toByte(), (value.size / 256).toByte()).toList()
                val spoolData = spoolDataSize + value.toList()
                // The payload length covers every byte after the four-byte length field, including
                // the appended print data.
                val payloadSize = commandKind.size + retryEnabled.size + timeoutInMs.size + spoolData.size + data.size

                builder.addAll(escape +
                        PacketUtils.encodeInt32(payloadSize) +
                        commandKind +
                        retryEnabled +
                        timeoutInMs +
                        spoolData +
                        data)

                return builder
            }

            fun createDataSizeCommand(size: Int): List<Byte> {
                val builder = mutableListOf<Byte>()
                val escape = byteArrayOf(ControlCode.ESC.value, ControlCode.GS.value, 41, 32).toList()
                // Length 3 is the kind byte plus the two size bytes.
                val payloadSize = PacketUtils.encodeInt32(3)
                val commandKind = byteArrayOf(50).toList()
                // Sizes above 2000 are capped, so 5000 is sent as 2000, which is the bytes 208, 7.
                val dataSize = if (size > 2000) { 2000 } else { size }
                val dataSizeBytes = byteArrayOf((dataSize % 256).toByte(),
                    (dataSize / 256).toByte()).toList()

                builder.addAll(escape + payloadSize + commandKind + dataSizeBytes)
                return builder
            }

            fun createJobIdCommand(jobId: Int): List<Byte> {
                val builder = mutableListOf<Byte>()
                val escape = byteArrayOf(ControlCode.ESC.value, ControlCode.GS.value, 41, 32).toList()
                val payloadSize = PacketUtils.encodeInt32(3)
                val commandKind = byteArrayOf(49).toList()
                // Uses the same two-byte layout, so job id 300 is sent as 44, 1.
                val jobIdBytes = byteArrayOf((jobId % 256).toByte(),
                    (jobId / 256).toByte()).toList()

                builder.addAll(escape + payloadSize + commandKind + jobIdBytes)
                return builder
            }
        }
    }
}
