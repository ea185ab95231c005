/*
 * Serialises nested maps, lists and scalars into a StringBuilder by recursion. The two public
 * entry points start at nesting level 0, writeValue picks the form by runtime type, and
 * writeObject and writeArray call back into writeValue for each member at level + 1. Only newLine
 * and the ':' spacing depend on indent, so compact and indented output differ only in whitespace.
 */
package com.starmicronics.stario10.internal.starxpandcommand.json

import java.math.BigDecimal

/**
 * Writes maps, lists and scalars as JSON text.
 *
 * Strings, Booleans and null are written as their JSON forms, Int/Long/Short/Byte as integers,
 * Double/Float in plain decimal form (never exponent form, always with a fraction, e.g. 2.0 or
 * 10000000000.0), Map as an object (keys by toString) and any Iterable as an array, both kept in
 * iteration order. Any other value (such as an enum) is written as the string of its toString().
 *
 * indent is the number of spaces per nesting level: 0 gives compact one-line output, a positive
 * value puts each member on its own line.
 */
internal class JsonWriter {
    fun serializeObject(value: Map<String, Any?>, indent: Int): String {
        val out = StringBuilder()
        writeObject(out, value, indent, 0)
        return out.toString()
    }

    fun serializeArray(value: List<*>, indent: Int): String {
        val out = StringBuilder()
        writeArray(out, value, indent, 0)
        return out.toString()
    }

    private fun writeValue(out: StringBuilder, value: Any?, indent: Int, level: Int) {
        // Double and Float must be matched before the general Number case, which would write
        // toString() as is, including exponent forms.
        when (value) {
            null -> out.append("null")
            is String -> writeString(out, value)
            is Boolean -> out.append(value.toString())
            is Double -> writeDecimal(out, value)
            is Float -> writeDecimal(out, value.toString().toDouble())
            is Number -> out.append(value.toString())
            is Map<*, *> -> writeObject(out, value, indent, level)
            is Iterable<*> -> writeArray(out, value, indent, level)
            else -> writeString(out, value.toString())
        }
    }

    private fun writeObject(out: StringBuilder, value: Map<*, *>, indent: Int, level: Int) {
        out.append('{')
        var first = true
        // A comma goes before every member but the first, and each member starts on a new line at
        // level + 1.
        for ((key, member) in value) {
            if (!first) {
                out.append(',')
            }
            first = false
            newLine(out, indent, level + 1)
            writeString(out, key.toString())
            out.append(if (indent > 0) ": " else ":")
            writeValue(out, member, indent, level + 1)
        }
        // An empty map or list never gets a line break, so it is written as {} or [] at any
        // indent. With indent 2, {"a": 1} becomes three lines: "{", two spaces then "a": 1, then
        // "}".
        if (!first) {
            newLine(out, indent, level)
        }
        out.append('}')
    }

    private fun writeArray(out: StringBuilder, value: Iterable<*>, indent: Int, level: Int) {
        out.append('[')
        var first = true
        for (element in value) {
            if (!first) {
                out.append(',')
            }
            first = false
            newLine(out, indent, level + 1)
            writeValue(out, element, indent, level + 1)
        }
        if (!first) {
            newLine(out, indent, level)
        }
        out.append(']')
    }

    private fun newLine(out: StringBuilder, indent: Int, level: Int) {
        if (indent > 0) {
            out.append('\n')
            // Indentation is indent * level spaces; for example, indent 2 at level 3 gives 6
            // spaces.
            repeat(indent * level) { out.append(' ') }
        }
    }

    /**
     * JSON has no NaN or Infinity, so those are refused rather than written as invalid text.
     */
    private fun writeDecimal(out: StringBuilder, value: Double) {
        require(value.isFinite()) { "JSON cannot represent $value" }
        // Double.toString may use exponent form such as 1.0E10; BigDecimal.toPlainString spells it
        // out as 10000000000, and the check below then adds ".0".
        val text = BigDecimal(value.toString()).toPlainString()
        out.append(text)
        if (!text.contains('.')) {
            out.append(".0")
        }
    }

    private fun writeString(out: StringBuilder, value: String) {
        out.append('"')
        for (c in value) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') {
                    out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    out.append(c)
                }
            }
        }
        out.append('"')
    }
}
