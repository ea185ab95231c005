package com.starmicronics.stario10

import android.app.Application
import java.net.InetAddress
import java.net.MalformedURLException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import online.melvenix.stubs.InterfacesResponder
import online.melvenix.stubs.StandInPrinter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Firmware settings against the stand-in printer (an mPOP over Bluetooth; LAN for a model without firmware settings). */
@RunWith(RobolectricTestRunner::class)
class StarPrinterSettingFirmwareTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val standIns = mutableListOf<StandInPrinter>()

    @After
    fun tearDown() = standIns.forEach { it.close() }

    private fun bluetoothPrinter(firmwareText: String, interfaces: String = "USB-B,BT-I"): StarPrinter = runBlocking {
        standIns.forEach { it.close() }
        standIns.clear()
        standIns += StandInPrinter.bluetooth(app, "00:11:62:00:00:01", "mPOP-0001").setFirmware(firmwareText)
            .addResponder(InterfacesResponder(interfaces))
        StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), app)
            .also { it.openAsync().await() }
    }

    /**
     * assertThrows with Throwable accepts any exception and returns it, so callers check its type
     * with is.
     */
    private fun <T> failure(call: () -> Deferred<T>): Throwable =
        assertThrows(Throwable::class.java) { runBlocking { call().await() } }

    @Test
    fun currentVersionIsTheOneThePrinterReports() = runBlocking {
        val printer = bluetoothPrinter("POP10Ver2.7")
        val firmware = printer.setting?.firmware
        assertNotNull(firmware)
        // The version is the text after Ver in the firmware string ("POP10Ver2.7" gives "2.7"),
        // and currentVersion holds the same value afterwards.
        assertEquals("2.7", firmware!!.getCurrentVersionAsync().await())
        assertEquals("2.7", firmware.currentVersion)
        printer.closeAsync().await()
    }

    @Test
    fun checkAndUpdateStopAtTheFirstPreconditionThatFails() = runBlocking {
        // SM-T300 (StarPRNT) has firmware settings but is not updatable.
        var printer = bluetoothPrinter("SM-T300Ver2.1")
        assertEquals(StarPrinterModel.SM_T300, printer.information?.model)
        val notUpdatable = printer.setting!!.firmware!!
        // Both calls fail on the model before any version or network step.
        assertTrue(failure { notUpdatable.checkVersionsAsync() } is StarIO10UnsupportedModelException)
        assertTrue(failure { notUpdatable.updateAsync() } is StarIO10UnsupportedModelException)
        printer.closeAsync().await()

        // An mPOP with every precondition met (the test namespace has 10.9.0.1): the check reads the version, picks
        // POP10 (below 4.0) and ends at the firmware server lookup, whose address stays hidden (FirmwareEndpoints).
        printer = bluetoothPrinter("POP10Ver1.0")
        val firmware = printer.setting!!.firmware!!
        assertTrue(failure { firmware.checkVersionsAsync() } is MalformedURLException)
        // The failed check still leaves the version it read in currentVersion, while latestVersion
        // stays null.
        assertEquals("1.0", firmware.currentVersion)
        assertNull(firmware.latestVersion)
        assertTrue(failure { firmware.updateAsync() } is MalformedURLException)

        // A closed port fails before anything is sent.
        printer.closeAsync().await()
        // The same firmware object, used after close, fails all three calls with
        // StarIO10InvalidOperationException.
        assertTrue(failure { firmware.checkVersionsAsync() } is StarIO10InvalidOperationException)
        assertTrue(failure { firmware.updateAsync() } is StarIO10InvalidOperationException)
        assertTrue(failure { firmware.getCurrentVersionAsync() } is StarIO10InvalidOperationException)

        // From 4.0 on, an mPOP's firmware type comes from its interfaces: known ones reach the lookup, others do not.
        printer = bluetoothPrinter("POP10Ver4.2")
        // With the default interface list the 4.2 printer reaches the lookup; with only USB-B it
        // is refused as an unsupported model.
        assertTrue(failure { printer.setting!!.firmware!!.checkVersionsAsync() } is MalformedURLException)
        printer.closeAsync().await()
        printer = bluetoothPrinter("POP10Ver4.2", interfaces = "USB-B")
        assertTrue(failure { printer.setting!!.firmware!!.checkVersionsAsync() } is StarIO10UnsupportedModelException)
        printer.closeAsync().await()
    }

    @Test
    fun excludedModelsHaveNoFirmwareSettings() = runBlocking {
        // "TSP143 (STR_T-001)" is a TSP100LAN, one of the models without firmware settings.
        standIns += StandInPrinter.lan(InetAddress.getByName("10.9.0.1")).setModel("TSP143 (STR_T-001)")
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "10.9.0.1", false), app)
        printer.openAsync().await()
        assertEquals(StarPrinterModel.TSP100LAN, printer.information?.model)
        // The safe call makes this pass whether setting itself or only its firmware is null.
        assertNull(printer.setting?.firmware)
        printer.closeAsync().await()
    }
}
