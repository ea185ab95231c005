/*
 * Names the single-byte control codes that commands are built from and responses are checked
 * against; charCode is never negative, since every value is below 0x80.
 */
package com.starmicronics.stario10.internal.util

/**
 * ASCII control characters used by the printer commands and their responses.
 */
internal enum class ControlCode(val value: Byte) {
    NULL(0x00),
    SOH(0x01),
    ETX(0x03),
    EOT(0x04),
    ACK(0x06),
    LF(0x0A),
    DLE(0x10),
    NAK(0x15),
    ETB(0x17),
    ESC(0x1B),
    FS(0x1C),
    GS(0x1D),
    RS(0x1E);

    /**
     * The character code (0-127), for building and stripping text.
     */
    val charCode: Int
        get() = value.toInt()
}
