/*
 * Wraps one printer connection behind coroutine-based calls. Each public Async method logs its
 * arguments, then runs on a private scope while holding one shared Mutex, so open, close, print,
 * status, read, write and configuration calls execute one at a time. openAsync must succeed first.
 * It opens a raw port, optionally through the auto-switch search across LAN, USB and Bluetooth,
 * detects model and emulation, and builds the PrinterPort, PrinterControl, StarPrinterSetting and
 * monitor that later calls rely on. Other calls check isOpen, then hand work to a private internal
 * helper that forwards to the port or printer control; closeAsync and monitor communication errors
 * both end in releaseResources.
 */
package com.starmicronics.stario10

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import com.starmicronics.stario10.internal.PortRegistry
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifier
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifierStore
import com.starmicronics.stario10.internal.command.PasswordArea
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.monitor.DeviceMonitor
import com.starmicronics.stario10.internal.monitor.MonitorErrorHandler
import com.starmicronics.stario10.internal.monitor.PrinterMonitor
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printercontrol.PrinterControlFactory
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerport.PrinterPortFactory
import com.starmicronics.stario10.internal.printerspec.PrinterSessionFactory
import com.starmicronics.stario10.internal.printerspec.getBluetoothLeOpenWaitTime
import com.starmicronics.stario10.internal.printerspec.isAutoSwitchInterfaceSupported
import com.starmicronics.stario10.internal.printerspec.isSupportedModel
import com.starmicronics.stario10.internal.printerspec.needsBluetoothLeWriteType
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscoveryManager
import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParser
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.TextUtils
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * StarPrinter class provides the means to send commands to a printer, receive printer and
 * peripheral device status and register delegates to receive events from the printer and any
 * peripherals.
 */
class StarPrinter {
    /**
     * Interval lengths in milliseconds for single connection attempts in the auto-switch loop.
     * recordOpenError also uses them as the minimum time an attempt must have had before its error
     * may replace an earlier one.
     */
    companion object {
        /**
         * Used for USB and Bluetooth attempts, and as the base interval for any base interface
         * other than LAN and Bluetooth LE.
         */
        private const val DEFAULT_INTERVAL_TIMEOUT = 2000

        /**
         * Used for LAN attempts; each retry round of the auto-switch loop also adds this amount to
         * every interval.
         */
        private const val LAN_INTERVAL_TIMEOUT = 1000

        /**
         * Lower bound for the Bluetooth LE interval, applied before the per-retry extension is
         * added.
         */
        private const val BLUETOOTH_LE_INTERVAL_TIMEOUT = 4500

        /**
         * Upper bound for the Bluetooth LE interval, applied before the per-retry extension is
         * added, so a round can exceed it by the extension.
         */
        private const val MAX_INTERVAL_TIMEOUT = 15000
    }

    /**
     * The printer connection settings specified when the `StarPrinter` instance
     * was created.
     * @return  `StarConnectionSettings` object.
     */
    val connectionSettings: StarConnectionSettings

    /**
     * The printer connection context specified when the `StarPrinter` instance
     * was created.
     * @return Context object.
     */
    val context: Context

    /**
     * Parent of every coroutine this instance starts; being a SupervisorJob, one failing operation
     * does not cancel the scope or other queued operations.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()

    /**
     * All public operations and the monitor's error handler run here on the Default dispatcher, so
     * the blocking port I/O in the internal helpers stays off the caller's thread.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * Created lazily by getOperationMutex and then shared by every public operation, the monitor
     * and the StarPrinterSetting, which keeps their port traffic from interleaving.
     */
    private var operationMutex: Mutex? = null

    /**
     * The timeout value [Int] used when opening the printer.
     */
    var openTimeout: Int = 10 * 1000

    /**
     * Milliseconds allowed for getStatusAsync and both spool job status queries.
     */
    var getStatusTimeout: Int = 5 * 1000

    /**
     * Milliseconds allowed for printAsync, printRawDataAsync and the spool printing overload.
     */
    var printTimeout: Int = 30 * 1000
    /**
     * Milliseconds allowed for reading the default or user star configuration and for setting it.
     */
    var starConfigurationTimeout: Int = 90 * 1000

    /**
     * The last error detail
     * @return StarIO10ErrorDetail object.
     */
    var errorDetail: StarIO10ErrorDetail = StarIO10ErrorDetail()
        /**
         * Operations that reset it replace it with a fresh object before their work starts; the
         * auto-switch open fills in per-interface errors only after every attempt has failed.
         */
        private set

    /**
     * Either given to the second constructor or filled in by a successful open; when it already
     * holds a known, non-estimated model and emulation, detection is skipped on open.
     */
    var information: StarPrinterInformation? = null
        private set

    /**
     * The printer status delegate. It is handed to the monitor when the printer is opened.
     */
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            // The value is always stored, so a delegate set before opening reaches the monitor
            // later through initializeMonitor.
            field = value
            // While open the monitor is already running, so it must be told directly; before open
            // the setter does not create or touch the monitor.
            if (this.isOpen) {
                this.getMonitor().printerDelegate = value
            }
        }

    /**
     * The cash drawer delegate. It is handed to the monitor when the printer is opened.
     */
    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            if (this.isOpen) {
                this.getMonitor().drawerDelegate = value
            }
        }

    /**
     * The input device delegate. It is handed to the monitor when the printer is opened.
     */
    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            if (this.isOpen) {
                this.getMonitor().inputDeviceDelegate = value
            }
        }

    /**
     * The display delegate. It is handed to the monitor when the printer is opened.
     */
    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            if (this.isOpen) {
                this.getMonitor().displayDelegate = value
            }
        }

    /**
     * The template used when generating printer commands from StarXpand commands.
     */
    var template: String? = null

    /**
     * Assigned only by internalOpen, from the opened port, printer control, scope and shared
     * mutex.
     */
    var setting: StarPrinterSetting? = null
        get() {
            // The getter returns null until a port has been assigned, and also when the stored
            // setting reports no available function, so callers see either null or a setting that
            // has something to offer.
            if (this.port == null) {
                return null
            }
            val value = field
            if (value != null && !value.existsAvailableFunction()) {
                return null
            }
            return field
        }
        private set
    /**
     * Set by internalOpen; print, spool and star configuration helpers all go through it.
     */
    private var printerControl: PrinterControl? = null
    /**
     * Assigned in internalOpen before the control exchange so its catch block can clear it again;
     * status, read and write go straight to it.
     */
    private var port: PrinterPort? = null
    /**
     * Created lazily by getMonitor and kept for the life of the instance, so reopening reuses the
     * same monitor object.
     */
    private var monitor: DeviceMonitor? = null
    /**
     * Set true only as the last step of a successful internalOpen and cleared by releaseResources;
     * every public operation checks it while holding the mutex.
     */
    private var isOpen: Boolean = false

    /**
     * Create StarPrinter
     * @param connectionSettings printer to connect.
     */
    constructor(connectionSettings: StarConnectionSettings, context: Context) {
        // Nothing is opened or validated here; the settings are read only when openAsync runs.
        this.connectionSettings = connectionSettings
        this.context = context
    }

    /**
     * Create StarPrinter
     * @param information information of printer to connect to.
     * @param connectionSettings printer to connect to.
     */
    constructor(
        information: StarPrinterInformation, connectionSettings: StarConnectionSettings,
        context: Context
    ) : this(connectionSettings, context) {
        // Supplying information lets detectPrinterInformation skip its detection session and gives
        // the auto-switch open a connection identifier to try first.
        this.information = information
    }

    /**
     * Close printer
     */
    fun closeAsync(): Deferred<Unit> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }

        // Closing an instance that is not open completes normally after clearing errorDetail, so
        // close may be called more than once.
        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock  {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    return@withLock Unit
                }
                // Stops the monitor, closes and unregisters the port and clears isOpen while still
                // holding the mutex, so no queued operation sees a half-closed state.
                this@StarPrinter.releaseResources()
                return@withLock Unit
            }
        }
    }

    /**
     * Get the default star configuration from the printer.
     * @return A string with the default star configuration.
     * @throws  StarIO10InvalidOperationException If called when the object is not opened.
     */
    fun getDefaultStarConfigurationAsync(): Deferred<String> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }

        // Reads the Factory password area with no password, whereas getStarConfigurationAsync
        // reads the User area with the caller's password.
        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock  {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    // Thrown inside async, so the caller receives it when awaiting the Deferred
                    // rather than at the call itself.
                    val  error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }
                return@withLock this@StarPrinter.internalGetStarConfiguration(
                    PasswordArea.Factory, null, this@StarPrinter.starConfigurationTimeout,
                )
            }
        }
    }

    /**
     * Obtain status information the specified print job.
     * @param jobId The Id of the job to obtain status information about.
     * @return The value of `StarSpoolJobStatus`
     * @throws  StarIO10InvalidOperationException If called when the object is not opened.
     */
    fun getSpoolJobStatusAsync(jobId: Int): Deferred<StarSpoolJobStatus> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters(jobId)
            }

        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock  {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val  error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }

                // Forwards the caller's jobId unchanged together with getStatusTimeout.
                return@withLock this@StarPrinter.internalGetSpoolJobStatus(
                    jobId, this@StarPrinter.getStatusTimeout
                )
            }

        }
    }

    /**
     * Obtain status information the specified print jobs.
     * @param size The maximum number of status objects.
     * @return An `StarSpoolJobStatus` list object
     * @throws  StarIO10InvalidOperationException If called when the object is not opened.
     */
    fun getSpoolJobStatusListAsync(size: Int): Deferred<List<StarSpoolJobStatus>> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters(size)
            }

        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock  {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }
                // size is passed through as the maximum number of entries printer control should
                // return.
                return@withLock this@StarPrinter.internalGetSpoolJobStatusList(
                    size, this@StarPrinter.getStatusTimeout
                )
            }
        }
    }

    /**
     * Get the star configuration from the printer.
     * @param starConfig: The password used to read the star configuration.
     * @return A string with the star configuration.
     * @throws  StarIO10InvalidOperationException If called when the object is not opened.
     */
    fun getStarConfigurationAsync(starConfig: String? = null): Deferred<String> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }

        return coroutineScope.async {
            val mutex = getOperationMutex()
            mutex.withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }

                // A null starConfig passes no password on to the User area read.
                return@withLock this@StarPrinter.internalGetStarConfiguration(
                    area = PasswordArea.User,
                    password = starConfig,
                    timeout = this@StarPrinter.starConfigurationTimeout
                )
            }
        }
    }

    /**
     * Get current printer status
     * @return Printer status
     * @throws  StarIO10InvalidOperationException If called when the object is not opened.
     */
    fun getStatusAsync(): Deferred<StarPrinterStatus> {
        val logger = Logger.createLogger(this)
        logger.logLazy(LogLevel.Info) {
            Logger.formatParameters()
        }

        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }
                // Status is read from the printer port rather than from printer control.
                return@withLock this@StarPrinter.internalGetStatus(this@StarPrinter.getStatusTimeout)
            }
        }
    }

    /**
     * Open printer
     * @throws  StarIO10InvalidOperationException If called when the object is already opened.
     * @throws  StarIO10CommunicationException If unable to open port.
     * @throws  StarIO10UnsupportedModelException if detected model is not supported.
     */
    fun openAsync(): Deferred<Unit> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters(
                    this@StarPrinter.connectionSettings
                )

            }

        // Logs the connection settings at call time, then opens while holding the mutex; opening
        // an already open instance fails with AlreadyOpened instead of reopening.
        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()

            mutex.withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == true) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.message)

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }
                // The whole openTimeout is one budget, shared by the Bluetooth LE check, port
                // opening, detection, control exchange and identifier query.
                this@StarPrinter.internalOpen(this@StarPrinter.openTimeout)
            }
        }
    }

    /**
     * Print and cut the specified content.
     * @param commands The StarXpand commands to print
     */
    fun printAsync(commands: String): Deferred<Unit> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters(commands)
            }

        return  coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()

            mutex.withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            e.toString()
                        }

                    throw e
                }

                // information is set by every successful internalOpen, so null here means the
                // instance is open without detected data, reported as an unexpected state.
                val information = this@StarPrinter.information
                if (information == null) {
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            e.toString()
                        }

                    throw e
                } else {
                    // The StarXpand text is encoded to bytes for the detected emulation and model,
                    // applying the template when one is set.
                    val byteArray = StarXpandCommandParser(information.emulation, information.model)
                        .encodeCommand(fieldData = commands, templateName = this@StarPrinter.template)
                        .toList()

                    // Sends through printer control, not the raw port, using printTimeout.
                    return@withLock  this@StarPrinter.internalPrint(byteArray, this@StarPrinter.printTimeout)
                }

            }
        }
    }

    /**
     * Send the specified raw data.
     * @param data Raw data.
     */
    fun printRawDataAsync(data: List<Byte>): Deferred<Unit> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters(data)
            }

        return  coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock  {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                } else {
                    // Raw bytes skip the command parser but still travel through printer control
                    // with printTimeout.
                    return@withLock this@StarPrinter.internalPrint(data, this@StarPrinter.printTimeout)
                }
            }
        }
    }

    /**
     * Read data.
     * @param size the number of bytes to read.
     * @return Read data
     */
    fun readAsync(size: Int): Deferred<List<Byte>> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }

        // Unlike most operations, this one leaves errorDetail as it was.
        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()

            mutex.withLock {

                if (this@StarPrinter.isOpen == false) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }
                // initializeMonitor hands the monitor this same port, so a read is refused
                // whenever any of the four delegates is set.
                if (this@StarPrinter.printerDelegate != null
                    || this@StarPrinter.drawerDelegate != null
                    || this@StarPrinter.inputDeviceDelegate != null
                    || this@StarPrinter.displayDelegate != null
                ) {
                    val error = StarIO10InvalidOperationException(
                        StarIO10ErrorMessage.MethodNotAvailableDuringMonitoringPrinter.message
                    )

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                } else {
                    // size is forwarded unchanged to the port's readBytes.
                    return@withLock this@StarPrinter.internalRead(size)
                }
            }

        }

    }

    /**
     * Set the star configuration from the printer.
     * @param config: A string with the star configuration to set.
     * @return A StarConfigurationSetResult with the result of the set star configuration command.
     * @throws  StarIO10InvalidOperationException If called when the object is not opened.
     */
    fun setStarConfigurationAsync(config: String): Deferred<StarConfigurationSetResult> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }

        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock  {

                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val  error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }
                    throw error
                }
                // The configuration string is handed to printer control unchanged, with
                // starConfigurationTimeout.
                return@withLock this@StarPrinter.internalSetStarConfiguration(
                    config, this@StarPrinter.starConfigurationTimeout
                )
            }
        }
    }

    /**
     * The returns string value [String] associated with the specified object.
     * @return String value.
     */
    override fun toString(): String {
        // Leaves out starConfigurationTimeout, the template and the delegates.
        return ("openTimeout : " + this.openTimeout +
                ", getStatusTimeout : " + this.getStatusTimeout +
                ", printTimeout : " + this.printTimeout +
                ", connectionSettings : {" + this.connectionSettings + "}" +
                ", information : {" + this.information + "}"
                )
    }

    /**
     * Send the specified data.
     * @param data: Raw data.
     */
    fun writeAsync(data: List<Byte>, timeout: Int = 10 * 1000) : Deferred<Unit> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters(data)
            }

        // Its timeout defaults to ten seconds and does not use any of the instance timeout fields;
        // errorDetail is left unchanged.
        return  coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock {
                if (this@StarPrinter.isOpen == false) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }
                return@withLock this@StarPrinter.internalWrite(data, timeout)
            }
        }
    }

    /**
     * Spooling overload: encodes the text like printAsync, then returns the Int that printer
     * control's spoolPrintJob gives back.
     */
    fun printAsync(commands: String, settings: StarSpoolJobSettings): Deferred<Int> {
        val logger = Logger.createLogger(this)
        logger
            .logLazy(LogLevel.Info) {
                Logger.formatParameters(commands)
            }

        return coroutineScope.async {
            val mutex = this@StarPrinter.getOperationMutex()
            mutex.withLock {
                this@StarPrinter.errorDetail = StarIO10ErrorDetail()
                if (this@StarPrinter.isOpen == false) {
                    val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            error.toString()
                        }

                    throw error
                }

                val information = this@StarPrinter.information
                if (information == null) {
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

                    Logger.createLogger(this)
                        .logLazy(LogLevel.Info) {
                            e.toString()
                        }

                    throw e
                } else {
                    val commandParser = StarXpandCommandParser(information.emulation, information.model)

                    // Encoded with the current template, exactly as the non-spooling printAsync
                    // does.
                    val data = commandParser.encodeCommand(commands, templateName = this@StarPrinter.template).toList()

                    return@withLock this@StarPrinter.internalSpoolPrint(data, settings, this@StarPrinter.printTimeout)
                }
            }
        }
    }

    /**
     * Adds host details to the spool job, then delegates to printer control; without printer
     * control it throws an unexpected-state error.
     */
    private fun internalSpoolPrint(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, timeout: Int): Int {
        val printerControl = this.printerControl
        if (printerControl != null) {
            val context = this.context
            // Android's labelRes is 0 when the application declares no label resource, in which
            // case the package name becomes the application title.
            val labelRes = context.applicationInfo.labelRes

            val applicationTitle: String
            if (labelRes != 0) {
                applicationTitle = context.getString(labelRes)
            } else {
                applicationTitle = context.applicationInfo.packageName
            }

            val hostModel = Build.MODEL
            // No separator is added, so a release of "14" produces "Android14".
            val hostOS = "Android" + Build.VERSION.RELEASE
            val hostIP: String
            // Only LAN connections report a host address: the printer's address from the raw port
            // picks the local address used toward it. Other interfaces send an empty string.
            if (this.connectionSettings.interfaceType == InterfaceType.Lan) {
                val address = this.port?.rawPort?.getAddress()
                hostIP = (if (address != null) NetworkUtils.findLocalAddressFor(address) else null).toString()
            } else {
                hostIP = ""
            }

            val spoolJobOptions = SpoolJobSettings(
                note = "",
                appInfo = applicationTitle,
                hostModel = hostModel,
                hostOS = hostOS,
                hostIP = hostIP
            )
            // The caller's spool settings and the host details built above travel separately to
            // printer control.
            return printerControl.spoolPrintJob(
                data, starSpoolJobSettings, spoolJobOptions, timeout
            )
        }
        val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
        Logger.createLogger(this).logLazy(LogLevel.Info) {
            error.toString()
        }
        throw error
    }

    /**
     * Returns model and emulation for an open raw port, using cached information when it is
     * complete and otherwise running a detection session within the remaining time.
     */
    private fun detectPrinterInformation(
        port: Port,
        timeout: Int,
        context: Context
    ): StarPrinterInformation {
        val  stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (stopwatch.isRunning == false) {
                stopwatch.start()
            }
        }

        // When information already exists, that same object is updated in place, so the instance
        // field sees detection results even before internalOpen assigns them.
        var information = this.information
        if (information == null) {
            information = StarPrinterInformation()
        }

        var isEstimated = false
        val estimatedModelInformation = information.modelDetectionInformation
        if (estimatedModelInformation != null) {
            isEstimated = estimatedModelInformation.isEstimated
        }

        // Skips detection only when both model and emulation are known and the model was not
        // marked as estimated.
        if (information.model != StarPrinterModel.Unknown && information.emulation != StarPrinterEmulation.Unknown && !isEstimated) {
            return information
        }

        val session =  PrinterSessionFactory.create(port, context)
        // The session gets whatever is left of timeout after the time spent so far in this method.
        session.detect(timeout - stopwatch.elapsedMillis().toInt())
        val detectedInformation = session.printerInformation
        val detectedEmulation = session.emulation
        // Detection counts only when it yields a known model and a known emulation; any other
        // outcome ends in an unsupported-model error.
        if (detectedInformation != null && detectedInformation.model != StarPrinterModel.Unknown &&
            detectedEmulation != null && detectedEmulation != StarPrinterEmulation.Unknown
        ) {
            information.modelDetectionInformation = detectedInformation
            information.model = detectedInformation.model
            information.emulation = detectedEmulation

            return information
        }

        val error = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
        Logger.createLogger(this)
            .logLazy(LogLevel.Info) {
                error.toString()
            }

        throw error
    }

    /**
     * Stops the monitor first so it stops using the port, then closes the port and unregisters its
     * raw port, and finally clears isOpen. The port, printer control and information fields are
     * left as they are.
     */
    internal fun releaseResources() {
        val nullableMonitor = this.monitor
        if (nullableMonitor != null) {
            nullableMonitor.onStop()
        }
        this.port?.close()
        val nullablePort = this.port
        if (nullablePort != null) {
            // Unregistering lets the registry hand out a connection to the same printer on a later
            // open.
            PortRegistry.unregisterPort(nullablePort.rawPort)
        }
        this.isOpen = false
    }

    /**
     * Passes the current delegates, the port and the model to the monitor and starts it;
     * internalOpen calls this just before setting isOpen.
     */
    private fun initializeMonitor() {
        val monitor = this.getMonitor()

        // listOfNotNull drops unset delegates, so the monitor only receives the ones the caller
        // assigned.
        monitor.setDelegates(
            delegates = listOfNotNull(
                this.printerDelegate,
                this.drawerDelegate,
                this.displayDelegate,
                this.inputDeviceDelegate
            )
        )
        monitor.printerPort = this.port
        // A communication error seen by the monitor releases resources in a new coroutine, so
        // later calls on this instance fail with NotOpened until it is opened again.
        monitor.listener = object : MonitorErrorHandler() {
            override fun onCommunicationError(e: StarIO10Exception) {
                this@StarPrinter.coroutineScope.launch {
                    this@StarPrinter.releaseResources()
                }
            }

        }

        // Falls back to Unknown when no information exists yet.
        var model = StarPrinterModel.Unknown
        val nullablePrinterInformation = this.information
        if (nullablePrinterInformation != null) {
            model = nullablePrinterInformation.model
        }

        monitor.printerModel = model
        monitor.onStart()
    }

    /**
     * Like the other internal helpers, it relies on the caller having checked isOpen and treats a
     * missing port as an unexpected state.
     */
    private fun internalGetStatus(timeout: Int): StarPrinterStatus {
        val nullablePort = this.port
        if (nullablePort != null) {
            return nullablePort.getStatus(timeout)
        } else {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }

            throw error
        }
    }

    /**
     * Reads through the printer port without a timeout argument.
     */
    private fun internalRead(size: Int): List<Byte> {
        val nullablePort = this.port
        if (nullablePort != null) {
            return nullablePort.readBytes(size)
        } else {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }

            throw error
        }
    }

    /**
     * Forwards to printer control; a missing control is reported as an unexpected state.
     */
    private fun internalGetSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        val nullablePrinterControl = this.printerControl
        if (nullablePrinterControl != null) {
            return (nullablePrinterControl.getSpoolJobStatus(jobId, timeout))
        } else {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())

            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }

            throw error
        }
    }

    private fun internalSetStarConfiguration(starConfig: String, timeout: Int): StarConfigurationSetResult {
        val nullablePrinterControl = this.printerControl
        if (nullablePrinterControl != null) {
            return nullablePrinterControl.setStarConfig(starConfig, timeout)
        } else {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }

            throw error
        }
    }

    private fun internalGetStarConfiguration(
        area: PasswordArea,
        password: String?,
        timeout: Int
    ): String {
        val nullablePrinterControl = this.printerControl
        if (nullablePrinterControl != null) {
            return nullablePrinterControl.getAreaSetting(
                area, password, timeout
            )
        } else {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }

            throw error
        }
    }

    /**
     * Tries the auto-switch open with a connection identifier, returning null when none is known
     * so internalOpen can fall back to a direct open.
     */
    private fun openRawPortWithStoredIdentifier(
       timeout: Int,  context: Context
    ): Port? {
        var connectionIdentifier: ConnectionIdentifier? = null

        val connectionIdentifierOfInputInformation = this.information?.connectionIdentifier

        // The identifier carried in information is used only when every field is filled; otherwise
        // the store is consulted.
        if (connectionIdentifierOfInputInformation?.hasAllFields() == true) {
               connectionIdentifier =
                this.information?.connectionIdentifier
        } else {
           connectionIdentifier = this.getStoredConnectionIdentifier(context)
        }

        var port: Port? = null

        // When an identifier exists, a failed search throws from
        // openRawPortWithAutoSwitchInterface instead of returning null, so no direct fallback
        // follows.
        if (connectionIdentifier != null) {

            port = this.openRawPortWithAutoSwitchInterface(
                baseInterfaceType = this.connectionSettings.interfaceType,
                baseIdentifier = this.connectionSettings.identifier,
                connectionIdentifier = connectionIdentifier,
                timeout = timeout,
                context = context
            )
        }
        return port
    }

    /**
     * Looks up a saved identifier, first by the one in information, then by a key built from the
     * connection settings; it may return null.
     */
    private fun getStoredConnectionIdentifier(context: Context): ConnectionIdentifier? {
        val information = this.information
        val storedIdentifier = if (information != null) {
            ConnectionIdentifierStore.findIdentifier(information.connectionIdentifier, context)
        } else {
            null
        }
        if (storedIdentifier != null) {
            return storedIdentifier
        }

        val connectionIdentifier = ConnectionIdentifier()
        // Only the address field matching the configured interface is filled from the identifier;
        // any other interface type is rejected with an argument error.
        when (this.connectionSettings.interfaceType) {
            InterfaceType.Lan -> connectionIdentifier.setMacAddress(this.connectionSettings.identifier)
            InterfaceType.BluetoothLE -> connectionIdentifier.setBluetoothLEAddress(this.connectionSettings.identifier)
            InterfaceType.Bluetooth -> connectionIdentifier.setBluetoothAddress(this.connectionSettings.identifier)
            InterfaceType.Usb -> connectionIdentifier.setUsbSerialNumber(this.connectionSettings.identifier)
            else -> {
                val error = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.message)
                Logger.createLogger(this)
                    .logLazy(LogLevel.Info) {
                        error.toString()
                    }
                throw error
            }
        }
        // The specified identifier and the completed missing fields form the key the store
        // searches with.
        connectionIdentifier.setSpecifiedIdentifier(this.connectionSettings.identifier)
        ConnectionIdentifierStore.fillMissingFields(connectionIdentifier)
        return ConnectionIdentifierStore.findIdentifier(connectionIdentifier, context)
    }

    /**
     * Opens a port by cycling through the base interface, USB, classic Bluetooth and LAN in rounds
     * until one opens or the timeout is spent. Intervals widen each round, and when every attempt
     * fails a communication error is thrown with per-interface errors in errorDetail.
     */
    private fun openRawPortWithAutoSwitchInterface(
        baseInterfaceType: InterfaceType,
        baseIdentifier: String,
        connectionIdentifier: ConnectionIdentifier,
        timeout: Int,
        context: Context
    ): Port {
        val  stopWatch = Stopwatch().apply {
            synchronized(this) {
                if (!this.isRunning) {
                    start()
                }
            }

        }
        // All five values must be non-null to continue; an address that is not known is expected
        // as UNAVAILABLE_FORMAT rather than null.
        val macString = connectionIdentifier.getMacAddress()
        val wlanString = connectionIdentifier.getWlanMacAddress()
        val bluetoothMac = connectionIdentifier.getBluetoothAddress()
        val bluetoothLEMac = connectionIdentifier.getBluetoothLEAddress()
        val usbSerial = connectionIdentifier.getUsbSerialNumber()
        if (macString == null || wlanString == null || bluetoothMac == null || bluetoothLEMac == null || usbSerial == null) {
            val  error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }

            throw error
        }

        // Classic Bluetooth is tried only when the adapter lists the address; if listing fails,
        // the address is treated as not paired.
        var bluetoothAddressPaired = false
        try {
            val adapterDevices = BluetoothDiscoveryManager.listDevices(
                target = InterfaceType.Bluetooth
            )
            bluetoothAddressPaired = adapterDevices.any {
                bluetoothMac ==
                        TextUtils.normalizeMacAddress(it.address)
            }
        } catch (e: Exception) {
            // Treated as not paired
        }

        // One entry per interface, all starting null, so an entry still null after the loop means
        // that interface never reported a StarIO10Exception.
        val openErrors: MutableMap<InterfaceType, StarIO10Exception?> = mutableMapOf(
            InterfaceType.Lan to null,
            InterfaceType.Bluetooth to null,
            InterfaceType.Usb to null,
            InterfaceType.BluetoothLE to null
        )

        var port: Port? = null
        var tryCount = 0

        while (true) {
            // Every retry extends each interval by one LAN interval
            val additionalTimeout = tryCount * LAN_INTERVAL_TIMEOUT
            // Example with tryCount 1: additionalTimeout is 1000, so the default interval is 3000
            // and the LAN interval 2000.
            var defaultIntervalTimeout = additionalTimeout + DEFAULT_INTERVAL_TIMEOUT
            var lanIntervalTimeout = additionalTimeout + LAN_INTERVAL_TIMEOUT

            var bluetoothLEIntervalTimeout: Int
            // When a USB serial is known, a default interval is taken out of the Bluetooth LE
            // share so a USB attempt still fits.
            if (usbSerial != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                bluetoothLEIntervalTimeout = timeout - defaultIntervalTimeout
            } else {
                bluetoothLEIntervalTimeout = timeout
            }
            // Likewise a LAN interval is reserved when either MAC address is known.
            if (macString != ConnectionIdentifier.UNAVAILABLE_FORMAT || wlanString != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                bluetoothLEIntervalTimeout -= lanIntervalTimeout
            }
            // Example with timeout 10000, tryCount 0 and every address known: 10000 - 2000 - 1000
            // = 7000 stays inside 4500 to 15000, then adds 0. With tryCount 1 it is 10000 - 3000 -
            // 2000 = 5000, plus 1000 gives 6000. With timeout 5000 the raw 2000 is raised to 4500.
            bluetoothLEIntervalTimeout =
                bluetoothLEIntervalTimeout.coerceIn(BLUETOOTH_LE_INTERVAL_TIMEOUT, MAX_INTERVAL_TIMEOUT)
            bluetoothLEIntervalTimeout += additionalTimeout

            // The base attempt gets its full interval only if that ends before the timeout;
            // otherwise it gets the time left. Example: 9500 ms elapsed, LAN interval 1000,
            // timeout 10000 gives 500.
            val baseIntervalTimeout: Int
            when (baseInterfaceType) {
                InterfaceType.Lan -> {
                    if (stopWatch.elapsedMillis() + lanIntervalTimeout < timeout) {
                        baseIntervalTimeout = lanIntervalTimeout
                    } else {
                        baseIntervalTimeout = timeout - stopWatch.elapsedMillis().toInt()
                    }
                }

                InterfaceType.BluetoothLE -> {
                    if (stopWatch.elapsedMillis() + bluetoothLEIntervalTimeout < timeout) {
                        baseIntervalTimeout = bluetoothLEIntervalTimeout
                    } else {
                        baseIntervalTimeout = timeout - stopWatch.elapsedMillis().toInt()
                    }
                }

                else -> {
                    if (stopWatch.elapsedMillis() + defaultIntervalTimeout < timeout) {
                        baseIntervalTimeout = defaultIntervalTimeout
                    } else {
                        baseIntervalTimeout = timeout - stopWatch.elapsedMillis().toInt()
                    }
                }
            }

            try {
                if (baseInterfaceType == InterfaceType.Lan) {
                    // Extra MAC addresses let the LAN open match the printer on another network
                    // interface; an address equal to the normalized base identifier is left out so
                    // it is not searched twice.
                    val subIdentifiers = mutableListOf<String>()
                    val normalizedBaseIdentifier = TextUtils.normalizeMacAddress(baseIdentifier)

                    if (macString != ConnectionIdentifier.UNAVAILABLE_FORMAT && macString != normalizedBaseIdentifier) {
                        subIdentifiers += macString
                    }
                    if (wlanString != ConnectionIdentifier.UNAVAILABLE_FORMAT && wlanString != normalizedBaseIdentifier) {
                        subIdentifiers += wlanString
                    }

                    port =
                        PortRegistry.openPort(
                            interfaceType = InterfaceType.Lan,
                            identifier = baseIdentifier,
                            timeout = baseIntervalTimeout,
                            context = context,
                            subIdentifiers = subIdentifiers
                        )
                } else {
                    port = PortRegistry.openPort(
                        interfaceType = baseInterfaceType,
                        identifier = baseIdentifier,
                        timeout = baseIntervalTimeout,
                        context = context
                    )
                }
            } catch (e: StarIO10Exception) {
                // Only StarIO10Exception failures are recorded, under the base interface type.
                recordOpenError(openErrors, baseInterfaceType, e, baseIntervalTimeout)
            } catch (e: Exception) {
                // Other failures are not recorded
            }

            if (port != null) {
                break
            }
            // The timeout is checked after every attempt, so a round can stop partway through.
            if (timeout < stopWatch.elapsedMillis()) {
                break
            }

            // Same clipping as the base interval: the full default interval, or only the time left
            // if that is shorter.
            val usbIntervalTimeout: Int
            if (stopWatch.elapsedMillis() + defaultIntervalTimeout < timeout) {
                usbIntervalTimeout = defaultIntervalTimeout
            } else {
                usbIntervalTimeout = timeout - stopWatch.elapsedMillis().toInt()
            }

            try {
                // USB is tried only as a secondary path and only when a serial number is known.
                if (baseInterfaceType != InterfaceType.Usb && usbSerial != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                    port = PortRegistry.openPort(
                        interfaceType = InterfaceType.Usb,
                        identifier = usbSerial,
                        timeout = usbIntervalTimeout,
                        context = context
                    )
                }
            } catch (e: StarIO10Exception) {
                recordOpenError(openErrors, InterfaceType.Usb, e, usbIntervalTimeout)
            } catch (e: Exception) {
                // Other failures are not recorded
            }

            if (port != null || timeout < stopWatch.elapsedMillis()) {
                break
            }

            // When paired, the default interval is clipped to the time left before the classic
            // Bluetooth attempt.
            if (bluetoothAddressPaired) {
                if (stopWatch.elapsedMillis() + defaultIntervalTimeout >= timeout) {
                    defaultIntervalTimeout = timeout - stopWatch.elapsedMillis().toInt()
                }

                try {
                    // Skipped when Bluetooth is already the base interface or no Bluetooth address
                    // is known.
                    if (baseInterfaceType != InterfaceType.Bluetooth && bluetoothMac != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                        port = PortRegistry.openPort(
                            interfaceType = InterfaceType.Bluetooth,
                            identifier = bluetoothMac,
                            timeout = defaultIntervalTimeout,
                            context = context
                        )
                    }
                } catch (e: StarIO10Exception) {
                    recordOpenError(openErrors, InterfaceType.Bluetooth, e, defaultIntervalTimeout)
                } catch (e: Exception) {
                    // Other failures are not recorded
                }

                if (port != null || timeout < stopWatch.elapsedMillis()) {
                    break
                }
            }

            // The LAN interval is clipped to the time left in the same way.
            if (stopWatch.elapsedMillis() + lanIntervalTimeout >= timeout) {
                lanIntervalTimeout = timeout - stopWatch.elapsedMillis().toInt()
            }

            try {
                // LAN as a secondary path passes a fixed identifier plus whichever MAC addresses
                // are known as sub identifiers. Bluetooth LE is never tried here; it is used only
                // as the base interface.
                if (baseInterfaceType != InterfaceType.Lan) {
                    val subIdentifiers = mutableListOf<String>()

                    if (macString != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                        subIdentifiers += macString
                    }

                    if (wlanString != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                        subIdentifiers += wlanString
                    }

                    port = PortRegistry.openPort(
                        interfaceType = InterfaceType.Lan,
                        identifier = "001162000000",
                        timeout = lanIntervalTimeout,
                        context = context,
                        subIdentifiers = subIdentifiers,
                    )
                }
            } catch (e: StarIO10Exception) {
                recordOpenError(openErrors, InterfaceType.Lan, e, lanIntervalTimeout)
            } catch (e: Exception) {
                // Other failures are not recorded
            }

            if (port != null || timeout < stopWatch.elapsedMillis()) {
                break
            }
            // The next round lengthens every interval by one more LAN interval.
            tryCount++
        }

        if (port != null) {
            return port
        }

        // A fresh errorDetail receives the map, so it holds the last recorded error per interface
        // from this open only.
        this.errorDetail = StarIO10ErrorDetail()
        this.errorDetail.autoSwitchInterfaceOpenErrors = openErrors
        val error = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
        Logger.createLogger(this)
            .logLazy(LogLevel.Info) {
                error.toString()
            }
        throw error
    }

    /**
     * Stores an interface's open error, except that an attempt given less than that interface's
     * minimum interval does not overwrite an error already recorded. Example: a LAN error after
     * 1000 ms is kept when a later LAN attempt with only 300 ms left fails.
     */
    private fun recordOpenError(
        errors: MutableMap<InterfaceType, StarIO10Exception?>,
        interfaceType: InterfaceType,
        exception: StarIO10Exception,
        usedTimeout: Int
    ) {
        val minimumTimeout = when (interfaceType) {
            InterfaceType.Lan -> LAN_INTERVAL_TIMEOUT
            InterfaceType.BluetoothLE -> BLUETOOTH_LE_INTERVAL_TIMEOUT
            else -> DEFAULT_INTERVAL_TIMEOUT
        }

        // Keep an existing error when this attempt had less than the minimum interval
        if (errors.containsKey(interfaceType) && errors[interfaceType] != null && usedTimeout < minimumTimeout) {
            return
        }

        // Otherwise the newer error replaces the older one, so the map ends with the latest
        // full-length failure per interface.
        errors[interfaceType] = exception
    }

    /**
     * Sends through printer control; both printAsync overloads and printRawDataAsync end up here.
     */
    private fun internalPrint(byteArray: List<Byte>, timeout: Int) {
        val nullablePrintControl = this.printerControl
        if (nullablePrintControl != null) {
            nullablePrintControl.sendData(byteArray, timeout)
        } else {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }

            throw error
        }
    }

    /**
     * size and timeout go to printer control unchanged.
     */
    private fun internalGetSpoolJobStatusList(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        val nullablePrinterControl = this.printerControl

        if (nullablePrinterControl != null) {
            return (nullablePrinterControl.getSpoolJobList(size, timeout))
        } else {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this)
                .logLazy(LogLevel.Info) {
                    error.toString()
                }
            throw error
        }

    }

    @Synchronized
    private fun getOperationMutex(): Mutex {
        if (this.operationMutex == null) {
            this.operationMutex = Mutex()
        }

        return this.operationMutex ?: Mutex()
    }

    /**
     * The PrinterMonitor is given the operation mutex, so its port access waits behind public
     * operations; one monitor is created and then reused.
     */
    private fun getMonitor(): DeviceMonitor {
        val mutex = this.getOperationMutex()
        val monitor = this.monitor ?: PrinterMonitor(mutex)
        this.monitor = monitor
        return monitor
    }

    /**
     * Writes straight to the printer port, bypassing printer control; with no port it throws an
     * unexpected-state error.
     */
    private fun internalWrite(data: List<Byte>, timeout: Int) {
        this.port?.writeBytes(data, timeout)
            ?: run {
                val  error = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this)
                    .logLazy(LogLevel.Info) {
                        error.toString()
                    }
                throw error
            }
    }

    /**
     * Opens the connection within timeout and sets up all per-connection state, with isOpen set
     * only at the very end. If anything fails after the raw port opens, that port is closed and
     * unregistered and the exception is rethrown.
     */
    private fun internalOpen(timeout: Int) {
        var remainingTimeout = timeout
        val  stopwatch = Stopwatch().apply {
            synchronized(this) {
                if (!this.isRunning) {
                    this.start()
                }
            }
        }

        // Only Bluetooth LE opens check whether the configured address appears in the adapter's
        // device list before connecting.
        if (this.connectionSettings.interfaceType == InterfaceType.BluetoothLE) {
            var bluetoothAddressPaired = false
            try {
                val macString = TextUtils.normalizeMacAddress(this.connectionSettings.identifier)
                val adapterDevices = BluetoothDiscoveryManager
                    .listDevices(InterfaceType.BluetoothLE)


                bluetoothAddressPaired = adapterDevices.any {
                    macString == TextUtils.normalizeMacAddress(it.address)
                }
            } catch (e: Exception) {
                // Treated as not found
            }
            // Restart the stopwatch unless the device is among the discovered devices
            if (!bluetoothAddressPaired) {
                stopwatch.restart()
                remainingTimeout -= stopwatch.elapsedMillis().toInt()
            }
        }

       // With auto-switch enabled, a known connection identifier drives a multi-interface search;
       // null means no identifier was found.
       val portWithStoredIdentifier =  if (this.connectionSettings.autoSwitchInterface) {
            this.openRawPortWithStoredIdentifier(
                remainingTimeout - stopwatch.elapsedMillis().toInt(), this.context
            )
        } else {
            null
        }

        // The direct open uses the configured interface and identifier with whatever budget
        // remains.
        val rawPort = portWithStoredIdentifier
            ?: PortRegistry.openPort(
                interfaceType = this.connectionSettings.interfaceType,
                identifier = this.connectionSettings.identifier,
                timeout = remainingTimeout - stopwatch.elapsedMillis().toInt(),
                context = context
            )

        if (!stopwatch.isRunning) {
            stopwatch.stop()
        }

        try {
            // Detection gets the time left after the port was opened.
            val printerInformation =
                detectPrinterInformation(
                    port = rawPort,
                    timeout = (remainingTimeout - stopwatch.elapsedMillis().toInt()),
                    context = context
                )

            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters(printerInformation)
            }

            // A detected model can still be rejected here when it is not on the supported list.
            if (isSupportedModel(printerInformation.model) == false) {
                val e = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) {
                    e.toString()
                }
                throw e
            }

            // Some models need Bluetooth LE writes without response, and some need a pause after
            // opening before commands are sent.
            if (rawPort is BluetoothLeRawPort) {
                if (needsBluetoothLeWriteType(printerInformation.model)) {
                    rawPort.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                }

                val waitTime = getBluetoothLeOpenWaitTime(printerInformation.model)
                if (waitTime > 0) {
                    Thread.sleep(waitTime.toLong())
                }
            }
            val printerPort = PrinterPortFactory.createPort(
                rawPort, printerInformation.emulation, printerInformation.model
            )

            // The port is stored before sendControl so that, if sendControl or any later step
            // fails, the catch block can clear it again.
            this.port = printerPort
            printerPort.sendControl(remainingTimeout - stopwatch.elapsedMillis().toInt())

            // The identifier read from the printer is saved so later opens can use the auto-switch
            // search with it.
            if (isAutoSwitchInterfaceSupported(printerInformation.model) && this.connectionSettings.autoSwitchInterface) {
                val connectionIdentifier: ConnectionIdentifier = ConnectionIdentifierStore.queryIdentifier(
                    port = printerPort, responseWaitTimeoutMillis = (remainingTimeout - stopwatch.elapsedMillis().toInt())
                )

                connectionIdentifier.setSpecifiedIdentifier(this.connectionSettings.identifier)
                ConnectionIdentifierStore.saveIdentifier(connectionIdentifier, context = this.context)
                printerInformation.connectionIdentifier = connectionIdentifier
            }

            // information is assigned only after detection and the identifier query succeed, and
            // printer control, setting and monitor are built from it.
            this.information = printerInformation
            val printerControl = PrinterControlFactory.create(printerPort, printerInformation.model)
            this.printerControl = printerControl
            val mutex = this.getOperationMutex()
            this.setting = StarPrinterSetting(
                port = printerPort,
                information = printerInformation,
                printerControl = printerControl,
                context = context,
                scope = coroutineScope,
                mutex = mutex
            )
            this.initializeMonitor()
            // Setting isOpen last means a failure in any earlier step leaves the instance closed.
            this.isOpen = true

        } catch (e: Exception) {
            // Closing and unregistering the raw port here lets a later openAsync start cleanly;
            // the exception is rethrown unchanged.
            rawPort.close()
            PortRegistry.unregisterPort(rawPort)
            this.port = null
            throw e
        }

    }
}
