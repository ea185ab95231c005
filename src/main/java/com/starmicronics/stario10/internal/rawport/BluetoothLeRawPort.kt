/*
 * Opens and drives a Bluetooth LE link to a printer over one of two GATT services, chosen by
 * RawPortType at construction. doOpen finds the printer's BluetoothLEInformation by scanning,
 * unless one is already set. doAfterOpen then uses its address to connect through
 * BleGattConnection, discover services, enable notifications and keep the write characteristic.
 * Writes go out in MTU-sized chunks on that characteristic, while reads and peeks pass straight to
 * the same connection. The connection and the write characteristic are lateinit, so every read or
 * write relies on a successful doAfterOpen first.
 */
package com.starmicronics.stario10.internal.rawport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.starbledevicediscoverymanager.BleDeviceScanner
import com.starmicronics.stario10.internal.util.BleGattConnection
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.TextUtils
import java.util.UUID

internal abstract class BluetoothLeRawPort(
    service: RawPortType,
    identifier: String,
    private val context: Context
) : AbstractRawPort(identifier) {
    /**
     * doOpen fills this by scanning only when it is null, so setting it beforehand skips the scan.
     * Its address is the target for doAfterOpen and is also added to getDeviceInfo.
     */
    var printerInformation: BluetoothLEInformation? = null
    var writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        set(value) {
            // Only the default and no-response write types are kept. Any other value is ignored
            // silently and the previous type stays in effect.
            if (value != BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT &&
                value != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            ) {
                return
            }
            field = value
        }
    /**
     * Both are assigned in doAfterOpen, so touching them before a successful open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bluetoothGattControl: BleGattConnection
    private lateinit var writeCharacteristic: BluetoothGattCharacteristic

    private val writeUuid: UUID
    private val notifyUuid: UUID
    private val serviceUuid: UUID

    init {
        // Each port type selects its own service, write and notify UUIDs from the companion
        // constants.
        when (service) {
            RawPortType.PrintService -> {
                serviceUuid = PRINT_SERVICE_UUID
                writeUuid = PRINT_WRITE_UUID
                notifyUuid = PRINT_NOTIFY_UUID
            }
            RawPortType.ATService -> {
                serviceUuid = AT_SERVICE_UUID
                writeUuid = AT_WRITE_UUID
                notifyUuid = AT_NOTIFY_UUID
            }
        }
    }

    override fun doOpen(timeoutMillis: Int) {
        if (printerInformation == null) {
            printerInformation = discoverPrinter(identifier, timeoutMillis)
        }
    }

    override fun doAfterOpen(timeoutMillis: Int) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        // doAfterOpen cannot connect without an address, so a missing printerInformation is
        // reported as an unexpected state rather than a missing device.
        val printerInfo = printerInformation ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
        var connected = false
        try {
            // Each step gets what is left of the one budget. With timeoutMillis 10000 and a
            // connect that takes 3000 ms, service discovery is given about 7000 ms.
            val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter
                ?.getRemoteDevice(
                    TextUtils.formatMacAddress(TextUtils.normalizeMacAddress(printerInfo.address))
                ) ?: throw Exception()
            bluetoothGattControl = BleGattConnection(device, context)
            bluetoothGattControl.connect(timeoutMillis - stopwatch.elapsedMillis().toInt())
            // Set once the GATT connection succeeds. The catch uses it to tell a device that was
            // never reached from a failure later in the setup.
            connected = true
            bluetoothGattControl.waitForServiceDiscovery(timeoutMillis - stopwatch.elapsedMillis().toInt())
            // first throws NoSuchElementException when no service matches, and the catch turns
            // that into an open failure.
            val gattService = bluetoothGattControl
                .getServices()
                ?.first { it.uuid == serviceUuid }
                ?: throw Exception()
            bluetoothGattControl.verifyCharacteristics(listOf(writeUuid, notifyUuid), gattService)
            bluetoothGattControl.enableNotifications(
                arrayListOf(gattService.getCharacteristic(notifyUuid)),
                device,
                timeoutMillis - stopwatch.elapsedMillis().toInt()
            )

            // A paired connection gets a second enableNotifications call on the same notify
            // characteristic, with the remaining time.
            if (bluetoothGattControl.getPaired()) {
                bluetoothGattControl.enableNotifications(
                    arrayListOf(gattService.getCharacteristic(notifyUuid)),
                    device,
                    timeoutMillis - stopwatch.elapsedMillis().toInt()
                )
            }
            writeCharacteristic = gattService.getCharacteristic(writeUuid)
                ?: throw Exception()
        } catch (e: Exception) {
            // Disconnects whatever was set up before rethrowing. Failures before the connect
            // completes report the device as not found. Later ones become a communication error,
            // except host-state exceptions, which pass through unchanged.
            doClose()
            val exception = if (connected) {
                if (e is StarIO10IllegalHostDeviceStateException) {
                    e
                } else {
                    StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
                }
            } else {
                StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message)
            }
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Peeks, reads and ranged reads all go straight to bluetoothGattControl, so they need a
     * completed doAfterOpen.
     */
    override fun doPeekBytes(size: Int): List<Byte> {
        return bluetoothGattControl.peekBytes(size)
    }

    override fun doReadChunk(maxSize: Int): List<Byte> {
        return bluetoothGattControl.readBytes(maxSize)
    }

    override fun prepare() {
        checkBluetoothState()
    }

    override fun readRangeFromPort(range: Range<Int>): List<Byte> {
        return bluetoothGattControl.readBytesInRange(range)
    }

    /**
     * All three failed checks throw the same BluetoothUnavailable exception: there is no adapter,
     * the adapter is not on, or, below Android 12, neither the GPS nor the network location
     * provider is enabled.
     */
    fun checkBluetoothState() {
        val error = StarIO10IllegalHostDeviceStateException(
            StarIO10ErrorMessage.BluetoothUnavailable.message,
            StarIO10ErrorCode.BluetoothUnavailable
        )
        val bluetoothAdapter = context.getSystemService(Context.BLUETOOTH_SERVICE).let {
            (it as BluetoothManager)
        }.adapter ?: run {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }

        if (bluetoothAdapter.state != BluetoothAdapter.STATE_ON) {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
            throw error
        }

        // Location sensor on < Android 12
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val wifiEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!gpsEnabled && !wifiEnabled) {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(error) }
                throw error
            }
        }
    }

    override fun write(bytes: List<Byte>, timeoutMillis: Int) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        try {
            // Splits the payload by the MTU size the connection reports, so 50 bytes with a size
            // of 20 go out as 20, 20 and 10. An empty list writes nothing.
            val chunks = bytes.chunked(bluetoothGattControl.getMtuSize())
            for (chunk in chunks) {
                bluetoothGattControl.writeData(
                    chunk,
                    writeCharacteristic,
                    writeType,
                    timeoutMillis - stopwatch.elapsedMillis().toInt()
                )
                // Checked after each chunk so a slow link stops the loop. This exception and any
                // writeData error are rethrown as a WriteFailed communication exception.
                if (stopwatch.elapsedMillis().toInt() > timeoutMillis) {
                    throw StarIO10Exception("")
                }
            }
        } catch (e: Exception) {
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Lists the identifier, then the normalized MAC address once printerInformation is known.
     */
    override fun getDeviceInfo(): List<String>
        = mutableListOf(identifier).apply {
            printerInformation?.let {
                add(TextUtils.normalizeMacAddress(it.address))
            }
        }

    override val interfaceType: InterfaceType
        get() = InterfaceType.BluetoothLE

    /**
     * Nothing is disconnected when doAfterOpen failed before it assigned bluetoothGattControl.
     */
    override fun doClose() {
        if (::bluetoothGattControl.isInitialized) bluetoothGattControl.disconnect()
    }

    /**
     * Scans with BleDeviceScanner for a device matching identifier within timeoutMillis.
     */
    fun discoverPrinter(identifier: String, timeoutMillis: Int): BluetoothLEInformation {
        return BleDeviceScanner(context).findDevice(identifier, timeoutMillis)
    }

    /**
     * Service, write and notify UUIDs for each RawPortType, picked in init.
     */
    companion object {
        internal val PRINT_SERVICE_UUID: UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
        internal val PRINT_WRITE_UUID: UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
        internal val PRINT_NOTIFY_UUID: UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")

        internal val AT_SERVICE_UUID: UUID = UUID.fromString("01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        internal val AT_WRITE_UUID: UUID = UUID.fromString("01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        internal val AT_NOTIFY_UUID: UUID = UUID.fromString("01FF0102-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
    }
}
