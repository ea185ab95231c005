/*
 * Pairs the bytes to send with a parser for the device's reply.
 */
package com.starmicronics.stario10.internal.commandparser

internal interface ResponseParser {
    val bytes: List<Byte>
    fun parseResponse(data: List<Byte>, length: Int): ParseResult
}
