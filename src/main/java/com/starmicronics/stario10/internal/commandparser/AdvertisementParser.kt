/*
 * Parses an advertisement's manufacturer data into the model name and the service flags, which
 * stay readable after parse returns. parse checks the company identifier, then walks the elements
 * one at a time, and each element moves index to its end. Names set modelName, service lists set
 * the two support flags through serviceCode and addService, and service data for the WLAN setting
 * service sets its status. The result spans from 0 to where the walk stopped.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.WLanSettingServiceStatus
import com.starmicronics.stario10.internal.bleservicestatus.ServiceType

/**
 * Parses the Star manufacturer data of a BLE advertisement. BleDeviceScanner passes it with the
 * 2-byte company identifier (0xB0 0x01) put back in front.
 *
 * Assumptions, since the layout is written down nowhere in this code:
 * - After the company identifier come elements laid out like BLE AD structures: a length byte that
 *   counts the type byte and the value, the type byte, then the value. A length of 0 ends the run.
 * - The types are the Bluetooth AD type numbers. 0x08 and 0x09 (shortened or complete local name)
 *   hold the model name that printerspec matches against the peripheral name patterns. 0x02 and
 *   0x03 (16-bit service lists) hold 2-byte little-endian [ServiceType] codes. 0x16 (16-bit service
 *   data) holds a [ServiceType] code and its data; for the WLAN setting service the first data byte
 *   is the [WLanSettingServiceStatus] value.
 * - Other types are skipped. An element that runs past `length`, or a missing company identifier,
 *   gives Failure; the advertisement is never Incomplete, since no more bytes follow.
 */
internal class AdvertisementParser {
    /**
     * parse never resets these properties, so parsing a second advertisement with the same object
     * overwrites or adds to the first one's values.
     */
    var modelName: String? = null
        private set
    var printServiceSupported = false
        private set
    var wlanSettingServiceSupported = false
        private set
    var wlanSettingServiceStatus: WLanSettingServiceStatus? = null
        private set

    fun parse(data: List<Byte>, length: Int): ParseResult {
        // The length check runs first and short-circuits, so subList is never called on fewer than
        // two bytes.
        if (length < COMPANY_IDENTIFIER.size || data.subList(0, COMPANY_IDENTIFIER.size) != COMPANY_IDENTIFIER) {
            return ParseResult(ParseState.Failure)
        }

        var index = COMPANY_IDENTIFIER.size
        while (index < length) {
            // The mask reads the length byte as unsigned, so 0x80 is 128, not -128.
            val elementLength = data[index].toInt() and 0xFF
            if (elementLength == 0) break
            // An element at index 2 with length 3 has its type at 3 and its value at 4 and 5, and
            // end is 6, where the next element starts.
            val end = index + 1 + elementLength
            if (length < end) return ParseResult(ParseState.Failure)

            // A length of 1 gives an empty value: the element holds only its type byte.
            val value = data.subList(index + 2, end)
            when (data[index + 1].toInt() and 0xFF) {
                TYPE_SHORTENED_NAME, TYPE_COMPLETE_NAME ->
                    modelName = String(value.toByteArray(), Charsets.UTF_8)
                TYPE_INCOMPLETE_SERVICES, TYPE_COMPLETE_SERVICES ->
                    value.chunked(2).filter { it.size == 2 }.forEach { addService(serviceCode(it)) }
                // At least three bytes are needed, two for the service code and one for the status
                // byte; shorter service data is skipped.
                TYPE_SERVICE_DATA -> if (value.size >= 3 && serviceCode(value) == ServiceType.WLanSettingService.value) {
                    wlanSettingServiceStatus = WLanSettingServiceStatus(value[2].toInt() and 0xFF)
                }
            }
            index = end
        }
        // index is where the walk stopped: either length, or the position of a zero length byte.
        return ParseResult(ParseState.Success, Range(0, index))
    }

    /**
     * Reads two bytes as a little-endian unsigned code, so 0x0A then 0x18 gives 0x180A.
     */
    private fun serviceCode(bytes: List<Byte>): Int = (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)

    private fun addService(code: Int) {
        when (code) {
            ServiceType.PrintService.value -> printServiceSupported = true
            ServiceType.WLanSettingService.value -> wlanSettingServiceSupported = true
        }
    }

    companion object {
        private val COMPANY_IDENTIFIER = listOf(0xB0.toByte(), 0x01.toByte())
        private const val TYPE_INCOMPLETE_SERVICES = 0x02
        private const val TYPE_COMPLETE_SERVICES = 0x03
        private const val TYPE_SHORTENED_NAME = 0x08
        private const val TYPE_COMPLETE_NAME = 0x09
        private const val TYPE_SERVICE_DATA = 0x16
    }
}
