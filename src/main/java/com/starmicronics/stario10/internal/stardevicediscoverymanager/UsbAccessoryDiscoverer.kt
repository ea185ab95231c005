/*
 * Finds Star printers that the Android device hosts as USB accessories and turns each one into a
 * StarPrinter. Each pass of discover calls listAccessories, which keeps only accessories whose
 * manufacturer is one of the two Star strings and for which a permission request succeeds.
 * createPrinter then builds connection settings and printer information for each one.
 * findAccessory and getSerialIdentifier use the same filtered list and serial parsing, so a
 * printer found in discovery can later be matched by its identifier.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.printerspec.specForProductName
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.UsbPermissionRequester
import kotlinx.coroutines.delay

internal class UsbAccessoryDiscoverer internal constructor(context: Context) :
    BaseDeviceDiscoveryManager(context) {

    companion object {
        const val STAR_MANUFACTURER = "STAR"
        const val STAR_MICRONICS_MANUFACTURER = "Star Micronics"

        const val PRINTER_SERIAL_PREFIX = "PrSrN="
        const val USB_SERIAL_PREFIX = "UsSrN="

        /**
         * Returns an empty list when the UsbManager has no accessory list. Otherwise it checks the
         * manufacturer first, so permission is requested only for accessories that pass that
         * check.
         */
        internal fun listAccessories(context: Context): List<UsbAccessory> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            usbManager.accessoryList?.let {
                return it.filter {
                    it.manufacturer == STAR_MANUFACTURER || it.manufacturer == STAR_MICRONICS_MANUFACTURER
                }
                    .filter {
                        // A new requester is built for each accessory. Accessories for which
                        // requestAccessoryPermission returns false are dropped from the result.
                        UsbPermissionRequester(context, UsbPermissionRequester.DEFAULT_TIMEOUT_MS)
                            .requestAccessoryPermission(it)
                    }
            } ?: run {
                return listOf()
            }
        }

        /**
         * Returns the first permitted accessory that matches, or null if none does. If
         * isFirstFoundDeviceIdentifier accepts the identifier, the first listed accessory matches,
         * whatever its model or serial. Otherwise the identifier must equal the model or the
         * prefixed serial.
         */
        internal fun findAccessory(identifier: String, context: Context): UsbAccessory? {
            val accessories = listAccessories(context)
            return accessories.firstOrNull {
                val model: String = it.model
                val serialIdentifier = getSerialIdentifier(it)
                BaseDeviceDiscoveryManager.isFirstFoundDeviceIdentifier(identifier) ||
                        identifier == model ||
                        serialIdentifier?.let { sn -> identifier == sn } ?: false
            }
        }

        /**
         * Only serials that start with USB_SERIAL_PREFIX count. For example, "UsSrN=ABC123" gives
         * "ABC123", while a serial without the prefix, or a null serial, gives null.
         */
        internal fun getSerialIdentifier(accessory: UsbAccessory): String? {
            return accessory.serial?.takeIf {
                it.startsWith(USB_SERIAL_PREFIX)
            }?.substring(USB_SERIAL_PREFIX.length)
        }
    }

    /**
     * Polls every 10 ms until the timer expires. At least one pass runs even if the timer has
     * already expired. Every pass reports every listed accessory again, so the callback can get
     * the same printer many times. An exception from one accessory is swallowed, so the other
     * accessories and later passes still go ahead.
     */
    override suspend fun discover(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: DeadlineTimer) {
        while (true) {
            listAccessories(context).forEach {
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
        // No scan state is held. The only effect is to throw, after logging, when the USB
        // service is unavailable.
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val exception = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.message,
                StarIO10ErrorCode.UsbUnavailable
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    private fun createPrinter(accessory: UsbAccessory): StarPrinter {
        val connectionSettings = StarConnectionSettings(InterfaceType.Usb)
        val printerInformation = StarPrinterInformation()
        printerInformation.usbAccessoryInformation = UsbAccessoryInformation(accessory)

        // The parsed serial is preferred as the identifier, so it matches what findAccessory
        // compares. Without a serial, the model name is used instead, and no USB serial number is
        // recorded.
        getSerialIdentifier(accessory)?.let {
            connectionSettings.identifier = it
            printerInformation.connectionIdentifier.setUsbSerialNumber(it)
        } ?: run {
            connectionSettings.identifier = accessory.model
        }

        // The model, and from it the emulation, are taken from the profile that matches the
        // accessory's model string.
        val spec = PrinterProfile.specForProductName(accessory.model)
        printerInformation.modelDetectionInformation = spec
        printerInformation.model = spec.model
        printerInformation.emulation = getEmulation(printerInformation.model)

        return StarPrinter(printerInformation, connectionSettings, context)
    }
}
