/*
 * Discovers Bluetooth LE printers by running a BleDeviceScanner and turning each scan result into
 * a StarPrinter. Results with no model name or address are skipped. Only printers whose BLE
 * information reports capPrintService as true are passed to the base class's callback. The
 * scanner's finish event is forwarded unchanged.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.printerspec.specForPeripheralName
import com.starmicronics.stario10.internal.starbledevicediscoverymanager.BleDeviceScanner
import com.starmicronics.stario10.internal.util.DeadlineTimer

internal class BleDeviceDiscoveryManager(context: Context) : BaseDeviceDiscoveryManager(context) {
    private val bleScanner = BleDeviceScanner(context)

    override fun checkAvailability() {
        bleScanner.checkBluetoothReady()
    }

    override suspend fun discover(
        callback: StarDeviceDiscoveryManager.Callback,
        cancellationToken: DeadlineTimer
    ) {
        return this.bleScanner.scanForDevices(
            object : BleDeviceScanner.ScanListener {
                override fun onDeviceFound(bleInfo: BluetoothLEInformation) {
                    val printer = toStarPrinter(bleInfo)
                    // The safe calls make a null printer or missing BLE information count as
                    // false, so such results are never reported.
                    if (printer?.information?.bluetoothLEInformation?.capPrintService == true) {
                        callback.onPrinterFound(printer)
                    }
                }

                override fun onDiscoveryFinished() {
                    callback.onDiscoveryFinished()
                }
            },
            cancellationToken
        )
    }

    /**
     * Model and emulation are looked up from the advertised model name through PrinterProfile. The
     * device address becomes the connection identifier, which the base class compares to spot
     * repeats.
     */
    private fun toStarPrinter(bleInfo: BluetoothLEInformation): StarPrinter? {
        val modelLabel = bleInfo.modelName ?: return null
        val address = bleInfo.address ?: return null
        val modelSpec = PrinterProfile.specForPeripheralName(modelLabel)
        val information = StarPrinterInformation().apply {
            bluetoothLEInformation = bleInfo
            modelDetectionInformation = modelSpec
            model = modelSpec.model
            emulation = getEmulation(model)
        }
        val connectionSettings = StarConnectionSettings(InterfaceType.BluetoothLE, address)
        return StarPrinter(information, connectionSettings, context)
    }
}
