/*
 * Finds a printer's broadcast reply in a received byte buffer, checks that the whole packet has
 * arrived, and decodes it into a NicInformation. parseResponse finds the tag and the RS version
 * string, reads the packet length, and then passes the packet to four section parsers. Each
 * section parser reads its section's start offset from a fixed header slot (26, 28, 30 or 32) and
 * fills only the fields that its section length covers. The result is stored in printerInfo only
 * when every section parses without an exception. printerInformation throws until a parse succeeds
 * or setPrinterInformation is called.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.BroadcastCommands
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.HexEncoder
import com.starmicronics.stario10.internal.util.TextUtils
import java.math.BigInteger

internal class BroadcastInfoParser : ResponseParser {
    /**
     * Holds the last successful result; a later failed parse leaves it as it was.
     */
    private var printerInfo: NicInformation? = null

    /**
     * Rebuilt on every read from the V1_0_0 broadcast packet, so each access returns a new list.
     */
    override val bytes: List<Byte>
        get() = BroadcastCommands.buildBroadcastPacket(BroadcastCommands.FirmwareVersion.V1_0_0).toList()

    /**
     * Logs a StarIO10UnknownException at Info level and throws it when no packet has been parsed
     * and no value has been set.
     */
    val printerInformation: NicInformation get() {
        return printerInfo ?: kotlin.run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Lets a caller supply the information directly, after which printerInformation returns it
     * without any parse.
     */
    fun setPrinterInformation(value: NicInformation) {
        printerInfo = value
    }

    override fun parseResponse(data: List<Byte>, length: Int): ParseResult {
        // A buffer shorter than 302 bytes is reported Incomplete without scanning, so more data is
        // awaited.
        val minimumLength = 302
        if (length < minimumLength) {
            return ParseResult(ParseState.Incomplete)
        }

        // Decoding as ASCII maps each byte to one char, so string indexes found here equal byte
        // offsets into data.
        val str = String(data.toByteArray(), Charsets.US_ASCII);
        val magicTokenPosition = str.indexOf(BroadcastCommands.BCAST_TAG)
        if (magicTokenPosition == -1) {
            // "STR_BCAST" not found.
            return ParseResult(ParseState.Incomplete)
        }

        // Searches the whole decoded buffer, not only the part after the tag. A match needs at
        // least one dotted part: "RS1.2" matches but "RS1" does not.
        val match = BROADCAST_VERSION_REGEX.toRegex().find(str)
        if (match == null) {
            // Broadcast version not found
            return ParseResult(ParseState.Incomplete)
        }
        val broadcastVersion = match.value

        // The length field must have arrived before it can be read.
        if (length < magicTokenPosition + 26) {
            return ParseResult(ParseState.Incomplete)
        }

        // Two big-endian bytes at tag+24 are read as a signed value: 0x01 0x90 gives 400, while
        // 0x80 0x00 gives -32768, which the next check rejects. The length counts from the tag, so
        // a tag at 10 with length 400 means the packet ends at 410.
        val packetLength = BigInteger(data.toByteArray().copyOfRange(magicTokenPosition + 24,
            magicTokenPosition + 26)).toInt()
        val totalLength = magicTokenPosition + packetLength

        // A negative length can never be parsed.
        if (packetLength < 0) {
            return ParseResult(ParseState.Failure)
        }
        // With totalLength 410, a 409-byte buffer stays Incomplete until more bytes arrive.
        if (length < totalLength) {
            return ParseResult(ParseState.Incomplete)
        }

        // Every offset the section parsers use is relative to this slice, which starts at the tag.
        val packet = data.toByteArray().copyOfRange(magicTokenPosition, totalLength).toList()

        // Any exception, such as an out-of-range section offset, becomes Failure. printerInfo is
        // left unchanged because it is assigned only after all four sections parse.
        try {
            val information = NicInformation()
            // Drops the leading "RS", so "RS1.2.3" is stored as "1.2.3".
            information.rsVersion = broadcastVersion.substring(2)

            parseBasicInfo(information, packet)
            parseFlags(information, packet)
            parseSettings(information, packet)
            parseExtendedInfo(information, packet)

            printerInfo = information
        } catch (exception: Exception) {
            return ParseResult(ParseState.Failure)
        }

        // The Range marks the bytes consumed, from the tag up to but not including the packet end.
        return ParseResult(ParseState.Success, Range(magicTokenPosition, totalLength))
    }

    /**
     * The basic section starts with a 2-byte length that counts the length field itself. Each
     * check compares that length with the next field's offset inside the section. For example,
     * length 34 fills model name (16 bytes), serial (8) and hardware revision (8), then returns
     * before the product name.
     */
    fun parseBasicInfo(information: NicInformation, data: List<Byte>) {
        // Packet bytes 26-27 hold the section's offset. If it points past the packet end,
        // copyOfRange throws and parseResponse reports Failure.
        val address = BigInteger(data.toByteArray().copyOfRange(26, 28)).toInt()

        val length = BigInteger(data.toByteArray().copyOfRange(address, address + 2)).toInt()
        if (length <= address + 2 - address) {
            return
        }

        // Fixed-width text is decoded as UTF-8, and every NUL character is removed, not only
        // trailing padding.
        information.modelName =
            String(data.toByteArray().copyOfRange(address + 2, address + 2 + 16)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 16 - address) {
            return
        }

        information.serialNumber =
            String(data.toByteArray().copyOfRange(address + 2 + 16, address + 2 + 16 + 8)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 16 + 8 - address) {
            return
        }

        information.hardwareRevision =
            String(data.toByteArray().copyOfRange(address + 2 + 16 + 8, address + 2 + 16 + 8 + 8)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 16 + 8 + 8 - address) {
            return
        }

        information.productName =
            String(data.toByteArray().copyOfRange(address + 2 + 16 + 8 + 8, address + 2 + 16 + 8 + 8 + 8)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 16 + 8 + 8 + 8 - address) {
            return
        }

        // The port is two text characters with NULs removed. Text such as "9a", or an empty field,
        // throws NumberFormatException and leaves printerPort unchanged.
        try {
            information.printerPort =
                String(data.toByteArray().copyOfRange(address + 2 + 16 + 8 + 8 + 8, address + 2 + 16 + 8 + 8 + 8 + 2)).replace(ControlCode.NULL.charCode.toChar().toString(), "")
                    .toInt()
        } catch (exception: NumberFormatException) {
            // Cause of fail in castings =>  "Bad Value" || "Empty value".
        }

        if (length <= address + 2 + 16 + 8 + 8 + 8 + 2 - address) {
            return
        }

        // Six raw bytes become hex text, which is then passed through normalizeMacAddress.
        information.macAddress =
            HexEncoder.toHexString(data.toByteArray().copyOfRange(address + 2 + 16 + 8 + 8 + 8 + 2, address + 2 + 16 + 8 + 8 + 8 + 2 + 6))
        information.macAddress = TextUtils.normalizeMacAddress(information.macAddress)

        // The 4 bytes after the MAC address are skipped.
        if (length <= address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 - address) {
            return
        }

        // Each byte is masked with 0xFF so it prints unsigned: a byte of -64 (0xC0) gives 192.
        information.ipAddress = "".plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 1].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 2].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 3].toInt() and 0xFF)

        if (length <= address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 - address) {
            return
        }

        information.hostName = String(data.toByteArray()
            .copyOfRange(address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4, address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 - address) {
            return
        }

        // The subnet mask follows the 16-byte host name and uses the same unsigned dotted form.
        information.subnetMask = "".plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 1].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 2].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 3].toInt() and 0xFF)

        if (length <= address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 4 - address) {
            return
        }

        // This is the last field read in this section; any bytes the length covers beyond it are
        // ignored.
        information.broadcastAddress =
            "".plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 4].toInt() and 0xFF).plus(".")
                .plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 4 + 1].toInt() and 0xFF)
                .plus(".").plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 4 + 2].toInt() and 0xFF)
                .plus(".").plus(data[address + 2 + 16 + 8 + 8 + 8 + 2 + 6 + 4 + 4 + 16 + 4 + 3].toInt() and 0xFF)
    }

    /**
     * The settings section, located by packet bytes 30-31, holds four NUL-padded text fields of
     * 32, 32, 64 and 32 bytes. With a section length of 66, only the device name and description
     * are filled.
     */
    fun parseSettings(information: NicInformation, data: List<Byte>) {
        val address = BigInteger(data.toByteArray().copyOfRange(30, 32)).toInt()

        // A section length of 2 or less means the section is empty and nothing is set.
        val length = BigInteger(data.toByteArray().copyOfRange(address, address + 2)).toInt()
        if (length <= address + 2 - address) {
            return
        }

        information.deviceName =
            String(data.toByteArray().copyOfRange(address + 2, address + 2 + 32)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 32 - address) {
            return
        }

        information.deviceDescription =
            String(data.toByteArray().copyOfRange(address + 2 + 32, address + 2 + 32 + 32)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 32 + 32 - address) {
            return
        }

        information.deviceLocation =
            String(data.toByteArray().copyOfRange(address + 2 + 32 + 32, address + 2 + 32 + 32 + 64)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 32 + 32 + 64 - address) {
            return
        }

        information.deviceContact =
            String(data.toByteArray().copyOfRange(address + 2 + 32 + 32 + 64, address + 2 + 32 + 32 + 64 + 32)).replace(ControlCode.NULL.charCode.toChar().toString(), "")
    }

    /**
     * The flags section, located by packet bytes 28-29, holds in order: DHCP flag (2), static IP
     * (4), gateway (4), DNS (4), then 2-byte Bonjour, Bluetooth and Wi-Fi flags.
     */
    fun parseFlags(information: NicInformation, data: List<Byte>) {
        val address = BigInteger(data.toByteArray().copyOfRange(28, 30)).toInt()

        val length = BigInteger(data.toByteArray().copyOfRange(address, address + 2)).toInt()
        if (length <= address + 2 - address) {
            return
        }

        try {
            // The text is parsed as a number, so "0" and "00" both map to true and "1" maps to
            // false. Any other number sets null, while non-numeric text throws and leaves the
            // field untouched.
            information.dhcpEnabled = when (String(data.toByteArray().copyOfRange(address + 2, address + 2 + 2)).replace(ControlCode.NULL.charCode.toChar().toString(), "").toInt()) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (exception: NumberFormatException) {
            // Cause of fail in castings =>  "Bad Value" || "Empty value".
        }

        if (length <= address + 2 + 2 - address) {
            return
        }

        // The static IP starts 4 bytes into the section, after the length and the DHCP flag.
        information.staticIp = "".plus(data[address + 2 + 2].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 1].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 2].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 3].toInt() and 0xFF)

        if (length <= address + 2 + 2 + 4 - address) {
            return
        }

        information.gateway = "".plus(data[address + 2 + 2 + 4].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 4 + 1].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 4 + 2].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 4 + 3].toInt() and 0xFF)

        if (length <= address + 2 + 2 + 4 + 4 - address) {
            return
        }

        information.dnsServer = "".plus(data[address + 2 + 2 + 4 + 4].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 4 + 4 + 1].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 4 + 4 + 2].toInt() and 0xFF).plus(".")
            .plus(data[address + 2 + 2 + 4 + 4 + 3].toInt() and 0xFF)

        if (length <= address + 2 + 2 + 4 + 4 + 4 - address) {
            return
        }

        try {
            // Uses the same numeric mapping as the DHCP flag, so "0" gives true and "1" gives
            // false.
            information.bonjourEnabled = when (String(data.toByteArray().copyOfRange(address + 2 + 2 + 4 + 4 + 4, address + 2 + 2 + 4 + 4 + 4 + 2)).replace(ControlCode.NULL.charCode.toChar().toString(), "")
                .toInt()) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (exception: NumberFormatException) {
            // Cause of fail in castings =>  "Bad Value" || "Empty value".
        }

        if (length <= address + 2 + 2 + 4 + 4 + 4 + 2 - address) {
            return
        }

        try {
            information.bluetoothEnabled = when (String(data.toByteArray()
                .copyOfRange(address + 2 + 2 + 4 + 4 + 4 + 2, address + 2 + 2 + 4 + 4 + 4 + 2 + 2)).replace(ControlCode.NULL.charCode.toChar().toString(), "").toInt()) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (exception: NumberFormatException) {
            // Cause of fail in castings =>  "Bad Value" || "Empty value".
        }

        if (length <= address + 2 + 2 + 4 + 4 + 4 + 2 + 2 - address) {
            return
        }

        try {
            // The method ends after the Wi-Fi flag, so any later bytes the section length covers
            // are not read.
            information.wifiEnabled = when (String(data.toByteArray()
                .copyOfRange(address + 2 + 2 + 4 + 4 + 4 + 2 + 2, address + 2 + 2 + 4 + 4 + 4 + 2 + 2 + 2)).replace(ControlCode.NULL.charCode.toChar().toString(), "").toInt()) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (exception: NumberFormatException) {
            // Cause of fail in castings =>  "Bad Value" || "Empty value".
        }
    }

    /**
     * The extended section is located by packet bytes 32-33. Its fields start at offsets 2, 66,
     * 68, 72, 104, 168 and 200 inside the section, and the last one ends at 264.
     */
    fun parseExtendedInfo(information: NicInformation, data: List<Byte>) {
        val address = BigInteger(data.toByteArray().copyOfRange(32, 34)).toInt()

        val length = BigInteger(data.toByteArray().copyOfRange(address, address + 2)).toInt()
        if (length <= address + 2 - address) {
            return
        }

        // The node name is 64 bytes of NUL-padded text.
        information.nodeName =
            String(data.toByteArray().copyOfRange(address + 2, address + 2 + 64)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 64 - address) {
            return
        }

        // A signed big-endian 2-byte number: 0x00 0x0A gives 10, and bytes with the top bit set
        // give a negative value.
        information.bootDelay =
            BigInteger(data.toByteArray().copyOfRange(address + 2 + 64, address + 2 + 64 + 2)).toInt()

        if (length <= address + 2 + 64 + 2 - address) {
            return
        }

        // Four unsigned bytes are joined with dots, as for the other addresses.
        information.serverAddress =
            "".plus(data[address + 2 + 64 + 2].toInt() and 0xFF).plus(".")
                .plus(data[address + 2 + 64 + 2 + 1].toInt() and 0xFF).plus(".")
                .plus(data[address + 2 + 64 + 2 + 2].toInt() and 0xFF).plus(".")
                .plus(data[address + 2 + 64 + 2 + 3].toInt() and 0xFF)

        if (length <= address + 2 + 64 + 2 + 4 - address) {
            return
        }

        // Kept as 32 raw bytes with no decoding and no NUL removal.
        information.reserved =
            data.toByteArray().copyOfRange(address + 2 + 64 + 2 + 4, address + 2 + 64 + 2 + 4 + 32).toList()

        if (length <= address + 2 + 64 + 2 + 4 + 32 - address) {
            return
        }

        information.channel =
            String(data.toByteArray().copyOfRange(address + 2 + 64 + 2 + 4 + 32, address + 2 + 64 + 2 + 4 + 32 + 64)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 64 + 2 + 4 + 32 + 64 - address) {
            return
        }

        information.location =
            String(data.toByteArray().copyOfRange(address + 2 + 64 + 2 + 4 + 32 + 64, address + 2 + 64 + 2 + 4 + 32 + 64 + 32)).replace(ControlCode.NULL.charCode.toChar().toString(), "")

        if (length <= address + 2 + 64 + 2 + 4 + 32 + 64 + 32 - address) {
            return
        }

        // This is the last field read; a section longer than 264 bytes has its remainder ignored.
        information.description =
            String(data.toByteArray().copyOfRange(address + 2 + 64 + 2 + 4 + 32 + 64 + 32, address + 2 + 64 + 2 + 4 + 32 + 64 + 32 + 64)).replace(ControlCode.NULL.charCode.toChar().toString(), "")
    }

    companion object {
        /**
         * parseResponse uses this both to confirm that a version is present and to take the
         * version text.
         */
        const val BROADCAST_VERSION_REGEX = "RS[0-9]+(\\.[0-9]+)+"
    }
}
