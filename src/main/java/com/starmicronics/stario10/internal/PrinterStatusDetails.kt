package com.starmicronics.stario10.internal

import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarPrinterStatusDetail

/**
 * Holds the detailed printer status values.
 */
internal class PrinterStatusDetails : StarPrinterStatusDetail {
    /**
     * Every field starts as null and stays null until its setter runs, so a null getter result
     * means the value was never filled in, not false or zero. Setters also accept null, which puts
     * a field back into that state.
     */
    private var cutterError: Boolean? = null
    /**
     * No override getter exists for this counter, so it is readable only through this internal
     * class via getEtbCounter.
     */
    private var etbCounter: Int? = null
    private var cleaningNotification: Boolean? = null
    private var partsReplacementNotification: Boolean? = null
    private var receiveBufferOverflow: Boolean? = null
    private var paperPresent: Boolean? = null
    private var paperJamError: Boolean? = null
    private var paperSeparatorError: Boolean? = null
    private var printHeadThermistorError: Boolean? = null
    private var printHeadOverTemperature: Boolean? = null
    private var boardThermistorError: Boolean? = null
    private var boardOverTemperature: Boolean? = null
    private var voltageError: Boolean? = null
    private var drawer1OpenCloseSignal: Boolean? = null
    private var drawer2OpenCloseSignal: Boolean? = null
    private var drawer3OpenCloseSignal: Boolean? = null
    private var drawer4OpenCloseSignal: Boolean? = null
    /**
     * The opened method of each drawer is stored apart from its open/close signal, and setting one
     * never changes the other.
     */
    private var drawer1OpenedMethod: DrawerOpenedMethod? = null
    private var drawer2OpenedMethod: DrawerOpenedMethod? = null
    private var drawer3OpenedMethod: DrawerOpenedMethod? = null
    private var drawer4OpenedMethod: DrawerOpenedMethod? = null
    private var printUnitOpen: Boolean? = null
    private var externalDevice1Connected: Boolean? = null
    private var externalDevice2Connected: Boolean? = null
    private var externalDevice3Connected: Boolean? = null
    private var externalDevice4Connected: Boolean? = null
    private var unrecoverableError: Boolean? = null
    private var sensorAdjustmentError: Boolean? = null
    private var sramAccessError: Boolean? = null
    private var flashAccessError: Boolean? = null
    private var eepromAccessError: Boolean? = null
    private var drawerOpenError: Boolean? = null
    private var rollPositionError: Boolean? = null
    /**
     * These three values are stored exactly as given, with no range or unit check in this class.
     */
    private var connectedInterface: Int? = null
    private var detectedPaperWidth: Int? = null
    private var version: Int? = null
    private var externalDevice12Ready: Boolean? = null
    private var externalDevice34Ready: Boolean? = null

    /**
     * Only the override getters are visible through StarPrinterStatusDetail. The board, sensor
     * adjustment, SRAM, EEPROM, flash, connected interface, version, external device ready and ETB
     * counter values have plain getters and are reachable only by code holding this internal type.
     */
    override fun getCleaningNotification(): Boolean? = cleaningNotification
    override fun getCutterError(): Boolean? = cutterError
    override fun getDetectedPaperWidth(): Int? = detectedPaperWidth
    override fun getDrawer1OpenCloseSignal(): Boolean? = drawer1OpenCloseSignal
    override fun getDrawer1OpenedMethod(): DrawerOpenedMethod? = drawer1OpenedMethod
    override fun getDrawer2OpenCloseSignal(): Boolean? = drawer2OpenCloseSignal
    override fun getDrawer2OpenedMethod(): DrawerOpenedMethod? = drawer2OpenedMethod
    override fun getDrawer3OpenCloseSignal(): Boolean? = drawer3OpenCloseSignal
    override fun getDrawer3OpenedMethod(): DrawerOpenedMethod? = drawer3OpenedMethod
    override fun getDrawer4OpenCloseSignal(): Boolean? = drawer4OpenCloseSignal
    override fun getDrawer4OpenedMethod(): DrawerOpenedMethod? = drawer4OpenedMethod
    override fun getDrawerOpenError(): Boolean? = drawerOpenError
    override fun getExternalDevice1Connected(): Boolean? = externalDevice1Connected
    override fun getExternalDevice2Connected(): Boolean? = externalDevice2Connected
    override fun getExternalDevice3Connected(): Boolean? = externalDevice3Connected
    override fun getExternalDevice4Connected(): Boolean? = externalDevice4Connected
    override fun getPaperJamError(): Boolean? = paperJamError
    override fun getPaperPresent(): Boolean? = paperPresent
    override fun getPaperSeparatorError(): Boolean? = paperSeparatorError
    override fun getPartsReplacementNotification(): Boolean? = partsReplacementNotification
    override fun getPrintHeadOverTemperature(): Boolean? = printHeadOverTemperature
    override fun getPrintHeadThermistorError(): Boolean? = printHeadThermistorError
    override fun getPrintUnitOpen(): Boolean? = printUnitOpen
    override fun getReceiveBufferOverflow(): Boolean? = receiveBufferOverflow
    override fun getRollPositionError(): Boolean? = rollPositionError
    override fun getUnrecoverableError(): Boolean? = unrecoverableError
    override fun getVoltageError(): Boolean? = voltageError
    /**
     * This getter is not an override, unlike the surrounding getters, so flash access errors are
     * not exposed through StarPrinterStatusDetail.
     */
    fun getFlashAccessError(): Boolean? = flashAccessError

    /**
     * Each setter writes only its own field. A caller can therefore fill in just the values it
     * parsed, and every other field keeps its previous value or null.
     */
    fun setDrawerOpenError(value: Boolean?) { drawerOpenError = value }
    fun setEepromAccessError(value: Boolean?) { eepromAccessError = value }
    fun setVersion(value: Int?) { version = value }
    fun setExternalDevice1Connected(value: Boolean?) { externalDevice1Connected = value }
    fun setExternalDevice2Connected(value: Boolean?) { externalDevice2Connected = value }
    fun setExternalDevice34Ready(value: Boolean?) { externalDevice34Ready = value }
    fun setExternalDevice3Connected(value: Boolean?) { externalDevice3Connected = value }
    fun setExternalDevice4Connected(value: Boolean?) { externalDevice4Connected = value }
    fun setFlashAccessError(value: Boolean?) { flashAccessError = value }
    fun setPaperJamError(value: Boolean?) { paperJamError = value }
    fun setPaperPresent(value: Boolean?) { paperPresent = value }
    fun setPaperSeparatorError(value: Boolean?) { paperSeparatorError = value }
    fun setPartsReplacementNotification(value: Boolean?) { partsReplacementNotification = value }
    fun setPrintHeadOverTemperature(value: Boolean?) { printHeadOverTemperature = value }
    fun setPrintHeadThermistorError(value: Boolean?) { printHeadThermistorError = value }
    fun setPrintUnitOpen(value: Boolean?) { printUnitOpen = value }
    fun setReceiveBufferOverflow(value: Boolean?) { receiveBufferOverflow = value }
    fun setRollPositionError(value: Boolean?) { rollPositionError = value }
    fun setBoardOverTemperature(value: Boolean?) { boardOverTemperature = value }
    fun setBoardThermistorError(value: Boolean?) { boardThermistorError = value }
    fun getBoardOverTemperature(): Boolean? = boardOverTemperature
    fun getBoardThermistorError(): Boolean? = boardThermistorError
    fun getConnectedInterface(): Int? = connectedInterface
    fun setCutterError(value: Boolean?) { cutterError = value }
    fun setDrawer1OpenCloseSignal(value: Boolean?) { drawer1OpenCloseSignal = value }
    fun getExternalDevice12Ready(): Boolean? = externalDevice12Ready
    fun getExternalDevice34Ready(): Boolean? = externalDevice34Ready
    fun setDrawer4OpenCloseSignal(value: Boolean?) { drawer4OpenCloseSignal = value }
    fun setSensorAdjustmentError(value: Boolean?) { sensorAdjustmentError = value }
    fun getSensorAdjustmentError(): Boolean? = sensorAdjustmentError
    fun getSramAccessError(): Boolean? = sramAccessError
    fun setExternalDevice12Ready(value: Boolean?) { externalDevice12Ready = value }
    fun setConnectedInterface(value: Int?) { connectedInterface = value }
    fun setDrawer2OpenedMethod(value: DrawerOpenedMethod?) { drawer2OpenedMethod = value }
    fun setDrawer3OpenedMethod(value: DrawerOpenedMethod?) { drawer3OpenedMethod = value }
    fun getEepromAccessError(): Boolean? = eepromAccessError
    fun setDrawer1OpenedMethod(value: DrawerOpenedMethod?) { drawer1OpenedMethod = value }
    fun setUnrecoverableError(value: Boolean?) { unrecoverableError = value }
    fun setEtbCounter(value: Int?) { etbCounter = value }
    fun getEtbCounter(): Int? = etbCounter
    fun setVoltageError(value: Boolean?) { voltageError = value }
    fun setDetectedPaperWidth(value: Int?) { detectedPaperWidth = value }
    fun setCleaningNotification(value: Boolean?) { cleaningNotification = value }
    fun setSramAccessError(value: Boolean?) { sramAccessError = value }
    fun getVersion(): Int? = version
    fun setDrawer2OpenCloseSignal(value: Boolean?) { drawer2OpenCloseSignal = value }
    fun setDrawer3OpenCloseSignal(value: Boolean?) { drawer3OpenCloseSignal = value }
    fun setDrawer4OpenedMethod(value: DrawerOpenedMethod?) { drawer4OpenedMethod = value }
}
