/*
 * Picks the printer session implementation from the runtime class of a raw port, passing the
 * Android Context only to the two USB kinds. Any other port type is logged and rejected with an
 * unknown-state exception.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.rawport.UsbAccessoryPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

class PrinterSessionFactory {
    companion object Factory {
        internal fun create(rawPort: Port, context: Context): PrinterSession {
            // The checks run top to bottom and the first type match wins, so a port class matching
            // more than one of these types would take the earlier branch.
            return if (rawPort is LanRawPort) {
                LanPrinterSpec(rawPort)
            } else if (rawPort is BluetoothPort) {
                BluetoothPrinterSpec(rawPort)
            } else if (rawPort is BluetoothLeRawPort) {
                BluetoothLePrinterSpec(rawPort)
            } else if (rawPort is UsbRawPort) {
                UsbDevicePrinterSpec(rawPort, context)
            } else if (rawPort is UsbAccessoryPort) {
                UsbAccessoryPrinterSpec(rawPort, context)
            } else {
                // The exception is built first so that the same instance is logged at Info level
                // and then thrown; create never returns a session in this case.
                StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage()).let {
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) }
                    throw it
                }
            }
        }
    }
}
