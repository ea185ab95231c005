/*
 * Parses JSON with one forward cursor over the input. parseValue resets the text and position
 * fields, then readValue finds the first non-blank character and hands off to the object, array,
 * string, literal or number reader. Each reader consumes exactly its own value and leaves position
 * just past it. Objects and arrays recurse through readValue for their members. Because the cursor
 * lives in fields, one instance can run only one parse at a time.
 */
package com.starmicronics.stario10.internal.starxpandcommand.json

/**
 * Reads JSON text (RFC 8259) into plain values: an object becomes a LinkedHashMap<String, Any?>
 * in document order, an array an ArrayList<Any?>, a string a String, true/false a Boolean and
 * null null. A number without fraction or exponent becomes an Int, or a Long when it does not fit
 * an Int (a Double when it fits neither); any other number becomes a Double.
 *
 * Malformed input, including anything but whitespace after the value, throws
 * IllegalArgumentException naming the offset.
 */
internal class JsonParser {
    /**
     * Input of the current parse and the index of the next unread character; every reader advances
     * position past what it consumed.
     */
    private var text = ""
    private var position = 0

    fun parseValue(json: String): Any? {
        text = json
        position = 0
        val value = readValue()
        skipWhitespace()
        // Rejects trailing content, so "1 2" or "{}x" fail here even though a complete value was
        // read.
        if (position != text.length) {
            throw error("unexpected data after the value")
        }
        return value
    }

    private fun readValue(): Any? {
        skipWhitespace()
        if (position >= text.length) {
            throw error("unexpected end of input")
        }
        // Any character not listed falls to readNumber, which reports it as unexpected unless it
        // is '-' or a digit; e.g. the ']' in "[1,]" fails there, so trailing commas in arrays are
        // refused.
        return when (text[position]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            't' -> readLiteral("true", true)
            'f' -> readLiteral("false", false)
            'n' -> readLiteral("null", null)
            else -> readNumber()
        }
    }

    private fun readObject(): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        position++
        skipWhitespace()
        if (peek() == '}') {
            position++
            return result
        }
        while (true) {
            skipWhitespace()
            // After a ',' this also catches a trailing comma, as in {"a":1,}, because '}' is not a
            // key.
            if (peek() != '"') {
                throw error("expected a string key")
            }
            val key = readString()
            skipWhitespace()
            expect(':')
            // A repeated key overwrites the earlier value but keeps its first place in the
            // LinkedHashMap order, so {"a":1,"b":2,"a":3} gives a=3 then b=2.
            result[key] = readValue()
            skipWhitespace()
            when (peek()) {
                ',' -> position++
                '}' -> {
                    position++
                    return result
                }
                else -> throw error("expected ',' or '}'")
            }
        }
    }

    private fun readArray(): List<Any?> {
        val result = ArrayList<Any?>()
        position++
        skipWhitespace()
        if (peek() == ']') {
            position++
            return result
        }
        while (true) {
            result.add(readValue())
            skipWhitespace()
            when (peek()) {
                ',' -> position++
                ']' -> {
                    position++
                    return result
                }
                else -> throw error("expected ',' or ']'")
            }
        }
    }

    private fun readString(): String {
        val out = StringBuilder()
        position++
        while (true) {
            if (position >= text.length) {
                throw error("unterminated string")
            }
            // Post-increment: position already points past c, so readEscape starts at the
            // character after the backslash.
            val c = text[position++]
            when {
                c == '"' -> return out.toString()
                c == '\\' -> out.append(readEscape())
                // Raw characters below U+0020, such as a literal newline, are refused because they
                // must be escaped inside a JSON string.
                c < ' ' -> throw error("control character in string")
                else -> out.append(c)
            }
        }
    }

    private fun readEscape(): Char {
        if (position >= text.length) {
            throw error("unterminated escape")
        }
        return when (val c = text[position++]) {
            '"' -> '"'
            '\\' -> '\\'
            '/' -> '/'
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> {
                // minOf keeps substring in range near the end of input; a result shorter than four
                // characters is then refused by the length check.
                val hex = text.substring(position, minOf(position + 4, text.length))
                if (hex.length != 4 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                    throw error("bad \\u escape")
                }
                position += 4
                hex.toInt(16).toChar()
            }
            else -> throw error("bad escape '\\$c'")
        }
    }

    private fun readLiteral(word: String, value: Any?): Any? {
        if (!text.startsWith(word, position)) {
            // position is in range here because readValue checked it before dispatching; a cut-off
            // word such as "tru" at the end fails this startsWith.
            throw error("unexpected character '${text[position]}'")
        }
        position += word.length
        return value
    }

    private fun readNumber(): Any {
        val start = position
        if (peek() == '-') {
            position++
        }
        // A leading 0 ends the integer part, so "012" reads only 0 and the leftover "12" then
        // fails in the caller.
        if (peek() == '0') {
            position++
        } else if (peek() in '1'..'9') {
            skipDigits()
        } else {
            throw error("unexpected character '${text[start]}'")
        }
        var integral = true
        if (peek() == '.') {
            integral = false
            position++
            if (peek() !in '0'..'9') {
                throw error("digit expected")
            }
            skipDigits()
        }
        if (peek() == 'e' || peek() == 'E') {
            integral = false
            position++
            if (peek() == '+' || peek() == '-') {
                position++
            }
            if (peek() !in '0'..'9') {
                throw error("digit expected")
            }
            skipDigits()
        }
        val number = text.substring(start, position)
        // Integral text is tried as Int, then Long: "2147483648" becomes a Long, "-0" the Int 0,
        // and "1e2" the Double 100.0; digits beyond Long range fall through to Double.
        if (integral) {
            number.toIntOrNull()?.let { return it }
            number.toLongOrNull()?.let { return it }
        }
        return number.toDouble()
    }

    private fun skipDigits() {
        while (peek() in '0'..'9') {
            position++
        }
    }

    private fun skipWhitespace() {
        while (position < text.length && text[position] in " \t\r\n") {
            position++
        }
    }

    private fun expect(c: Char) {
        if (peek() != c) {
            throw error("expected '$c'")
        }
        position++
    }

    /**
     * The character at the current position, or NUL at the end (NUL never starts valid JSON
     * outside a string).
     */
    private fun peek(): Char = if (position < text.length) text[position] else '\u0000'

    /**
     * The offset is the UTF-16 index at the moment of failure; the exception is returned rather
     * than thrown, so callers write throw error(...).
     */
    private fun error(message: String) = IllegalArgumentException("Invalid JSON at offset $position: $message")
}
