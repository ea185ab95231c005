/*
 * Contract for a printer connection built on a raw Port. It adds an emulation setting, two status
 * getters, a timed read and a readiness step on top of byte-level reads and writes.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.rawport.Port

internal interface PrinterPort {
    val rawPort: Port
    var emulation: StarPrinterEmulation

    fun clearBuffer()
    fun close()
    fun getStatus(timeout: Int): StarPrinterStatus
    fun getStatusWithLog(timeout: Int): StarPrinterStatus
    fun isOpen(): Boolean
    fun peekBytes(bytesToRead: Int): List<Byte>
    fun readBytes(bytesToRead: Int): List<Byte>
    fun readBytesInRange(rangeToRead: Range<Int>): List<Byte>
    fun readBytesWithTimeout(bytesToRead: Int, timeout: Int): List<Byte>
    /**
     * In AbstractPrinterPort this runs inside waitUntilReady, after the raw port has connected.
     */
    fun sendControl(timeout: Int)
    fun waitUntilReady(timeout: Int)
    fun writeBytes(data: List<Byte>, timeout: Int)
}
