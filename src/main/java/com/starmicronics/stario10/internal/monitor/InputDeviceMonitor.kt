/*
 * Watches an input device through two parsers fed from the same responses: a flag parser for the
 * connection state and a payload parser for incoming data. handleResponse runs both parsers on
 * each response and reports success only when both succeed. A successful status parse fires
 * onConnected or onDisconnected when the state differs from the last one stored. A successful data
 * parse forwards any non-empty payload as onDataReceived. Printer statuses are ignored, and
 * communication errors go straight to the delegate.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.FlagStatusParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.PayloadParser
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger

internal open class InputDeviceMonitor(
    private val delegate: InputDeviceDelegate?,
) : StatusMonitor {
    /**
     * Stays null until the first successful status parse, so that parse always fires a connect or
     * disconnect callback.
     */
    private var lastConnectionState: Boolean? = null

    override val isConnected: Boolean
        get() = false

    /**
     * Returns the bytes held by both parsers, with the status parser's bytes first.
     */
    override val rawBytes: List<Byte>
        get() {
            return mutableListOf<Byte>().apply {
                addAll(statusParser.bytes)
                addAll(dataParser.bytes)
            }
        }

    override fun onStatus(status: StarPrinterStatus) {}

    override fun onError(exception: StarIO10Exception) {
        delegate?.apply {
            Logger.createLogger(this@InputDeviceMonitor).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
        }

        delegate?.onCommunicationError(exception)
    }

    override fun handleResponse(response: List<Byte>): Boolean {
        val status = parseStatus(response)
        // Both parsers run even when the status parse fails; their results are combined only
        // afterwards.
        val dataResult = parseData(response)

        return status && dataResult
    }

    /**
     * Empty data is dropped, so the delegate never gets an empty callback from here.
     */
    fun handleData(data: List<Byte>) {
        if (data.isNotEmpty()) {
            notifyDataReceived(data)
        }
    }

    private fun updateConnectionState(
        prevConnectionState: Boolean?,
        nextConnectionState: Boolean,
    ) {
        // For example, a stored null and a parsed true give onConnected, while a stored true and a
        // parsed true give nothing.
        if (prevConnectionState != nextConnectionState) {
            if (nextConnectionState) {
                notifyConnected()
            } else {
                notifyDisconnected()
            }
        }
    }

    private fun parseStatus(response: List<Byte>): Boolean {
        val parsed = statusParser.parseResponse(response, response.size)

        if (parsed.state == ParseState.Success) {
            updateConnectionState(lastConnectionState, statusParser.isConnected)
            // The state is stored only after a success, so a failed parse keeps the old state for
            // the next comparison.
            lastConnectionState = statusParser.isConnected
        }

        return parsed.state == ParseState.Success
    }

    fun parseData(response: List<Byte>): Boolean {
        val parsed = dataParser.parseResponse(response, response.size)

        if (parsed.state == ParseState.Success) {
            val payload = dataParser.payload
            if (payload.isNotEmpty()) {
                notifyDataReceived(payload)
            }
        }

        return parsed.state == ParseState.Success
    }

    private fun notifyConnected() {
        delegate?.apply {
            Logger.createLogger(this@InputDeviceMonitor).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
        }

        delegate?.onConnected()
    }

    private fun notifyDisconnected() {
        delegate?.apply {
            Logger.createLogger(this@InputDeviceMonitor).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
        }

        delegate?.onDisconnected()
    }

    fun notifyDataReceived(data: List<Byte>) {
        delegate?.apply {
            Logger.createLogger(this@InputDeviceMonitor).logLazy(LogLevel.Info) {
                Logger.formatParameters(data)
            }
        }

        delegate?.onDataReceived(data)
    }

    /**
     * Open so a subclass can supply its own parsers; rawBytes and both parse steps read through
     * these properties.
     */
    open val statusParser: FlagStatusParser = FlagStatusParser()
    open val dataParser: PayloadParser = PayloadParser()
}
