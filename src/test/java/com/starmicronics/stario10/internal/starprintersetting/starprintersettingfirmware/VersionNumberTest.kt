/*
 * Fixes VersionNumber ordering and equality. Dot-separated segments compare as integers, so 1.10
 * ranks above 1.9, and a missing trailing segment counts as zero. Text with no dot or with a
 * non-numeric segment ranks below every version and equals other such text. A String is never
 * equal to a VersionNumber.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionNumberTest {
    private fun v(text: String) = VersionNumber(text)

    @Test
    fun comparesSegmentsAsNumbersWithMissingSegmentsAsZero() {
        assertTrue(v("3.9") < v("4.0"))
        assertTrue(v("10.0") > v("9.9"))
        assertTrue(v("1.10") > v("1.9"))
        assertTrue(v("1.0.1") > v("1.0"))
        assertEquals(0, v("1.0").compareTo(v("1.0.0")))
        assertEquals(v("1.0"), v("1.0.0"))
    }

    @Test
    fun textThatIsNoDottedNumberRanksBelowEveryVersion() {
        assertTrue(v("5") < v("0.1"))
        assertTrue(v("1.a") < v("0.0"))
        assertEquals(v("5"), v("x.y"))
        assertNotEquals(v("1.0"), "1.0")
    }
}
