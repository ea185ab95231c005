/*
 * Serializable record of one firmware entry: model, type, password, and main and boot version
 * strings.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import kotlinx.serialization.Serializable

@Serializable
data class FirmwareInfo(
    val model: String,
    val password: String,
    val type: String,
    val mainVersion: String,
    val bootVersion: String
)
