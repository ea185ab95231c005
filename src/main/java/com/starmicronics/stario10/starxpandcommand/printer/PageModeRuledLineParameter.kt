/*
 * Describes a line from (xStart, yStart) to (xEnd, yEnd), fixed at construction. Thickness 0.25
 * and Single style are the defaults, and the chainable setters change them.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class PageModeRuledLineParameter(val xStart: Double, val yStart: Double, val xEnd: Double, val yEnd: Double) {
    var thickness = 0.25
        private set
    var lineStyle = LineStyle.Single
        private set

    fun setThickness(thickness: Double) = apply { this.thickness = thickness }

    fun setLineStyle(lineStyle: LineStyle) = apply { this.lineStyle = lineStyle }
}
