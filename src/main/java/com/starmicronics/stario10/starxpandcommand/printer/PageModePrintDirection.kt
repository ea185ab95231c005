/*
 * Four page mode print directions, held as plain enum constants with no data.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class PageModePrintDirection {
    BottomToTop,
    LeftToRight,
    RightToLeft,
    TopToBottom
}
