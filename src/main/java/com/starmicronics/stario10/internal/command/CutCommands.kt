/*
 * Builds fixed byte sequences for cutting, drawer pulses and print modes. The cut and print-mode
 * builders share an ESC GS ETX prefix, then a selector byte and two zero bytes. The drawer
 * builders use ESC FS NAK with their own selector.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class CutCommands {
    class FullCutCommands {
        companion object {
            /**
             * Yields the same six bytes as buildPrintModeFull, with 0x04 as the selector.
             */
            fun buildFullCut(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x04.toByte(),
                    0x00,
                    0x00,
            )

            /**
             * Same as buildFullCut except for the selector 0x03, and it matches
             * buildPrintModePartial byte for byte.
             */
            fun buildPartialCut(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x03.toByte(),
                    0x00,
                    0x00,
            )
        }
    }

    class DrawerCommands {
        companion object {
            /**
             * Pulse 1 and pulse 2 differ only in the fourth byte, 0x06 versus 0x05.
             */
            fun buildOpenDrawerPulse1(): List<Byte> {
                return listOf(
                        ControlCode.ESC.value,
                        ControlCode.FS.value,
                        ControlCode.NAK.value,
                        0x06,
                        0x00,
                        0x00,
                )
            }

            fun buildOpenDrawerPulse2(): List<Byte> {
                return listOf(
                        ControlCode.ESC.value,
                        ControlCode.FS.value,
                        ControlCode.NAK.value,
                        0x05,
                        0x00,
                        0x00,
                )
            }
        }
    }

    class PrintModeCommands {
        companion object {
            /**
             * The print-mode sequences repeat the cut builders' bytes instead of calling them.
             * Keeping each pair equal means editing both places together.
             */
            fun buildPrintModeFull(): List<Byte> {
                return listOf(
                        ControlCode.ESC.value,
                        ControlCode.GS.value,
                        ControlCode.ETX.value,
                        0x04,
                        0x00,
                        0x00,
                )
            }

            fun buildPrintModePartial(): List<Byte> {
                return listOf(
                        ControlCode.ESC.value,
                        ControlCode.GS.value,
                        ControlCode.ETX.value,
                        0x03,
                        0x00,
                        0x00,
                )
            }
        }
    }
}
