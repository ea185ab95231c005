/*
 * Lists the two values allowed for the file_type field, written as the lowercase strings firmware
 * and font.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresFileType {
    @SerialName("firmware")
    Firmware,

    @SerialName("font")
    Font,
}
