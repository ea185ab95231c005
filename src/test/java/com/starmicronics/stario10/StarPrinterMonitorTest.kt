package com.starmicronics.stario10

import android.app.Application
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import online.melvenix.stubs.StandInPeripherals
import online.melvenix.stubs.StandInPrinter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Issue 7: status monitoring through the four delegates, over classic Bluetooth against the stand-in printer. It plays
 * an mC-Label3, a model whose profile has peripheral support, so the input device and display are monitored too.
 */
@RunWith(RobolectricTestRunner::class)
class StarPrinterMonitorTest {
    private lateinit var app: Application
    private lateinit var standIn: StandInPrinter
    private lateinit var peripherals: StandInPeripherals
    private lateinit var printer: StarPrinter
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The model string is set before the printer opens so the open detects this model and its
        // peripheral support.
        standIn = StandInPrinter.bluetooth(app, "00:11:62:00:00:01", "mPOP-0001").setModel("mC-Label3Ver1.0")
        peripherals = StandInPeripherals.plugInto(standIn)
        // The printer is only created here; each test opens it, some after setting delegates and
        // some before.
        printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), app)
    }

    @After
    fun tearDown() {
        runBlocking { printer.closeAsync().await() }
        standIn.close()
    }

    private fun open() = runBlocking { printer.openAsync().await() }

    /** Status requests (ESC ACK SOH) the stand-in has received, one per monitor poll. */
    private fun polls(): Int {
        // polls counts every start position from 0 to size minus 3 where the three request bytes
        // match, so received bytes 1B 06 01 1B 06 01 give 2; with fewer than three bytes the range
        // is empty and the count is 0.
        val sent = standIn.received()
        return (0..sent.size - 3).count { sent[it] == 0x1B.toByte() && sent[it + 1] == 0x06.toByte() && sent[it + 2] == 0x01.toByte() }
    }

    private fun await(what: String, done: () -> Boolean) {
        // The deadline is fixed at the first check, ten seconds on.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            // The failure message lists the events that did arrive, which shows where the sequence
            // stopped.
            assertTrue("timed out waiting for $what; events $events", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun awaitEvents(count: Int) = await("$count events") { events.size >= count }

    /** Lets the monitor poll twice more, so a change it reported again would show up. */
    private fun awaitTwoMorePolls() = polls().let { before -> await("two polls") { polls() >= before + 2 } }

    private fun record(event: String) {
        events += event
    }

    private fun printerDelegate() = object : PrinterDelegate() {
        override fun onReady() = record("ready")
        override fun onError() = record("error")
        override fun onPaperReady() = record("paperReady")
        override fun onPaperNearEmpty() = record("paperNearEmpty")
        override fun onPaperEmpty() = record("paperEmpty")
        override fun onCoverOpened() = record("coverOpened")
        override fun onCoverClosed() = record("coverClosed")
        override fun onCommunicationError(e: StarIO10Exception) = record("printer: communication error")
    }

    private fun drawerDelegate() = object : DrawerDelegate() {
        override fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) = record("signal $openCloseSignal")
        override fun onStatusChanged(statusDetail: StarPrinterStatusDetail) =
            record("drawer1 ${statusDetail.drawer1OpenCloseSignal}")
        override fun onCommunicationError(e: StarIO10Exception) = record("drawer: communication error")
    }

    private fun inputDeviceDelegate() = object : InputDeviceDelegate() {
        override fun onConnected() = record("input connected")
        override fun onDisconnected() = record("input disconnected")
        override fun onDataReceived(data: List<Byte>) = record("data " + String(data.toByteArray()))
        override fun onCommunicationError(e: StarIO10Exception) = record("input: communication error")
    }

    private fun displayDelegate() = object : DisplayDelegate() {
        override fun onConnected() = record("display connected")
        override fun onDisconnected() = record("display disconnected")
        override fun onCommunicationError(e: StarIO10Exception) = record("display: communication error")
    }

    @Test
    fun printerDelegateReportsEachChangeOnce() {
        open()
        printer.printerDelegate = printerDelegate()
        // Setting the delegate on an open printer reports the current state as three events, the
        // first three of the expected list.
        awaitEvents(3)
        standIn.setCoverOpen(true)
        // Opening the cover adds two events (error, coverOpened), and closing it adds two more
        // (ready, coverClosed), so the count goes 3, 5, 7.
        awaitEvents(5)
        standIn.setCoverOpen(false)
        awaitEvents(7)
        standIn.setPaperNearEnd(true)
        // Near end adds only paperNearEmpty, since the printer stays ready. Paper empty then adds
        // error and paperEmpty, bringing the total to 10.
        awaitEvents(8)
        standIn.setPaperEmpty(true)
        awaitEvents(10)
        // Without this wait a second report of the last change could arrive after the assertion;
        // with it, any repeat makes events longer than ten and the list check fails.
        awaitTwoMorePolls()
        assertEquals(
            listOf(
                "ready", "paperReady", "coverClosed",
                "error", "coverOpened",
                "ready", "coverClosed",
                "paperNearEmpty",
                "error", "paperEmpty",
            ),
            events,
        )
    }

    @Test
    fun drawerDelegateReportsOpenedAndClosed() {
        // Here the delegate is set before open, and the initial state still arrives as two events,
        // the signal and the status detail.
        printer.drawerDelegate = drawerDelegate()
        open()
        awaitEvents(2)
        // Each drawer change reports both the signal switch and the status detail, so the count
        // goes 2, 4, 6.
        standIn.setDrawerOpen(true)
        awaitEvents(4)
        standIn.setDrawerOpen(false)
        awaitEvents(6)
        awaitTwoMorePolls()
        assertEquals(
            listOf("signal false", "drawer1 false", "signal true", "drawer1 true", "signal false", "drawer1 false"),
            events,
        )
    }

    @Test
    fun inputDeviceDelegateReportsConnectionAndData() {
        // A status delegate makes the monitor poll status too, which polls() counts.
        printer.drawerDelegate = object : DrawerDelegate() {}
        printer.inputDeviceDelegate = inputDeviceDelegate()
        // The input device is plugged in before open, so the first event is its connection.
        peripherals.setInputDeviceConnected(true)
        open()
        awaitEvents(1)
        // The typed bytes arrive in one onDataReceived call, recorded as text with the carriage
        // return kept.
        peripherals.type("4901234567894\r".toByteArray())
        awaitEvents(2)
        peripherals.setInputDeviceConnected(false)
        awaitEvents(3)
        awaitTwoMorePolls()
        assertEquals(listOf("input connected", "data 4901234567894\r", "input disconnected"), events)
    }

    @Test
    fun displayDelegateReportsConnection() {
        printer.drawerDelegate = object : DrawerDelegate() {}
        open()
        // Set after open, the display delegate first reports the current state, which is
        // disconnected because nothing is plugged in yet.
        printer.displayDelegate = displayDelegate()
        awaitEvents(1)
        peripherals.setDisplayConnected(true)
        awaitEvents(2)
        awaitTwoMorePolls()
        assertEquals(listOf("display disconnected", "display connected"), events)
    }

    @Test
    fun aModelWithoutPeripheralSupportGetsNoInputDeviceOrDisplayMonitoring() {
        // BLUETOOTH_FIRMWARE makes the printer detect as mPOP, as asserted below, so even with
        // both peripherals connected no input or display event may arrive.
        standIn.setModel(StandInPrinter.BLUETOOTH_FIRMWARE)
        peripherals.setInputDeviceConnected(true).setDisplayConnected(true)
        // An empty drawer delegate keeps status polls running so awaitTwoMorePolls can finish; it
        // records nothing itself.
        printer.drawerDelegate = object : DrawerDelegate() {}
        printer.inputDeviceDelegate = inputDeviceDelegate()
        printer.displayDelegate = displayDelegate()
        open()
        assertEquals(StarPrinterModel.mPOP, printer.information?.model)
        awaitTwoMorePolls()
        assertEquals(emptyList<String>(), events)
        // indexOf gives -1 when the sequence never occurs, meaning the monitor never sent these
        // bytes to this model.
        assertEquals(-1, StandInPrinter.indexOf(standIn.received(), byteArrayOf(0x1B, 0x1E, 0x42)))
    }

    @Test
    fun monitoringStopsOnClose() {
        printer.printerDelegate = printerDelegate()
        open()
        awaitEvents(3)
        runBlocking { printer.closeAsync().await() }
        // The poll count is taken after close returns; it must not change over the next 1.5 s, and
        // the cover change must produce no event.
        val polled = polls()
        standIn.setCoverOpen(true)
        Thread.sleep(1500)
        assertEquals(polled, polls())
        assertEquals(listOf("ready", "paperReady", "coverClosed"), events)
    }

    @Test
    fun aLostConnectionReachesEveryDelegateAndClosesThePrinter() {
        printer.printerDelegate = printerDelegate()
        printer.drawerDelegate = drawerDelegate()
        printer.inputDeviceDelegate = inputDeviceDelegate()
        printer.displayDelegate = displayDelegate()
        open()
        // Four delegates report seven initial events: three from the printer, two from the drawer,
        // one each from input and display.
        awaitEvents(7)
        // Cleared so that only events after the loss are compared.
        events.clear()
        standIn.close()
        awaitEvents(4)
        assertEquals(
            setOf("printer", "drawer", "input", "display").map { "$it: communication error" }.toSet(),
            events.toSet(),
        )
        // After the loss the library closes the printer itself; the loop waits until
        // getStatusAsync fails with the error a closed printer gives.
        await("the printer to close") {
            runCatching { runBlocking { printer.getStatusAsync().await() } }.exceptionOrNull() is StarIO10InvalidOperationException
        }
    }
}
