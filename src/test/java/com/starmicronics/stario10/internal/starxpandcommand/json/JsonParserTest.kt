/*
 * Checks JsonParser.parseValue on nested and root-level values. The expected values show the
 * mapping: whole numbers within Int range come back as Int, larger ones as Long, numbers with a
 * fraction or exponent as Double, objects as maps and arrays as lists. Every malformed input must
 * throw IllegalArgumentException.
 */
package com.starmicronics.stario10.internal.starxpandcommand.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonParserTest {
    @Test
    fun parsesNestedValues() {
        val json = """ { "a" : [1, -2.5e1, 3000000000, true, false, null, "x\"\\\/\n\u00e9"], "b": {} } """

        val expected = mapOf(
            "a" to listOf(1, -25.0, 3000000000L, true, false, null, "x\"\\/\né"),
            "b" to emptyMap<String, Any?>()
        )
        assertEquals(expected, JsonParser().parseValue(json))
    }

    @Test
    fun parsesScalarsAtTheRoot() {
        val parser = JsonParser()

        assertEquals("s", parser.parseValue("\"s\""))
        assertEquals(0, parser.parseValue(" 0 "))
        assertEquals(2.0, parser.parseValue("2.0"))
        assertEquals(null, parser.parseValue("null"))
    }

    @Test
    fun rejectsMalformedInput() {
        // Each entry breaks one rule: a trailing comma, single quotes, a leading zero, an
        // incomplete number or literal, a bad escape, a raw newline in a string, or text after the
        // value.
        val bad = listOf(
            "", "{", "[1,]", "{\"a\":1,}", "{\"a\" 1}", "{'a':1}", "01", "1.", "-", "1e", "tru",
            "\"abc", "\"\\x\"", "\"\\u12\"", "\"a\nb\"", "[1] x", "[1 2]"
        )

        for (input in bad) {
            assertThrows(input, IllegalArgumentException::class.java) { JsonParser().parseValue(input) }
        }
    }
}
