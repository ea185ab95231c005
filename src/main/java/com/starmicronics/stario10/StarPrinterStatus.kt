/*
 * Holds a printer's status flags and a detail object that is filled only inside the module. The
 * reserved property flattens that detail into a map through PacketUtils.toFieldMap and logs a
 * warning on every read.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.internal.PrinterStatusDetails
import com.starmicronics.stario10.internal.util.PacketUtils

class StarPrinterStatus {
    /**
     * Defaults to true, so a status whose fields were never filled reads as an error rather than
     * as healthy.
     */
    var hasError: Boolean = true
        internal set

    var coverOpen: Boolean = false
        internal set

    var drawerOpenCloseSignal: Boolean = false
        internal set

    var paperEmpty: Boolean = false
        internal set

    var paperNearEmpty: Boolean = false
        internal set

    internal val detailInternal: PrinterStatusDetails = PrinterStatusDetails()
    /**
     * Returns the same internal object through its public interface, not a copy, so it reflects
     * any later internal updates.
     */
    val detail: StarPrinterStatusDetail
        get() = detailInternal

    val reserved: Map<String, Any?>
        get() {
            Log.w("StarPrinterStatus", "Reserved parameter.")
            val reservedData = mutableMapOf<String, Any?>()
            reservedData.putAll(PacketUtils.toFieldMap(detailInternal))

            return reservedData
        }

    override fun toString(): String {
        return "hasError : $hasError, coverOpen : $coverOpen, drawerOpenCloseSignal : $drawerOpenCloseSignal, paperEmpty : $paperEmpty, paperNearEmpty : $paperNearEmpty"
    }
}
