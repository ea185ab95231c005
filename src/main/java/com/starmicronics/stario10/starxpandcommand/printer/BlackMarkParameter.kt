/*
 * Holds black mark settings: enabled, with position Back, by default. setEnable(false) turns it
 * off, and both setters can be chained.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class BlackMarkParameter {
    var enable = true
        private set
    var position = BlackMarkPosition.Back
        private set

    fun setEnable(enable: Boolean) = apply { this.enable = enable }

    fun setPosition(position: BlackMarkPosition) = apply { this.position = position }
}
