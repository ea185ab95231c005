/*
 * Turns display status responses into connection callbacks on a DisplayDelegate. Each response
 * goes through a ResponseFlagsParser. After a successful parse, the new connected flag is compared
 * with the last one, and onConnected or onDisconnected fires only on a change. Errors go to
 * onCommunicationError, and nothing is logged or called when no delegate is set.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.ResponseFlagsParser
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger

internal open class DisplayMonitor(private val delegate: DisplayDelegate?) : StatusMonitor {
    private val parser: ResponseFlagsParser = ResponseFlagsParser()
    /**
     * Null until the first successful parse, so the first result always triggers a callback.
     */
    private var lastConnectionState: Boolean? = null

    /**
     * Always false; the parsed connection state is tracked in lastConnectionState instead.
     */
    override val isConnected: Boolean
        get() = false

    override val rawBytes: List<Byte> get() {
        return parser.bytes
    }

    override fun onStatus(status: StarPrinterStatus) {
    }

    fun notifyConnected() {
        if (delegate == null) return
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters() }
        delegate?.onConnected()
    }

    fun notifyDisconnected() {
        if (delegate == null) return
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters() }
        delegate?.onDisconnected()
    }

    fun parseResponse(response: List<Byte>): Boolean {
        // The whole response is handed to the parser, with its full length as the byte count.
        val result = parser.parseResponse(response, response.count())

        // Failed or partial parses leave lastConnectionState unchanged and fire no callbacks.
        if (result.state == ParseState.Success) {
            updateConnectionState(lastConnectionState, parser.isConnected)

            lastConnectionState = parser.isConnected
        }

        return result.state == ParseState.Success
    }

    override fun handleResponse(response: List<Byte>): Boolean {
        return parseResponse(response)
    }

    // Notifies only on a change; an unknown previous state always notifies
    fun updateConnectionState(prevConnectionState: Boolean?, nextConnectionState: Boolean) {
        // For example, previous true and next true returns early, while previous null and next
        // false calls notifyDisconnected.
        if (prevConnectionState?.equals(nextConnectionState) == true) return

        if (nextConnectionState) {
            notifyConnected()
        } else {
            notifyDisconnected()
        }
    }

    override fun onError(exception: StarIO10Exception) {
        if (delegate == null) return
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatParameters() }
        delegate?.onCommunicationError(exception)
    }
}
