/*
 * Builds a discovery manager for one or more interface types. The public create rejects an empty
 * list, removes duplicates, and then takes one of two paths. With one interface left, it returns
 * that interface's manager directly. With several, it wraps one manager per interface in a
 * MultiDiscoveryManager. The private overload maps each type to its concrete manager and turns
 * unsupported types into StarIO10ArgumentException, logging parameters and errors at Info level.
 */
package com.starmicronics.stario10

import android.content.Context

import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BleDeviceDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.LanDeviceDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.MultiDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbAccessoryDiscoverer
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbDeviceDiscoverer

class StarDeviceDiscoveryManagerFactory {
    companion object {
        private fun create(interfaceType: InterfaceType, context: Context): StarDeviceDiscoveryManager {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters(interfaceType)
            }

            return when (interfaceType) {
                InterfaceType.Lan -> LanDeviceDiscoveryManager(context)
                // USB discovery combines a device discoverer and an accessory discoverer under one
                // MultiDiscoveryManager.
                InterfaceType.Usb -> MultiDiscoveryManager(
                    listOf(
                        UsbDeviceDiscoverer(context),
                        UsbAccessoryDiscoverer(context),
                    ),
                    context
                )
                InterfaceType.Bluetooth -> BluetoothDiscoveryManager(context)
                InterfaceType.BluetoothLE -> BleDeviceDiscoveryManager(context)
                else -> {
                    // Any type outside the four branches ends here. In a multi-interface list this
                    // throws before any manager is returned.
                    val e = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.message)
                    Logger.createLogger(this).logLazy(LogLevel.Info) {
                        Logger.formatError(e)
                    }
                    throw e
                }
            }
        }

        fun create(interfaceTypes: List<InterfaceType>, context: Context): StarDeviceDiscoveryManager {
            Logger.createLogger(this).logLazy(LogLevel.Info) {
                Logger.formatParameters(interfaceTypes)
            }

            // An empty list fails before any manager is built.
            if (interfaceTypes.isEmpty()) {
                val e = StarIO10ArgumentException(StarIO10ErrorMessage.InterfaceIsNotSpecified.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) {
                    Logger.formatError(e)
                }
                throw e
            }

            // distinct keeps first-occurrence order, so [Lan, Usb, Lan] becomes [Lan, Usb].
            val distinctInterfaces = interfaceTypes.distinct()

            // [Lan, Lan] collapses to one entry and takes this branch. interfaceTypes[0] then
            // equals the single distinct value.
            return if (distinctInterfaces.size == 1)
                create(interfaceTypes[0], context)
            else
                MultiDiscoveryManager(
                    distinctInterfaces.map { interfaceType -> create(interfaceType, context) },
                    context
                )
        }
    }
}
