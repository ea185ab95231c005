/*
 * Mutable connection target holding the interface type, the device identifier and whether
 * interface auto-switching is allowed (on by default).
 */
package com.starmicronics.stario10

data class StarConnectionSettings(
    var interfaceType: InterfaceType,
    var identifier: String = FIRST_FOUND_DEVICE,
    var autoSwitchInterface: Boolean = true
) {
    companion object {
        /**
         * Default for identifier when the caller names no specific device.
         */
        const val FIRST_FOUND_DEVICE = "FirstFoundDevice__DefinedByStar"
    }

    override fun toString(): String {
        return "interfaceType : $interfaceType, identifier : $identifier, autoSwitchInterface : $autoSwitchInterface"
    }

}
