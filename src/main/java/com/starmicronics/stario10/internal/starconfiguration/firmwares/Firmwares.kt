/*
 * Serializable model of one firmware-update entry: each property maps to a snake_case key, and the
 * enum fields take only the strings declared in the sibling enums.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding still succeeds when a key is missing;
 * printBeforeWriting is a plain String, not an enum.
 */
@Serializable
internal class Firmwares(
    var action: FirmwaresAction? = null,
    @SerialName("device_name")
    var deviceName: String? = null,
    @SerialName("path_type")
    var pathType: FirmwaresPathType? = null,
    var path: String? = null,
    @SerialName("file_type")
    var fileType: FirmwaresFileType? = null,
    @SerialName("print_type")
    var printType: FirmwaresPrintType? = null,
    @SerialName("print_before_writing")
    var printBeforeWriting: String? = null,
    @SerialName("selftest_after_writing")
    var selftestAfterWriting: FirmwaresSelftestAfterWriting? = null,
)
