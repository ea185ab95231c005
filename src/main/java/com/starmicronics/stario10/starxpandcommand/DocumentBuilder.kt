package com.starmicronics.stario10.starxpandcommand

import android.util.Base64
import com.starmicronics.stario10.internal.starxpandcommand.CommandFormatter
import com.starmicronics.stario10.internal.starxpandcommand.PrinterCommandAppender
import com.starmicronics.stario10.starxpandcommand.printer.BlackMarkParameter
import com.starmicronics.stario10.starxpandcommand.printer.HoldPrintParameter
import com.starmicronics.stario10.starxpandcommand.printer.LabelParameter

/**
 * Builds the commands of the Document category.
 */
class DocumentBuilder {
    /**
     * "contents" mixes device category maps, raw sends and settings. Settings are kept in front of
     * the rest through topContentsIndex.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Document",
        "contents" to mutableListOf<Any>()
    )

    // Settings are inserted in front of the other contents, in the order they were added.
    private var topContentsIndex = 0

    /**
     * Adds [BuzzerBuilder].
     *
     * @param builder BuzzerBuilder
     * @return A [DocumentBuilder] of modified parameters
     */
    fun addBuzzer(builder: BuzzerBuilder): DocumentBuilder {
        // toMap() makes a shallow copy. Actions added to the builder later still appear, because
        // the "contents" list is shared.
        ParameterListAccessor.getMutableList(parameters, "contents").add(builder.parameters.toMap())
        return this
    }

    /**
     * Adds [DisplayBuilder].
     *
     * @param builder DisplayBuilder
     * @return A [DocumentBuilder] of modified parameters
     */
    fun addDisplay(builder: DisplayBuilder): DocumentBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(builder.parameters.toMap())
        return this
    }

    /**
     * Adds [DrawerBuilder].
     *
     * @param builder DrawerBuilder
     * @return A [DocumentBuilder] of modified parameters
     */
    fun addDrawer(builder: DrawerBuilder): DocumentBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(builder.parameters.toMap())
        return this
    }

    /**
     * Adds [MelodySpeakerBuilder].
     *
     * @param builder MelodySpeakerBuilder
     * @return A [DocumentBuilder] of modified parameters
     */
    fun addMelodySpeaker(builder: MelodySpeakerBuilder): DocumentBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(builder.parameters.toMap())
        return this
    }

    /**
     * Adds [PrinterBuilder].
     *
     * @param builder PrinterBuilder
     * @return A [DocumentBuilder] of modified parameters
     */
    fun addPrinter(builder: PrinterBuilder): DocumentBuilder {
        // The template extension is added only when builder.parameter is non-null. It is applied
        // to the builder's own map before the copy, so the builder itself is changed too.
        builder.parameter?.let {
            PrinterCommandAppender.addTemplateExtension(builder.parameters, it)
        }
        // The copy is appended after any settings, so later settings calls still move ahead of
        // this printer entry.
        ParameterListAccessor.getMutableList(parameters, "contents").add(builder.parameters.toMap())
        return this
    }

    /**
     * Adds the raw byte array to send.
     *
     * @param content The data to send.
     * @return A [DocumentBuilder] of modified parameters
     */
    fun addRaw(content: List<Byte>): DocumentBuilder {
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the value.
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            linkedMapOf(
                "method" to "Raw.Send",
                "parameter" to linkedMapOf(
                    "content" to Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP)
                )
            )
        )
        return this
    }

    /**
     * Sets the black mark positioning.
     *
     * @param parameter With settable options. [BlackMarkParameter]
     * @return A [DocumentBuilder] of modified parameters
     */
    fun settingBlackMark(parameter: BlackMarkParameter): DocumentBuilder {
        // The setting is inserted at topContentsIndex instead of appended, so settings come before
        // all other contents but keep their own call order. Example: addPrinter, settingLabel,
        // settingTopMargin gives [Label, TopMargin, Printer].
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.BlackMark",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable,
                    "position" to CommandFormatter.formatBlackMarkPosition(parameter.position)
                )
            )
        )
        // Advancing the index makes the next setting land after this one, not in front of it.
        topContentsIndex += 1
        return this
    }

    /**
     * Sets hold print on or off.
     *
     * @param parameter With settable options. [HoldPrintParameter]
     * @return A [DocumentBuilder] of modified parameters
     */
    fun settingHoldPrint(parameter: HoldPrintParameter): DocumentBuilder {
        // Like settingBlackMark, this goes into the leading settings block, not at the end.
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.HoldPrint",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable
                )
            )
        )
        topContentsIndex += 1
        return this
    }

    /**
     * Set to label mode or receipt mode.
     *
     * @param parameter With settable options. [LabelParameter]
     * @return A [DocumentBuilder] of modified parameters
     */
    fun settingLabel(parameter: LabelParameter): DocumentBuilder {
        // This goes into the leading settings block, so it comes before every added category
        // regardless of call order.
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.Label",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable
                )
            )
        )
        topContentsIndex += 1
        return this
    }

    /**
     * Changes the printing area width.
     *
     * @param width Printable area width.
     * @return A [DocumentBuilder] of modified parameters
     */
    fun settingPrintableArea(width: Double): DocumentBuilder {
        // The width is stored as given and is not checked here.
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.PrintableArea",
                "parameter" to linkedMapOf(
                    "width" to width
                )
            )
        )
        topContentsIndex += 1
        return this
    }

    /**
     * Adjust top margin.
     *
     * @param height Top margin height.
     * @return A [DocumentBuilder] of modified parameters
     */
    fun settingTopMargin(height: Double): DocumentBuilder {
        // The height is stored as given. The entry joins the leading settings block.
        ParameterListAccessor.getMutableList(parameters, "contents").add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.TopMargin",
                "parameter" to linkedMapOf(
                    "height" to height
                )
            )
        )
        topContentsIndex += 1
        return this
    }
}
