/*
 * Finds Star printers attached to the Android device as USB host devices and turns each one into a
 * StarPrinter. listDevices keeps devices with the Star vendor ID that have a printer, HID or
 * CDC-data interface. discover polls that list until its timer expires and hands each device to
 * createPrinter. getDeviceIdentifier reads the serial number, waiting first for permission on
 * Android 10 and later. findDevice uses the same list and identifier logic to match a device by
 * name or serial.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.extension.starSerialNumber
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.printerspec.specForProductName
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.UsbPermissionRequester
import kotlinx.coroutines.delay

internal class UsbDeviceDiscoverer internal constructor(context: Context) :
    BaseDeviceDiscoveryManager(context) {

    companion object {
        const val STAR_VENDOR_ID = 1305

        /**
         * Filters every device the UsbManager reports. One interface of a matching class is
         * enough, even if the device has other interfaces. Devices from other vendors are excluded
         * even if their interface class matches.
         */
        internal fun listDevices(context: Context): List<UsbDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            return usbManager.deviceList.values
                .filter { device ->
                    // Devices for which ZERO interfaceCount is returned are discarded.
                    device != null && device.interfaceCount != 0 && device.vendorId == STAR_VENDOR_ID && (0 until device.interfaceCount).any { index ->
                        val usbInterface = device.getInterface(index)
                        usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER || usbInterface.interfaceClass == UsbConstants.USB_CLASS_HID || usbInterface.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA
                    }
                }
        }

        /**
         * Returns the first listed device that matches, or null. If isFirstFoundDeviceIdentifier
         * accepts the identifier, the first device matches at once. Otherwise the identifier must
         * equal the device's system path name or its serial identifier. The serial lookup runs for
         * each candidate and may wait for permission.
         */
        internal fun findDevice(identifier: String, context: Context): UsbDevice? {
            val devices = listDevices(context)
            return devices.firstOrNull {
                val deviceName: String = it.deviceName
                val serialIdentifier = getDeviceIdentifier(it, context)
                BaseDeviceDiscoveryManager.isFirstFoundDeviceIdentifier(identifier) ||
                        identifier == deviceName ||
                        serialIdentifier?.let { sn -> identifier == sn } ?: false
            }
        }

        /**
         * From Android 10 (API 29) on, the platform requires USB permission before a device's
         * serial number can be read. For that reason the code waits for permission before reading
         * starSerialNumber on those versions. Earlier versions read it directly.
         */
        internal fun getDeviceIdentifier(device: UsbDevice, context: Context): String? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                UsbPermissionRequester(context).awaitPermission(device)
                device.starSerialNumber
            } else {
                device.starSerialNumber
            }
        }
    }

    /**
     * Polls every 10 ms until the timer expires, always running at least one pass. Each pass
     * reports every listed device again, so duplicates reach the callback. Exceptions from
     * createPrinter or the callback are swallowed per device, so one failing device does not stop
     * the scan.
     */
    override suspend fun discover(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: DeadlineTimer) {
        while (true) {
            listDevices(context).forEach {
                try {
                    callback.onPrinterFound(createPrinter(it))
                } catch (_: Exception) {
                }
            }

            if (cancellationToken.expired) break

            delay(10)
        }

        callback.onDiscoveryFinished()
    }

    override fun checkAvailability() {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val exception = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.message,
                StarIO10ErrorCode.UsbUnavailable
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    private fun createPrinter(device: UsbDevice): StarPrinter {
        val connectionSettings = StarConnectionSettings(InterfaceType.Usb)
        val printerInformation = StarPrinterInformation()
        printerInformation.usbDeviceInformation = UsbDeviceInformation(device)

        // A serial, if one can be read, becomes the identifier and is stored as the USB serial
        // number. Otherwise the system device path name is used, which findDevice also accepts.
        getDeviceIdentifier(device, context)?.let {
            connectionSettings.identifier = it
            printerInformation.connectionIdentifier.setUsbSerialNumber(it)
        } ?: run {
            connectionSettings.identifier = device.deviceName
        }

        // A null product name is passed as an empty string. The product ID is passed along with
        // it, so the profile lookup has both the name and the ID to go on.
        val spec = PrinterProfile.specForProductName(device.productName ?: "", device.productId)
        printerInformation.modelDetectionInformation = spec
        printerInformation.model = spec.model
        printerInformation.emulation = getEmulation(printerInformation.model)

        return StarPrinter(printerInformation, connectionSettings, context)
    }
}
