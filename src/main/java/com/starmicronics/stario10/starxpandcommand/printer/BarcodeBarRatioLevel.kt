/*
 * Three barcode bar ratio levels: plus one, zero and minus one.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class BarcodeBarRatioLevel {
    LevelPlus1,
    Level0,
    LevelMinus1
}
