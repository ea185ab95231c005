/*
 * Base magnification choices for printing: Standard or X1_5.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class BaseMagnification {
    Standard,
    X1_5
}
