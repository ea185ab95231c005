/*
 * Lists the four values allowed for the path_type field; each constant is written as its
 * SerialName string, so InternalFile becomes internal_file.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresPathType {
    @SerialName("url")
    Url,

    @SerialName("path")
    Path,

    @SerialName("cloud")
    Cloud,

    @SerialName("internal_file")
    InternalFile
}
