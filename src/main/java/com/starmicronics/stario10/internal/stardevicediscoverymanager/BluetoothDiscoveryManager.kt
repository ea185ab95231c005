/*
 * Finds paired Bluetooth printers and reports them to a discovery callback. checkAvailability
 * rejects use when the default adapter is missing or off, or when the runtime Bluetooth permission
 * is denied. discover polls BluetoothDeviceFinder's bonded-device list every 10 ms until the
 * deadline expires. It turns each device into a StarPrinter through toStarPrinter, then signals
 * onDiscoveryFinished. BluetoothDeviceFinder keeps only bonded devices whose address starts with
 * one of six listed prefixes and splits them into classic and LE by device type; findDevice picks
 * one by address, name or the first-found identifier.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager.Callback
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.BluetoothInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.printerspec.specForBluetoothName
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.TextUtils
import kotlinx.coroutines.delay

internal class BluetoothDiscoveryManager(context: Context) : BaseDeviceDiscoveryManager(context) {

    override fun checkAvailability() {
        // One exception instance is built up front and thrown from each of the three failure
        // branches, each time after being logged at Info level.
        val illegalHostDeviceStateException = StarIO10IllegalHostDeviceStateException(
            message=StarIO10ErrorMessage.BluetoothUnavailable.message,
            errorCode= StarIO10ErrorCode.BluetoothUnavailable,
        )

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            val logger = Logger.createLogger(this)
            logger.logLazy(LogLevel.Info) {
                Logger.formatError(illegalHostDeviceStateException)
            }
            throw illegalHostDeviceStateException
        } else {
            // Android 12 (API level S) moved runtime Bluetooth access from the BLUETOOTH
            // permission to BLUETOOTH_CONNECT, so the permission checked depends on the running
            // version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_DENIED) {
                    val logger = Logger.createLogger(this)
                    logger.logLazy(LogLevel.Info) {
                        Logger.formatError(illegalHostDeviceStateException)
                    }
                    throw illegalHostDeviceStateException
                }
            } else {
                if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                    val logger = Logger.createLogger(this)
                    logger.logLazy(LogLevel.Info) {
                        Logger.formatError(illegalHostDeviceStateException)
                    }
                    throw illegalHostDeviceStateException
                }
            }
        }
    }

    override suspend fun discover(
        callback: Callback,
        cancellationToken: DeadlineTimer
    ) {
        // The expiry check comes after reporting, so even an already expired timer gives one full
        // pass; each later pass reports every matching device again.
        while (true) {
            BluetoothDeviceFinder.listDevices().forEach { device ->
                callback.onPrinterFound(device.toStarPrinter())
            }
            if (cancellationToken.expired) break
            delay(10)
        }
        callback.onDiscoveryFinished()
    }

    companion object BluetoothDeviceFinder {
        /**
         * Each entry is compared with the first eight characters of a device address, that is the
         * first three colon-separated octets, such as "00:15:0E".
         */
        private val macPrefixes = listOf(
            "00:15:0E",
            "1C:B8:57",
            "00:12:F3",
            "8C:DE:52",
            "34:81:F4",
            "00:11:62"
        )

        fun matchesKnownPrefix(device: BluetoothDevice): Boolean {
            // A null address never matches, and the comparison is exact text, so letter case must
            // match the uppercase form listed above.
            return device.address != null && macPrefixes.contains(device.address.substring(0, 8))
        }

        /**
         * Only bonded devices are considered, so a printer must already be paired to be found.
         * Bluetooth keeps every type except pure LE, so dual-mode devices are included;
         * BluetoothLE keeps only pure LE; any other target yields an empty list.
         */
        fun listDevices(
            target: InterfaceType = InterfaceType.Bluetooth,
        ): List<BluetoothDevice> {
            val list = ArrayList<BluetoothDevice>()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val bondedDevices = adapter.bondedDevices
            for (device in bondedDevices) {
                if (!matchesKnownPrefix(device)) continue
                val deviceType = device.type

                when (target) {
                    InterfaceType.Bluetooth -> {
                        if (deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                            list.add(device)
                        }
                    }

                    InterfaceType.BluetoothLE -> {
                        if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                            list.add(device)
                        }
                    }

                    else -> {}
                }
            }
            return list
        }

        /**
         * Both the identifier and each device address are normalized, so differently formatted MAC
         * strings compare equal, and the normalized identifier is also compared with the device
         * name. Only the default Bluetooth list is searched. If the identifier is the first-found
         * identifier, the first listed device is returned whatever its address or name. Null means
         * no listed device matched.
         */
        fun findDevice(identifier: String): BluetoothDevice? {
            val normalized = TextUtils.normalizeMacAddress(identifier)
            return listDevices().firstOrNull { device ->
                val deviceAddr = TextUtils.normalizeMacAddress(device.address)
                val name = device.name ?: ""
                normalized == deviceAddr || BaseDeviceDiscoveryManager.isFirstFoundDeviceIdentifier(identifier) || normalized == name
            }
        }
    }

    /**
     * Declared on the class rather than the companion because StarPrinter needs the manager's
     * context. The address is normalized once and used for both the connection settings and the
     * connection identifier. The model comes from the device name (empty when null) and emulation
     * is derived from that model, so model must be set first.
     */
    fun BluetoothDevice.toStarPrinter(): StarPrinter {
        val address = TextUtils.normalizeMacAddress(address)
        val connectionSettings = StarConnectionSettings(InterfaceType.Bluetooth, address)
        val info = StarPrinterInformation()
        info.bluetoothInformation = BluetoothInformation(this)
        info.connectionIdentifier.setBluetoothAddress(address)
        val model = PrinterProfile.specForBluetoothName(name ?: "")
        info.modelDetectionInformation = model
        info.model = model.model
        info.emulation = getEmulation(info.model)
        return StarPrinter(info, connectionSettings, context)
    }
}
