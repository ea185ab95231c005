/*
 * Updates firmware through the printer's star-configuration mechanism. sendFirmware reads the
 * current user-area configuration JSON and takes the first configuration's deviceName as a
 * compatibility ID. From it, it builds a new configuration that forces a firmware write from an
 * internal file named firmware.bin and requests a Version self-test after writing. sendFile stores
 * the image under that name in acknowledged chunks. Only then is the new configuration applied, so
 * the file it refers to is already on the printer.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.PasswordArea
import com.starmicronics.stario10.internal.command.StatusCommands
import com.starmicronics.stario10.internal.commandparser.FileStoreParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.starconfiguration.StarConfiguration
import com.starmicronics.stario10.internal.starconfiguration.configurations.Configurations
import com.starmicronics.stario10.internal.starconfiguration.configurations.SelftestAfterWriting
import com.starmicronics.stario10.internal.starconfiguration.firmwares.Firmwares
import com.starmicronics.stario10.internal.starconfiguration.firmwares.FirmwaresAction
import com.starmicronics.stario10.internal.starconfiguration.firmwares.FirmwaresPathType
import com.starmicronics.stario10.internal.starconfiguration.firmwares.FirmwaresPrintType
import com.starmicronics.stario10.internal.starconfiguration.firmwares.FirmwaresSelftestAfterWriting
import com.starmicronics.stario10.internal.util.PacketUtils
import com.starmicronics.stario10.internal.util.Stopwatch

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class StarConfigurationFirmwareUpdater(
    override val port: PrinterPort,
    override val printerControl: PrinterControl
) : AbstractFirmwareUpdater(port, printerControl) {

    override fun sendFirmware(data: ByteArray) {
        val configString = printerControl.getAreaSetting(PasswordArea.User, null, 30000)

        // Unknown keys are ignored so that fields outside StarConfiguration do not fail decoding,
        // and any decode error becomes a StarIO10UnknownException.
        val decodedConfig = try {
            Json { ignoreUnknownKeys = true }.decodeFromString<StarConfiguration>(configString)
        }
        catch (e: Exception) {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        // A null configuration list or a null deviceName leads to the else branch, which throws
        // before anything is sent.
        val commandCompatibilityID = decodedConfig.getConfigurations()?.first()?.deviceName

        if (commandCompatibilityID != null) {
            val firmwareInfo = Firmwares(
                FirmwaresAction.Force,
                commandCompatibilityID,
                FirmwaresPathType.InternalFile,
                "firmware.bin",
                printType = FirmwaresPrintType.Ascii,
                printBeforeWriting = "Firmware Update Start.",
                selftestAfterWriting = FirmwaresSelftestAfterWriting.None
            )

            val configurations = Configurations(
                commandCompatibilityID,
                selftestAfterWriting = SelftestAfterWriting.Version
            )

            // Keeps the printer's reported version and replaces everything else with the single
            // firmware entry and single configuration built above.
            val newConfig = StarConfiguration(
                title = "star_configuration",
                version = decodedConfig.version,
                firmwares = listOf(firmwareInfo),
                configurations = listOf(configurations)
            )

            // Shadows the fetched configString, so from here the name holds the new JSON that is
            // sent to the printer.
            val configString: String

            try {
                configString = Json.encodeToString(newConfig)
            } catch (e: Exception) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }

            // If sendFile throws, setStarConfig is never called and this method makes no
            // configuration change.
            sendFile("firmware.bin", data)
            printerControl.setStarConfig(configString, 90000)
        }
        else {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Frames data with FileStoreParser and sends parser.fileData in 128 KiB chunks. After each
     * chunk it waits until the parser recognizes a complete reply before sending the next.
     */
    fun sendFile(filename: String, data: ByteArray) {
        val parser = FileStoreParser(filename, data)

        val timeoutMillis = 15000

        val fileBytes = parser.fileData
        val chunks = PacketUtils.split(fileBytes, 128 * 1024)

        var responseBytes = mutableListOf<Byte>()

        port.writeBytes(StatusCommands.StatusRequest.buildStatusRequest(), timeoutMillis)

        val stopwatch = Stopwatch().also {
            synchronized(it) {
                if (!it.isRunning) {
                    it.start()
                }
            }
        }

        for (chunk in chunks) {
            port.writeBytes(chunk.toList(), timeoutMillis)
            // Restarting the stopwatch for each chunk makes the 15000 ms limit apply to each reply
            // wait, not to the whole transfer as in the raw updater.
            stopwatch.restart()

            // Polls every 10 ms and appends to responseBytes, so a reply split across reads is
            // parsed as a whole. With a 15000 ms limit that is at most about 1500 polls per chunk,
            // ignoring read time.
            while (true) {
                Thread.sleep(10)

                val newResponseBytes = port.readBytes(1024)
                responseBytes.addAll(newResponseBytes)

                val parseResult = parser.parseResponse(responseBytes, responseBytes.size)

                if (parseResult.state == ParseState.Success) {
                    // Clearing the buffer keeps the next chunk's reply from being parsed together
                    // with this one.
                    responseBytes.clear()
                    break
                }
                else if (parseResult.state == ParseState.Incomplete && timeoutMillis < stopwatch.elapsedMillis()) {
                    val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }

                    throw exception
                }
                else if (parseResult.state == ParseState.Failure) {
                    val exception = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)

                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
            }
        }
    }
}
