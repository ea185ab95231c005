/*
 * Describes a ruled line with a width fixed at construction. By default x is 0.0, thickness is
 * 0.25 and the style is Single, and chained setters change these without checks.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class RuledLineParameter(val width: Double) {
    var x = 0.0
        private set
    var thickness = 0.25
        private set
    var lineStyle = LineStyle.Single
        private set

    fun setX(x: Double) = apply { this.x = x }

    fun setThickness(thickness: Double) = apply { this.thickness = thickness }

    fun setLineStyle(lineStyle: LineStyle) = apply { this.lineStyle = lineStyle }
}
