/*
 * Checks and applies firmware updates for one printer through an already opened port. It reads the
 * installed version from the printer, works out a firmware type from the model and its interfaces,
 * asks a remote firmware API for the newest version, and then downloads the firmware and sends it
 * to the printer. Each public async method runs in the given scope and holds the given mutex, so
 * calls sharing that mutex run one at a time. A check fills currentVersion, firmwareType and
 * latestVersion and sets versionsChecked; an update reuses those values or runs the check itself.
 * Progress, completion and failures are passed to updateDelegate when it is set.
 */
package com.starmicronics.stario10

import android.content.Context

import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.DeviceInfoKey
import com.starmicronics.stario10.internal.commandparser.DeviceInfoParser
import com.starmicronics.stario10.internal.commandparser.InterfacesParser
import com.starmicronics.stario10.internal.commandparser.ModelVersionParser
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.KnownPrinterModel
import com.starmicronics.stario10.internal.printerspec.getSpecDetails
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.FirmwareInfoApi
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.FirmwareUpdateLog
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.PrinterInfo
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.VersionNumber
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.FirmwareUpdater
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.FirmwareUpdaterFactory
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.ResponseReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Created only through the internal constructor; every async operation here checks port.isOpen()
 * before it reads from or writes to the port.
 */
class StarPrinterSettingFirmware internal constructor(
    private val port: PrinterPort,
    private val information: StarPrinterInformation,
    private val printerControl: PrinterControl,
    private val context: Context,
    private val scope: CoroutineScope,
    private var mutex: Mutex
) {
    /**
     * Stays null until a check succeeds, then holds the mainVersion of the first entry in the
     * server's list for firmwareType.
     */
    var latestVersion: String? = null
        internal set
    var updateDelegate: FirmwareUpdateDelegate? = null
    /**
     * Cleared at the start of every check and set only after latestVersion has been fetched, so a
     * failed check makes the next update run the full check again.
     */
    private var versionsChecked: Boolean = false
    /**
     * Empty until the printer is queried; getCurrentVersionAsync also overwrites it without
     * touching versionsChecked, and buildFirmwareInfo reports whatever value it holds.
     */
    var currentVersion: String = ""
        internal set
    /**
     * Computed once at construction; a model with no spec details counts as not updatable, so both
     * check and update reject it.
     */
    val isUpdatable: Boolean = getSpecDetails(information.model)?.updatable ?: false
    /**
     * Selects which firmware list and image the API returns; stays UNKNOWN until
     * determineFirmwareType finds a match.
     */
    private var firmwareType: KnownPrinterModel = KnownPrinterModel.UNKNOWN
    /**
     * The updater is chosen once per model, so every update from this instance sends firmware the
     * same way.
     */
    private val firmwareUpdater: FirmwareUpdater = FirmwareUpdaterFactory.create(port, information.model, printerControl)
    /**
     * Wait limit in milliseconds for every status and response read this class makes on the port.
     */
    private val timeoutMillis: Int = 5000

    init {
        // Firmware settings are not available for these models
        if (information.model == StarPrinterModel.TSP100LAN ||
            information.model == StarPrinterModel.TSP100ECO ||
            information.model == StarPrinterModel.CD5
        ) {
            // Kotlin runs property initializers in declaration order, so the fields above,
            // including the factory call, have already run when this exception ends construction.
            throw StarIO10Exception("")
        }
    }

    /**
     * The log line is written at call time, but the guards run inside the coroutine, so their
     * exceptions reach the caller only through await().
     */
    fun checkVersionsAsync(): Deferred<Unit> {
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters() }
        return scope.async {
            mutex.withLock {
                if (!isUpdatable) {
                    val exception = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                // The host must have an IPv4 address before any port or server traffic starts;
                // otherwise NetworkUnavailable is thrown.
                if (!NetworkUtils.hasIpv4Address()) {
                    val exception = StarIO10IllegalHostDeviceStateException(
                        StarIO10ErrorMessage.NetworkUnavailable.message,
                        StarIO10ErrorCode.NetworkUnavailable
                    )
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                if (!port.isOpen()) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                // Runs while the lock is held, so no other operation on this mutex can read the
                // port during the version exchange.
                checkVersionsImpl()
            }
        }
    }

    /**
     * Uses the same three guards, in the same order, as checkVersionsAsync, then performs the
     * update; delegate callbacks are made from inside this coroutine.
     */
    fun updateAsync(): Deferred<Unit> {
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters() }
        return scope.async {
            mutex.withLock {
                if (!isUpdatable) {
                    val exception = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                if (!NetworkUtils.hasIpv4Address()) {
                    val exception = StarIO10IllegalHostDeviceStateException(
                        StarIO10ErrorMessage.NetworkUnavailable.message,
                        StarIO10ErrorCode.NetworkUnavailable
                    )
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                if (!port.isOpen()) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                performUpdate()
            }
        }
    }

    /**
     * Needs only an open port: it skips the model and network guards and, unlike a check, returns
     * an empty string rather than throwing when the printer gives no version.
     */
    fun getCurrentVersionAsync(): Deferred<String> {
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters() }
        return scope.async {
            mutex.withLock {
                if (!port.isOpen()) {
                    val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
                currentVersion = queryCurrentVersion()
                currentVersion
            }
        }
    }

    /**
     * Reads the version, resolves the firmware type, then asks the server. Example: a printer that
     * answers "5.2" and whose type resolves fetches the server's latest version and ends with
     * versionsChecked true; an empty answer throws BadResponse before any server call.
     */
    private fun checkVersionsImpl() {
        versionsChecked = false
        currentVersion = queryCurrentVersion()
        if (currentVersion.isEmpty()) {
            val exception = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        firmwareType = determineFirmwareType()
        if (firmwareType != KnownPrinterModel.UNKNOWN) {
            latestVersion = fetchLatestFirmwareVersion()
            versionsChecked = true
            return
        }

        val exception = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
        throw exception
    }

    /**
     * Waits up to timeoutMillis for the parser to read a reply from the port and returns its
     * modelName, which this class stores as the current version and compares as a version number.
     */
    private fun queryCurrentVersion(): String {
        val parser = ModelVersionParser()
        ResponseReader.awaitResponse(port, parser, timeoutMillis)

        return parser.modelName
    }

    /**
     * Has three paths. Without spec details or without versionCheck, the type comes from the model
     * and a fresh parser's interfaces, with no port read. An mPOP below 4.0 maps straight to
     * POP10. Every other model reads the interfaces from the port.
     */
    private fun determineFirmwareType(): KnownPrinterModel {
        val interfacesParser = InterfacesParser()

        val specDetails = getSpecDetails(information.model)
        if (specDetails == null || !specDetails.versionCheck) {
            return KnownPrinterModel.findModel(information.model, interfacesParser.interfaces)
        }

        // mPOP firmware older than 4.0 is handled as POP10
        if (information.model == StarPrinterModel.mPOP &&
            VersionNumber(currentVersion) < VersionNumber("4.0")
        ) {
            // VersionNumber comparison, for example "3.1" against "4.0", picks POP10 without
            // querying interfaces; "4.0" itself continues to the interface read.
            return KnownPrinterModel.POP10
        }

        // The interfaces are read from the printer only on this path, after the mPOP shortcut.
        ResponseReader.awaitResponse(port, interfacesParser, timeoutMillis)
        return KnownPrinterModel.findModel(information.model, interfacesParser.interfaces)
    }

    /**
     * Maps each failing ApiResult to a server-communication exception with its matching error
     * code. Success returns the first list entry's mainVersion only when the list has entries.
     */
    private fun fetchLatestFirmwareVersion(): String {
        val response = FirmwareInfoApi.fetchFirmwareInfoList(firmwareType)
        when (response.first) {
            FirmwareInfoApi.ApiResult.Success ->
                if (response.second.isNotEmpty())
                    return response.second.first().mainVersion
            FirmwareInfoApi.ApiResult.NetworkError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.CouldNotConnectToServer.message,
                    StarIO10ErrorCode.CouldNotConnectToServer
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            FirmwareInfoApi.ApiResult.CommunicationError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.ServerUrlError.message,
                    StarIO10ErrorCode.ServerUrlError
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            FirmwareInfoApi.ApiResult.RequestError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.ServerRequestParameterError.message,
                    StarIO10ErrorCode.ServerRequestParameterError
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            FirmwareInfoApi.ApiResult.AuthenticationError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.ServerAuthenticationError.message,
                    StarIO10ErrorCode.ServerAuthenticationError
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }
        // Reached when Success brings an empty list, and for any result the branches above do not
        // match.
        val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
        throw exception
    }

    /**
     * Uses the same result mapping as fetchLatestFirmwareVersion; a Success that carries no data
     * falls through to the unknown-error exception below.
     */
    private fun fetchFirmwareData(): ByteArray {
        val response = FirmwareInfoApi.fetchFirmware(firmwareType)

        when (response.first) {
            FirmwareInfoApi.ApiResult.Success ->
                if (response.second != null)
                    return response.second as ByteArray
            FirmwareInfoApi.ApiResult.NetworkError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.CouldNotConnectToServer.message,
                    StarIO10ErrorCode.CouldNotConnectToServer
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            FirmwareInfoApi.ApiResult.CommunicationError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.ServerUrlError.message,
                    StarIO10ErrorCode.ServerUrlError
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            FirmwareInfoApi.ApiResult.RequestError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.ServerRequestParameterError.message,
                    StarIO10ErrorCode.ServerRequestParameterError
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
            FirmwareInfoApi.ApiResult.AuthenticationError -> {
                val exception = StarIO10ServerCommunicationException(
                    StarIO10ErrorMessage.ServerAuthenticationError.message,
                    StarIO10ErrorCode.ServerAuthenticationError
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }
        val exception = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
        throw exception
    }

    /**
     * Gathers the update-log fields: the connected interface comes from a status query, and the
     * serial number comes from a device-info read on the port.
     */
    private fun buildFirmwareInfo(): FirmwareUpdateLog {
        val statusMonitorResponse = port.getStatus(timeoutMillis)
        val connectionInterface = statusMonitorResponse.detailInternal.connectedInterface

        val deviceInfoParser = DeviceInfoParser()
        ResponseReader.awaitResponse(port, deviceInfoParser, timeoutMillis)
        // A missing serial number becomes an empty string, and any NUL characters in the reply are
        // removed.
        val productSerialNumber = (deviceInfoParser
            .getParsedValue(DeviceInfoKey.ProductSerialNumber) ?: "")
            .replace("\u0000", "")

        // latestVersion is written as an empty string if no server version has been fetched.
        val printerInfo = PrinterInfo(
            firmwareType.getDisplayName(),
            connectionInterface,
            currentVersion,
            latestVersion ?: "",
            productSerialNumber
        )

        return FirmwareUpdateLog(
            printerInfo,
            context
        )
    }

    private fun uploadDiagInfo(information: FirmwareUpdateLog) {
        FirmwareInfoApi.postUpdateLog(information)
    }

    /**
     * The order is: check when needed, optional log upload, download, then transmit. Only
     * StarIO10Exception is passed to the delegate before being rethrown; other exception types
     * skip onFirmwareUpdateError.
     */
    private fun performUpdate() {
        try {
            if (!versionsChecked) {
                checkVersionsImpl()
            }

            // Uploading the log needs port reads in buildFirmwareInfo, so a failed status or
            // device-info read stops the update before any download.
            if (StarIO10DiagInfoUpload.isLogCollectAndUploadEnabled) {
                FirmwareInfoApi.postUpdateLog(buildFirmwareInfo())
            }

            onFirmwareUpdateProgress(FirmwareUpdateStep.Downloading)
            val firmware = fetchFirmwareData()

            onFirmwareUpdateProgress(FirmwareUpdateStep.Transmitting)
            // Completion is reported only after sendFirmware returns without throwing.
            firmwareUpdater.sendFirmware(firmware)
            onFirmwareUpdateTransmitComplete()
        } catch (exception: StarIO10Exception) {
            onFirmwareUpdateError(exception)
            throw exception
        }
    }

    /**
     * Logging happens only when a delegate is set, so calls with no listener leave no trace in the
     * log.
     */
    private fun onFirmwareUpdateProgress(step: FirmwareUpdateStep) {
        if (updateDelegate != null) {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters(step) }
        }
        updateDelegate?.onFirmwareUpdateProgress(step)
    }

    private fun onFirmwareUpdateTransmitComplete() {
        if (updateDelegate != null) {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters() }
        }
        updateDelegate?.onFirmwareUpdateTransmitComplete()
    }

    private fun onFirmwareUpdateError(error: StarIO10Exception) {
        if (updateDelegate != null) {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters(error) }
        }
        updateDelegate?.onFirmwareUpdateError(error)
    }
}
