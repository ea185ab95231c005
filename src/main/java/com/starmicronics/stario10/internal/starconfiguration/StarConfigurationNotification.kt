/*
 * Lists the notification modes, encoded as the lowercase strings "none" and "all".
 */
package com.starmicronics.stario10.internal.starconfiguration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class StarConfigurationNotification {
    @SerialName("none")
    None,

    @SerialName("all")
    All;
}
