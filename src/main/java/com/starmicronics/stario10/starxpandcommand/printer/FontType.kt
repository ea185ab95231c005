/*
 * Printer font choices, named A and B.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class FontType {
    A,
    B
}
