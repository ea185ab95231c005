package com.starmicronics.stario10.starxpandcommand

import android.util.Base64
import com.starmicronics.stario10.internal.starxpandcommand.CommandFormatter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveOneTimeSoundParameter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveRegisteredSoundParameter

/**
 * Builds the commands of the MelodySpeaker category.
 */
class MelodySpeakerBuilder {
    /**
     * Insertion-ordered map with "category" first. Each call appends one entry to "contents", in
     * call order.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "MelodySpeaker",
        "contents" to mutableListOf<Any>()
    )

    /**
     * A one-shot music is played.
     *
     * @param parameter With settable options. [DriveOneTimeSoundParameter]
     * @return A [MelodySpeakerBuilder] of modified parameters
     */
    fun actionDriveOneTimeSound(parameter: DriveOneTimeSoundParameter): MelodySpeakerBuilder {
        // The sound bytes are sent inline as single-line Base64 (NO_WRAP). volume is stored
        // unchanged, with no range check.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Drive.OneTimeSound",
            "parameter" to linkedMapOf(
                "source" to Base64.encodeToString(
                    parameter.source,
                    Base64.NO_WRAP
                ),
                "volume" to parameter.volume
            )
        ))
        return this
    }

    /**
     * A music registered as a song is played.
     *
     * @param parameter With settable options. [DriveRegisteredSoundParameter]
     * @return A [MelodySpeakerBuilder] of modified parameters
     */
    fun actionDriveRegisteredSound(parameter: DriveRegisteredSoundParameter): MelodySpeakerBuilder {
        // Only the area is formatted. number and volume are passed through as given and are not
        // validated here.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Drive.RegisteredSound",
            "parameter" to linkedMapOf(
                "area" to CommandFormatter.formatSoundStorageArea(parameter.area),
                "number" to parameter.number,
                "volume" to parameter.volume
            )
        ))
        return this
    }
}
