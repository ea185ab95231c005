/*
 * Pairs a parse outcome with the consumed byte range, which defaults to (-1, -1).
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range

internal data class ParseResult(val state: ParseState, val range: Range<Int> = Range(-1, -1))
