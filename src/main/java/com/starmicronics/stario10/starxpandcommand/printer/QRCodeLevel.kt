/*
 * The four QR Code error correction levels, L, M, Q and H.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class QRCodeLevel {
    L,
    M,
    Q,
    H
}
