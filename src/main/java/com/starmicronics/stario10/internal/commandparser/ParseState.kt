/*
 * The three outcomes a parser reports: wait for more bytes, parsed, or rejected.
 */
package com.starmicronics.stario10.internal.commandparser

internal enum class ParseState {
    Incomplete, Success, Failure
}
