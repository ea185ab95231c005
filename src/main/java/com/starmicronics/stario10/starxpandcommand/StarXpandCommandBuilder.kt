/*
 * Assembles the top-level command object from the added documents and an optional pre-setting
 * block, and serializes it with JsonWriter on request.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter

@Suppress("unused")
class StarXpandCommandBuilder {
    private val parameters = linkedMapOf<String, Any>(
        "title" to "StarXpandCommand",
        "version" to VERSION,
        "contents" to ArrayList<Any>()
    )

    private var preSetting: PreSettingBuilder? = null

    fun addDocument(builder: DocumentBuilder): StarXpandCommandBuilder {
        // Stores the document's own parameters object, not a toMap copy, so later calls on that
        // DocumentBuilder still show in the output.
        ParameterListAccessor.getMutableList(parameters, "contents").add(builder.parameters)

        return this
    }

    fun getCommands(): String {
        val contents = ParameterListAccessor.getMutableList(parameters, "contents")

        // The pre-setting is put in at index 0 only for this serialization and removed right
        // after. This keeps it ahead of the documents, and repeated calls do not pile up copies.
        preSetting?.let {
            contents.add(0, it.parameters)
        }

        val jsonWriter = JsonWriter()
        val commands = jsonWriter.serializeObject(parameters, 0)

        preSetting?.let {
            contents.removeAt(0)
        }

        return commands
    }

    fun getPreSetting(): PreSettingBuilder? {
        return preSetting
    }

    fun setPreSetting(preSetting: PreSettingBuilder?) {
        this.preSetting = preSetting
    }

    companion object {
        private const val VERSION = "1.0.0"
    }
}
