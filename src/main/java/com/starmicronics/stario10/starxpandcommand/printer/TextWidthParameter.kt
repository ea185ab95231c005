/*
 * Collects text width options: width type Half, Left alignment, ellipsize type None and print type
 * GoneWhenEmpty by default.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class TextWidthParameter {
    var widthType = TextWidthType.Half
        private set
    var alignment = TextAlignment.Left
        private set
    var ellipsizeType = TextEllipsizeType.None
        private set
    var printType = TextPrintType.GoneWhenEmpty
        private set

    /**
     * Each setter assigns its enum value and returns this, so the options can be chained. Any
     * option left unset keeps its default.
     */
    fun setWidthType(widthType: TextWidthType) = apply { this.widthType = widthType }

    fun setAlignment(alignment: TextAlignment) = apply { this.alignment = alignment }

    fun setEllipsizeType(ellipsizeType: TextEllipsizeType) = apply { this.ellipsizeType = ellipsizeType }

    fun setPrintType(printType: TextPrintType) = apply { this.printType = printType }
}
