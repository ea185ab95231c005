/*
 * Provides fixed feed and paper-setting sequences. The three feed builders share ESC GS ETX and
 * two trailing zeros, and they differ only in the selector byte.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class PaperFeedCommands {
    class PaperFeed  {
        companion object {
            /**
             * The selector is 0x02 here, 0x01 in buildFeedOne and 0x00 in buildFeedSix.
             */
            fun buildFeedTwo(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x02.toByte(),
                    0x00,
                    0x00,
            )

            fun buildFeedOne(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x01.toByte(),
                    0x00,
                    0x00
            )

            /**
             * Uses 0x00 as the selector, the lowest of the three feed values.
             */
            fun buildFeedSix(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x00,
                    0x00,
                    0x00
            )
        }
    }

    class PaperSettings {
        companion object {
            /**
             * buildPaperSettings uses the same ESC RS opening as the sensor-select command, while
             * buildPaperEnd sends a single ETB byte.
             */
            fun buildPaperSettings(): List<Byte> {
               return listOf(
                       ControlCode.ESC.value,
                       ControlCode.RS.value,
                       0x45.toByte(),
                       0x00,
               )
            }

            fun buildPaperEnd(): List<Byte> {
                return listOf(ControlCode.ETB.value)
            }
        }
    }
}
