/*
 * Runs printer control operations over one port. Every port call gets the timeout minus the time
 * already spent, and the deadline is checked after each poll or parse. prepareSend and finishSend
 * write setup or closing commands, then poll getStatus until the ETB counter and paper sensors
 * reach a target. The spool, configuration, area-setting and raw-command methods share one loop:
 * write a parser's bytes, append each read to a buffer, let the parser rescan it, then map the
 * parser's fields to a result or an exception. Every exception is logged at Info just before it is
 * thrown.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10AuthenticationException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ControlCommands
import com.starmicronics.stario10.internal.command.CutCommands
import com.starmicronics.stario10.internal.command.PaperFeedCommands
import com.starmicronics.stario10.internal.command.PasswordArea
import com.starmicronics.stario10.internal.command.PrinterInfoCommands
import com.starmicronics.stario10.internal.commandparser.CommandResponseParser
import com.starmicronics.stario10.internal.commandparser.ConfigResponseParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.SpoolJobStartCommand
import com.starmicronics.stario10.internal.commandparser.SpoolJobStatusParser
import com.starmicronics.stario10.internal.commandparser.SingleSpoolJobStatusParser
import com.starmicronics.stario10.internal.commandparser.TextResponseParser
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * Runs printer control operations over one PrinterPort. Each operation starts its own Stopwatch,
 * so every timeout is measured per call in milliseconds and is never shared across calls.
 */
internal class StarPrinterControl(
    printerPort: PrinterPort,
    isSpoolPrintSupported: Boolean = false,
    isStarConfigSupported: Boolean = false,
    isGetCommandAvailableInformationSupported: Boolean = false,
) : BasePrinterControl(printerPort, isSpoolPrintSupported, isStarConfigSupported, isGetCommandAvailableInformationSupported) {
    /**
     * Each constructor argument goes both to the base class and to these overrides, so both read
     * the same values.
     */
    override val port: PrinterPort = printerPort
    override val isSpoolPrintSupported: Boolean = isSpoolPrintSupported
    override val isStarConfigSupported: Boolean = isStarConfigSupported
    override val isGetCommandAvailableInformationSupported: Boolean = isGetCommandAvailableInformationSupported

    /**
     * Sends the initialization commands to the printer and polls its status until it reports
     * a ready state. Throws when the printer has an error or the timeout elapses.
     */
    override fun prepareSend(timeout: Int) {
        // The timer starts before the first status request, so that request also counts against
        // the timeout.
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }
        // Each wait gets only the remaining budget. For example, timeout 10000 with 3200 ms
        // elapsed passes 6800.
        var status = port.getStatus(timeout - timer.elapsedMillis().toInt())
        // A printer already in error fails at once, before any initialization bytes are written.
        if (status.hasError) {
            val ex = StarIO10UnprintableException(
                    StarIO10ErrorMessage.DeviceHasError.message,
                    StarIO10ErrorCode.DeviceHasError,
                    status
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // This buffer is reused below for the polling command, so it is cleared before that reuse.
        val commandbuffer: MutableList<Byte> = mutableListOf()
        // These four commands go out in a single write, in this order. The sensor query is last so
        // that the polling below has a response to read.
        commandbuffer.addAll(PrinterInfoCommands.PrinterInfoCommand.buildPrinterInfoRequest().toList())
        commandbuffer.addAll(CutCommands.PrintModeCommands.buildPrintModeFull().toList())
        commandbuffer.addAll(PaperFeedCommands.PaperSettings.buildPaperSettings().toList())
        commandbuffer.addAll(ControlCommands.SensorCommands.buildSensorQuery().toList())
        port.writeBytes(commandbuffer, timeout - timer.elapsedMillis().toInt())

        // Poll until the printer reports the expected state
        commandbuffer.clear()
        commandbuffer.addAll(ControlCommands.SensorCommands.buildSensorQuery().toList())
        try {
            while (true) {
                // The printer counts as ready when all of these hold: the ETB counter is exactly
                // 0, paperPresent is false or null, and paperEmpty and paperNearEmpty are each
                // true or null. For example, counter 0, paperPresent false, paperEmpty null and
                // paperNearEmpty true is ready. A null counter is never ready.
                status = port.getStatus(timeout - timer.elapsedMillis().toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(
                            StarIO10ErrorMessage.DeviceHasError.message,
                            StarIO10ErrorCode.DeviceHasError,
                            status
                    )
                } else if (status.detailInternal.etbCounter != null && status.detailInternal.etbCounter == 0 && status.detailInternal.paperPresent != true && status.detailInternal.paperEmpty != false && status.detailInternal.paperNearEmpty != false) {
                    break
                } else {
                    // Each pass that is not ready writes the sensor query again before the next
                    // status read.
                    port.writeBytes(commandbuffer, timeout - timer.elapsedMillis().toInt())
                }

                // The comparison is strict, so the loop gives up only once elapsed time is greater
                // than the timeout. An error status in the same pass has already been thrown
                // above.
                if (timeout < timer.elapsedMillis()) {
                    // The empty message is only a deadline marker. The catch below checks the
                    // elapsed time again, which can only have grown, so this exception is always
                    // replaced before it leaves.
                    throw StarIO10Exception("")
                }
                // Polls about every 100 ms, plus the time the status read and the write take.
                Thread.sleep(100)
            }
        } catch (e: StarIO10Exception) {
            // Past the deadline, the last polled status decides the error: PrinterHoldingPaper if
            // paper is still present, otherwise InitializeFailed. Before the deadline, the
            // DeviceHasError thrown inside the loop is rethrown unchanged.
            val ex = if (timeout < timer.elapsedMillis()) {
                // A null paperPresent does not count as holding paper, so it produces
                // InitializeFailed.
                if (status.detailInternal.paperPresent == true) {
                    StarIO10UnprintableException(StarIO10ErrorMessage.PrinterIsHoldingPaper.message, StarIO10ErrorCode.PrinterHoldingPaper, status)
                } else
                    StarIO10UnprintableException(StarIO10ErrorMessage.InitializeFailed.message, status = status)
            } else
                e
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // The closing print-mode command is sent only after the ready state is seen. A timeout or
        // error leaves it unsent.
        port.writeBytes(CutCommands.PrintModeCommands.buildPrintModePartial().toList(), timeout - timer.elapsedMillis().toInt())
    }

    /**
     * Sends the finishing commands to the printer and polls its status until it reports
     * completion. Throws when the printer has an error or the timeout elapses.
     */
    override fun finishSend(timeout: Int) {
        // Both closing commands go out in one write before polling starts.
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }
        val commandbuffer: MutableList<Byte> = mutableListOf()
        commandbuffer.addAll(PaperFeedCommands.PaperSettings.buildPaperEnd().toList())
        commandbuffer.addAll(CutCommands.PrintModeCommands.buildPrintModeFull().toList())

        try {
            // The write is inside the try. If it fails after the deadline has passed, the failure
            // is reported as PrintingTimeout, the same as a polling timeout.
            port.writeBytes(commandbuffer, timeout - timer.elapsedMillis().toInt())
            while (true) {
                val status = port.getStatus(timeout - timer.elapsedMillis().toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(
                            StarIO10ErrorMessage.DeviceHasError.message,
                            StarIO10ErrorCode.DeviceHasError,
                            status
                    )
                }

                // Completion is an ETB counter of exactly 1. A null counter keeps polling until the
                // deadline.
                if (status.detailInternal.etbCounter != null && status.detailInternal.etbCounter == 1) {
                    break
                }
                if (timeout < timer.elapsedMillis()) {
                    throw StarIO10Exception("")
                }
                // With spool printing the status is polled every 200 ms instead of 100 ms.
                if (isSpoolPrintSupported) {
                    Thread.sleep(200)
                } else {
                    Thread.sleep(100)
                }
            }
        } catch (e: Exception) {
            // This catches any Exception, not only StarIO10 ones. Past the deadline, every failure
            // becomes PrintingTimeout without a status attached, unlike prepareSend. Before the
            // deadline, the original exception is rethrown unchanged.
            val ex: Exception
             = if (timeout < timer.elapsedMillis()) {
                StarIO10UnprintableException(StarIO10ErrorMessage.PrintTimedOut.message, StarIO10ErrorCode.PrintingTimeout)
            } else
                e
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }
    }

    /**
     * Waits until no data has been received from the printer for [IDLE_PERIOD_MS] milliseconds.
     * Throws when the timeout elapses first.
     */
    fun waitForIdle(timeoutMillis: Int) {
        // The deadline timer covers the write as well as the quiet period.
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }
        // This write gets the full timeout, not the remaining time.
        port.writeBytes(ControlCommands.SensorCommands.buildSensorSelect(false, false).toList(), timeoutMillis)
        // idleTimer measures the current silence. It starts right after the write, so bytes that
        // arrived before the write do not count.
        val idleTimer = Stopwatch().also { it.restart() }

        // Restart the idle period whenever data arrives
        while (true) {
            // Bytes read here are discarded. They only restart the quiet period.
            val bytes = port.readBytes(1024)
            // With the printer sending data every 30 ms, the silence never exceeds 50 ms. The loop
            // then runs until timeoutMillis and throws.
            if (bytes.isNotEmpty()) {
                idleTimer.reset()
            }
            // The quiet check comes before the deadline check, so a 50 ms silence reached on the
            // last pass still returns normally.
            if (IDLE_PERIOD_MS < idleTimer.elapsedMillis()) {
                return
            }
            // Checked after the quiet test with a strict comparison. For example, timeoutMillis 0
            // still allows one read and one quiet check.
            if (timeoutMillis < timer.elapsedMillis()) {
                break
            }
            Thread.sleep(10)
        }

        // Reaching here means the printer never went quiet for IDLE_PERIOD_MS within the timeout.
        val ex = StarIO10BadResponseException(StarIO10ErrorMessage.InitializeFailed.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
        throw ex
    }

    /**
     * Sends the sensor select command with both flags set.
     */
    fun sendClearCommands(timeout:Int) {
        // This uses no timer and reads no reply. The whole timeout goes to the single write.
        port.writeBytes(ControlCommands.SensorCommands.buildSensorSelect(true, true).toList(), timeout)
    }

    /**
     * Returns the status of one spooled job. jobId must fit in 0..65535, which matches the 16-bit
     * job id in the reply. A parse Failure, a timeout, a disabled spooler and an unknown job id
     * each throw a different exception.
     */
    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        requireSpoolPrintSupported()

        // Argument checks
        if (jobId < 0 || jobId > 65535) {
            val ex = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // Initialize and start the Stopwatch timer
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }

        // The same parser object supplies the request bytes, parses the reply, and then exposes
        // the flags and status read below.
        val commandParser = SingleSpoolJobStatusParser(jobId)

        port.writeBytes(commandParser.bytes, timeout - timer.elapsedMillis().toInt())

        // The buffer is never trimmed, so each parse pass sees every byte received since the
        // request.
        var buffer: MutableList<Byte> = mutableListOf()

        // Parse the response to the command
        loop@while (true) {
            // The buffer keeps every byte received so far, and the parser rescans all of it each
            // pass. A partial response (neither Success nor Failure) just keeps the loop reading.
            buffer.addAll(port.readBytes(1024))

            // Success means a complete reply was parsed, whatever its result code. The flags
            // checked after the loop decide between status, disabled spooler and missing job.
            val parseResult = commandParser.parseResponse(buffer, buffer.size)

            when (parseResult.state) {
                ParseState.Success -> break@loop
                ParseState.Failure -> {
                    val ex = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                    throw ex
                }
                else -> {}
            }

            // The deadline is checked after parsing, so a response that completes on the last read
            // is still accepted.
            if (timeout < timer.elapsedMillis()) {
                val ex = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                throw ex
            }

            // A 10 ms pause between reads. Whether a read blocks is up to the port.
            Thread.sleep(10)
        }

        // Check if the spooler is enabled
        if (!commandParser.isResponded) {
            // isResponded is false only when the reply's result code was neither 0x00 nor 0x01.
            val ex = StarIO10InvalidOperationException(StarIO10ErrorMessage.SpoolerIsDisabled.message, StarIO10ErrorCode.SpoolerIsDisabled)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // Check if the user requested a valid jobId
        if (!commandParser.isSucceeded) {
            // Reaching this check means isResponded is true. isSucceeded false then means result
            // code 0x01.
            val ex = StarIO10ArgumentException(StarIO10ErrorMessage.JobIdNotExist.message, StarIO10ErrorCode.SpoolerJobIdNotExists)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // Both flags are true only in the parser's 0x00 branch, and that branch also assigns
        // status, so the getter does not throw here.
        return commandParser.status!!
    }

    /**
     * Returns the job id the printer assigns to the spooled data.
     */
    override fun spoolPrintJob(
            data: List<Byte>,
            starSpoolJobSettings: StarSpoolJobSettings,
            additionalInfo: SpoolJobSettings,
            timeout: Int
    ): Int {
        requireSpoolPrintSupported()

        // Initialize and start the Stopwatch timer
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }

        // The print data and both settings objects go into this object's request bytes. Its isOk,
        // state and jobId are read after the loop.
        val commandParser = SpoolJobStartCommand(data, starSpoolJobSettings, additionalInfo)

        port.writeBytes(commandParser.bytes, timeout - timer.elapsedMillis().toInt())

        var buffer: MutableList<Byte> = mutableListOf()

        // Parse the response to the command
        loop@while (true) {
            // This is the same accumulate-and-rescan loop as in getSpoolJobStatus.
            buffer.addAll(port.readBytes(1024))

            val parseResult = commandParser.parseResponse(buffer, buffer.size)

            when (parseResult.state) {
                ParseState.Success -> break@loop
                ParseState.Failure -> {
                    val ex = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                    throw ex
                }
                else -> {}
            }

            // The deadline is checked only after a parse that ended neither in Success nor in
            // Failure.
            if (timeout < timer.elapsedMillis()) {
                StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message).let{
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                    throw it
                }
            }

            Thread.sleep(10)
        }

        // Check if the response from the printer was successful
        if (!commandParser.isOk) {
            var ex: StarIO10Exception = StarIO10Exception(StarIO10ErrorMessage.UnknownError.message)

            // Failure states map as follows: 1 is an argument error with a bad-response message, 2
            // means the spool buffer is too small, 3 means the spooler is disabled. Any other
            // state stays a generic StarIO10Exception with UnknownError.
            if (commandParser.state == 1) {
                ex = StarIO10ArgumentException(StarIO10ErrorMessage.BadResponseFromDevice.message)
            }

            if (commandParser.state == 2) {
                ex = StarIO10UnprintableException(StarIO10ErrorMessage.SpoolerBufferIsNotEnough.message, StarIO10ErrorCode.SpoolerBufferIsNotEnough)
            }

            if (commandParser.state == 3) {
                ex = StarIO10UnprintableException(StarIO10ErrorMessage.SpoolerIsDisabled.message, StarIO10ErrorCode.SpoolerIsDisabled)
            }

            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // jobId is read only after isOk is confirmed.
        return commandParser.jobId
    }

    /**
     * Lists spooled job statuses. size must be in 0..2000, and 0 passes the check. A list that was
     * never received is reported as a disabled spooler.
     */
    override fun getSpoolJobList(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        requireSpoolPrintSupported()

        // Argument checks
        if (size < 0 || size > 2000) {
            val ex = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // Initialize and start the Stopwatch timer
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }

        // The requested size goes into the request bytes built by the parser.
        val commandParser = SpoolJobStatusParser(size)

        port.writeBytes(commandParser.bytes, timeout - timer.elapsedMillis().toInt())

        var buffer: MutableList<Byte> = mutableListOf()

        // Parse the response to the command
        loop@while (true) {
            buffer.addAll(port.readBytes(1024))

            val parseResult = commandParser.parseResponse(buffer, buffer.size)

            when (parseResult.state) {
                ParseState.Success -> break@loop
                ParseState.Failure -> {
                    val ex = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                    throw ex
                }
                else -> {}
            }

            if (timeout < timer.elapsedMillis()) {
                val ex = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                throw ex
            }

            Thread.sleep(10)
        }

        // Check if the spooler is enabled
        if (!commandParser.jobListReceived) {
            // This method has no separate job-id check. jobListReceived alone decides between the
            // list and a disabled-spooler error.
            val ex = StarIO10InvalidOperationException(StarIO10ErrorMessage.SpoolerIsDisabled.message, StarIO10ErrorCode.SpoolerIsDisabled)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // Returns the parser's own list rather than a copy made here.
        return commandParser.jobStatuses
    }

    /**
     * Sends a Star configuration string and maps the printer's result level to an outcome.
     */
    override fun setStarConfig(starConfig: String, timeout: Int): StarConfigurationSetResult {
        // Star configuration support is checked before the timer starts, so a failed check never
        // touches the port.
        requireStarConfigSupported()

        // Initialize and start the Stopwatch timer
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }

        // The request bytes are built from the configuration string.
        val commandParser = ConfigResponseParser(starConfig)

        port.writeBytes(commandParser.bytes, timeout - timer.elapsedMillis().toInt())

        var buffer: MutableList<Byte> = mutableListOf()

        // Parse the response to the command
        loop@while (true) {
            buffer.addAll(port.readBytes(1024))

            val parseResult = commandParser.parseResponse(buffer, buffer.size)

            when (parseResult.state) {
                ParseState.Success -> break@loop
                ParseState.Failure -> {
                    val ex = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                    throw ex
                }
                else -> {}
            }

            if (timeout < timer.elapsedMillis()) {
                StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message).let{
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                    throw it
                }
            }

            Thread.sleep(10)
        }

        // Both values are read only after a Success parse. The pair decides the result below.
        val isOk = commandParser.isEnabled
        val state = commandParser.level

        // When the printer reports enabled, level 0 means Applied and level 1 means Accepted. Any
        // other level is unknown even though the flag was set.
        if (isOk) {
            when (state) {
                0 -> return StarConfigurationSetResult.Applied
                1 -> return StarConfigurationSetResult.Accepted
            }

            // This is reached when the flag is set but the level is neither 0 nor 1. For example,
            // enabled with level 2 throws UnknownError.
            StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message).let{
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                throw it
            }
        }

        // When not enabled, levels 5 to 8 are format or parameter errors, 10 and 11 are password
        // problems, and every other level is unknown.
        val ex: StarIO10Exception
             = when (state) {
            // Level 0 with the flag cleared also falls to the else branch, so Applied needs the
            // flag and level 0 together.
            5 -> StarIO10ArgumentException(
                    StarIO10ErrorMessage.StarConfigFormatError.message,
                    StarIO10ErrorCode.StarConfigurationFormatError
            )
            6 -> StarIO10ArgumentException(
                    StarIO10ErrorMessage.JsonFormatError.message,
                    StarIO10ErrorCode.JsonFormatError
            )
            7 -> StarIO10ArgumentException(
                    StarIO10ErrorMessage.StarConfigParameterError.message,
                    StarIO10ErrorCode.StarConfigurationParameterError
            )
            8 -> StarIO10ArgumentException(
                    StarIO10ErrorMessage.StarConfigSpecifiedFileError.message,
                    StarIO10ErrorCode.StarConfigurationSpecifiedFileError
            )
            10 -> StarIO10AuthenticationException(
                    StarIO10ErrorMessage.InvalidPassword.message,
                    StarIO10ErrorCode.InvalidPassword
            )
            11 -> StarIO10AuthenticationException(
                    StarIO10ErrorMessage.NeedToChangePassword.message,
                    StarIO10ErrorCode.NeedToChangePassword
            )
            else -> StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.message)
        }

        // Every non-enabled path ends in a thrown exception, so this method returns only Applied
        // or Accepted.
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
        throw ex
    }

    /**
     * Reads the setting text for an area, optionally authenticated with a password.
     */
    override fun getAreaSetting(area: PasswordArea, password: String?, timeout: Int): String {
        requireStarConfigSupported()

        // A null password skips this check. A non-null one may have at most 31 characters.
        if (password != null && 31 < password.length) {
            // For example, a 32-character password is rejected, while an empty string passes.
            val ex = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
            throw ex
        }

        // Initialize and start the Stopwatch timer
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }

        // The area and the optional password both go into the request bytes.
        val commandParser = TextResponseParser(area, password)

        port.writeBytes(commandParser.bytes, timeout - timer.elapsedMillis().toInt())

        var buffer: MutableList<Byte> = mutableListOf()

        // Parse the response to the command
        loop@while (true) {
            buffer.addAll(port.readBytes(1024))

            val parseResult = commandParser.parseResponse(buffer, buffer.size)

            when (parseResult.state) {
                ParseState.Success -> break@loop
                ParseState.Failure -> {
                    val ex = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                    throw ex
                }
                else -> {}
            }

            if (timeout < timer.elapsedMillis()) {
                StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message).let{
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                    throw it
                }
            }

            Thread.sleep(10)
        }

        // The text is read from the parser only after a Success parse.
        return commandParser.text
    }

    /**
     * Sends a raw command and returns the printer's enabled flag from its response. A bad response
     * or a timeout throws instead of returning false.
     */
    override fun sendCommand(command: List<Byte>, timeout: Int): Boolean {
        requireGetCommandAvailableInformationSupported()

        // Initialize and start the Stopwatch timer
        val timer: Stopwatch = Stopwatch().also { synchronized(it) { if (!it.isRunning) it.start() } }

        // The bytes written are commandParser.bytes, built from command, not command itself.
        val commandParser = CommandResponseParser(command)

        port.writeBytes(commandParser.bytes, timeout - timer.elapsedMillis().toInt())

        var buffer: MutableList<Byte> = mutableListOf()

        // Parse the response to the command
        loop@while (true) {
            buffer.addAll(port.readBytes(1024))

            val parseResult = commandParser.parseResponse(buffer, buffer.size)

            when (parseResult.state) {
                ParseState.Success -> break@loop
                ParseState.Failure -> {
                    val ex = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(ex) }
                    throw ex
                }
                else -> {}
            }

            if (timeout < timer.elapsedMillis()) {
                StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message).let{
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                    throw it
                }
            }

            Thread.sleep(10)
        }

        // Returns the enabled flag only after a Success parse. A Failure or a timeout has already
        // thrown before this point.
        return commandParser.isEnabled
    }

    companion object {
        /**
         * Silence in milliseconds that waitForIdle treats as idle. At the 10 ms poll interval this
         * takes about five empty reads in a row.
         */
        const val IDLE_PERIOD_MS = 50
    }
}
