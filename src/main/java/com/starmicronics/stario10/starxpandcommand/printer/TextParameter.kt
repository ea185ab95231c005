/*
 * Builder for text options. Each setter stores its value and returns the same object, so calls
 * chain, as in TextParameter().setWidth(10).setWidthParameter(p).
 */
package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Both values stay null until set. widthParameter is read only when width is set.
 */
class TextParameter {
    var width: Int? = null
        private set
    var widthParameter: TextWidthParameter? = null
        private set

    fun setWidth(width: Int) = apply { this.width = width }

    fun setWidthParameter(widthParameter: TextWidthParameter) = apply { this.widthParameter = widthParameter }
}
