/*
 * Constants name the channel through which a spool job arrived.
 */
package com.starmicronics.stario10

enum class SpoolJobReceivedInterface {
    Unknown,
    Lan,
    Bluetooth,
    UsbPrinterClass,
    UsbAOA,
    UsbiAP,
    CloudPRNT,
    WebPRNT,
    SMCS
}
