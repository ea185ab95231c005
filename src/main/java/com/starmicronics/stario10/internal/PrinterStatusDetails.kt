/*
 * Carries one snapshot of detailed printer status as nullable fields, each starting at null so
 * that a value never set stays distinguishable from false or zero. Most fields override
 * StarPrinterStatusDetail and are reached through that interface. The others are plain @JvmField
 * fields kept off the interface, and several of them get hand-written get and set methods at the
 * bottom of the class.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarPrinterStatusDetail

/**
 * Holds the detailed printer status values.
 */
internal class PrinterStatusDetails : StarPrinterStatusDetail {
    override var cutterError: Boolean? = null
    @JvmField var etbCounter: Int? = null
    override var cleaningNotification: Boolean? = null
    override var partsReplacementNotification: Boolean? = null
    override var receiveBufferOverflow: Boolean? = null
    override var paperPresent: Boolean? = null
    override var paperJamError: Boolean? = null
    override var paperSeparatorError: Boolean? = null
    override var printHeadThermistorError: Boolean? = null
    override var printHeadOverTemperature: Boolean? = null
    @JvmField var boardThermistorError: Boolean? = null
    @JvmField var boardOverTemperature: Boolean? = null
    override var voltageError: Boolean? = null
    /**
     * The four open/close signals and the four opened-method values below are separate fields, so
     * a signal can be set while its method stays null, or the other way round.
     */
    override var drawer1OpenCloseSignal: Boolean? = null
    override var drawer2OpenCloseSignal: Boolean? = null
    override var drawer3OpenCloseSignal: Boolean? = null
    override var drawer4OpenCloseSignal: Boolean? = null
    override var drawer1OpenedMethod: DrawerOpenedMethod? = null
    override var drawer2OpenedMethod: DrawerOpenedMethod? = null
    override var drawer3OpenedMethod: DrawerOpenedMethod? = null
    override var drawer4OpenedMethod: DrawerOpenedMethod? = null
    override var printUnitOpen: Boolean? = null
    override var externalDevice1Connected: Boolean? = null
    override var externalDevice2Connected: Boolean? = null
    override var externalDevice3Connected: Boolean? = null
    override var externalDevice4Connected: Boolean? = null
    override var unrecoverableError: Boolean? = null
    @JvmField var sensorAdjustmentError: Boolean? = null
    @JvmField var sramAccessError: Boolean? = null
    @JvmField var flashAccessError: Boolean? = null
    @JvmField var eepromAccessError: Boolean? = null
    override var drawerOpenError: Boolean? = null
    override var rollPositionError: Boolean? = null
    /**
     * The interface and function identifiers are kept as raw integers, and this class attaches no
     * meaning to their values.
     */
    @JvmField var connectedInterface: Int? = null
    override var detectedPaperWidth: Int? = null
    @JvmField var functionIdentifier: Int? = null
    @JvmField var externalDevice12Ready: Boolean? = null
    @JvmField var externalDevice34Ready: Boolean? = null
    /**
     * Errors reported by the one-byte realtime statuses of ESC/POS printers.
     */
    @JvmField var mechanicalError: Boolean? = null
    @JvmField var manualCutError: Boolean? = null
    /**
     * Paper states kept apart from StarPrinterStatus.paperEmpty and paperNearEmpty. No parser
     * fills them, so they stay null; the print-ready check treats null as passing.
     */
    @JvmField var paperEmpty: Boolean? = null
    @JvmField var paperNearEmpty: Boolean? = null

    fun getFlashAccessError(): Boolean? = flashAccessError

    fun setEepromAccessError(value: Boolean?) { eepromAccessError = value }
    fun setExternalDevice34Ready(value: Boolean?) { externalDevice34Ready = value }
    fun setFlashAccessError(value: Boolean?) { flashAccessError = value }
    fun setBoardOverTemperature(value: Boolean?) { boardOverTemperature = value }
    fun setBoardThermistorError(value: Boolean?) { boardThermistorError = value }
    fun getBoardOverTemperature(): Boolean? = boardOverTemperature
    fun getBoardThermistorError(): Boolean? = boardThermistorError
    fun getConnectedInterface(): Int? = connectedInterface
    fun getExternalDevice12Ready(): Boolean? = externalDevice12Ready
    fun getExternalDevice34Ready(): Boolean? = externalDevice34Ready
    fun setSensorAdjustmentError(value: Boolean?) { sensorAdjustmentError = value }
    fun getSensorAdjustmentError(): Boolean? = sensorAdjustmentError
    fun getSramAccessError(): Boolean? = sramAccessError
    fun setExternalDevice12Ready(value: Boolean?) { externalDevice12Ready = value }
    fun setConnectedInterface(value: Int?) { connectedInterface = value }
    fun getEepromAccessError(): Boolean? = eepromAccessError
    fun setEtbCounter(value: Int?) { etbCounter = value }
    fun getEtbCounter(): Int? = etbCounter
    fun setSramAccessError(value: Boolean?) { sramAccessError = value }
}
