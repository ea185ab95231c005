/*
 * Drives StarPrinter over classic Bluetooth against a StandInPrinter acting as a paired device. It
 * checks open, status, printing, templates, raw writes and reads, port release, automatic
 * interface switching and state errors. setUp creates a fresh StandInPrinter; open builds, opens
 * and records a printer; tearDown closes every recorded printer and then the StandInPrinter.
 * Expected job bytes come from encoded, which runs the same command parser for the StarPRNT
 * emulation, so a job must match them byte for byte.
 */
package com.starmicronics.stario10

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifier
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifierStore
import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParser
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.CutType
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
import org.robolectric.Shadows

/** Issue 4 jobs through StarPrinter over classic Bluetooth, against the stand-in mPOP. */
@RunWith(RobolectricTestRunner::class)
class StarPrinterBluetoothTest {
    private lateinit var app: Application
    private lateinit var standIn: StandInPrinter
    /**
     * Holds printers opened through open, or added by hand after a later open, so that tearDown
     * can close each one.
     */
    private val opened = mutableListOf<StarPrinter>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        standIn = StandInPrinter.bluetooth(app, "00:11:62:00:00:01", "mPOP-0001")
    }

    @After
    fun tearDown() {
        // The printers close first, then the StandInPrinter.
        runBlocking { opened.forEach { it.closeAsync().await() } }
        standIn.close()
    }

    private fun open(identifier: String = "001162000001", type: InterfaceType = InterfaceType.Bluetooth, autoSwitch: Boolean = false) =
        StarPrinter(StarConnectionSettings(type, identifier, autoSwitch), app).also {
            runBlocking { it.openAsync().await() }
            opened += it
        }

    private fun receipt(text: String) = StarXpandCommandBuilder().addDocument(
        DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText(text).actionCut(CutType.Partial))
    ).getCommands()

    /**
     * Encodes with the parser for the StarPRNT emulation and the mPOP model, giving the bytes that
     * printAsync must send.
     */
    private fun encoded(commands: String) =
        StarXpandCommandParser(StarPrinterEmulation.StarPRNT, StarPrinterModel.mPOP).encodeCommand(commands, null).toByteArray()

    @Test
    fun openDetectsTheMpopAndStatusFollowsTheStandIn() = runBlocking<Unit> {
        val printer = open()
        assertEquals(StarPrinterModel.mPOP, printer.information?.model)
        assertEquals(StarPrinterEmulation.StarPRNT, printer.information?.emulation)
        assertFalse(printer.getStatusAsync().await().hasError)

        // The setters chain. After both are set, the status must show an error, the cover open and
        // the drawer signal.
        standIn.setCoverOpen(true).setDrawerOpen(true)
        val status = printer.getStatusAsync().await()
        assertTrue(status.hasError && status.coverOpen && status.drawerOpenCloseSignal)
    }

    @Test
    fun printedDocumentReachesTheStandInAsTheEncodersBytes() = runBlocking<Unit> {
        val commands = receipt("Hello mPOP\n")
        open().printAsync(commands).await()
        assertArrayEquals(encoded(commands), standIn.jobs().single())
        // indexOf finds the plain text bytes somewhere inside the job.
        assertTrue(StandInPrinter.indexOf(standIn.jobs().single(), "Hello mPOP".toByteArray()) >= 0)
    }

    @Test
    fun templateIsFilledWithTheFieldData() = runBlocking<Unit> {
        val printer = open()
        // The escaped dollar keeps the literal ${name} in the template, and printAsync then
        // receives only the JSON field data.
        printer.template = receipt("Dear \${name}\n")
        printer.printAsync("""{"name":"Ann"}""").await()
        // The filled job must equal a receipt built directly with Ann.
        assertArrayEquals(encoded(receipt("Dear Ann\n")), standIn.jobs().single())
    }

    @Test
    fun rawDataArrivesUnchanged() = runBlocking<Unit> {
        val data = byteArrayOf(0x1B, 0x40, 0x41, 0x17, 0x00, 0x7F)
        // Raw data goes in as a list and must arrive as the same six bytes, in the same order.
        open().printRawDataAsync(data.toList()).await()
        assertArrayEquals(data, standIn.jobs().single())
    }

    @Test
    fun writeReachesTheStandInAndReadReturnsWhatItSent() = runBlocking<Unit> {
        val printer = open()
        printer.writeAsync(listOf(0x1B, 0x1D, 0x42, 0x31)).await()
        assertTrue(standIn.awaitReceived(byteArrayOf(0x1B, 0x1D, 0x42, 0x31), 5000))

        standIn.sendToHost(byteArrayOf(0x51, 0x52, 0x53))
        var read = emptyList<Byte>()
        // A read can return fewer bytes than asked for, so the loop gathers bytes for up to about
        // 2 s (200 tries, 10 ms apart) until all 3 have arrived.
        for (i in 0 until 200) {
            read = read + printer.readAsync(16).await()
            if (read.size >= 3) break
            Thread.sleep(10)
        }
        assertEquals(listOf<Byte>(0x51, 0x52, 0x53), read)
    }

    @Test
    fun closeFreesThePortForANewOpen() = runBlocking<Unit> {
        val first = open()
        val second = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), app)
        // While the first printer holds the port, a second open of the same identifier throws
        // StarIO10InUseException.
        assertThrows(StarIO10InUseException::class.java) { runBlocking { second.openAsync().await() } }

        first.closeAsync().await()
        second.openAsync().await()
        // The second printer is recorded only after its open succeeds, so tearDown never closes a
        // printer that failed to open.
        opened += second
        assertFalse(second.getStatusAsync().await().hasError)
    }

    @Test
    fun autoSwitchOpensThroughAStoredBluetoothAddress() = runBlocking<Unit> {
        // Every address except the Bluetooth one is stored as UNAVAILABLE_FORMAT, which leaves
        // Bluetooth as the only usable route.
        val unavailable = ConnectionIdentifier.UNAVAILABLE_FORMAT
        ConnectionIdentifierStore.saveIdentifier(ConnectionIdentifier().apply {
            setSpecifiedIdentifier("SERIAL0001")
            setUsbSerialNumber("SERIAL0001")
            setBluetoothAddress("001162000001")
            setMacAddress(unavailable)
            setWlanMacAddress(unavailable)
            setBluetoothLEAddress(unavailable)
        }, app)

        // No USB printer is attached, so the stored Bluetooth address is tried next.
        val printer = open("SERIAL0001", InterfaceType.Usb, autoSwitch = true)
        // The model is detected through the Bluetooth route, even though the settings named Usb.
        assertEquals(StarPrinterModel.mPOP, printer.information?.model)
        assertTrue(standIn.awaitReceived(byteArrayOf(0x1B, 0x23, 0x2A, 0x0A, 0x00), 1000))
    }

    @Test
    fun aDeviceWithoutANameIsStillFoundInUse() = runBlocking<Unit> {
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bondedDevices.forEach {
            Shadows.shadowOf(it).setName(null)
        }
        open()
        val second = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), app)
        assertThrows(StarIO10InUseException::class.java) { runBlocking { second.openAsync().await() } }
    }

    @Test
    fun operationsAreRefusedInTheWrongState() = runBlocking<Unit> {
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), app)
        // getStatusAsync fails before the printer is opened.
        assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { printer.getStatusAsync().await() } }

        printer.openAsync().await()
        opened += printer
        // A second open on a printer that is already open fails.
        assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { printer.openAsync().await() } }

        printer.printerDelegate = object : PrinterDelegate() {}
        // With a printerDelegate set, readAsync fails.
        assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { printer.readAsync(1).await() } }

        printer.closeAsync().await()
        // After close, printing raw data fails.
        assertThrows(StarIO10InvalidOperationException::class.java) {
            runBlocking { printer.printRawDataAsync(listOf(0x41)).await() }
        }
    }

    @Test
    fun printingWhileThePrinterReportsAnErrorIsRefused() = runBlocking<Unit> {
        val printer = open()
        // With the error flag set, the print is refused with DeviceHasError, and the checked byte
        // sequence never reaches the StandInPrinter.
        standIn.setError(true)
        val e = assertThrows(StarIO10UnprintableException::class.java) {
            runBlocking { printer.printRawDataAsync(listOf(0x41)).await() }
        }
        assertEquals(StarIO10ErrorCode.DeviceHasError, e.errorCode)
        assertEquals(-1, StandInPrinter.indexOf(standIn.received(), byteArrayOf(0x1B, 0x1E, 0x45, 0x00)))
    }

    @Test
    fun firmwareOfAnUnknownModelIsRefused() = runBlocking<Unit> {
        // An unrecognised model string makes open fail with StarIO10UnsupportedModelException.
        standIn.setModel("XYZ10Ver1.0")
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), app)
        assertThrows(StarIO10UnsupportedModelException::class.java) { runBlocking { printer.openAsync().await() } }
    }
}
