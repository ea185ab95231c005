/*
 * Checks StarIO10Logger end to end against a StandInPrinter over Bluetooth, and tests the Logger
 * format helpers on their own. The first test opens the printer, starts logging, prints one job
 * and reads every log file. It then stops logging, prints and closes again, and requires the log
 * text to be unchanged, so only calls made between start and stop are recorded. The files are read
 * in name order and joined, so a log that spans two files still compares as one text.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.AppStorage
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import online.melvenix.stubs.StandInPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StarIO10LoggerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun startWritesHeaderAndLinesOfLibraryCallsUntilStop() {
        // Log files sit in a logs folder under the library's storage directory; logText joins
        // their contents in name order.
        val logs = File(AppStorage.getStorageDirectory(context), "logs")
        fun logText() = logs.listFiles().orEmpty().sortedBy { it.name }.joinToString("") { it.readText() }
        val standIn = StandInPrinter.bluetooth(context, "00:11:62:00:00:01", "mPOP-0001")
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), context)
        val commands = StarXpandCommandBuilder().addDocument(
            DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Logged\n").actionCut(CutType.Partial))
        ).getCommands()
        val logger = StarIO10Logger.getInstance(context)
        try {
            runBlocking {
                withTimeout(30000) { printer.openAsync().await() }
                assertEquals("nothing before start", "", logText())

                logger.start()
                withTimeout(30000) { printer.printAsync(commands).await() }
                val text = logText()
                // The header once, at the top of each file (a second file only if the day changed meanwhile).
                val files = logs.listFiles().orEmpty()
                assertTrue(text, files.isNotEmpty() && files.all { it.readText().startsWith("- OS: ${android.os.Build.VERSION.SDK_INT}\n") })
                // The app line appears once per file, so its count must equal the number of files.
                assertEquals(text, files.size, Regex("- App: online.melvenix.nativeepos\n").findAll(text).count())
                assertTrue(text, text.contains("StarIO10 Version: 1.13.0"))
                // Each call line starts with a millisecond timestamp, then the thread id, a
                // bracketed number that may be negative, and Class#method.
                val line = Regex("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Thread: \\d+, \\[-?\\d+] \\S+#\\S+ ")
                assertTrue(text, line.containsMatchIn(text))
                assertTrue(text, text.contains("StarPrinter#printAsync Parameter - ") && text.contains(commands))
                // The job bytes (text from the encoder stand-in) go out through the port's write log line.
                assertTrue(text, text.contains("Write - " + Logger.formatBytes("Logged\n".toByteArray())))
                // Only the bytes that came in: whole 13-byte status replies from the stand-in, each starting 2b.
                val received = Regex("Received - ([0-9a-f]*)\n").findAll(text).map { it.groupValues[1] }.toList()
                // Two hex characters per byte make each 13-byte reply 26 characters long, which is
                // why the length check uses modulo 26 and the text is split into 26-character
                // chunks.
                assertTrue(text, received.isNotEmpty() && received.all { it.length % 26 == 0 && it.chunked(26).all { s -> s.startsWith("2b") } })

                logger.stop()
                withTimeout(30000) { printer.printAsync(commands).await() }
                withTimeout(30000) { printer.closeAsync().await() }
                // Printing and closing after stop must add nothing, so the text still equals what
                // was captured before stop.
                assertEquals(text, logText())
            }
        } finally {
            // Stop runs again in finally, so a failed assertion cannot leave the shared logger
            // instance running.
            logger.stop()
            standIn.close()
        }
    }

    @Test
    fun loggerFormatsParametersErrorsAndBytes() {
        // With no parameters the result is an empty string, without even the Parameter prefix.
        assertEquals("", Logger.formatParameters())
        // Values are joined with commas. A single byte or a byte array prints as upper-case
        // two-digit hex, a map as [key : value], and null as null.
        assertEquals("Parameter - a, 7, null, [1, 2], 0A, [k : v], [FF, 00]",
            Logger.formatParameters("a", 7, null, intArrayOf(1, 2), 0x0A.toByte(), mapOf("k" to "v"), byteArrayOf(-1, 0)))
        // A value whose toString throws is written as "Unknown" instead of breaking the line.
        val broken = object { override fun toString(): String = throw IllegalStateException() }
        assertEquals("Parameter - x, Unknown", Logger.formatParameters("x", broken))
        assertEquals("Error - " + StarIO10NotFoundException("Device not found.").toString(),
            Logger.formatError(StarIO10NotFoundException("Device not found.")))
        // Write and Received print bytes as lower-case hex with no separators: 0x0A, -1, 0x1B
        // gives 0aff1b, and an empty array leaves only the prefix.
        assertEquals("Write - 0aff1b", Logger.formatWrite(byteArrayOf(0x0A, -1, 0x1B)))
        assertEquals("Received - ", Logger.formatReceived(byteArrayOf()))
    }
}
