/*
 * Picks the PrinterPort implementation for an open raw port by switching first on its interface
 * type and then on the printer emulation, with the model deciding USB and LAN status details. Each
 * branch casts the raw port to the concrete class it expects, so a port of the wrong class fails
 * with ClassCastException. Any combination not listed is logged at Info level and thrown as
 * StarIO10UnknownException. The emulation is stored on the chosen port last, just before it is
 * returned.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerspec.isGetStatusViaTcp9100
import com.starmicronics.stario10.internal.printerspec.usesUsbStatusReadPort
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.rawport.Port
import com.starmicronics.stario10.internal.rawport.UsbAccessoryPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

internal class PrinterPortFactory {
    companion object {
        /**
         * Example: a Usb port that is not a UsbAccessoryPort, with StarLine emulation and a model
         * whose usesUsbStatusReadPort is false, yields ControlStatusPort; the same port with
         * EscPos yields ProtocolPrinterPort.
         */
        fun createPort(port: Port, emulation: StarPrinterEmulation, model: StarPrinterModel): PrinterPort {
            val printerPort = when (port.interfaceType) {
                // Bluetooth accepts the four Star emulations, EscPos and EscPosMobile, each mapped
                // to a different port class over the same BluetoothPort.
                InterfaceType.Bluetooth -> when (emulation) {
                    StarPrinterEmulation.StarPRNT,
                    StarPrinterEmulation.StarDot,
                    StarPrinterEmulation.StarLine,
                    StarPrinterEmulation.StarGraphic -> BluetoothStarPrinterPort(port as BluetoothPort)

                    StarPrinterEmulation.EscPos -> ByteStreamPrinterPort(port as BluetoothPort)

                    StarPrinterEmulation.EscPosMobile -> SimplePrinterPort(port as BluetoothPort)

                    else -> throw StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                        .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
                }

                InterfaceType.Usb -> {
                    // A USB accessory connection always gets RawStatusPort whatever the emulation,
                    // so the emulation checks below apply only when the port is not a
                    // UsbAccessoryPort.
                    if (port is UsbAccessoryPort) {
                        RawStatusPort(port)
                    } else {
                        when (emulation) {
                            StarPrinterEmulation.StarPRNT,
                            StarPrinterEmulation.StarDot,
                            StarPrinterEmulation.StarLine,
                            StarPrinterEmulation.StarGraphic -> {
                                // The model flag chooses between UsbStarPrinterPort, which reads
                                // status from the USB read stream, and ControlStatusPort.
                                if (model.usesUsbStatusReadPort) {
                                    UsbStarPrinterPort(port as UsbRawPort)
                                } else {
                                    ControlStatusPort(port as UsbRawPort)
                                }
                            }

                            StarPrinterEmulation.EscPos -> ProtocolPrinterPort(port as UsbRawPort)

                            // StarCD5 is accepted only here; on Bluetooth, Bluetooth LE and LAN it
                            // reaches an else branch and throws.
                            StarPrinterEmulation.StarCD5 -> UsbStarCd5Port(port as UsbRawPort)

                            else -> throw StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                                .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
                        }
                    }
                }

                InterfaceType.BluetoothLE -> {
                    when (emulation) {
                        // Bluetooth LE accepts StarPRNT alone; every other emulation throws.
                        StarPrinterEmulation.StarPRNT -> BluetoothLeStarPrinterPort(port as BluetoothLeRawPort)
                        else -> throw StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                            .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
                    }
                }

                // Star emulations over LAN pass the model's isGetStatusViaTcp9100 to the status port.
                InterfaceType.Lan -> {
                    when (emulation) {
                        StarPrinterEmulation.StarPRNT,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarGraphic -> AutomaticStatusPort(port as LanRawPort, model.isGetStatusViaTcp9100)

                        // ESC/POS over LAN uses TcpPrinterPort, which gets no model flag.
                        StarPrinterEmulation.EscPos -> TcpPrinterPort(port as LanRawPort)

                        else -> throw StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                            .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
                    }
                }

                else -> throw StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                    .also { Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(it) } }
            }

            // Set after construction rather than through constructors. The port classes shown here
            // build their parsers from this field in queryStatus and readStatus, so it must be
            // correct before any status call.
            printerPort.emulation = emulation

            return printerPort
        }
    }
}
