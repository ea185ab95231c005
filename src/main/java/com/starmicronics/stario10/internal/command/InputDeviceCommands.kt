/*
 * Builds three fixed four-byte requests, each as a new read-only list on every call. Command A and
 * the data request differ only in their last byte.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class InputDeviceCommands {
    class InputDeviceRequests {
        companion object {
            /**
             * All three use selector 0x42. They differ in prefix (GS for command A and the data
             * request, RS for the status request) and final byte (0x33, 0x31, 0x32).
             */
            fun buildCommandA(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x42.toByte(),
                    0x33.toByte(),
            )

            /**
             * This one shares the ESC RS prefix with the display status request.
             */
            fun buildInputDeviceStatusRequest(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.RS.value,
                    0x42.toByte(),
                    0x31.toByte(),
            )

            fun buildInputDeviceDataRequest(): List<Byte> = listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x42.toByte(),
                    0x32.toByte(),
            )
        }
    }
}
