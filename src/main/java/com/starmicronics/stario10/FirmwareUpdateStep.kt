/*
 * Two constants name the phase a firmware update is in.
 */
package com.starmicronics.stario10

enum class FirmwareUpdateStep {
    Downloading,
    Transmitting
}
