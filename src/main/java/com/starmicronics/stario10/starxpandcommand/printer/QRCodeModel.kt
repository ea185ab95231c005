/*
 * Chooses between QR Code Model 1 and Model 2 symbols, with no data.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class QRCodeModel {
    Model1,
    Model2
}
