/*
 * Identifies which printer model and command emulation sits behind a Bluetooth port, in two
 * stages. identifyPrinter first calls probeStandard, which sends sensor queries and a sound setup
 * command and counts the replies to decide whether the printer behaves as a standard one. The
 * answer picks either detectPlain, which reads a model/version reply, or detectPrinter, which
 * first tells EscPos from EscPosMobile by the length and flags of its status reply. All stages
 * share one timeout budget, and each step receives timeoutMs minus the time already spent. The
 * result is stored in the inherited printerInformation and emulation fields.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ControlCommands.StatusCommand
import com.starmicronics.stario10.internal.command.ControlCommands.StatusCommand.StatusType
import com.starmicronics.stario10.internal.command.ControlCommands.SensorCommands
import com.starmicronics.stario10.internal.command.ControlCommands.SoundCommands
import com.starmicronics.stario10.internal.commandparser.EmulationCommandParser
import com.starmicronics.stario10.internal.commandparser.EmulationDisabledParser
import com.starmicronics.stario10.internal.commandparser.ListPrefixParser
import com.starmicronics.stario10.internal.commandparser.ModelVersionParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.PrinterInfoParser
import com.starmicronics.stario10.internal.commandparser.RealtimeStatusParser
import com.starmicronics.stario10.internal.commandparser.SensorStatusParser
import com.starmicronics.stario10.internal.commandparser.StatusParser3
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.util.BitFlags
import com.starmicronics.stario10.internal.util.ResponseReader
import com.starmicronics.stario10.internal.util.Stopwatch

internal class BluetoothPrinterSpec(override val rawPort: BluetoothPort) : BasePrinterSpec(rawPort) {

    override fun identifyPrinter(timeoutMs: Int) {
        // Do detection
        val timer = Stopwatch()
        // The stopwatch starts here so each later stage gets only what is left of timeoutMs; e.g.
        // with timeoutMs 5000 and a probe taking 1200 ms, the second stage gets 3800.
        synchronized(timer) {
            if (!timer.isRunning) {
                timer.start()
            }
        }
        // True sends detection down the model/version path, with the emulation derived from the
        // model; false means a reply looked like a status byte, so the emulation is measured
        // instead.
        val isStandard = probeStandard(rawPort, timeoutMs)
        val detectionInfo =
            if (isStandard) {
                detectPlain(rawPort, timeoutMs - timer.elapsedMillis().toInt())
            } else {
                detectPrinter(rawPort, timeoutMs - timer.elapsedMillis().toInt())
            }
        // Both fields are overwritten together, and on a bad response either path yields Unknown
        // for both rather than throwing.
        printerInformation = detectionInfo.first
        emulation = detectionInfo.second
    }

    fun detectPlain(
        rawPort: Port,
        timeoutMs: Int
    ): Pair<ModelDetectionInformation, StarPrinterEmulation> {
        val parser: PrinterInfoParser = ModelVersionParser()
        // Only StarIO10BadResponseException becomes an Unknown result; timeouts and other failures
        // from awaitResponse propagate to the caller.
        try {
            ResponseReader.awaitResponse(rawPort, parser, timeoutMs)
        } catch (e: StarIO10BadResponseException) {
            return Pair(ModelDetectionInformation(StarPrinterModel.Unknown), StarPrinterEmulation.Unknown)
        }
        // Use model version results
        val modelDetectionInformation = parser.printerInfo
        // The emulation here is not measured but looked up from the detected model through
        // getEmulation.
        return Pair(modelDetectionInformation, getEmulation(modelDetectionInformation.model))
    }

    /**
     * Returns true once two replies of the same kind arrive, returns false as soon as a lone byte
     * reads as a printer status, and throws when the budget runs out.
     */
    fun probeStandard(port: Port, timeoutMs: Int): Boolean {
        val timer = Stopwatch()
        synchronized(timer) {
            if (!timer.isRunning) {
                timer.start()
            }
        }
        // The input is cleared before writing so stale bytes from earlier traffic are not counted
        // as replies.
        port.clearBuffer()

        // The parser is built with the emulation value held when the probe starts, because
        // identifyPrinter assigns emulation only after detection finishes.
        val emulationDisabledParser: EmulationCommandParser = EmulationDisabledParser(emulation)
        val sensorStatusParser = SensorStatusParser()
        val statusParser3 = StatusParser3()

        val sendBuffer: MutableList<Byte> = mutableListOf()
        // The sensor query is sent twice so that two replies can be counted below, and the sound
        // data set command follows them.
        sendBuffer.addAll(SensorCommands.buildSensorQuery().toList())
        sendBuffer.addAll(SensorCommands.buildSensorQuery().toList())
        sendBuffer.addAll(SoundCommands.buildSoundDataSet().toList())
        port.writeBytes(sendBuffer, timeoutMs - timer.elapsedMillis().toInt())

        val parseBuffer: MutableList<Byte> = mutableListOf()
        var statusResponses = 0
        var commandResponses = 0
        // Two matching responses of either kind decide the result
        while (true) {
            // Bytes are read one at a time so each can be tried on its own against the status
            // parsers before it joins the buffer.
            val single = port.readBytesWithTimeout(1, timeoutMs - timer.elapsedMillis().toInt())
            // Until one command response has been seen, every byte goes to the buffered parser;
            // after that, a byte that parses alone as a sensor status is counted as a status
            // response instead.
            if (commandResponses < 1 || sensorStatusParser.parseResponse(single, single.size).state != ParseState.Success) {
                parseBuffer.addAll(single)
                val parserResult = emulationDisabledParser.parseResponse(parseBuffer, parseBuffer.size)
                if (parserResult.state == ParseState.Success) {
                    commandResponses++
                    if (commandResponses == 2) {
                        return true
                    }
                    // The buffer is reset after each complete match so the next response is parsed
                    // from its first byte.
                    parseBuffer.clear()
                } else if (parserResult.state != ParseState.Incomplete) {
                    // A failed parse drops the buffered bytes, and the current byte is then
                    // checked alone: a StatusParser3 match or a valid realtime status byte means
                    // the printer is not standard.
                    parseBuffer.clear()
                    val statusParser3Result = statusParser3.parseResponse(single, single.size)
                    if (statusParser3Result.state == ParseState.Success) {
                        return false
                    }
                    if (RealtimeStatusParser.isValidStatusByte(single[0])) {
                        return false
                    }
                    // When the budget is spent after an unmatched byte, the timeout is logged at
                    // Info level and thrown as a communication error.
                    if (timeoutMs < timer.elapsedMillis()) {
                        val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                        throw exception
                    }
                }
            } else {
                // Counted only after one command response, and a second such byte also ends the
                // probe with true.
                statusResponses++
                if (statusResponses == 2) {
                    return true
                }
            }
        }
    }

    /**
     * Tells EscPos from EscPosMobile by how the printer answers the realtime status requests, then
     * reads the model with the parser that fits that emulation.
     */
    fun detectPrinter(
        printerPort: Port,
        timeoutMs: Int
    ): Pair<ModelDetectionInformation, StarPrinterEmulation> {
        val timer = Stopwatch()
        synchronized(timer) {
            if (!timer.isRunning) {
                timer.start()
            }
        }

        printerPort.clearBuffer()

        val sendBuffer: MutableList<Byte> = mutableListOf()
        // Sound-on comes first, then realtime status requests N3 and N2, whose replies the loop
        // below measures, and then the sound data set command.
        sendBuffer.addAll(SoundCommands.buildSoundOn().toList())

        sendBuffer.addAll(StatusCommand.buildRealtimeStatus(StatusType.N3).toList())
        sendBuffer.addAll(StatusCommand.buildRealtimeStatus(StatusType.N2).toList())
        sendBuffer.addAll(SoundCommands.buildSoundDataSet().toList())

        printerPort.writeBytes(sendBuffer, timeoutMs)

        val responseBuffer: MutableList<Byte> = mutableListOf()

        val detectedEmulation: StarPrinterEmulation
        while (true) {
            // Each read adds one byte, and the buffer is judged again after every byte.
            responseBuffer.addAll(printerPort.readBytesWithTimeout(1, timeoutMs - timer.elapsedMillis().toInt()))
            // Two flagged status bytes mean EscPosMobile, three response bytes mean EscPos
            if (responseBuffer.size == 2 && BitFlags(responseBuffer[0]).contains(BitFlags.FLAG_32) && BitFlags(responseBuffer[1]).intersect(BitFlags.FLAG_32) == BitFlags.FLAG_32) {
                detectedEmulation = StarPrinterEmulation.EscPosMobile
                break
            } else if (responseBuffer.size == 3) {
                detectedEmulation = StarPrinterEmulation.EscPos
                break
            }
            // The elapsed time is checked after every byte, so a printer that stays silent or
            // sends fewer than three bytes ends in a logged timeout error.
            if (timeoutMs < timer.elapsedMillis()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }

        // Determine parser
        val parser: PrinterInfoParser = when (detectedEmulation) {
            StarPrinterEmulation.EscPos -> ModelVersionParser()
            StarPrinterEmulation.EscPosMobile -> ListPrefixParser()
            else -> {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }

        // Read the printer information with the chosen parser
        try {
            // As in detectPlain, a bad response yields Unknown for both values; otherwise the
            // emulation comes from the measurement above, not from the model.
            ResponseReader.awaitResponse(printerPort, parser, timeoutMs - timer.elapsedMillis().toInt())
        } catch (e: StarIO10BadResponseException) {
            return Pair(ModelDetectionInformation(StarPrinterModel.Unknown), StarPrinterEmulation.Unknown)
        }
        val modelDetectionInformation = parser.printerInfo
        return Pair(modelDetectionInformation, detectedEmulation)
    }
}
