/*
 * Holds the text base magnification, which stays Standard unless setText picks another value.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class BaseMagnificationParameter {
    var text = BaseMagnification.Standard
        private set

    fun setText(text: BaseMagnification) = apply { this.text = text }
}
