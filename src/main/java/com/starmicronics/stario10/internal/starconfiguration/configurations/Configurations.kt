/*
 * Serializable model of device settings; each property maps to the snake_case JSON key in its
 * SerialName.
 */
package com.starmicronics.stario10.internal.starconfiguration.configurations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only deviceName is required when decoding, while the other three properties default to null when
 * their keys are absent.
 */
@Serializable
class Configurations(
    @SerialName("device_name")
    val deviceName: String,
    @SerialName("print_type")
    var printType: String? = null,
    @SerialName("print_before_writing")
    var printBeforeWriting: String? = null,
    @SerialName("selftest_after_writing")
    var selftestAfterWriting: SelftestAfterWriting? = null
)
