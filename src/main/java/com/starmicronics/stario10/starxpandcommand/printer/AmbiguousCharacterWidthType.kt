/*
 * Ambiguous character width choices: half or full.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class AmbiguousCharacterWidthType {
    Half,
    Full
}
