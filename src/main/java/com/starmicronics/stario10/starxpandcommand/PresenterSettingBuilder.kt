/*
 * Records presenter settings as method and parameter maps, in call order, inside a Presenter
 * category map, which PreSettingBuilder copies into its contents. Each call appends a new entry,
 * so calling the same setting twice leaves both entries.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.CommandFormatter
import com.starmicronics.stario10.starxpandcommand.presenter.LedAutomaticBlinkParameter
import com.starmicronics.stario10.starxpandcommand.presenter.ModeParameter

@Suppress("MemberVisibilityCanBePrivate", "unused")
class PresenterSettingBuilder {
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Presenter",
        "contents" to ArrayList<Any>()
    )

    /**
     * Only the LED type goes through CommandFormatter. on_time and off_time are stored as given,
     * with no range check here.
     */
    fun settingLedAutomaticBlink(parameter: LedAutomaticBlinkParameter): PresenterSettingBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            linkedMapOf(
                "method" to "Led.AutomaticBlink",
                "parameter" to linkedMapOf(
                    "type" to CommandFormatter.formatPresenterLedType(parameter.type),
                    "on_time" to parameter.onTime,
                    "off_time" to parameter.offTime
                )
            )
        )

        return this
    }

    /**
     * The four mode values are copied unchanged under snake_case keys, with hold_time next to
     * hold.
     */
    fun settingMode(parameter: ModeParameter): PresenterSettingBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            linkedMapOf(
                "method" to "Mode",
                "parameter" to linkedMapOf(
                    "loop" to parameter.loop,
                    "hold" to parameter.hold,
                    "retract" to parameter.retract,
                    "hold_time" to parameter.holdTime
                )
            )
        )

        return this
    }
}
