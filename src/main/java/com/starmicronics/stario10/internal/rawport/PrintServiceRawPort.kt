/*
 * Bluetooth LE raw port that talks through the print service's GATT characteristics.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context

internal class PrintServiceRawPort(identifier: String, context: Context) :
    BluetoothLeRawPort(RawPortType.PrintService, identifier, context)
