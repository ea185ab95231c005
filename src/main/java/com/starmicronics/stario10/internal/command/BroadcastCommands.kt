/*
 * Assembles a broadcast packet as a flat byte list. It joins a fixed tag, NUL padding, a request
 * tag followed by a firmware version string, more padding, and a fixed four-byte trailer.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class BroadcastCommands {
    companion object {
        const val BCAST_TAG = "STR_BCAST"
        const val RS_TAG = "RS"
        const val RQ_TAG = "RQ"

        fun buildBroadcastPacket(version: FirmwareVersion): List<Byte> {
            val msgSequence = mutableListOf<Byte>()

            msgSequence.addAll(BCAST_TAG.toByteArray().toList())
            // Seven NUL bytes follow the nine-byte tag, so the version field starts at offset 16.
            for (i in 0..6) {
                msgSequence.add(ControlCode.NULL.value)
            }
            val replyAndVersion = "$RQ_TAG${version.versionName}"
            msgSequence.addAll(replyAndVersion.toByteArray().toList())
            // Pads the request-and-version text to 8 bytes. For example, "RQ1.0.0" is 7 long, so
            // one NUL is added, and the whole packet comes to 28 bytes.
            val restOfTenBytes = 8 - replyAndVersion.length
            for (i in 0 until restOfTenBytes) {
                msgSequence.add(ControlCode.NULL.value)
            }

            msgSequence.addAll(byteArrayOf(0, 28, 100, 49).toList())

            return msgSequence
        }
    }

    enum class FirmwareVersion(val versionName: String) {
        V1_0_0("1.0.0"),
        V4_0_0("4.0.0"),
    }
}
