package com.starmicronics.stario10.starxpandcommand

/**
 * Character magnification; width and height are stored as given, unchecked.
 */
class MagnificationParameter(val width: Int, val height: Int)
