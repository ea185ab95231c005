/*
 * Base for parsers that detect the printer model. It holds the detection information and the model
 * name that a subclass records after parsing. Both getters log at Info level and throw
 * StarIO10UnknownException while their value is still unset.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

internal abstract class PrinterInfoParser : ResponseParser {

    /**
     * Printer model detection info.
     * @throws StarIO10UnknownException
     */
    var printerInfo: ModelDetectionInformation
        get() {
            // The stored value is returned as soon as one exists.
            printerInfoValue?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        set(value) {
            printerInfoValue = value
        }
    /**
     * Null marks that no detection information has been stored yet.
     */
    private var printerInfoValue: ModelDetectionInformation? = null

    /**
     * The model of the printer.
     * @throws StarIO10UnknownException
     */
    var modelName: String
        get() {
            modelNameValue?.let { return it }
            val error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }
        set(value) {
            modelNameValue = value
        }
    /**
     * Null until a model name is set, so reading modelName before then throws.
     */
    private var modelNameValue: String? = null

}
