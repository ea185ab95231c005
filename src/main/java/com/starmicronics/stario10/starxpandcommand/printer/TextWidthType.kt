/*
 * Two text width choices, Half and Full, with no attached data.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class TextWidthType {
    Half,
    Full
}
