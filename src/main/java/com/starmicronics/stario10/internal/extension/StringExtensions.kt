package com.starmicronics.stario10.internal.extension

/**
 * The extra extension function added to removes a byte from this string.
 */
internal fun String.removeByte(byte: Byte): String {
    // Removes every char whose code equals the byte's signed value; for example, 0x0A strips all
    // line feeds.
    return this.replace(byte.toInt().toChar().toString(), "")
}
