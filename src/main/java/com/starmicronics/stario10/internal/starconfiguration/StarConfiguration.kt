/*
 * Holds a kotlinx-serializable configuration document. Its title and version are fixed at
 * construction. The notification mode, print-when-completed type and text, firmware list and
 * configuration list are optional private vars. Each optional field defaults to null and can be
 * read or replaced through a matching getter and setter. JSON keys follow the property names
 * except print_when_completed_type and print_when_completed.
 */
package com.starmicronics.stario10.internal.starconfiguration

import com.starmicronics.stario10.internal.starconfiguration.configurations.Configurations
import com.starmicronics.stario10.internal.starconfiguration.firmwares.Firmwares
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the optional fields have null defaults, input missing those keys still decodes; only
 * title and version must be present.
 */
@Serializable
internal class StarConfiguration(
        val title: String,

        @SerialName("version")
        val version: String,

        private var notification: StarConfigurationNotification? = null,

        @SerialName("print_when_completed_type")
        private var printWhenCompletedType: StarConfigurationPrintWhenCompletedType? = null,

        @SerialName("print_when_completed")
        private var printWhenCompleted: String? = null,

        private var firmwares: List<Firmwares>? = null,

        private var configurations: List<Configurations>? = null
) {
    fun getNotification(): StarConfigurationNotification? {
        return notification
    }

    /**
     * No validation is done, and passing null clears the setting.
     */
    fun setNotification(notification: StarConfigurationNotification?) {
        this.notification = notification
    }

    fun getPrintWhenCompletedType(): StarConfigurationPrintWhenCompletedType? {
        return printWhenCompletedType
    }

    fun setPrintWhenCompletedType(printWhenCompletedType: StarConfigurationPrintWhenCompletedType?) {
        this.printWhenCompletedType = printWhenCompletedType
    }

    fun getPrintWhenCompleted(): String? {
        return printWhenCompleted
    }

    fun setPrintWhenCompleted(printWhenCompleted: String?) {
        this.printWhenCompleted = printWhenCompleted
    }

    /**
     * Returns the stored list itself, so callers share it with this object.
     */
    fun getFirmwares(): List<Firmwares>? {
        return firmwares
    }

    fun setFirmwares(firmwares: List<Firmwares>?) {
        this.firmwares = firmwares
    }

    fun getConfigurations(): List<Configurations>? {
        return configurations
    }

    fun setConfigurations(configurations: List<Configurations>?) {
        this.configurations = configurations
    }

}
