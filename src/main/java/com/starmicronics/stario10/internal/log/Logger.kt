/*
 * Builds SourceLogger instances tagged with the code that called into the logger, and formats
 * payloads into prefixed log strings. Byte arrays become hex; other values go through
 * PacketUtils.valueToString.
 */
package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.util.CallerFinder
import com.starmicronics.stario10.internal.util.PacketUtils

internal class Logger {
    companion object {
        // Tags the logger with the first stack frame outside this class
        fun createLogger(sender: Any): SourceLogger {
            // The string literal is used only if the class has no qualified name, so frames from
            // this class are still skipped.
            val callerFrame = CallerFinder.findCallerFrame(Logger::class.qualifiedName ?: "com.starmicronics.stario10.internal.log.Logger")
            val className = callerFrame?.className ?: "Unknown"
            val methodName = callerFrame?.methodName ?: "Unknown"
            val lineNumber = callerFrame?.lineNumber ?: 0
            return SourceLogger(sender, className, methodName, lineNumber)
        }

        fun formatWrite(data: ByteArray): String {
            return "Write - ${formatBytes(data)}"
        }

        fun formatBytes(data: ByteArray): String {
            // Each byte becomes two lowercase hex digits with no separator, so bytes 0x1b and 0xff
            // give "1bff".
            return data.joinToString("") { "%02x".format(it) }
        }

        fun formatString(str: String): String {
            return "String - $str"
        }

        fun formatParameters(vararg args: Any?): String {
            var strings: MutableList<String> = mutableListOf()
            for (arg in args) {
                strings.add(PacketUtils.valueToString(arg))
            }

            // With no arguments the result is an empty string rather than a bare "Parameter - "
            // prefix.
            return if (strings.isEmpty()) {
                ""
            } else {
                "Parameter - ${strings.joinToString(", ")}"
            }
        }

        fun formatError(e: Exception): String {
            return "Error - ${PacketUtils.valueToString(e)}"
        }

        fun formatReceived(data: ByteArray): String {
            return "Received - ${formatBytes(data)}"
        }

        fun formatStatus(status: StarPrinterStatus): String {
            return "Status - ${PacketUtils.valueToString(status)}"
        }
    }
}
