/*
 * Groups fixed printer control sequences by purpose: status, sound, buffer padding and sensors.
 * Each companion builder returns a new byte list and reads no shared state, so the builders can be
 * called in any order.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class ControlCommands {
    class StatusCommand {
        enum class StatusType(val value: Byte) {
            N1(0x01),
            N2(0x02),
            N3(0x03),
            N4(0x04)
        }

        companion object {
             /**
              * The requested status kind goes in the third byte, after DLE and EOT.
              */
             fun buildRealtimeStatus(n: StatusType): List<Byte> = listOf(
                    ControlCode.DLE.value,
                    ControlCode.EOT.value,
                    n.value
            )

            /**
             * Differs from buildClearStatus only in its last byte. 0xFF needs toByte() because 255
             * lies outside Kotlin's Byte range.
             */
            fun buildCancelStatus(): List<Byte> = listOf(
                    ControlCode.GS.value,
                    0x61,
                    0xFF.toByte()
            )

            fun buildClearStatus(): List<Byte> = listOf(
                    ControlCode.GS.value,
                    0x61,
                    0x00
            )
        }
    }

    class SoundCommands {
        companion object {
            fun buildSoundOn(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    0x76
            )

            fun buildSoundDataSet(): List<Byte> = listOf(
                    ControlCode.DLE.value,
                    ControlCode.EOT.value,
                    ControlCode.EOT.value
            )
        }
    }

    class BufferCommands {
        companion object {
            /**
             * Returns 51 bytes: a leading 0x32 followed by 0x32 (50) zero bytes, counted by the
             * Byte loop.
             */
            fun buildBufferPadding(): List<Byte> {
                val data: MutableList<Byte> = mutableListOf(0x32)
                var i: Byte = 0
                while (i < 0x32) {
                    data.add(0x00)
                    i++
                }
                return data
            }
        }
    }

    class SensorCommands {
        companion object {
            /**
             * The type byte packs both flags, with bit 0 for asbIsEnabled and bit 1 for
             * nsbIsEnabled. For example, asb off and nsb on gives 0x02, and both on gives 0x03.
             */
            fun buildSensorSelect(asbIsEnabled: Boolean, nsbIsEnabled: Boolean): List<Byte> {
                val type = when {
                    (!asbIsEnabled && !nsbIsEnabled) -> 0x00
                    (asbIsEnabled && !nsbIsEnabled) -> 0x01
                    (!asbIsEnabled) -> 0x02
                    else -> 0x03
                }.toByte()

                return listOf(
                        ControlCode.ESC.value,
                        ControlCode.RS.value,
                        0x61,
                        type
                )
            }

            fun buildSensorQuery(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.ACK.value,
                    ControlCode.SOH.value
            )

            fun buildSensorReset(): List<Byte> = listOf(
                    ControlCode.EOT.value
            )
        }
    }
}
