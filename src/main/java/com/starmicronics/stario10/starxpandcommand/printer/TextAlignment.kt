/*
 * Three horizontal text alignments: Left, Center and Right, as plain constants.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class TextAlignment {
    Left,
    Center,
    Right
}
