package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import java.util.regex.Pattern

/**
 * Represents a dotted numeric version number.
 *
 * A Version number is defined in the format ##.##.##.### where # is a series of
 * digits. i.e. 24.50.80.101 and 1.0.0 are valid. Any other string is treated as [-1, -1].
 *
 * Versions are compared segment by segment; missing segments count as 0.
 */
class VersionNumber(
    val version: String
) : Comparable<VersionNumber> {
    /**
     * Parsed once at construction; the version string cannot change afterwards.
     */
    private val segments: List<Int> = this.parseSegments(this.version)

    override fun compareTo(objVer: VersionNumber): Int {
        // Walks the longer list and treats missing segments as 0, so "1.0" compares equal to
        // "1.0.0".
        val maxIndex = this.segments.size.coerceAtLeast(objVer.segments.size)

        for (i in 0 until maxIndex) {
            val currentNum = if (this.segments.size > i) this.segments[i] else 0
            val objNum = if (objVer.segments.size > i) objVer.segments[i] else 0

            if (currentNum != objNum) {
                // Determine which number is higher.
                return if (currentNum > objNum) 1 else -1
            }
        }

        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other == null) return false

        // Comparing class names rejects subclasses as well as other types.
        if (VersionNumber::class.java.name != other::class.java.name) return false

        return this.compareTo(other as VersionNumber) == 0
    }

    override fun hashCode(): Int {
        // Trailing zero segments are dropped, as compareTo treats them as missing.
        return segments.dropLastWhile { it == 0 }.hashCode()
    }

    fun parseSegments(versionString: String): List<Int> {
        // At least one dot is required, so "5" and "1.a" both become [-1, -1]. Such strings
        // compare equal to each other and lower than any valid version. A segment beyond Int range
        // makes toInt throw NumberFormatException.
        if (versionString.matches("[0-9]+(\\.[0-9]+)+".toRegex())) {
            return this.version.split("\\.".toRegex()).map { it.toInt() }
        } else {
            return listOf(-1, -1)
        }
    }

    /**
     * Validates that the version number is a valid format.
     *
     * The required format of the version must be:
     * #.## only.
     */
    fun isValidFormat(): Boolean {
        // "1.5" and "2.10" pass; "0.5", "1.100" and "1.0.0" fail.
        val firmwareRegex = Pattern.compile("^[1-9]\\.[0-9]{1,2}$")
        return firmwareRegex.matcher(this.version).find()
    }
}
