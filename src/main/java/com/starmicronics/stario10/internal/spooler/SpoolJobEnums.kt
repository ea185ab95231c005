/*
 * Maps integer codes reported for spool jobs to SpoolJobReceivedInterface and SpoolJobState values
 * through fixed when tables.
 */
package com.starmicronics.stario10.internal.spooler

import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.SpoolJobState

/** Converts raw values to SpoolJob enums. */
class SpoolJobEnums {
    /**
     * The functions live in the companion object, so they are called on the class without an
     * instance.
     */
    companion object {
        /**
         * Interface on which the spool job was received.
         */
        fun toReceivedInterface(value: Int): SpoolJobReceivedInterface {
            // Codes 5 to 9 have no entry; they, negatives and anything above 12 fall to Unknown,
            // so 7 gives Unknown.
            return when (value) {
                0 -> SpoolJobReceivedInterface.UsbPrinterClass
                1 -> SpoolJobReceivedInterface.UsbAOA
                2 -> SpoolJobReceivedInterface.UsbiAP
                3 -> SpoolJobReceivedInterface.Bluetooth
                4 -> SpoolJobReceivedInterface.Lan
                10 -> SpoolJobReceivedInterface.CloudPRNT
                11 -> SpoolJobReceivedInterface.WebPRNT
                12 -> SpoolJobReceivedInterface.SMCS
                else -> SpoolJobReceivedInterface.Unknown
            }
        }

        /**
         * State of the Spool Job.
         */
        fun toJobState(value: Int): SpoolJobState {
            // Both 0 and any code outside 1 to 9 give SpoolJobState.Unknown, so callers cannot
            // tell an explicit unknown from an unmapped value.
            return when (value) {
                0 -> SpoolJobState.Unknown
                1 -> SpoolJobState.Accepted
                2 -> SpoolJobState.PrintFailedByTimeoutBeforePrinting
                3 -> SpoolJobState.Printing
                4 -> SpoolJobState.WaitingPaperTaken
                5 -> SpoolJobState.WaitingPrinterReady
                6 -> SpoolJobState.PrintSucceeded
                7 -> SpoolJobState.PrintFailedByPrinterError
                8 -> SpoolJobState.PrintFailedByTimeout
                9 -> SpoolJobState.PrintFailedByPowerOff
                else -> SpoolJobState.Unknown
            }
        }
    }
}
