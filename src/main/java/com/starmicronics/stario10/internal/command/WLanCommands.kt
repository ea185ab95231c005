package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class WLanCommands {
    class WLanSettings {
        companion object {
            /**
             * All three use selector 0x42. They differ in prefix (GS for A and C, RS for B) and
             * final byte (0x33, 0x31, 0x32).
             */
            fun buildWLanCommandA(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x42.toByte(),
                    0x33.toByte(),
            )

            fun buildWLanCommandB(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.RS.value,
                    0x42.toByte(),
                    0x31.toByte(),
            )

            fun buildWLanCommandC(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x42.toByte(),
                    0x32.toByte(),
            )
        }
    }
}
