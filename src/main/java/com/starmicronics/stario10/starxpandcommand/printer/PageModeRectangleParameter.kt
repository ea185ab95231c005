/*
 * Describes a rectangle by x, y, width and height, which are fixed at construction. The defaults
 * are thickness 0.25, square corners, cornerRadius 0.0 and Single line style.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class PageModeRectangleParameter(val x: Double, val y: Double, val width: Double, val height: Double) {
    var thickness = 0.25
        private set
    var roundCorner = false
        private set
    var cornerRadius = 0.0
        private set
    var lineStyle = LineStyle.Single
        private set

    fun setThickness(thickness: Double) = apply { this.thickness = thickness }

    /**
     * roundCorner and cornerRadius are stored separately: setting a radius does not turn rounding
     * on, and neither setter checks the other.
     */
    fun setRoundCorner(roundCorner: Boolean) = apply { this.roundCorner = roundCorner }

    fun setCornerRadius(cornerRadius: Double) = apply { this.cornerRadius = cornerRadius }

    fun setLineStyle(lineStyle: LineStyle) = apply { this.lineStyle = lineStyle }
}
