package com.starmicronics.stario10.internal.starxpandcommand

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.ExceptionFactory
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerspec.getDisplayName

/**
 * A parser for `StarXpandCommand`.
 *
 * @constructor Creates an instance of parser using the specified emulation and model.
 *
 * @param emulation An emulation type of target printer.
 * @param model A model type of target printer.
 */
internal class StarXpandCommandParser(emulation: StarPrinterEmulation, model: StarPrinterModel) {

    private val emulationName: String
    private val modelName: String

    /**
     * Encodes a Star Command by specified template and field data.
     *
     * @param fieldData Field data parseable by `json`.
     * @param templateName Name of command template.
     * @return Parsed data.
     */
    fun encodeCommand(fieldData: String, templateName: String?): List<Byte> {
        // The native library must be loaded before the external functions a and b are called. The
        // JVM ignores repeat loads of the same library, so calling this on every encode is
        // harmless.
        System.loadLibrary("StarXpandCommandParser")

        // Without a template, fieldData is encoded directly as command JSON. With a template, the
        // template is filled first and the resulting command is encoded.
        val data = if (templateName == null) {
            a(fieldData, emulationName, modelName)
        } else {
            val parseTemplateResult = b(templateName, fieldData)

            // An errorType of -1 means success. Any other value goes to
            // ExceptionFactory.throwError with its code and message ID.
            if (parseTemplateResult.errorType != -1) {
                ExceptionFactory.throwError(
                    parseTemplateResult.errorType,
                    parseTemplateResult.errorCode,
                    parseTemplateResult.errorMessageId
                )
            }

            a(parseTemplateResult.command, emulationName, modelName)
        }

        return data.toList()
    }

    /**
     * An Unknown emulation, or a model with no display name, is logged at Info and then fails
     * construction with the same incompatibility error.
     */
    init {
        // This when has no else branch, so adding an emulation value requires a name here.
        emulationName = when (emulation) {
            StarPrinterEmulation.Unknown -> {
                val exception = StarIO10UnknownException(
                    StarIO10ErrorMessage.NotSupportedModel.message
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            StarPrinterEmulation.StarLine -> {
                "StarLine"
            }
            StarPrinterEmulation.StarDot -> {
                "StarDot"
            }
            StarPrinterEmulation.StarPRNT -> {
                "StarPRNT"
            }
            StarPrinterEmulation.StarGraphic -> {
                "StarGraphic"
            }
            StarPrinterEmulation.EscPos -> {
                "EscPos"
            }
            StarPrinterEmulation.EscPosMobile -> {
                "EscPosMobile"
            }
            StarPrinterEmulation.StarCD5 -> {
                "StarCD5"
            }
        }

        modelName = model.getDisplayName() ?: run {
            val exception = StarIO10UnknownException(
                StarIO10ErrorMessage.NotSupportedModel.message
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Encodes a Star Command for the specified emulation and model.
     *
     * @param jsonStr Command data parseable by `json`.
     * @param emulation A emulation name.
     * @param model A model name.
     */
    private external fun a(jsonStr: String, emulation: String, model: String): ByteArray

    /**
     * Parse command template and field data.
     *
     * @param templateName Name of command template.
     * @param fieldData Field data parseable by `json`.
     */
    private external fun b(
        templateName: String, fieldData: String
    ): a
}
