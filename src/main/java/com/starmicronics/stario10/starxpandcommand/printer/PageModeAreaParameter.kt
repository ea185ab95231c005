package com.starmicronics.stario10.starxpandcommand.printer

/**
 * The page mode area; all four values are fixed at construction and unchecked.
 */
class PageModeAreaParameter(val x: Double, val y: Double, val width: Double, val height: Double)
