package com.starmicronics.stario10.starxpandcommand.display

/**
 * Cursor position on the display; stored as given, with no bounds check.
 */
class PositionParameter(val x: Int, val y: Int)
