/*
 * Common contract for device monitors: response handling, error and status callbacks, connection
 * state and the raw bytes last parsed.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus

internal interface StatusMonitor {
    val isConnected: Boolean
    fun handleResponse(response: List<Byte>): Boolean
    fun onError(exception: StarIO10Exception)
    fun onStatus(status: StarPrinterStatus)
    val rawBytes: List<Byte>
}
