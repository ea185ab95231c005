/*
 * Holds what is known about one printer: its model and emulation, a connection identifier, and
 * nullable records for LAN, Bluetooth, Bluetooth LE, USB device, USB accessory and model
 * detection, all set only inside the module. The public detail property builds a new
 * StarPrinterInformationDetail on every read by copying chosen fields out of those records. The
 * reserved property instead flattens whole records into one map through PacketUtils.toFieldMap and
 * logs a warning on every read. toString reads both properties, so each call rebuilds both and
 * logs that warning.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifier
import com.starmicronics.stario10.internal.printerinformation.BluetoothInformation
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.internal.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.internal.util.PacketUtils

class StarPrinterInformation {
    var model: StarPrinterModel = StarPrinterModel.Unknown
        internal set

    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
        internal set

    internal var connectionIdentifier: ConnectionIdentifier = ConnectionIdentifier()

    internal var nicInformation: NicInformation? = null

    internal var bluetoothInformation: BluetoothInformation? = null

    internal var bluetoothLEInformation: BluetoothLEInformation? = null

    internal var usbDeviceInformation: UsbDeviceInformation? = null

    internal var usbAccessoryInformation: UsbAccessoryInformation? = null

    internal var modelDetectionInformation: ModelDetectionInformation? = null

    /**
     * Each read returns a fresh object, so a value taken earlier does not change when the records
     * change later.
     */
    val detail: StarPrinterInformationDetail
        get() {
            val information = StarPrinterInformationDetail()

            information.lan.ipAddress = nicInformation?.ipAddress
            information.lan.macAddress = nicInformation?.macAddress
            information.lan.uniqueId = nicInformation?.uniqueId
            // The Bluetooth address comes from the connection identifier, while the device name
            // comes from the Bluetooth record.
            information.bluetooth.address = connectionIdentifier.getBluetoothAddress()
            information.bluetooth.deviceName = bluetoothInformation?.device?.name
            information.bluetoothLE.rssi = bluetoothLEInformation?.rssi
            information.bluetoothLE.address = bluetoothLEInformation?.address
            information.bluetoothLE.deviceName = bluetoothLEInformation?.deviceName
            // The USB device name wins when a device is present; otherwise the accessory model is
            // used, and it is null when neither is set.
            information.usb.portName = if (usbDeviceInformation?.device != null) {
                usbDeviceInformation?.device?.deviceName
            } else {
                usbAccessoryInformation?.accessory?.model
            }
            information.usb.usbSerialNumber = connectionIdentifier.getUsbSerialNumber()

            return information
        }

    val reserved: Map<String, Any?>
        get() {
            Log.w("StarPrinterInformation", "Reserved parameter.")

            val reservedData = mutableMapOf<String, Any?>()

            // The connection identifier goes in first, so any later record with a same-named field
            // overwrites its entry.
            reservedData.putAll(PacketUtils.toFieldMap(connectionIdentifier))

            nicInformation?.let {
                reservedData.putAll(PacketUtils.toFieldMap(it))
            }
            bluetoothInformation?.let {
                reservedData.putAll(PacketUtils.toFieldMap(it))
            }
            bluetoothLEInformation?.let {
                reservedData.putAll(PacketUtils.toFieldMap(it))
            }
            usbDeviceInformation?.let {
                reservedData.putAll(PacketUtils.toFieldMap(it))
            }
            usbAccessoryInformation?.let {
                reservedData.putAll(PacketUtils.toFieldMap(it))
            }
            // Only the two flags are copied from model detection, under fixed key names, rather
            // than all of its fields.
            modelDetectionInformation?.let {
                reservedData["isModelEstimated"] = it.isEstimated
                reservedData["isFallbackModel"] = it.isFallback
            }

            return reservedData
        }

    override fun toString(): String {
        return "model : $model, emulation : $emulation, detail: [ $detail ] reserved : [ $reserved ]"
    }
}
