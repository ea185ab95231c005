/*
 * Discovery contract in which startDiscovery and stopDiscovery control a search that reports found
 * printers and completion to the optional callback.
 */
package com.starmicronics.stario10

interface StarDeviceDiscoveryManager {
    interface Callback {
        fun onPrinterFound(printer: StarPrinter)
        fun onDiscoveryFinished()
    }

    var callback: Callback?

    var discoveryTime: Int

    var isEnabledFindSameDevice: Boolean

    fun startDiscovery()

    fun stopDiscovery()
}
