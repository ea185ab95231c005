package com.starmicronics.stario10

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import online.melvenix.stubs.StandInPeripherals
import online.melvenix.stubs.StandInPrinter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeScratchRun {
    @Test
    fun lan() = runBlocking {
        val real = StandInPrinter.lan(InetAddress.getByName("10.9.0.1")).setModel("MCL31 (STR-001)")
        val per = StandInPeripherals.plugInto(real)
        val sent = java.util.Collections.synchronizedList(mutableListOf<String>())
        real.addResponder { b, off, len, out -> 0 }
        val p = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "10.9.0.1", false), RuntimeEnvironment.getApplication())
        p.inputDeviceDelegate = object : InputDeviceDelegate() {
            override fun onConnected() = println("HE input connected")
            override fun onDataReceived(data: List<Byte>) = println("HE data " + data.joinToString(" ") { "%02X".format(it) })
        }
        p.openAsync().await()
        per.setInputDeviceConnected(true).type(byteArrayOf(0x41, 0x42))
        Thread.sleep(1500)
        p.closeAsync().await()
        val r = real.received()
        println("HE received " + r.joinToString(" ") { "%02X".format(it) })
        println("HE lanPayload(1B 1D 42 32 02 00 41 42) = " + real.lanPayload(byteArrayOf(0x1B, 0x1D, 0x42, 0x32, 2, 0, 0x41, 0x42)).joinToString(" ") { "%02X".format(it) })
        real.close()
    }
}
