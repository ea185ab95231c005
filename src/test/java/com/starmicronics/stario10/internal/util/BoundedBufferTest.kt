/*
 * With a bound of 4, adding 1 and 2 and then six more values leaves only the newest four, 5 to 8,
 * in their original order.
 */
package com.starmicronics.stario10.internal.util

import org.junit.Assert.assertEquals
import org.junit.Test

class BoundedBufferTest {
    @Test
    fun moreValuesThanTheBoundKeepTheNewest() {
        val buffer = BoundedBuffer<Int>(4)
        buffer.addAll(listOf(1, 2))
        buffer.addAll(listOf(3, 4, 5, 6, 7, 8))
        assertEquals(listOf(5, 6, 7, 8), buffer.peekAll().toList())
    }
}
