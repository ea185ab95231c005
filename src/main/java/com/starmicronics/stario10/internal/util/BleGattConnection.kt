/*
 * Drives one Bluetooth LE GATT link to a single device through blocking calls that connect,
 * negotiate the MTU, discover services, check characteristics, enable notifications, write data
 * and read back notified bytes. Android reports results only through gattCallback, which updates
 * shared fields (state, mtuSize, characteristicIndex, writeStatus, byteQueue, writeMutex). Each
 * public step polls those fields every 10 ms against its own Stopwatch and throws once the timeout
 * passes. Each step waits for the state left by the step before it, so the calls run as connect,
 * waitForServiceDiscovery, verifyCharacteristics, enableNotifications, then writeData and the read
 * methods, and finally disconnect.
 */
package com.starmicronics.stario10.internal.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.BleGattConnection.Companion.GattState
import kotlinx.coroutines.sync.Mutex
import java.util.UUID

/**
 * Holds the GATT handle and the progress flags for one device; every blocking method waits on the
 * state that the callback object writes.
 */
@SuppressLint("MissingPermission")
class BleGattConnection(
    private val device: BluetoothDevice,
    private val context: Context
) {

    /**
     * Set by each connectGatt attempt in connect, and set back to null when an attempt is torn
     * down and in disconnect; calls made through it while it is null do nothing.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Becomes true only when waitForBonding receives BOND_BONDED, or through setPaired.
     */
    private var paired = false;
    /**
     * Filled by both onCharacteristicChanged overloads and drained by the read methods; disconnect
     * clears it.
     */
    private val byteQueue: BoundedBuffer<Byte> = BoundedBuffer()
    /**
     * The single handshake flag: callbacks move it forward and the polling loops wait for a given
     * value.
     */
    private var state: GattState = GattState.STATE_UNKNOWN

    /**
     * Starts at MAX_MTU and is replaced by the usable payload size once onMtuChanged succeeds.
     */
    private var mtuSize = MAX_MTU
    /**
     * The notification chain walks this list one entry at a time, using characteristicIndex as its
     * position.
     */
    private var characteristics = ArrayList<BluetoothGattCharacteristic>()
    private var characteristicIndex = 0
    /**
     * Status reported by the last onCharacteristicWrite; writeData resets it to GATT_SUCCESS
     * before each write.
     */
    private var writeStatus = 0
    /**
     * Used as a one-shot signal rather than for mutual exclusion: writeData locks it, and
     * onCharacteristicWrite unlocks it when the write completes.
     */
    private val writeMutex = Mutex()

    companion object {

        // Subtracted from the negotiated MTU to get the bytes available per write.
        const val ATT_OVERHEAD = 3
        const val MAX_MTU = 251
        @JvmField
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        // Passed to connectGatt so that the link uses the LE transport.
        const val TRANSPORT_LE = 0x2

        // Declaration order matters, because disconnect compares states with >=. STATE_CONNECTED
        // and every entry after it, including STATE_AUTH_FAIL, count as connected.
        enum class GattState {
            STATE_UNKNOWN,
            STATE_WAITING_CONNECT,
            STATE_RETRY_CONNECT,
            STATE_CONNECTED,
            STATE_MTU_CHANGED,
            STATE_SERVICE_DISCOVERED,
            STATE_CHARACTERISTIC_DISCOVERED,
            STATE_DESCRIPTION_WRITTEN,
            STATE_WAITING_DISCONNECT,
            STATE_DISCONNECTED,
            STATE_AUTH_FAIL
        }

        // Raw status values that the callbacks compare against.
        object GattStatusCodes {
            const val STATUS_GATT_ERROR = 133
            const val STATUS_AUTH_FAILED = 137
        }
    }

    /**
     * Runs on Android's Bluetooth callback thread, while the blocking methods poll from the
     * caller's thread.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            super.onCharacteristicChanged(gatt, characteristic, value)
            // Appends every notification as soon as it arrives; the characteristic it came from is
            // not recorded.
            byteQueue.addAll(value.toList())
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // Status 133 forces a retry whatever newState says; connect then tears down this
            // attempt, sleeps 1 s and calls connectGatt again.
            val gattErrorOccurred = status == GattStatusCodes.STATUS_GATT_ERROR
            if (gattErrorOccurred) {
                state = GattState.STATE_RETRY_CONNECT
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    state = GattState.STATE_CONNECTED
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A drop that disconnect asked for ends in STATE_DISCONNECTED. Any other drop
                    // asks connect for a new attempt.
                    state = if (state == GattState.STATE_WAITING_DISCONNECT) {
                        GattState.STATE_DISCONNECTED
                    } else {
                        GattState.STATE_RETRY_CONNECT
                    }
                }
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // Ends the chain, and enableNotifications turns this state into a not-paired error.
            // Every other status, including other failures, counts as done for the current
            // characteristic.
            if(status == GattStatusCodes.STATUS_AUTH_FAILED) {
                state = GattState.STATE_AUTH_FAIL
                return
            }
            // Each completed descriptor write starts the next one, so only one is in flight at a
            // time. For example, with 3 characteristics the index goes 1, 2, 3, and at 3 the state
            // becomes STATE_DESCRIPTION_WRITTEN.
            characteristicIndex++
            if (characteristicIndex < characteristics.size) {
                val characteristic = characteristics[characteristicIndex]
                enableNotification(gatt, characteristic)
            } else {
                state = GattState.STATE_DESCRIPTION_WRITTEN
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // If the MTU request fails, state stays STATE_CONNECTED, and connect times out waiting
            // for STATE_MTU_CHANGED.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Usable payload per write depends on the Android version
                var payloadSize = mtu - ATT_OVERHEAD
                // Worked values for mtu 251: 246 on API 34 and later, 248 on API 33, and 243 on
                // API 32 and earlier.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    payloadSize -= 2;
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    payloadSize -= 5;
                }
                mtuSize = payloadSize
                state = GattState.STATE_MTU_CHANGED
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            // A failed discovery leaves state unchanged, so waitForServiceDiscovery runs until its
            // timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                state = GattState.STATE_SERVICE_DISCOVERED
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // From API 33 on the data arrives through the overload that carries the value
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                super.onCharacteristicChanged(gatt, characteristic)
                // Below API 33 the payload is read from the characteristic object itself. Both
                // value and uuid must be present, otherwise the notification is dropped.
                val value = characteristic?.value
                val uuid = characteristic?.uuid
                if (value != null && uuid != null) {
                    byteQueue.addAll(value.toList())
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // Stored before the unlock so that writeData reads the status only after it sees the
            // mutex free.
            writeStatus = status
            writeMutex.unlock()
        }
    }

    /**
     * Returns null before connect and after disconnect.
     */
    fun getServices(): List<BluetoothGattService>? {
        return gatt?.getServices()
    }

    /**
     * Starts discovery on the current handle and polls until onServicesDiscovered succeeds. It
     * throws OpenFailed once the elapsed time exceeds connectionTimeout; for example, with 5000
     * the polling continues while elapsed is at most 5000 ms.
     */
    @SuppressLint("MissingPermission")
    fun waitForServiceDiscovery(connectionTimeout: Int) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        // With no handle, discovery is never started and the loop can only end by timing out.
        gatt?.discoverServices()
        while (when (state) {
                GattState.STATE_SERVICE_DISCOVERED -> false
                else -> {
                    if (connectionTimeout >= stopwatch.elapsedMillis()) {
                        Thread.sleep(10)
                        true
                    } else {
                        throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
                            .also {
                                Logger.createLogger(this).logLazy(LogLevel.Info) {
                                    Logger.formatError(it)
                                }
                            }
                    }
                }
            }
        ) {}
    }

    /**
     * Loops over connectGatt attempts until one reaches STATE_CONNECTED and then gets an MTU
     * change, leaving state at STATE_MTU_CHANGED. The stopwatch is not restarted between attempts,
     * so the timeout is measured from the first attempt.
     */
    fun connect(connectionTimeout: Int) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        while (true) {
            state = GattState.STATE_WAITING_CONNECT
            // Passing false for autoConnect makes this a direct connection attempt.
            gatt = device.connectGatt(context, false, gattCallback, TRANSPORT_LE)
            while (true) {
                when (state) {
                    GattState.STATE_CONNECTED -> {
                        Thread.sleep(100)
                        gatt?.requestMtu(MAX_MTU)
                        while (when (state) {
                                GattState.STATE_MTU_CHANGED -> false
                                else -> {
                                    if (connectionTimeout >= stopwatch.elapsedMillis()) {
                                        Thread.sleep(10)
                                        true
                                    } else {
                                        // Closes the connected handle before reporting that the
                                        // MTU was never changed.
                                        gatt?.close()
                                        throw StarIO10CommunicationException(
                                            StarIO10ErrorMessage.OpenFailed.message
                                        )
                                            .also {
                                                Logger.createLogger(this).logLazy(LogLevel.Info) {
                                                    Logger.formatError(it)
                                                }
                                            }
                                    }
                                }
                            }
                        ) {}
                        return
                    }

                    // Still waiting for the first state change. Only this wait and the MTU wait
                    // check the timeout.
                    GattState.STATE_WAITING_CONNECT -> {
                        if (connectionTimeout >= stopwatch.elapsedMillis()) {
                            Thread.sleep(10)
                            continue
                        } else {
                            throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
                                .also {
                                    Logger.createLogger(this).logLazy(LogLevel.Info) {
                                        Logger.formatError(it)
                                    }
                                }
                        }
                    }

                    else -> {
                        // Reached on STATE_RETRY_CONNECT (status 133 or an unrequested drop): the
                        // handle is released, and after a 1 s pause the outer loop starts a new
                        // attempt.
                        gatt?.disconnect()
                        gatt?.close()
                        gatt = null
                        Thread.sleep(1000)
                        break
                    }
                }
            }
        }
    }

    /**
     * Registers a bond-state receiver and then blocks until the device is bonded. It throws a
     * not-paired error if the bond falls back to BOND_NONE. There is no timeout; if the bond is
     * already settled as NONE or BONDED, it returns at once.
     */
    fun waitForBonding(context: Context, device: BluetoothDevice) {
        var bondingFailed = false
        var bonded = false
        val bondingCompletedIntentFilter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE)
                    when (state) {
                        BluetoothDevice.BOND_NONE -> {
                            // The receiver unregisters itself on either final outcome. The flags
                            // it sets are what the polling loop below reads.
                            context?.unregisterReceiver(this)
                            bondingFailed = true
                        }
                        BluetoothDevice.BOND_BONDED -> {
                            paired = true;
                            context?.unregisterReceiver(this)
                            bonded = true
                        }
                    }
                }
            }
        }, bondingCompletedIntentFilter)


        // Checked after registering the receiver, so a change that happens after this read still
        // reaches the flags.
        val state = device.bondState
        if (state == BluetoothDevice.BOND_NONE || state == BluetoothDevice.BOND_BONDED) {
            return
        }

        while (bonded.not()) {
            if (bondingFailed) {
                throw StarIO10IllegalHostDeviceStateException(
                    StarIO10ErrorMessage.BluetoothLeDeviceIsNotPaired.message,
                    StarIO10ErrorCode.BluetoothLeDeviceIsNotPaired
                )
                    .also {
                        Logger.createLogger(this).logLazy(LogLevel.Info) {
                            Logger.formatError(it)
                        }
                    }
            }
            Thread.sleep(10)
        }
    }

    /**
     * Starts the descriptor-write chain at the first characteristic and waits for
     * STATE_DESCRIPTION_WRITTEN. With an empty list no write is started, so the method ends only
     * by timing out, unless state already holds that value.
     */
    fun enableNotifications(
        characteristicList: ArrayList<BluetoothGattCharacteristic>,
        device: BluetoothDevice,
        connectionTimeout: Int
    ) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        characteristics = characteristicList
        if (characteristics.isNotEmpty()) {
            state = GattState.STATE_CHARACTERISTIC_DISCOVERED
            characteristicIndex = 0
            val characteristic = characteristics[characteristicIndex]
            enableNotification(gatt, characteristic)
        }
        while (true) {
            // Time spent waiting for the user to pair does not count against the timeout
            if (device.bondState == BluetoothDevice.BOND_BONDING) {
                stopwatch.stopIfRunning()
                waitForBonding(context, device)
                stopwatch.restart()
            }
            when (state) {
                GattState.STATE_DESCRIPTION_WRITTEN -> return
                GattState.STATE_AUTH_FAIL -> {
                    throw StarIO10IllegalHostDeviceStateException(
                        StarIO10ErrorMessage.BluetoothLeDeviceIsNotPaired.message,
                        StarIO10ErrorCode.BluetoothLeDeviceIsNotPaired
                    )
                        .also {
                            Logger.createLogger(this).logLazy(LogLevel.Info) {
                                Logger.formatError(it)
                            }
                        }
                }

                else -> {
                    if (connectionTimeout >= stopwatch.elapsedMillis()) {
                        Thread.sleep(10)
                    } else {
                        throw StarIO10CommunicationException(
                            StarIO10ErrorMessage.OpenFailed.message
                        )
                            .also {
                                Logger.createLogger(this).logLazy(LogLevel.Info) {
                                    Logger.formatError(it)
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Turns on local notification delivery for the characteristic, then writes
     * ENABLE_NOTIFICATION_VALUE into the descriptor found by CCCD_UUID. Its onDescriptorWrite
     * callback moves the chain forward.
     */
    private fun enableNotification(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        gatt?.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt?.writeDescriptor(descriptor)
    }

    /**
     * Asks for a disconnect and then closes the handle. Every exception is swallowed, and the
     * handle and queued bytes are always cleared.
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        try {
            val stopwatch = Stopwatch()
            synchronized(stopwatch) {
                if (!stopwatch.isRunning) {
                    stopwatch.start()
                }
            }
            // Uses enum order. For example, STATE_WAITING_CONNECT or STATE_RETRY_CONNECT counts as
            // not connected, so the method closes without waiting.
            val isConnected = (state >= GattState.STATE_CONNECTED)
            state = GattState.STATE_WAITING_DISCONNECT
            gatt?.disconnect()
            // Waits for onConnectionStateChange to confirm the disconnect, but for at most 100 ms.
            while (isConnected
                && state != GattState.STATE_DISCONNECTED
                && 100L >= stopwatch.elapsedMillis()
            ) {
                Thread.sleep(10)
            }
            gatt?.close()
        } catch (e: Exception) {
            // Errors while disconnecting are ignored
        } finally {
            gatt = null
            byteQueue.clear()
        }
    }

    /**
     * Hands the range straight to byteQueue.takeRange, and readBytes and peekBytes likewise hand
     * their size to take and peek.
     */
    @SuppressLint("MissingPermission")
    fun readBytesInRange(range: Range<Int>): List<Byte> {
        return byteQueue.takeRange(range).toList()
    }

    fun readBytes(size: Int): List<Byte> {
        return byteQueue.take(size).toList()
    }

    fun peekBytes(size: Int): List<Byte> {
        return byteQueue.peek(size).toList()
    }

    /**
     * Sends one characteristic write and blocks until onCharacteristicWrite reports it. It throws
     * a plain Exception on timeout, when the stack rejects the write, or when the reported status
     * is not GATT_SUCCESS; the timeout covers both the wait for the mutex and the wait for the
     * callback.
     */
    fun writeData(
        data: List<Byte>,
        characteristic: BluetoothGattCharacteristic,
        writeType: Int,
        timeout: Int
    ) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        // A lock that is still held means an earlier write has not been reported yet, so this
        // waits for it to clear.
        while (!writeMutex.tryLock()) {
            if (timeout >= stopwatch.elapsedMillis()) {
                Thread.sleep(10)
            } else {
                throw Exception()
            }
        }
        writeStatus = BluetoothGatt.GATT_SUCCESS
        // From API 33 the stack returns a status code and SUCCESS means accepted. Older versions
        // return a boolean after the value and write type are stored on the characteristic. With
        // no handle, the write counts as rejected.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt?.writeCharacteristic(characteristic, data.toByteArray(), writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            characteristic.value = data.toByteArray()
            characteristic.writeType = writeType
            gatt?.writeCharacteristic(characteristic) == true
        }
        // A write that was not accepted gets no callback, so the mutex is released here.
        if (!accepted) {
            writeMutex.unlock()
            throw Exception()
        }
        // The mutex is released by onCharacteristicWrite
        while (writeMutex.isLocked) {
            if (timeout >= stopwatch.elapsedMillis()) {
                Thread.sleep(10)
            } else {
                throw Exception()
            }
        }
        // Checked only after the callback has released the mutex, so writeStatus holds this
        // write's result.
        if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
            throw Exception()
        }
    }

    /**
     * Throws a plain Exception at the first UUID that the service does not contain; an empty list
     * passes. On success it sets STATE_CHARACTERISTIC_DISCOVERED.
     */
    fun verifyCharacteristics(
        characteristicUUIDs: List<UUID>,
        service: BluetoothGattService
    ) {
        characteristicUUIDs.forEach {
            var found = false
            service.characteristics.forEach { characteristic ->
                if (it == characteristic.uuid) {
                    found = true
                }
            }
            if (!found) {
                throw Exception()
            }
        }
        state = GattState.STATE_CHARACTERISTIC_DISCOVERED
    }

    fun getPaired(): Boolean = paired

    fun setPaired(paired: Boolean) {
        this.paired = paired
    }

    /**
     * Either the payload size from the last successful onMtuChanged, MAX_MTU if none has succeeded
     * yet, or the last value given to setMtuSize, whichever came last.
     */
    fun getMtuSize(): Int = mtuSize

    fun setMtuSize(mtuSize: Int) {
        this.mtuSize = mtuSize
    }
}
