package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.CommandFormatter
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter

/**
 * Builds the commands of the Drawer category.
 */
class DrawerBuilder {
    /**
     * Insertion-ordered map with "category" first. Each actionOpen call appends a separate entry.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Drawer",
        "contents" to mutableListOf<Any>()
    )

    /**
     * Opens the cash drawer.
     *
     * @param parameter With settable options. [OpenParameter]
     * @return A [DrawerBuilder] of modified parameters
     */
    fun actionOpen(parameter: OpenParameter): DrawerBuilder {
        // The channel is formatted. on_time is passed through unchanged, with no range check.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Open",
            "parameter" to linkedMapOf(
                "channel" to CommandFormatter.formatDrawerChannel(parameter.channel),
                "on_time" to parameter.onTime
            )
        ))
        return this
    }
}
