/*
 * Enumerates the two kinds of raw port service.
 */
package com.starmicronics.stario10.internal.rawport

/**
 * @suppress
 */
internal enum class RawPortType {
    ATService,
    PrintService
}
