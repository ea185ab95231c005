/*
 * Holds seven Base64-encoded string constants and one helper that turns such a constant back into
 * plain text. Other code reads the constants and passes them through decode when it needs the
 * value, such as request URLs and header values.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import android.util.Base64

internal class FirmwareEndpoints {

    companion object {
        const val firstEncoded =
            "aHR0cHM6Ly9mdW5jLXN0YXItcHJpbnRlci1zZXR0aW5nLWZpcm13YXJlLXByb2R1Y3Rpb24uYXp1cmV3ZWJzaXRlcy5uZXQvdjEvZmlybXdhcmUvaW5mbw=="
        const val secondEncoded =
            "aHR0cHM6Ly9mdW5jLXN0YXItcHJpbnRlci1zZXR0aW5nLWZpcm13YXJlLXByb2R1Y3Rpb24uYXp1cmV3ZWJzaXRlcy5uZXQvdjEvY2xpZW50L2luZm8="
        const val thirdEncoded =
            "aHR0cHM6Ly9mdW5jLXN0YXItcHJpbnRlci1zZXR0aW5nLWZpcm13YXJlLXByb2R1Y3Rpb24uYXp1cmV3ZWJzaXRlcy5uZXQvdjEvZmlybXdhcmUvZGF0YQ=="
        const val fourthEncoded = "RmlybXdhcmVVcGRhdGUvMS4w"
        const val fifthEncoded = "QW5kcm9pZF9TdGFySU8xMC8="
        const val sixthEncoded =
            "RVpkcVZNLUt0RzdUTWNrWFB6ZnFDS3QyVWVxaEZMdFRqeldQSGR5a0tsTGNBekZ1UkpCZ2FRPT0="
        const val seventhEncoded =
            "VFZQcHhIU3hfTEplSVhsSzAzb0ljVlJEOUVCSGg0OUZsNUF4bnByaEd5OHpBekZ1OE5EQ3NBPT0="

        /**
         * Decodes with android.util.Base64 DEFAULT flags, then builds the String from the raw
         * bytes using the platform default charset, which is UTF-8 on Android. Malformed Base64
         * input makes Base64.decode throw IllegalArgumentException, which is not caught here.
         */
        fun decode(encodedString: String): String = String(
            Base64.decode(encodedString, Base64.DEFAULT)
        )
    }

}
