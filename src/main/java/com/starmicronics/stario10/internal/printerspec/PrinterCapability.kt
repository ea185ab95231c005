package com.starmicronics.stario10.internal.printerspec

/**
 * Firmware related capabilities of one printer family, passed positionally by the spec table.
 * updatable: firmware can be updated at all. versionCheck: the firmware version is checked and the
 * interfaces are queried to pick the exact firmware. supportsStarConfiguration: the update is sent
 * through Star configuration instead of raw data.
 */
class PrinterCapability(
    val updatable: Boolean,
    val versionCheck: Boolean,
    val supportsStarConfiguration: Boolean
)
