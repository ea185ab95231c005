/*
 * Constants name a printer's command emulation, with Unknown for an unrecognised one.
 */
package com.starmicronics.stario10

enum class StarPrinterEmulation {
    Unknown,
    StarPRNT,
    StarLine,
    StarGraphic,
    StarDot,
    EscPos,
    EscPosMobile,
    StarCD5
}
