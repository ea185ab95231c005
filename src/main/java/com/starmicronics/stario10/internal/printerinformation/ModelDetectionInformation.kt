/*
 * Pairs a printer model with two mutable flags, isEstimated and isFallback, both false unless set.
 */
package com.starmicronics.stario10.internal.printerinformation

import com.starmicronics.stario10.StarPrinterModel

data class ModelDetectionInformation(
    var model: StarPrinterModel,
    var isEstimated: Boolean = false,
    var isFallback: Boolean = false
)
