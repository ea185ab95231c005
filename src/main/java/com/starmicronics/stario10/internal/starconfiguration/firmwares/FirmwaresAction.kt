/*
 * Lists the two values allowed for the action field, written as the lowercase strings upgrade and
 * force.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresAction() {
    @SerialName("upgrade")
    Upgrade,

    @SerialName("force")
    Force,
}
