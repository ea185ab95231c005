/*
 * Checks the text that JsonWriter produces and that JsonParser reads it back. The second argument
 * is the indent width: 0 gives compact output, and 2 puts each member on its own line with deeper
 * levels indented further, while empty maps and lists stay {} and []. Only quotes, backslashes and
 * control characters are escaped.
 */
package com.starmicronics.stario10.internal.starxpandcommand.json

import org.junit.Assert.assertEquals
import org.junit.Test

class JsonWriterTest {
    @Test
    fun escapesQuotesBackslashesAndControlCharacters() {
        val json = JsonWriter().serializeObject(mapOf("k\"" to "a\"b\\c\n\t\r\u0001é/"), 0)

        assertEquals("""{"k\"":"a\"b\\c\n\t\r\u0001é/"}""", json)
    }

    @Test
    fun writesIntegersAsIntegersAndDecimalsInPlainForm() {
        val json = JsonWriter().serializeArray(
            listOf(1, -2L, 3000000000L, 2.0, 0.25, 1.0E10, 1.0E-7, 1.5f, true, null), 0
        )

        // Doubles are written without an exponent, so 1.0E10 becomes 10000000000.0 and 1.0E-7
        // becomes 0.00000010. Int and Long values keep no decimal point.
        assertEquals("[1,-2,3000000000,2.0,0.25,10000000000.0,0.00000010,1.5,true,null]", json)
    }

    @Test
    fun indentPutsEachMemberOnItsOwnLine() {
        val json = JsonWriter().serializeObject(
            linkedMapOf("a" to listOf(1, emptyMap<String, Any>()), "b" to emptyList<Any>()), 2
        )

        assertEquals("{\n  \"a\": [\n    1,\n    {}\n  ],\n  \"b\": []\n}", json)
    }

    @Test
    fun parserReadsBackWhatTheWriterWrote() {
        val value = linkedMapOf<String, Any?>(
            "text" to "line1\nline2 \"quoted\" \\ \u001f",
            "list" to listOf(0, -1, 2.5, false, null, listOf("x"))
        )

        assertEquals(value, JsonParser().parseValue(JsonWriter().serializeObject(value, 0)))
    }
}
