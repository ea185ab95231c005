/*
 * Builds the JSON text of a firmware update log from a fixed title and format version, host
 * details read from the Android context and system settings at construction, and the caller's
 * printer details. toJson nests the host and printer maps under their own keys and serializes the
 * whole map with JsonWriter.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter
import java.time.ZoneId
import java.util.Locale
import java.util.Objects

class FirmwareUpdateLog(
    private val printerInfo: PrinterInfo,
    val context: Context
) {
    private val title = "StarFirmwareUpdateLog"
    private val version = "1.0.0"
    private val hostInfo: HostInfo

    init {
        var appInfo = ""
        // Apps without a label resource (labelRes is 0) use the package name instead of a resolved
        // label.
        if (context.applicationInfo.labelRes == 0) {
            appInfo = context.applicationInfo.packageName
        } else {
            appInfo = context.getString(context.applicationInfo.labelRes)
        }
        val hostModel = Build.MODEL
        // No separator is added, so release 14 gives "Android14".
        val os = "Android" + Build.VERSION.RELEASE
        val language = Locale.getDefault().language
        val timeZone = ZoneId.systemDefault().id

        hostInfo =
            HostInfo(
                Objects.requireNonNull(appInfo),
                Objects.requireNonNull(hostModel),
                os,
                Objects.requireNonNull(language),
                Objects.requireNonNull(timeZone)
            )
    }

    fun toJson(): String {
        var map = mutableMapOf<String, Any>()
        map["title"] = title
        map["version"] = version
        map["hostInfo"] = hostInfo.toMap()
        map["printerInfo"] = printerInfo.toMap()
        val writer = JsonWriter()
        return writer.serializeObject(map, 0)
    }
}
