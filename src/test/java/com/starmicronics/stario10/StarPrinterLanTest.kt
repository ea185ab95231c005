package com.starmicronics.stario10

import android.app.Application
import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParser
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import online.melvenix.stubs.StandInPrinter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Issue 4 jobs through StarPrinter over LAN, against the stand-in printer at 10.9.0.1. Runs only inside the network
 * namespace test.sh makes (elsewhere the stand-in cannot bind 10.9.0.1 and the test fails at once).
 */
@RunWith(RobolectricTestRunner::class)
class StarPrinterLanTest {
    private lateinit var app: Application
    private lateinit var standIn: StandInPrinter
    /**
     * Every printer whose open succeeded, in order. Printers a test closes itself stay here, so
     * tearDown closes them a second time and relies on that close succeeding.
     */
    private val opened = mutableListOf<StarPrinter>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        standIn = StandInPrinter.lan(InetAddress.getByName("10.9.0.1"))
    }

    @After
    fun tearDown() {
        runBlocking { opened.forEach { it.closeAsync().await() } }
        standIn.close()
    }

    private fun printer() = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "10.9.0.1", false), app)

    /**
     * The printer is recorded only after openAsync completes, so a failing open adds nothing for
     * tearDown to close.
     */
    private fun open() = printer().also {
        runBlocking { it.openAsync().await() }
        opened += it
    }

    @Test
    fun openDetectsTheLanModelAndStatusFollowsTheStandIn() = runBlocking<Unit> {
        val printer = open()
        assertEquals(StarPrinterModel.mC_Print3, printer.information?.model)
        assertEquals(StarPrinterEmulation.StarPRNT, printer.information?.emulation)
        assertFalse(printer.getStatusAsync().await().hasError)

        // Status is fetched anew on each call, so the cover change shows in the very next
        // getStatusAsync with hasError and coverOpen both true.
        standIn.setCoverOpen(true)
        val status = printer.getStatusAsync().await()
        assertTrue(status.hasError && status.coverOpen)
    }

    @Test
    fun documentAndRawDataArriveFramedByThePrintFlow() = runBlocking<Unit> {
        val commands = StarXpandCommandBuilder().addDocument(
            DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Hello LAN\n"))
        ).getCommands()
        // These bytes bypass the command builder and are expected to arrive unchanged as the
        // second job.
        val raw = byteArrayOf(0x1B, 0x40, 0x17, 0x00, 0x42)
        val printer = open()
        printer.printAsync(commands).await()
        printer.printRawDataAsync(raw.toList()).await()

        // The expected first job is what the library's own parser encodes for the model and
        // emulation the open detected, so a different detection would change these bytes and fail
        // the comparison.
        val encoded = StarXpandCommandParser(StarPrinterEmulation.StarPRNT, StarPrinterModel.mC_Print3)
            .encodeCommand(commands, null).toByteArray()
        // Each print call makes exactly one job, kept in call order.
        assertEquals(2, standIn.jobs().size)
        assertArrayEquals(encoded, standIn.jobs()[0])
        assertArrayEquals(raw, standIn.jobs()[1])
    }

    @Test
    fun writeReachesTheStandInAndReadReturnsWhatItSent() = runBlocking<Unit> {
        val printer = open()
        // writeAsync sends bare bytes with no job framing; awaitReceived waits up to 5000 ms for
        // that exact sequence.
        printer.writeAsync(listOf(0x1B, 0x1D, 0x42, 0x31)).await()
        assertTrue(standIn.awaitReceived(byteArrayOf(0x1B, 0x1D, 0x42, 0x31), 5000))

        standIn.sendToHost(standIn.lanPayload(byteArrayOf(0x51, 0x52, 0x53)))
        var read = emptyList<Byte>()
        // A read may return fewer bytes than asked, or none, so the loop gathers for up to 200
        // tries 10 ms apart (about two seconds) and stops once three bytes are in.
        for (i in 0 until 200) {
            read = read + printer.readAsync(16).await()
            if (read.size >= 3) break
            Thread.sleep(10)
        }
        assertEquals(listOf<Byte>(0x51, 0x52, 0x53), read)
    }

    @Test
    fun unansweredStatusLeavesNoStatusConnectionOpen() = runBlocking<Unit> {
        val printer = open()
        // A 500 ms timeout makes the unanswered request fail quickly with
        // StarIO10CommunicationException.
        printer.getStatusTimeout = 500
        standIn.setStatusSilent(true)
        assertThrows(StarIO10CommunicationException::class.java) { runBlocking { printer.getStatusAsync().await() } }
        Thread.sleep(200)
        assertEquals(0, standIn.openStatusConnections())
    }

    @Test
    fun closeFreesThePortForANewOpen() = runBlocking<Unit> {
        val first = open()
        val second = printer()
        // While first holds the port, a second printer for the same address is refused; second is
        // not in opened yet because its open failed.
        assertThrows(StarIO10InUseException::class.java) { runBlocking { second.openAsync().await() } }

        first.closeAsync().await()
        second.openAsync().await()
        // Added only once its open succeeds, so tearDown closes it.
        opened += second
        assertFalse(second.getStatusAsync().await().hasError)
    }

    @Test
    fun deviceModelTheLibraryDoesNotKnowIsRefused() = runBlocking<Unit> {
        // The library maps this model string to no StarPrinterModel, so the open throws and
        // nothing is added to opened.
        standIn.setModel("XYZ99 (STR-001)")
        assertThrows(StarIO10UnsupportedModelException::class.java) { runBlocking { printer().openAsync().await() } }
    }
}
