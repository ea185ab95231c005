/*
 * Contract a printer session offers: a raw port, a timeout-bounded detect step, and nullable
 * detection information and emulation.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.Port

internal interface PrinterSession {
    val printerInformation: ModelDetectionInformation?

    fun detect(timeout: Int)

    val rawPort: Port

    val emulation: StarPrinterEmulation?
}
