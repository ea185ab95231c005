package com.starmicronics.stario10.internal.spooler

import com.starmicronics.stario10.internal.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter

/**
 * Spool job settings, convertible to and from JSON.
 * @property title Spool job title.
 * @property version Version string.
 * @property note Spool job note.
 * @property appInfo Spool job app-info.
 * @property hostModel Spool job request-host information. Model information.
 * @property hostOS Spool job request-host information. OS information.
 * @property hostIP Spool job request-host information. IP information.
 */
class SpoolJobSettings(
        var title: String = "StarSpoolJobSettingsAdditionalInfo",
        var version: String = "1.0.0",
        var note: String,
        var appInfo: String,
        var hostModel: String,
        var hostOS: String,
        var hostIP: String
) {

    companion object {
        fun parse(json: String): SpoolJobSettings {
            // Starts from the default title and version and empty other fields. Any key that is
            // absent, not a string, or lost to a parse failure keeps its default.
            val result = SpoolJobSettings(
                    note = "",
                    appInfo = "",
                    hostModel = "",
                    hostOS = "",
                    hostIP = ""
            )

            val parser = JsonParser()
            return try {
                val parsed = parser.parseValue(json)
                // Only an object root is read. An array, string or number at the root returns the
                // defaults.
                if (parsed is Map<*, *>) {
                    for (pair in parsed) {
                        // Non-string values are skipped, so {"note": 5} leaves note empty.
                        if (pair.value !is String) {
                            continue
                        }

                        // Keys must match exactly and case-sensitively, as in "host_OS" and
                        // "host_IP". Unknown keys are ignored.
                        when (pair.key) {
                            "title" -> result.title = pair.value as String
                            "version" -> result.version = pair.value as String
                            "note" -> result.note = pair.value as String
                            "app_info" -> result.appInfo = pair.value as String
                            "host_model" -> result.hostModel = pair.value as String
                            "host_OS" -> result.hostOS = pair.value as String
                            "host_IP" -> result.hostIP = pair.value as String
                        }
                    }
                }
                result
            } catch(e: Exception) {
                // Any exception while parsing returns the defaults instead of propagating.
                result
            }
        }
    }

    /**
     * Always writes all seven fields, using the same key names parse reads.
     */
    fun toJson(): String {
        val writer = JsonWriter()
        val root = mutableMapOf<String, String>()

        root["title"] = title
        root["version"] = version
        root["note"] = note
        root["app_info"] = appInfo
        root["host_model"] = hostModel
        root["host_OS"] = hostOS
        root["host_IP"] = hostIP

        return writer.serializeObject(root, 0)
    }
}
