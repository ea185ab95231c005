/*
 * Groups bezel and presenter setting blocks, in call order, into one PreSetting map that
 * StarXpandCommandBuilder places ahead of all documents when it serializes.
 */
package com.starmicronics.stario10.starxpandcommand

@Suppress("MemberVisibilityCanBePrivate", "unused")
class PreSettingBuilder {
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "PreSetting",
        "contents" to ArrayList<Any>()
    )

    /**
     * Stores a shallow toMap copy, so top-level keys the child gains later are not included.
     */
    fun addBezelSetting(builder: BezelSettingBuilder): PreSettingBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents")
            .add(builder.parameters.toMap())

        return this
    }

    fun addPresenterSetting(builder: PresenterSettingBuilder): PreSettingBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents")
            .add(builder.parameters.toMap())

        return this
    }
}
