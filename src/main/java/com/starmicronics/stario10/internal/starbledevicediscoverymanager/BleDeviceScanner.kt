/*
 * Discovers Star Bluetooth LE printers by running an unfiltered low-latency scan and turning
 * qualifying advertisements into BluetoothLEInformation records. The scan callback filters each
 * result, parses it and forwards hits to whichever ScanListener the most recent scanForDevices
 * call stored. scanForDevices polls a DeadlineTimer and a failure flag to decide when to stop.
 * findDevice sits on top: it checks host readiness, tries a cached record, then blocks its calling
 * thread while a coroutine scan looks for a matching address.
 */
package com.starmicronics.stario10.internal.starbledevicediscoverymanager

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.AdvertisementParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscoveryManager
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.TextUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class BleDeviceScanner(val context: Context) {
    interface ScanListener {
        fun onDeviceFound(bleInformation: BluetoothLEInformation)
        fun onDiscoveryFinished()
    }

    /**
     * Set only by onScanFailed and reset at the start of each scanForDevices call, this ends the
     * polling loop without calling stopScan.
     */
    private var scanFinished = false
    /**
     * Shared between the scan callback and scanForDevices, so a later scanForDevices call
     * redirects results from any scan still running.
     */
    private var listener: ScanListener? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            scanFinished = true
        }

        override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
            super.onScanResult(callbackType, scanResult)
            // A result goes to the parser only after isStarAdvertisement has confirmed that two
            // bytes follow the first 0xFF byte, so parsePrinterInfo's subList cannot run past the
            // end. A null parse result is dropped silently.
            if (scanResult.rssi != 127 && isStarAdvertisement(scanResult)) {
                parsePrinterInfo(scanResult)?.let {
                    listener?.onDeviceFound(it)
                }
            }
        }
    }

    /**
     * Throws the same BluetoothUnavailable exception, logged at Info level first, for every
     * failing case: a missing or disabled adapter, or a missing permission or location requirement
     * for the running API level.
     */
    fun checkBluetoothReady() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val exception = StarIO10IllegalHostDeviceStateException(
            StarIO10ErrorMessage.BluetoothUnavailable.message,
            StarIO10ErrorCode.BluetoothUnavailable
        )
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        // On API 31 and later only BLUETOOTH_SCAN is checked. Earlier versions need
        // BLUETOOTH_ADMIN, ACCESS_FINE_LOCATION and at least one of the GPS or network location
        // providers enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        } else if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_DENIED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        } else {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!isGpsEnabled && !isNetworkEnabled) {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }
    }

    /**
     * Suspends until cancellationToken expires or the scan reports failure, polling both every 10
     * ms. Devices arrive through the listener while it waits, and onDiscoveryFinished is called
     * exactly once at the end in either case.
     */
    suspend fun scanForDevices(listener: ScanListener, cancellationToken: DeadlineTimer) {
        scanFinished = false
        this.listener = listener

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter

        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // If the adapter has no LE scanner, no scan starts and the loop simply runs until the
        // token expires.
        adapter.bluetoothLeScanner?.startScan(/*scanFilters*/null, scanSettings, scanCallback)

        while (true) {
            // Expiry is checked before the failure flag, so stopScan is attempted whenever the
            // deadline has passed, with any exception from it ignored.
            if (cancellationToken.expired) {
                try {
                    adapter.bluetoothLeScanner?.stopScan(scanCallback)
                } catch (_: Exception) {
                }
                break
            }
            if (scanFinished) {
                break
            }
            kotlinx.coroutines.delay(10)
        }

        this.listener?.onDiscoveryFinished()
    }

    /**
     * The parse buffer is the two bytes after the first 0xFF byte followed by the first
     * manufacturer-specific data entry. For example, with 10 bytes of manufacturer data the parser
     * receives 12 bytes. Anything other than ParseState.Success yields null.
     */
    private fun parsePrinterInfo(scanResult: ScanResult): BluetoothLEInformation? {
        val advertiseData = scanResult.scanRecord?.bytes ?: return null
        val flagIndex = advertiseData.indexOf((-1).toByte())
        if (flagIndex != -1) {
            val companyIdentifier = advertiseData.toList().subList(flagIndex + 1, flagIndex + 3)
            val manufactureData = scanResult.scanRecord?.manufacturerSpecificData?.valueAt(0)?.toList()
            val parseBuffer = mutableListOf<Byte>()
            parseBuffer.addAll(companyIdentifier)
            if (manufactureData != null) {
                parseBuffer.addAll(manufactureData)
            }
            val parser = AdvertisementParser()
            val parseResult = parser.parse(parseBuffer, parseBuffer.size)
            if (parseResult.state != ParseState.Success) return null
            // RSSI, device name and the normalized MAC address come from the scan result; the
            // model and service fields come from the parser.
            return BluetoothLEInformation(
                scanResult.rssi,
                scanResult.device.name,
                parser.modelName,
                TextUtils.normalizeMacAddress(scanResult.device.address),
                parser.printServiceSupported,
                parser.wlanSettingServiceSupported,
                parser.wlanSettingServiceStatus
            )
        }
        return null
    }

    // A Star device is marked by the bytes 0xB0 0x01 following the first 0xFF byte of the scan record
    private fun isStarAdvertisement(scanResult: ScanResult): Boolean {
        val advertiseData = scanResult.scanRecord?.bytes ?: return false
        val flagIndex = advertiseData.indexOf((-1).toByte())
        if (flagIndex != -1) {
            // For example, a 0xFF at index 4 needs at least 7 bytes so that indices 5 and 6 exist.
            if (advertiseData.size < flagIndex + 3)
                return false
            val advertisementData = advertiseData.toList().subList(flagIndex + 1, flagIndex + 3)
            if (advertisementData[0] == (-80).toByte()
                && advertisementData[1] == (1).toByte()) {
                return true
            }
        }
        return false
    }

    /**
     * Blocks the calling thread, sleeping in 10 ms steps, for up to timeout plus polling delay. It
     * returns a matching device or throws StarIO10NotFoundException. A match found by scanning is
     * saved to BleInformationStore for later calls.
     */
    fun findDevice(identifier: String, timeout: Int): BluetoothLEInformation {
        val cleanedId = TextUtils.normalizeMacAddress(identifier)

        // Check Bluetooth availability
        checkBluetoothReady()

        // Check Bonded devices
        val bondedDevices = BluetoothDiscoveryManager.listDevices(InterfaceType.BluetoothLE)
        // A cached record is trusted only if its address also appears among the bonded BLE
        // devices. Otherwise the code falls through to a live scan.
        val cachedInfo = BleInformationStore.findBleInformation(cleanedId, context)
        cachedInfo?.let { cachedInfo ->
            for (device in bondedDevices) {
                val id = TextUtils.normalizeMacAddress(device.address)
                if (id == cachedInfo.address) return cachedInfo
            }
        }

        var targetBluetoothLeInformation: BluetoothLEInformation? = null
        // Shared with the scan coroutine: set by the first accepted device or by
        // onDiscoveryFinished, and it releases the wait loop below.
        val finished = AtomicBoolean(false)
        val deadline = DeadlineTimer()
        deadline.schedule(timeout.toLong())
        val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        coroutineScope.launch {
            scanForDevices(object : ScanListener {
                override fun onDeviceFound(bluetoothLEInformation: BluetoothLEInformation) {
                    if (!finished.get()) {
                        // With FIRST_FOUND_DEVICE any Star advertisement is accepted. Otherwise
                        // the normalized address must equal cleanedId exactly.
                        if (cleanedId != StarConnectionSettings.FIRST_FOUND_DEVICE &&
                            bluetoothLEInformation.address?.compareTo(cleanedId) != 0) {
                            return
                        }
                        // Expiring the shared deadline makes scanForDevices stop the scan on its
                        // next poll instead of running out the timeout.
                        deadline.expired = true
                        targetBluetoothLeInformation = bluetoothLEInformation
                        finished.set(true)
                    }
                }

                override fun onDiscoveryFinished() {
                    finished.set(true)
                }
            }, deadline)
        }

        // Without a match this loop ends only when scanForDevices calls onDiscoveryFinished after
        // the deadline or a scan failure.
        while (!finished.get()) {
            Thread.sleep(10)
        }

        targetBluetoothLeInformation?.also {info ->
            BleInformationStore.saveBleInformation(info, context)
            return info
        }

        val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message)
        Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
        throw exception
    }
}
