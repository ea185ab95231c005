/*
 * Constants name a spool job's state, from acceptance to success or each failure cause.
 */
package com.starmicronics.stario10

enum class SpoolJobState {
    Unknown,
    Accepted,
    Printing,
    WaitingPaperTaken,
    WaitingPrinterReady,
    PrintSucceeded,
    PrintFailedByTimeout,
    PrintFailedByTimeoutBeforePrinting,
    PrintFailedByPowerOff,
    PrintFailedByPrinterError
}
