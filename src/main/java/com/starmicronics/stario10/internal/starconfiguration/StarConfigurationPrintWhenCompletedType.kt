/*
 * Lists the print-when-completed types, encoded as "none" or "ascii". JSON decoding also accepts
 * an empty string as None.
 */
package com.starmicronics.stario10.internal.starconfiguration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal enum class StarConfigurationPrintWhenCompletedType {
    @SerialName("none")
    @JsonNames("")
    None,

    @SerialName("ascii")
    Ascii;
}
