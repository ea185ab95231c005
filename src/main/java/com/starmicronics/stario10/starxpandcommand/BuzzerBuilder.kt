package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.CommandFormatter
import com.starmicronics.stario10.starxpandcommand.buzzer.DriveParameter

/**
 * Builds the commands of the Buzzer category.
 */
class BuzzerBuilder {
    /**
     * Insertion-ordered map with "category" first. Each actionDrive call appends one entry to
     * "contents", so repeated calls are all kept, in order.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Buzzer",
        "contents" to mutableListOf<Any>()
    )

    /**
     * The buzzer sounds.
     *
     * @param parameter With settable options. [DriveParameter]
     * @return A [BuzzerBuilder] of modified parameters
     */
    fun actionDrive(parameter: DriveParameter): BuzzerBuilder {
        // The channel is formatted. repeat, on_time and off_time are passed through unchanged,
        // with no range check.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Drive",
            "parameter" to linkedMapOf(
                "channel" to CommandFormatter.formatBuzzerChannel(parameter.channel),
                "repeat" to parameter.repeat,
                "on_time" to parameter.onTime,
                "off_time" to parameter.offTime
            )
        ))
        return this
    }
}
