/*
 * Bluetooth LE raw port that talks through the AT service's GATT characteristics.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context

internal class ATServiceRawPort(identifier: String, context: Context) :
    BluetoothLeRawPort(RawPortType.ATService, identifier, context)
