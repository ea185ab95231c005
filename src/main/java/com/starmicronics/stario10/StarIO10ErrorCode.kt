/*
 * Maps library error conditions to integer codes grouped by thousands. Device errors are in the
 * 1000s, host interfaces in the 2000s, spooler in the 3000s and passwords in the 4000s, continuing
 * up to server errors in the 8000s. None is 0.
 */
package com.starmicronics.stario10

enum class StarIO10ErrorCode(val value: Int) {
    None(0),

    DeviceHasError(1000),
    PrinterHoldingPaper(1001),
    PrintingTimeout(1002),

    BluetoothUnavailable(2000),
    NetworkUnavailable(2001),
    UsbUnavailable(2002),
    BluetoothLeDeviceIsNotPaired(2003),

    SpoolerIsDisabled(3000),
    SpoolerBufferIsNotEnough(3001),
    SpoolerJobIdNotExists(3002),

    InvalidPassword(4000),
    NeedToChangePassword(4001),

    JsonFormatError(5000),

    StarConfigurationFormatError(6000),
    StarConfigurationParameterError(6001),
    StarConfigurationSpecifiedFileError(6002),

    InvalidTemplate(7000),

    CouldNotConnectToServer(8000),
    ServerUrlError(8001),
    ServerRequestParameterError(8002),
    ServerAuthenticationError(8003);

    companion object {
        /**
         * Linear search over values(). An unknown integer such as 9999 falls back to None instead
         * of throwing.
         */
        fun getStarIO10ErrorCode(errorCode: Int): StarIO10ErrorCode {
            return values().find {
                it.value == errorCode
            } ?: None
        }
    }
}
