package com.starmicronics.stario10.starxpandcommand.presenter

/**
 * Presenter mode; all values are fixed at construction and written unchecked.
 */
class ModeParameter(val loop: Boolean, val hold: Boolean, val retract: Boolean, val holdTime: Int)
