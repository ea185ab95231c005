package com.starmicronics.stario10.internal.settingdeviceport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.Port

/** Factory for [SettingPort] instances. */
internal class SettingPortFactory {
    companion object {

        /**
         * Creates [SettingPort] used by StarIO10.
         *
         * @param  port  Value by which to create port object
         * @return port object.
         * @throws StarIO10UnknownException: Unknown port type was specified.
         */
        fun createPort(port: Port): SettingPort {
            // The interface type alone picks the class. The cast assumes a port reporting
            // BluetoothLE is a BluetoothLeRawPort; any other port would throw ClassCastException.
            return when (port.interfaceType) {
                InterfaceType.BluetoothLE -> BluetoothLePort(port as BluetoothLeRawPort)
                else -> {
                    // Every other interface type is logged at Info and thrown as
                    // StarIO10UnknownException.
                    val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                    throw exception
                }
            }
        }
    }
}
