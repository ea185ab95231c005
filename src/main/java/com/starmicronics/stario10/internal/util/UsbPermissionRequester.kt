package com.starmicronics.stario10.internal.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Helper class for requesting/checking USB permissions
 */
internal class UsbPermissionRequester constructor(val context: Context, requestTimeout: Int = DEFAULT_TIMEOUT_MS) {
    /**
     * A negative timeout becomes 0, so the wait ends after its first 100 ms sleep.
     */
    val timeoutMillis: Long = if (requestTimeout < 0) 0 else requestTimeout.toLong()
    @Volatile var cancelled: Boolean = false

    /**
     * Request permission for the given [UsbDevice] and wait for the user to grant or refuse access.
     *
     * This method blocks the calling thread until permission is granted/refused,
     * the request is cancelled or [timeoutMillis] expires.
     *
     */
    fun requestDevicePermission(device: UsbDevice) : Boolean {
        return awaitPermission(device)
    }

    /**
     * Check if a given USB device permission is granted already
     *
     * @param device either [UsbDevice] or [UsbAccessory]
     */
    fun hasPermission(device: Any): Boolean {
        // Without a UsbManager, permission is reported as not granted.
        val usbManager = context.getSystemService(Context.USB_SERVICE).let {
            if (it is UsbManager) it else return false
        }
        return when (device) {
            is UsbDevice -> usbManager.hasPermission(device)
            is UsbAccessory -> usbManager.hasPermission(device)
            else -> false
        }
    }

    /**
     * Internal implementation for requesting USB permissions for a device.
     *
     * @param device either [UsbDevice] or [UsbAccessory]
     */
    internal fun awaitPermission(device: Any): Boolean {
        // The flag is cleared at the start of every request, so a cancel() made before this call
        // has no effect.
        cancelled = false

        if (!hasPermission(device)) {
            val deviceKey = deviceKey(device)
            var receiverDuplicated = false
            // Send no new request while one is pending for the same device key
            // or one was sent within the last PERMISSION_TIMEOUT_MS
            synchronized(pendingReceivers) {
                var permissionIntent = PendingIntent.getBroadcast(context, 0, Intent(PERMISSION_ACTION), PendingIntent.FLAG_IMMUTABLE)
                if (pendingReceivers[deviceKey] == null) {
                    // lastRequestTime is shared by all devices and instances, so a request for any
                    // device within the last 3000 ms blocks a new one. This call then skips the
                    // wait and returns the current permission state.
                    if (PERMISSION_TIMEOUT_MS < System.currentTimeMillis() - lastRequestTime) {
                        lastRequestTime = System.currentTimeMillis()
                        sendPermissionRequest(device, permissionIntent)
                    } else {
                        receiverDuplicated = true
                    }
                } else {
                    // A pending entry older than PERMISSION_TIMEOUT_MS unregisters every receiver
                    // and clears the map, but this call still does not wait.
                    if (PERMISSION_TIMEOUT_MS < (System.currentTimeMillis() - lastRequestTime)) {
                        lastRequestTime = 0
                        pendingReceivers.values.forEach { receiver ->
                            context.unregisterReceiver(receiver)
                        }
                        pendingReceivers.clear()
                    }

                    // Setting this skips the wait loop below.
                    receiverDuplicated = true
                }
            }

            val startTime: Long = System.currentTimeMillis()
            // Polls every 100 ms until permission is granted, the request is cancelled or
            // timeoutMillis passes.
            while (!hasPermission(device) && !receiverDuplicated) {
                try {
                    Thread.sleep(100)
                } catch (ignored: InterruptedException) {
                    // An interrupt ends the wait in the same way as cancel(), and stays set for the
                    // caller.
                    Thread.currentThread().interrupt()
                    cancelled = true
                }
                if (cancelled || hasPermission(device) || timeoutMillis < System.currentTimeMillis() - startTime) {
                    val granted = hasPermission(device)
                    if (granted) {
                        // After a grant the shared throttle is cleared, so the next request can be
                        // sent at once.
                        lastRequestTime = 0
                    }
                    synchronized(pendingReceivers) {
                        pendingReceivers.remove(deviceKey)
                    }
                    break
                }
            }
        }

        return hasPermission(device)
    }

    /**
     * Request permission for the given [UsbAccessory] and wait for the user to grant or refuse access.
     *
     * This method blocks the calling thread until permission is granted/refused,
     * the request is cancelled or [timeoutMillis] expires.
     *
     */
    fun requestAccessoryPermission(accessory: UsbAccessory) : Boolean {
        return awaitPermission(accessory)
    }

    /**
     * Any other type gives an empty key.
     */
    private fun deviceKey(device: Any): String {
        return when (device) {
            is UsbDevice -> device.deviceName
            is UsbAccessory -> device.model
            else -> ""
        }
    }

    private fun sendPermissionRequest(device: Any, permissionIntent: PendingIntent) {
        context.getSystemService(Context.USB_SERVICE).let {
            // If the service is not a UsbManager, no request is sent.
            if (it is UsbManager) {
                when (device) {
                    is UsbDevice -> it.requestPermission(device, permissionIntent)
                    is UsbAccessory -> it.requestPermission(device, permissionIntent)
                }
            }
        }
    }

    /**
     * Cancel the outstanding permission request.
     *
     */
    fun cancel() {
        cancelled = true
    }

    companion object {
        const val  PERMISSION_ACTION = "com.starmicronics.stario10.USB_PERMISSION"
        // Default USB permission request timeout
        const val DEFAULT_TIMEOUT_MS = 5000
        const val PERMISSION_TIMEOUT_MS = 3000

        /**
         * Shared by every instance and only read or changed inside awaitPermission.
         */
        private var lastRequestTime: Long = 0

        // Registered receivers by device key
        private val pendingReceivers = HashMap<String, BroadcastReceiver>()
    }
}
