/*
 * Public read-only view of the finer status fields, implemented by the internal
 * PrinterStatusDetails that StarPrinterStatus.detail returns. Each property is nullable, so a
 * value can be absent rather than false. Drawers and external devices are numbered 1 to 4, each
 * with its own field.
 */
package com.starmicronics.stario10

interface StarPrinterStatusDetail {
    val partsReplacementNotification: Boolean?
    val rollPositionError: Boolean?
    val paperJamError: Boolean?
    val cutterError: Boolean?
    val paperPresent: Boolean?
    val receiveBufferOverflow: Boolean?
    val drawer1OpenCloseSignal: Boolean?
    val drawer2OpenCloseSignal: Boolean?
    val drawer3OpenCloseSignal: Boolean?
    val drawer4OpenCloseSignal: Boolean?
    val drawer1OpenedMethod: DrawerOpenedMethod?
    val drawer2OpenedMethod: DrawerOpenedMethod?
    val drawer3OpenedMethod: DrawerOpenedMethod?
    val drawer4OpenedMethod: DrawerOpenedMethod?
    val externalDevice1Connected: Boolean?
    val externalDevice2Connected: Boolean?
    val externalDevice3Connected: Boolean?
    val externalDevice4Connected: Boolean?
    val printUnitOpen: Boolean?
    val drawerOpenError: Boolean?
    val cleaningNotification: Boolean?
    val unrecoverableError: Boolean?
    val printHeadOverTemperature: Boolean?
    val voltageError: Boolean?
    val printHeadThermistorError: Boolean?
    val paperSeparatorError: Boolean?
    val detectedPaperWidth: Int?
}
