/*
 * Carries barcode content and symbology with layout options. By default HRI is off, barDots is 2,
 * height is 10.0 and the bar ratio is Level0.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class BarcodeParameter(val content: String, val symbology: BarcodeSymbology) {
    var printHri = false
        private set
    var barDots = 2
        private set
    var height = 10.0
        private set
    var barRatioLevel = BarcodeBarRatioLevel.Level0
        private set

    /**
     * The setters keep whatever value they are given, with no range check in this class, and
     * return this so they can be chained.
     */
    fun setPrintHri(printHri: Boolean) = apply { this.printHri = printHri }

    fun setBarDots(barDots: Int) = apply { this.barDots = barDots }

    fun setHeight(height: Double) = apply { this.height = height }

    fun setBarRatioLevel(barRatioLevel: BarcodeBarRatioLevel) = apply { this.barRatioLevel = barRatioLevel }
}
