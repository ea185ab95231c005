/*
 * Parses the printer's device-information reply. It finds a fixed seven-byte header in the
 * received bytes, decodes the UTF-8 text that runs up to an LF NUL pair, and splits that text into
 * comma-separated key=value fields. Fields are mapped to DeviceInfoKey through the keyTypes
 * prefixes, and address fields go through formatValue. The resulting map is kept in parsedValues,
 * so getParsedValue works only after parseResponse has returned Success, while bytes exposes the
 * header built by ExtendedCommands.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ExtendedCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.IpAddressValidator
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.TextUtils

internal class DeviceInfoParser : ResponseParser {
    private val headerBytes = ExtendedCommands.ExtendedCommand.buildExtendedHeader().toList()
    /**
     * Null until a response is parsed; each successful parse replaces the whole map.
     */
    private var parsedValues : Map<DeviceInfoKey, String?>? = null

    /**
     * Throws StarIO10UnknownException before any successful parse. Afterwards it returns null both
     * for a key the printer didn't send and for an address that failed validation.
     */
    fun getParsedValue(type: DeviceInfoKey): String? {
        parsedValues?.let {
            return if (it.containsKey(type)) {
                it[type]
            } else {
                null
            }
        } ?: let {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    override val bytes: List<Byte> get() {
        return headerBytes
    }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // Nine bytes is the seven-byte header plus the LF NUL pair, so shorter data can't hold a
        // full reply.
        if (length < 9) {
            return ParseResult(ParseState.Incomplete)
        }

        var range: IntRange = 0 until 0

        // Search through the response for the command header (ESC GS ) I 01 00 1), find the LF NUL terminator
        // that follows it, and decode the device information in between.
        val endRange = length - 9
        if (endRange >= 0) {
            // If a header has no terminator yet, the lambda returns null and the search moves on
            // to later start indices; the first header that has a terminator wins.
            val deviceInfoString = (0..endRange).firstNotNullOfOrNull { firstByteIndex ->
                var optionalDeviceInfo: String? = null

                if (data[firstByteIndex] == ControlCode.ESC.value && data[firstByteIndex + 1] == ControlCode.GS.value && data[firstByteIndex + 2] == ')'.code.toByte() && data[firstByteIndex + 3] == 'I'.code.toByte() && data[firstByteIndex + 4] == 1.toByte() && data[firstByteIndex + 5] == 0.toByte() && data[firstByteIndex + 6] == '1'.code.toByte()) {
                    val deviceInfoStart = firstByteIndex + 7

                    (deviceInfoStart until length).firstOrNull { secondByteIndex ->
                        data[secondByteIndex - 1] == ControlCode.LF.value && data[secondByteIndex] == ControlCode.NULL.value
                    }?.also { lastByteIndex ->
                        range = deviceInfoStart until lastByteIndex - 1
                        // Bytes up to but not including the LF are decoded. For example, with info
                        // at 7..10, LF at 11 and NUL at 12, lastByteIndex is 12 and bytes 7..10
                        // are copied. An LF right after the header gives an empty string, which
                        // still counts as Success.
                        val rangeBytes = data.toByteArray().copyOfRange(deviceInfoStart, lastByteIndex - 1)
                        optionalDeviceInfo = rangeBytes.toString(Charsets.UTF_8)
                    }
                }
                optionalDeviceInfo
            }


            if (deviceInfoString != null) {
                // Fields that match no prefix are dropped, and if a key repeats, toMap keeps the
                // last value. For example, "PrSrN=ABC" maps ProductSerialNumber to "ABC".
                parsedValues = deviceInfoString.split(',').mapNotNull { field ->
                    keyTypes.entries.firstOrNull { (key, _) ->
                        field.startsWith(key)
                    }?.let { (key, type) ->
                        type to formatValue(type, field.substring(key.length))
                    }
                }.toMap()
                // The reported range spans from the command header to the NUL terminator.
                return ParseResult(ParseState.Success, range = Range(range.first - 7, range.last + 3))
            }
        }

        return ParseResult(ParseState.Incomplete)
    }

    companion object {
        private val keyTypes: Map<String, DeviceInfoKey> = mapOf(
            "BtAdS=" to DeviceInfoKey.BluetoothAddress,
            "LaNmA=" to DeviceInfoKey.MacAddress,
            "WLanMac=" to DeviceInfoKey.WLANMacAddress,
            "UsSrN=" to DeviceInfoKey.UsbSerialNumber,
            "PrSrN=" to DeviceInfoKey.ProductSerialNumber,
            "BleAdS=" to DeviceInfoKey.BluetoothLEAddress,
        )

        private fun formatValue(type: DeviceInfoKey, value: String): String? {
            return when (type) {
                DeviceInfoKey.BluetoothAddress,
                DeviceInfoKey.MacAddress,
                DeviceInfoKey.WLANMacAddress,
                DeviceInfoKey.BluetoothLEAddress -> {
                    formatAddress(value)
                }
                else -> value
            }
        }

        /**
         * Values rejected by IpAddressValidator.isValid become null rather than being stored as
         * sent.
         */
        private fun formatAddress(value: String): String? {
            return if (IpAddressValidator.isValid(value)) {
                TextUtils.normalizeMacAddress(value)
            } else {
                null
            }
        }
    }
}
