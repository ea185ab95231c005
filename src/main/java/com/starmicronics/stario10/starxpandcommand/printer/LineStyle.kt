/*
 * Two line style choices, Single and Double, as plain enum constants.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class LineStyle {
    Single,
    Double
}
