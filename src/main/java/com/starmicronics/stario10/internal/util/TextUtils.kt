/*
 * String helpers that unify line breaks and convert MAC addresses between separated form and bare
 * uppercase form.
 */
package com.starmicronics.stario10.internal.util

import java.util.Locale

internal class TextUtils {
    companion object {
        fun replaceLineBreaks(input: String, newValue: String): String {
            var str = input
            // "\r\n" goes first so that it is replaced as a single line break
            val lineBreaks = arrayOf("\r\n", "\n", "\r")
            for (lineBreak in lineBreaks) {
                str = str.replace(lineBreak, newValue)
            }
            return str
        }

        fun normalizeMacAddress(macAddress: String?): String {
            // Only strings accepted by IpAddressValidator.isValidMacAddress lose their ':' and '-'
            // and are uppercased; other strings come back unchanged, and null becomes empty.
            return if (macAddress == null) "" else if (IpAddressValidator.isValidMacAddress(macAddress)) {
                macAddress.replace(":", "").replace("-", "").uppercase(Locale.ROOT)
            } else macAddress
        }

        fun formatMacAddress(macAddress: String): String {
            val sb = StringBuilder()
            for (i in macAddress.indices) {
                // Puts ':' before every even index except 0, so 0011223344AA becomes
                // 00:11:22:33:44:AA; an odd length leaves one trailing character.
                if (i % 2 == 0 && i != 0) {
                    sb.append(":")
                }
                sb.append(macAddress[i])
            }
            return sb.toString()
        }
    }
}
