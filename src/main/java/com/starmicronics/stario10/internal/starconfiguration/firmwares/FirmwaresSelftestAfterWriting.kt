/*
 * Lists the self-test choices for after firmware is written, each serialized under the lowercase
 * name in its SerialName, ranging from none or all to single parts.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresSelftestAfterWriting {
    @SerialName("none")
    None,

    @SerialName("all")
    All,

    @SerialName("msw")
    Msw,

    @SerialName("bluetooth")
    Bluetooth,

    @SerialName("network")
    Network,

    @SerialName("printer")
    Printer,

    @SerialName("version")
    Version,
}
