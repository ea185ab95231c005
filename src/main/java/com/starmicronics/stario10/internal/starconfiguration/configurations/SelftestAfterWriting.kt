/*
 * Enumerates the self-test choices that a configuration's selftestAfterWriting field can hold,
 * each stored in serialized form as a lowercase string.
 */
package com.starmicronics.stario10.internal.starconfiguration.configurations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit SerialName fixes this enum's serial descriptor name no matter what the Kotlin class
 * is called.
 */
@Serializable
@SerialName("com.starmicronics.stario10.internal.starconfiguration.configurations.ConfigurationSelftestAfterWriting")
enum class SelftestAfterWriting {
    /**
     * The serialized strings differ from the constant names, so JSON must use these lowercase
     * forms.
     */
    @SerialName("none")
    None,
    @SerialName("all")
    All,
    @SerialName("msw")
    Msw,
    @SerialName("bluetooth")
    Bluetooth,
    @SerialName("network")
    Network,
    @SerialName("printer")
    Printer,
    @SerialName("version")
    Version
}
