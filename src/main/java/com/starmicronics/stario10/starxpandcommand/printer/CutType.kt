/*
 * Five cut types: full, partial, their direct forms, and tear off.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class CutType {
    Full,
    Partial,
    FullDirect,
    PartialDirect,
    TearOff
}
