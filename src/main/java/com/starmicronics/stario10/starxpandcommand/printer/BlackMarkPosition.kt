/*
 * Black mark position choices for printing: front or back.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class BlackMarkPosition {
    Front,
    Back
}
