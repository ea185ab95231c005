/*
 * Drawer status changes, open-close signal switches and communication errors arrive through
 * overridable no-op hooks.
 */
package com.starmicronics.stario10

abstract class DrawerDelegate {

    open fun onStatusChanged(statusDetail: StarPrinterStatusDetail) {

    }

    open fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) {

    }

    open fun onCommunicationError(e: StarIO10Exception) {

    }

}
