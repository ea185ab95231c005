/*
 * Nine PDF417 error correction levels, Ecc0 through Ecc8, in declaration order.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class Pdf417Level {
    Ecc0,
    Ecc1,
    Ecc2,
    Ecc3,
    Ecc4,
    Ecc5,
    Ecc6,
    Ecc7,
    Ecc8
}
