/*
 * Horizontal alignment choices for printing: left, center or right.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class Alignment {
    Left,
    Center,
    Right
}
