/*
 * Lists the two values allowed for the print_type field, written as the lowercase strings none and
 * ascii.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresPrintType {
    @SerialName("none")
    None,

    @SerialName("ascii")
    Ascii,
}
