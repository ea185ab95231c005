/*
 * Holds host app and device details and exposes them as a mutable map, keyed by the property
 * names, which FirmwareUpdateLog nests under "hostInfo".
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

class HostInfo(
    val appInfo: String,
    val model: String,
    val os: String,
    val language: String,
    val timeZone: String
) {
    fun toMap(): MutableMap<String, Any> {
        var map = mutableMapOf<String, Any>()
        map["appInfo"] = appInfo
        map["model"] = model
        map["os"] = os
        map["language"] = language
        map["timeZone"] = timeZone
        return map
    }
}
