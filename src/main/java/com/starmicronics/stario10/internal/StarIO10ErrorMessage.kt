/*
 * Catalogues the library's error texts, each tied to a numeric code that serves as the lookup key
 * when ExceptionFactory resolves an errorMessageId into a message. Codes are grouped by thousands,
 * as the section comments show. findMessage maps any unlisted code to the UnknownError text.
 * unexpectedStateMessage builds a separate diagnostic string that names the caller's class, method
 * and line.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.internal.util.CallerFinder

@Suppress(
    "SpellCheckingInspection",
    "unused",
    "UNUSED_PARAMETER"
)
/**
 * errorCode must stay unique across entries: findMessage returns the first declared match, so a
 * duplicate code would hide the text of the later entry.
 */
internal enum class StarIO10ErrorMessage(
    internal val errorCode: Int,
    internal val message: String
) {
    /**
     * Code 0 also supplies the fallback text for every unknown id in findMessage.
     */
    UnknownError(0, "Unknown error."),
    LoadLibraryFailed(1, "Load library failed."),
    NotSupportedModel(2, "Not supported model."),
    InvalidIdentifier(3, "Invalid identifier."),
    AlreadyStarted(4, "Already started."),
    SpecifiedArgumentValueIsOutOfSpecification(5, "Specified argument value is out of specification."),

    DeviceHasError(1000, "Device has error."),
    PrinterIsHoldingPaper(1001, "Printer is holding paper."),
    PrintTimedOut(1002, "Print timed out."),

    DeviceNotFound(1003, "Device not found."),
    /**
     * Multi-line texts are joined with +, so each fragment ends with a space to keep the words
     * apart.
     */
    DeviceNotFoundCallClose(1004, "Device not found. " +
            "Connect the USB cable or turn on the device " +
            "(if the StarPrinter instance has been opened, call the closeAsync method first), " +
            "and try again."),
    AlreadyOpened(1005, "Already Opened."),
    OpenFailed(1006, "Open failed."),
    /**
     * PortRegistry.openPort uses this text when a matching device is already registered as open.
     */
    TheDeviceIsInUseByAnotherProcess(1007, "The device is in use by another process."),
    TheDeviceIsInUseByAnotherHost(1008, "The device is in use by another host."),

    BadResponseFromDevice(1009, "Bad response from device."),
    RequestTimedOut(1010, "Request timed out."),

    NotOpened(1011, "Not opened."),
    InitializeFailed(1012, "Initialize failed."),
    WriteFailed(1013, "Write failed."),
    ReadFailed(1014, "Read failed."),
    CloseFailed(1015, "Close failed."),
    DeviceIoControlFailed(1016, "Device IO Control failed."),

    MethodNotAvailableDuringMonitoringPrinter(1017, "Method not available during monitoring printer."),

    /* Platform */
    BluetoothUnavailable(2000, "Bluetooth unavailable."),
    NetworkUnavailable(2001, "Network unavailable."),
    UsbUnavailable(2002, "USB unavailable."),
    InterfaceIsNotSpecified(2003, "Interface is not specified."),
    NotSupportedInterface(2004, "Not supported interface."),
    BluetoothLeDeviceIsNotPaired(2005, "Bluetooth LE device is not paired. " +
            "Please complete the pairing process before trying again."),
    LocalNetworkAccessIsNotPermitted(2006, "Local network access is not permitted."),

    /* Spooler */
    SpoolerIsDisabled(3000, "Spooler is disabled."),
    SpoolerBufferIsNotEnough(3001, "Spooler buffer is not enough."),
    JobIdNotExist(3002, "Specified JobID does not exist."),

    /* Password */
    InvalidPassword(4000, "Invalid password."),
    NeedToChangePassword(4001, "Need to change password."),

    /* Json */
    JsonFormatError(5000, "JSON format error."),

    /* Star Configuration */
    StarConfigFormatError(6000, "Star Configuration format error."),
    StarConfigParameterError(6001, "Star Configuration parameter error."),
    StarConfigSpecifiedFileError(6002, "Star Configuration specified file error."),

    /* Template print */
    TemplatePrintInvalidJsonFormat(7000, "Field data is Invalid JSON format."),
    TemplatePrintInvalidNumberFormatSpecifier(7001, "Number format specifier is out of specification."),
    TemplatePrintDifferentArrayReplacingSpecifier(7002, "There are replacing specifiers that indicate different array field data."),
    TemplatePrintNonAsciiReplacingSpecifier(7003, "Replacing specifier contains Non-ASCII character."),

    /* Cloud services */
    CouldNotConnectToServer(8000, "Could not connect to the Star Micronics cloud server."),
    ServerUrlError(8001, "The requested url may be incorrect."),
    ServerRequestParameterError(8002, "The requested parameters may be incorrect."),
    /**
     * The semicolon after the last constant is required before the companion object in an enum
     * body.
     */
    ServerAuthenticationError(8003, "Server authentication error.");

    companion object ErrorMessageLookup {
        /**
         * Linear search over values(): findMessage(1007) returns "The device is in use by another
         * process.", while findMessage(9999) or any negative id returns "Unknown error.".
         */
        internal fun findMessage(messageId: Int): String {
            val message = values()
                .firstOrNull { message -> message.errorCode == messageId }
            return message?.message ?: UnknownError.message
        }

        internal fun unexpectedStateMessage(): String {
            val className = StarIO10ErrorMessage::class.java.name
            // findCallerFrame may return null, so the class name, method name and line number
            // below each fall back independently.
            val stackObj = CallerFinder.findCallerFrame(className)
            val stackClassName = stackObj?.className ?: "Unknown"
            val stackMethodName = stackObj?.methodName ?: "Unknown"
            val lineNumber = stackObj?.lineNumber ?: 0
            return "Unexpected state at line $lineNumber of $stackClassName#$stackMethodName."
        }
    }
}
