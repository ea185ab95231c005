/*
 * Turns a byte array into uppercase hexadecimal text, two characters per byte.
 */
package com.starmicronics.stario10.internal.util

import java.util.Locale

internal object HexEncoder {
    /**
     * Two uppercase hex digits per byte with no separator, so 00 11 62 AB becomes "001162AB".
     */
    fun toHexString(data: ByteArray): String {
        val sb = StringBuilder(data.size * 2)
        for (b in data) {
            // Masking with 0xFF makes a negative byte such as -1 print as FF rather than FFFFFFFF;
            // Locale.ROOT keeps the digits ASCII.
            sb.append(String.format(Locale.ROOT, "%02X", b.toInt() and 0xFF))
        }
        return sb.toString()
    }
}
