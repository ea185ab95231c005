/*
 * Picks and builds the raw port for a connection from the target type and the interface type.
 * Print targets map USB, Bluetooth LE, Bluetooth and LAN to their own port classes. Setting-device
 * targets accept only Bluetooth LE. Any other pair is logged and rejected with an argument
 * exception.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbAccessory
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbAccessoryDiscoverer

/**
 * Provides an instance of the RawPort.
 */
class PortFactory {
    companion object {
        /**
         * Only the LAN port receives subIdentifiers. Every other branch ignores it, so it can stay
         * null for them.
         */
        internal fun create(
            interfaceType: InterfaceType,
            identifier: String,
            context: Context,
            targetType: TargetType,
            subIdentifiers: List<String>? = null
        ): Port {
            when(targetType)
            {
                TargetType.Print -> {
                    when (interfaceType) {
                        InterfaceType.Usb -> {
                            // If an accessory is found for the identifier, the accessory port is
                            // used, with that accessory assigned before the port is returned.
                            // Otherwise the plain USB raw port is returned.
                            val accessory: UsbAccessory? = UsbAccessoryDiscoverer.findAccessory(
                                identifier = identifier,
                                context = context
                            )
                            if (accessory != null) {
                                val p = UsbAccessoryPort(identifier, context)
                                p.accessory = accessory
                                return p
                            } else {
                                return UsbRawPort(identifier, context)
                            }
                        }
                        // Bluetooth LE printing goes through the print service port. The same
                        // interface for a setting device uses the AT service port below.
                        InterfaceType.BluetoothLE -> {
                            return PrintServiceRawPort(identifier, context)
                        }
                        InterfaceType.Bluetooth -> {
                            return BluetoothPort(identifier)
                        }
                        InterfaceType.Lan -> {
                            return LanRawPort(identifier, subIdentifiers = subIdentifiers, context = context)
                        }
                        else -> {
                            // Interfaces outside the four listed ones are logged at Info level and
                            // then thrown, so the failure shows in the log and reaches the caller.
                            val e = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.message)
                            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                            throw e
                        }
                    }
                }

                TargetType.SettingDevice -> {
                    when (interfaceType) {
                        InterfaceType.BluetoothLE -> {
                            return ATServiceRawPort(identifier, context)
                        }
                        else -> {
                            // For a setting device, Usb, Bluetooth and Lan all end here.
                            val e = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.message)
                            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                            throw e
                        }
                    }
                }
            }
        }
    }
}
