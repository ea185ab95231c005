/*
 * Serializable wrapper carrying a list of FirmwareInfo entries under firmwareInfo.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import kotlinx.serialization.Serializable

@Serializable
data class JsonFirmwareInfoList(val firmwareInfo: List<FirmwareInfo>)
