/*
 * Turns a stream of printer statuses into drawer callbacks for an optional DrawerDelegate. Each
 * onStatus call compares the new status with the one stored from the previous call. A change in
 * the overall open/close signal triggers onOpenCloseSignalSwitched. A change in any drawer or
 * external-device field triggers onStatusChanged with the full detail. The first status triggers
 * both callbacks, and communication errors pass straight to onCommunicationError.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.StarPrinterStatusDetail
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger

internal class DrawerMonitor(
    private val delegate: DrawerDelegate?,
) : StatusMonitor {
    /**
     * Holds the status from the previous onStatus call; it is null until the first one arrives.
     */
    private var lastStatus: StarPrinterStatus? = null
    /**
     * Holds the drawer fields copied from lastStatus, so the next status can be compared by value.
     */
    private var lastDrawerDetail: DrawerStatusDetail? = null

    override val isConnected: Boolean
        get() = true

    /**
     * This is always an empty list, because pendingBytes is never filled.
     */
    override val rawBytes: List<Byte>
        get() = pendingBytes

    private val pendingBytes = listOf<Byte>()

    /**
     * Accepts every response without reading it; drawer state arrives only through onStatus.
     */
    override fun handleResponse(response: List<Byte>): Boolean {
        return true
    }

    /**
     * Copies only the drawer and external-device fields, so changes in other detail fields do not
     * count as drawer changes.
     */
    fun createDrawerDetail(detail: StarPrinterStatusDetail): DrawerStatusDetail {
        return DrawerStatusDetail(
            drawerOpenError = detail.drawerOpenError,
            drawer1OpenedMethod = detail.drawer1OpenedMethod,
            drawer1OpenCloseSignal = detail.drawer1OpenCloseSignal,
            drawer2OpenedMethod = detail.drawer2OpenedMethod,
            drawer2OpenCloseSignal = detail.drawer2OpenCloseSignal,
            drawer3OpenedMethod = detail.drawer3OpenedMethod,
            drawer3OpenCloseSignal = detail.drawer3OpenCloseSignal,
            drawer4OpenedMethod = detail.drawer4OpenedMethod,
            drawer4OpenCloseSignal = detail.drawer4OpenCloseSignal,
            externalDevice1Connected = detail.externalDevice1Connected,
            externalDevice2Connected = detail.externalDevice2Connected,
            externalDevice3Connected = detail.externalDevice3Connected,
            externalDevice4Connected = detail.externalDevice4Connected,
        )
    }

    override fun onStatus(status: StarPrinterStatus) {
        val prevStatus = lastStatus
        val prevDrawerDetail = lastDrawerDetail
        // Both checks run against the previous values before they are overwritten; storing first
        // would compare a status with itself, and no callback would fire.
        notifyDrawerSignalChange(prevStatus, status)
        notifyDrawerDetailChange(prevDrawerDetail, status)
        lastStatus = status
        lastDrawerDetail = createDrawerDetail(status.detail)
    }

    fun notifyDrawerSignalChange(
        prevStatus: StarPrinterStatus?,
        nextStatus: StarPrinterStatus,
    ) {
        // For example, a stored signal of false and a new signal of true give one callback with
        // true, while true followed by true gives none.
        if ((prevStatus == null) || (prevStatus.drawerOpenCloseSignal != nextStatus.drawerOpenCloseSignal)) {
            dispatchOpenCloseSignal(nextStatus.drawerOpenCloseSignal)
        }
    }

    fun notifyDrawerDetailChange(
        prevStatusDetail: DrawerStatusDetail?,
        nextStatus: StarPrinterStatus,
    ) {
        val nextStatusDetail = createDrawerDetail(nextStatus.detail)

        // Data-class equality compares all thirteen fields, so a change in drawer2OpenCloseSignal
        // alone is enough to report the whole detail.
        if ((prevStatusDetail == null) || (nextStatusDetail != prevStatusDetail)) {
            dispatchStatusDetail(nextStatus.detail)
        }
    }

    fun dispatchOpenCloseSignal(openState: Boolean) {
        // Logging sits inside the null-safe apply, so nothing is logged when no delegate was
        // given.
        delegate?.apply {
            Logger.createLogger(this@DrawerMonitor).logLazy(LogLevel.Info) {
                Logger.formatParameters(openState)
            }
        }

        delegate?.onOpenCloseSignalSwitched(openState)
    }

    fun dispatchStatusDetail(statusDetail: StarPrinterStatusDetail) {
        delegate?.apply {
            Logger.createLogger(this@DrawerMonitor).logLazy(LogLevel.Info) {
                Logger.formatParameters(statusDetail)
            }
        }

        delegate?.onStatusChanged(statusDetail)
    }

    /**
     * Errors are forwarded without any comparison, so every error reaches the delegate.
     */
    override fun onError(exception: StarIO10Exception) {
        delegate?.apply {
            Logger.createLogger(this@DrawerMonitor).logLazy(LogLevel.Info) {
                Logger.formatParameters()
            }
        }

        delegate?.onCommunicationError(exception)
    }

    // Drawer-related part of the status detail, compared to detect changes.
    data class DrawerStatusDetail(
        val drawerOpenError: Boolean?,
        val drawer1OpenedMethod: DrawerOpenedMethod?,
        val drawer1OpenCloseSignal: Boolean?,
        val drawer2OpenedMethod: DrawerOpenedMethod?,
        val drawer2OpenCloseSignal: Boolean?,
        val drawer3OpenedMethod: DrawerOpenedMethod?,
        val drawer3OpenCloseSignal: Boolean?,
        val drawer4OpenedMethod: DrawerOpenedMethod?,
        val drawer4OpenCloseSignal: Boolean?,
        val externalDevice1Connected: Boolean?,
        val externalDevice2Connected: Boolean?,
        val externalDevice3Connected: Boolean?,
        val externalDevice4Connected: Boolean?,
    )
}
