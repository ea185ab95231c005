/*
 * Carries QR code content with model Model2, level L and cellSize 3 as defaults. The setters
 * replace these without checks and return this for chaining.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class QRCodeParameter(val content: String) {
    var model = QRCodeModel.Model2
        private set
    var level = QRCodeLevel.L
        private set
    var cellSize = 3
        private set

    fun setModel(model: QRCodeModel) = apply { this.model = model }

    fun setLevel(level: QRCodeLevel) = apply { this.level = level }

    fun setCellSize(cellSize: Int) = apply { this.cellSize = cellSize }
}
