/*
 * Runs LAN discovery through StarDeviceDiscoveryManagerFactory against two StandInPrinter LAN
 * devices and checks what the callback receives. Each test first registers its printers through
 * standIn, which also queues them for closing, and then calls discover. discover drives the
 * Robolectric main looper until onDiscoveryFinished runs and returns the printers found together
 * with the finish count. A before-check fails the run unless every non-loopback IPv4 address lies
 * in 10.9.0.x.
 */
package com.starmicronics.stario10

import android.os.Looper
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import online.melvenix.stubs.StandInPrinter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LAN discovery sends UDP broadcasts: these tests run only in test.sh's network namespace (10.9.0.1/24 on v0). */
@RunWith(RobolectricTestRunner::class)
class StarDeviceDiscoveryManagerLanTest {
    private val standIns = mutableListOf<StandInPrinter>()

    @Before
    fun onlyInsideTheNamespace() {
        // Gathers every non-loopback IPv4 address on all interfaces. An empty list also fails the
        // check, so a host with no such address is refused.
        val addresses = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress }
        assertTrue("run through test.sh (network namespace); found $addresses",
            addresses.isNotEmpty() && addresses.all { it.startsWith("10.9.0.") })
    }

    /**
     * Closes every StandInPrinter that standIn queued; JUnit runs this after each test, pass or
     * fail.
     */
    @After
    fun closeStandIns() = standIns.forEach { it.close() }

    /** A stand-in LAN printer; the second one sits on a loopback address, since TCP 9100 is taken on 10.9.0.1. */
    private fun standIn(address: String, model: String, mac: Int) = StandInPrinter.lan(InetAddress.getByName(address))
        .setModel(model).setMacAddress(byteArrayOf(0x00, 0x11, 0x62, 0x00, 0x00, mac.toByte())).also { standIns += it }

    /**
     * Returns the printers reported and how many times onDiscoveryFinished ran, so callers can
     * prove the finish call fires exactly once.
     */
    private fun discover(sameDevice: Boolean): Pair<List<StarPrinter>, Int> {
        val found = mutableListOf<StarPrinter>()
        var finished = 0
        val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Lan), RuntimeEnvironment.getApplication())
        // discoveryTime 1200 keeps the scan short, while the loop below still waits up to 20000 ms
        // of wall time for the finish call.
        manager.discoveryTime = 1200
        manager.isEnabledFindSameDevice = sameDevice
        manager.callback = object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) { found += printer }
            override fun onDiscoveryFinished() { finished++ }
        }
        manager.startDiscovery()
        val deadline = System.currentTimeMillis() + 20000
        // Callbacks reach the test only when the Robolectric main looper is idled, so the loop
        // idles it every 10 ms until a finish call arrives or the deadline passes.
        while (finished == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A last pause and idle after the finish call catches any late onPrinterFound or a second
        // onDiscoveryFinished, which the callers' assertions would then see.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        return found to finished
    }

    @Test
    fun lanReportsEachStandInPrinterOnce() {
        // The mac argument 1 becomes the last MAC byte, so this printer's address reads
        // 001162000001 in the assertions below.
        standIn("10.9.0.1", StandInPrinter.LAN_MODEL, 1)
        standIn("127.0.0.2", "TSP143IV (STR-001)", 2)
        val (found, finished) = discover(sameDevice = false)
        // One finish call, and a sorted list that holds each address once, show that no printer
        // repeats when isEnabledFindSameDevice is false.
        assertEquals(1, finished)
        assertEquals(listOf("10.9.0.1", "127.0.0.2"), found.map { it.connectionSettings.identifier }.sorted())
        val mcPrint3 = found.first { it.connectionSettings.identifier == "10.9.0.1" }
        assertEquals(InterfaceType.Lan, mcPrint3.connectionSettings.interfaceType)
        // Model and emulation come from what the StandInPrinter reports for its LAN_MODEL string.
        assertEquals(StarPrinterModel.mC_Print3, mcPrint3.information?.model)
        assertEquals(StarPrinterEmulation.StarPRNT, mcPrint3.information?.emulation)
        assertEquals("10.9.0.1", mcPrint3.information?.detail?.lan?.ipAddress)
        // The MAC is reported as twelve hex digits with no separators.
        assertEquals("001162000001", mcPrint3.information?.detail?.lan?.macAddress)
        // The model string "TSP143IV (STR-001)" maps to StarPrinterModel.TSP100IV.
        assertEquals(StarPrinterModel.TSP100IV, found.first { it.connectionSettings.identifier == "127.0.0.2" }.information?.model)
    }

    @Test
    fun lanDropsFirmwareBelowTheModelsMinimumAndRepeatsOnlyWhenAsked() {
        standIn("10.9.0.1", StandInPrinter.LAN_MODEL, 1)
        // The stand-in reports RS4.0.0; the mC-Connect Drawer needs 4.0.1.
        standIn("127.0.0.2", "MCD10 (STR-001)", 2)
        // With sameDevice true, the set of identifiers still holds only 10.9.0.1. The size check
        // below proves that this printer was reported more than once.
        val (found, _) = discover(sameDevice = true)
        assertEquals(setOf("10.9.0.1"), found.map { it.connectionSettings.identifier }.toSet())
        assertTrue("repeats: ${found.size}", found.size > 1)
    }
}
