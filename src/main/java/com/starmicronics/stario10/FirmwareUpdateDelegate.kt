package com.starmicronics.stario10

/**
 * A delegate class for handling firmware update events.
 */
abstract class FirmwareUpdateDelegate {
    /**
     * Called to notify the progress of the firmware update by step.
     * @param step The current step of the firmware update process.
     */
    open fun onFirmwareUpdateProgress(step: FirmwareUpdateStep) {

    }

    /**
     * Called when the transmission of the firmware data has completed.
     */
    open fun onFirmwareUpdateTransmitComplete() {

    }

    /**
     * Notify an error during an update process by calling the callback.
     * @param e Occurred [StarIO10Exception]
     */
    open fun onFirmwareUpdateError(e: StarIO10Exception) {

    }

}
