package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.CommandFormatter
import com.starmicronics.stario10.starxpandcommand.bezel.LedAutomaticBlinkParameter

/**
 * Builds the commands of the Bezel category.
 */
class BezelSettingBuilder {
    /**
     * Insertion-ordered map, so "category" stays ahead of "contents". Each setting call appends
     * one entry to "contents", in call order.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Bezel",
        "contents" to mutableListOf<Any>()
    )

    /**
     * Sets the automatic page length.
     *
     * @param enable Whether the automatic page length is enabled.
     * @return A [BezelSettingBuilder] of modified parameters
     */
    fun settingAutomaticPageLength(enable: Boolean): BezelSettingBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "AutomaticPageLength",
            "parameter" to linkedMapOf(
                "enable" to enable
            )
        ))
        return this
    }

    /**
     * Sets the automatic blinking of the LEDs.
     *
     * @param parameter With settable options. [LedAutomaticBlinkParameter]
     * @return A [BezelSettingBuilder] of modified parameters
     */
    fun settingLedAutomaticBlink(parameter: LedAutomaticBlinkParameter): BezelSettingBuilder {
        // Only "type" goes through CommandFormatter. on_time and off_time are stored exactly as
        // given, with no range check here.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Led.AutomaticBlink",
            "parameter" to linkedMapOf(
                "type" to CommandFormatter.formatBezelLedType(parameter.type),
                "on_time" to parameter.onTime,
                "off_time" to parameter.offTime
            )
        ))
        return this
    }
}
