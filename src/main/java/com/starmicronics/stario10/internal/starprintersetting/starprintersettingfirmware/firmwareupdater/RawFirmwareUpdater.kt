/*
 * Sends a firmware image as plain chunked port writes and never reads a reply. The chunk size,
 * per-write timeout and overall time budget depend on whether the raw port is Bluetooth LE. The
 * budget runs from before the first write and is checked after each chunk, and a fixed ten-second
 * pause follows the last chunk.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import android.bluetooth.BluetoothGattCharacteristic
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.util.PacketUtils
import com.starmicronics.stario10.internal.util.Stopwatch

internal class RawFirmwareUpdater(
    override val port: PrinterPort,
    override val printerControl: PrinterControl
) : AbstractFirmwareUpdater(port, printerControl) {

    override fun sendFirmware(data: ByteArray) {
        val isLe = port.rawPort.interfaceType == InterfaceType.BluetoothLE

        val chunkSize: Int
        val timeoutMillis: Int
        // On Bluetooth LE the port is switched to write-with-response (WRITE_TYPE_DEFAULT), which
        // requires rawPort to be a BluetoothLeRawPort or the cast throws.
        if (isLe) {
            chunkSize = 512
            timeoutMillis = 3000
            (port.rawPort as BluetoothLeRawPort).writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            chunkSize = 128 * 1024
            timeoutMillis = 15000
        }

        val chunks = PacketUtils.split(data, chunkSize)
        val updateTimeoutMillis: Int
        // The LE budget grows with the chunk count, so 4 chunks give 4 × 3000 = 12000 ms, while
        // other interfaces get a fixed 300000 ms.
        if (isLe) {
            updateTimeoutMillis = timeoutMillis * chunks.size
        } else {
            updateTimeoutMillis = 300_000
        }

        val stopwatch = Stopwatch().also {
            synchronized(it) {
                if (!it.isRunning) {
                    it.start()
                }
            }
        }

        for (chunk in chunks) {
            port.writeBytes(chunk.toList(), timeoutMillis)

            // The check runs only after a write returns, so a slow chunk finishes before the
            // overrun is detected and reported as a write failure.
            if (updateTimeoutMillis < stopwatch.elapsedMillis()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }

                throw exception
            }
        }

        Thread.sleep(10000)
    }
}
