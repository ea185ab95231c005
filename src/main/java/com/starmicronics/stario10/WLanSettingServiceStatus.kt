/*
 * Decodes a WLAN setting status integer into four boolean flags. Each flag is computed once at
 * construction from the same status value, so the object is read-only and its flags always match
 * status.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.util.BitFlags
import kotlinx.serialization.Serializable

@Serializable
class WLanSettingServiceStatus(val status: Int) {
    // WLAN Status
    val isInfrastructureMode: Boolean = BitFlags(status.toByte()).contains(BitFlags.FLAG_8)
    val isConnectedWiredLan: Boolean = BitFlags(status.toByte()).contains(BitFlags.FLAG_4)
    val isWlanDisabled: Boolean = BitFlags(status.toByte()).contains(BitFlags.FLAG_2)

    // Access Point Status
    val isAPConnectionSucceeded: Boolean = BitFlags(status.toByte()).contains(BitFlags.FLAG_1)

    /**
     * Prints the four flags but not the raw status.
     */
    override fun toString(): String {
        return "isInfrastructureMode : " + isInfrastructureMode +
                ", isConnectedWiredLan : " + isConnectedWiredLan +
                ", isWlanDisabled : " + isWlanDisabled +
                ", isAPConnectionSucceeded : " + isAPConnectionSucceeded
    }
}
