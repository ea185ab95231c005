/*
 * Two constants, GoneWhenEmpty and Always, that choose when text is printed.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class TextPrintType {
    GoneWhenEmpty,
    Always
}
