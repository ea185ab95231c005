/*
 * Four ellipsizing choices, None, Start, Middle and End, held as plain constants.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class TextEllipsizeType {
    None,
    Start,
    Middle,
    End
}
