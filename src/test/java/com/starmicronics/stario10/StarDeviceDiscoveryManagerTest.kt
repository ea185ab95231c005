/*
 * Exercises StarDeviceDiscoveryManagerFactory over Bluetooth, BLE and USB, with Robolectric
 * shadows supplying bonded devices, scan results and attached USB devices; it also unit-tests
 * AdvertisementParser. Each test builds its devices first and then calls discover. discover sets
 * the discovery time and the find-same-device flag, installs a Recorder and idles the main looper
 * until a finish call; the assertions then read the Recorder. The before method enables the
 * default adapter and grants the Bluetooth connect and scan permissions, so a test that expects
 * refusals must deny or disable them itself.
 */
package com.starmicronics.stario10

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.starmicronics.stario10.internal.commandparser.AdvertisementParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class StarDeviceDiscoveryManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Collects every reported printer and counts finish calls. found keeps repeats, so its size
     * shows duplicates that a map keyed by identifier would hide.
     */
    private class Recorder : StarDeviceDiscoveryManager.Callback {
        val found = mutableListOf<StarPrinter>()
        var finished = 0
        override fun onPrinterFound(printer: StarPrinter) { found += printer }
        override fun onDiscoveryFinished() { finished++ }
    }

    /** Starts discovery through the factory and runs the main looper until the finished call. */
    private fun discover(types: List<InterfaceType>, time: Int = 300, sameDevice: Boolean = false): Recorder {
        val recorder = Recorder()
        val manager = StarDeviceDiscoveryManagerFactory.create(types, context)
        manager.discoveryTime = time
        manager.isEnabledFindSameDevice = sameDevice
        manager.callback = recorder
        manager.startDiscovery()
        // The deadline adds 20000 ms to discoveryTime before giving up on the finish call, for
        // example 20300 ms at the default of 300.
        val deadline = System.currentTimeMillis() + time + 20000
        while (recorder.finished == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A final pause and idle lets a late callback land, so finished would read 2 if the finish
        // call came twice.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        return recorder
    }

    /**
     * Builds a shadow device with its address, name and type set, ready for the bonded set or for
     * a scan result.
     */
    private fun bluetoothDevice(address: String, name: String, type: Int): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
        }

    @Before
    fun bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    @Test
    fun bluetoothReportsEachBondedStarPrinterOnce() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(
            bluetoothDevice("00:11:62:00:00:01", "mPOP-0001", BluetoothDevice.DEVICE_TYPE_CLASSIC),
            bluetoothDevice("00:15:0E:AB:CD:02", "mC-Print3-0002", BluetoothDevice.DEVICE_TYPE_DUAL),
        ))
        val result = discover(listOf(InterfaceType.Bluetooth))
        assertEquals(1, result.finished)
        // An identifier is the address with its colons removed: 00:11:62:00:00:01 becomes
        // 001162000001.
        val found = result.found.associateBy { it.connectionSettings.identifier }
        assertEquals(setOf("001162000001", "00150EABCD02"), found.keys)
        // A size of 2 alongside two keys proves that neither bonded device was reported twice.
        assertEquals(2, result.found.size)
        val mpop = found.getValue("001162000001")
        assertEquals(InterfaceType.Bluetooth, mpop.connectionSettings.interfaceType)
        assertEquals(StarPrinterModel.mPOP, mpop.information?.model)
        assertEquals(StarPrinterEmulation.StarPRNT, mpop.information?.emulation)
        assertEquals("001162000001", mpop.information?.detail?.bluetooth?.address)
        assertEquals("mPOP-0001", mpop.information?.detail?.bluetooth?.deviceName)
        // The DUAL-type device is kept as well, and its name sets the model.
        assertEquals(StarPrinterModel.mC_Print3, found.getValue("00150EABCD02").information?.model)
    }

    /** A scan record: flags, then Star manufacturer data (company 0xB0 0x01) holding a name and a service list. */
    private fun starAdvertisement(name: String, services: ByteArray): ByteArray {
        // Each length byte counts its type byte plus its payload: a 2-character name gives 3, and
        // a 4-byte service list gives 5.
        val data = byteArrayOf(0xB0.toByte(), 0x01, (name.length + 1).toByte(), 0x09) + name.toByteArray() +
            byteArrayOf((services.size + 1).toByte(), 0x03) + services
        // The outer record puts the flags structure first, then wraps the manufacturer data under
        // its own length of data.size + 1.
        return byteArrayOf(0x02, 0x01, 0x06, (data.size + 1).toByte(), 0xFF.toByte()) + data
    }

    private fun addScanResult(address: String, name: String, services: ByteArray) {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        val device = bluetoothDevice(address, name, BluetoothDevice.DEVICE_TYPE_LE)
        // The -50 signal strength passed here is what the test later reads back as rssi.
        shadowOf(scanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(starAdvertisement(name, services)), -50, 0L))
    }

    @Test
    fun bluetoothLeReportsStarPrintersThatAdvertiseThePrintService() {
        addScanResult("00:11:62:00:00:11", "TSP143IV", byteArrayOf(0x01, 0x00, 0x02, 0x00))
        addScanResult("00:11:62:00:00:12", "mC-Label2", byteArrayOf(0x01, 0x00))
        addScanResult("00:11:62:00:00:13", "mC-Label2", byteArrayOf(0x02, 0x00))
        // Only the first two results are kept; the third lists a different service value on its
        // own and is never reported.
        val result = discover(listOf(InterfaceType.BluetoothLE))
        assertEquals(1, result.finished)
        val found = result.found.associateBy { it.connectionSettings.identifier }
        assertEquals(setOf("001162000011", "001162000012"), found.keys)
        assertEquals(2, result.found.size)
        val tsp = found.getValue("001162000011")
        assertEquals(InterfaceType.BluetoothLE, tsp.connectionSettings.interfaceType)
        // The advertised name TSP143IV yields the TSP100IV model.
        assertEquals(StarPrinterModel.TSP100IV, tsp.information?.model)
        assertEquals(StarPrinterEmulation.StarPRNT, tsp.information?.emulation)
        assertEquals("001162000011", tsp.information?.detail?.bluetoothLE?.address)
        assertEquals(-50, tsp.information?.detail?.bluetoothLE?.rssi)
        assertEquals(StarPrinterModel.mC_Label2, found.getValue("001162000012").information?.model)
    }

    private fun usbDevice(name: String, productId: Int, productName: String, serial: String): UsbDevice {
        // One configuration holding one printer-class interface with no endpoints. The device
        // serial comes back through the reader stub below.
        val configuration = UsbConfiguration(1, "", 0, 0)
        configuration.setInterfaces(arrayOf(UsbInterface(0, 0, "", UsbConstants.USB_CLASS_PRINTER, 1, 2).also { it.setEndpoints(arrayOf()) }))
        val reader = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = serial
        }
        return UsbDevice.Builder(name, 1305, productId, 0, 0, 0, "STAR", productName, "1.0", arrayOf(configuration),
            serial, false, false, false, false, false).build(reader)
    }

    @Test
    fun usbReportsAStarDeviceAndAStarAccessoryOnceEach() {
        val usbManager = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
        // The second argument marks permission as already granted, so discovery can read the
        // device without asking.
        usbManager.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 23, "mPOP", "2580012345"), true)
        val accessory = UsbAccessory("STAR", "mC-Print3", "", "1.0", "", "UsSrN=2580054321")
        usbManager.setAttachedUsbAccessory(accessory)
        usbManager.grantPermission(accessory)
        val result = discover(listOf(InterfaceType.Usb))
        assertEquals(1, result.finished)
        val found = result.found.associateBy { it.connectionSettings.identifier }
        // The device's identifier is its serial number; the accessory's identifier is the text
        // after UsSrN= in its serial field.
        assertEquals(setOf("2580012345", "2580054321"), found.keys)
        assertEquals(2, result.found.size)
        val mpop = found.getValue("2580012345")
        assertEquals(InterfaceType.Usb, mpop.connectionSettings.interfaceType)
        assertEquals(StarPrinterModel.mPOP, mpop.information?.model)
        assertEquals(StarPrinterEmulation.StarPRNT, mpop.information?.emulation)
        assertEquals("/dev/bus/usb/001/002", mpop.information?.detail?.usb?.portName)
        assertEquals("2580012345", mpop.information?.detail?.usb?.usbSerialNumber)
        assertEquals(StarPrinterModel.mC_Print3, found.getValue("2580054321").information?.model)
        // For the accessory, portName is its model string rather than a device path.
        assertEquals("mC-Print3", found.getValue("2580054321").information?.detail?.usb?.portName)
    }

    @Test
    fun severalInterfacesReportThroughOneCallbackAndFinishOnce() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(
            bluetoothDevice("00:11:62:00:00:01", "mPOP-0001", BluetoothDevice.DEVICE_TYPE_CLASSIC)))
        addScanResult("00:11:62:00:00:11", "TSP143IV", byteArrayOf(0x01, 0x00))
        val result = discover(listOf(InterfaceType.Bluetooth, InterfaceType.BluetoothLE))
        assertEquals(1, result.finished)
        assertEquals(listOf(InterfaceType.Bluetooth, InterfaceType.BluetoothLE),
            result.found.map { it.connectionSettings.interfaceType }.sorted())
    }

    @Test
    fun bluetoothKeepsOnlyNonLeDevicesWithAStarAddressPrefix() {
        // Kept: a classic device and an unknown-type device whose addresses carry known prefixes.
        // Dropped: a classic device with another prefix, and an LE-only device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(
            bluetoothDevice("00:11:62:00:00:01", "Printer", BluetoothDevice.DEVICE_TYPE_CLASSIC),
            bluetoothDevice("34:81:F4:00:00:02", "Printer", BluetoothDevice.DEVICE_TYPE_UNKNOWN),
            bluetoothDevice("AA:BB:CC:00:00:03", "mPOP-0003", BluetoothDevice.DEVICE_TYPE_CLASSIC),
            bluetoothDevice("00:12:F3:00:00:04", "mPOP-0004", BluetoothDevice.DEVICE_TYPE_LE),
        ))
        // Repeats over Bluetooth stay dropped even when the same device may be found again.
        val result = discover(listOf(InterfaceType.Bluetooth), sameDevice = true)
        assertEquals(listOf("001162000001", "3481F4000002"), result.found.map { it.connectionSettings.identifier }.sorted())
        // A device named only "Printer" yields model Unknown.
        assertEquals(StarPrinterModel.Unknown, result.found[0].information?.model)
    }

    @Test
    fun unusableHostsRaiseTheirErrors() {
        // An empty interface list is refused at create, before any discovery starts.
        assertThrows(StarIO10ArgumentException::class.java) { StarDeviceDiscoveryManagerFactory.create(listOf(), context) }
        // Local helper: startDiscovery must throw, and the exception's errorCode must be
        // BluetoothUnavailable.
        fun startFails(type: InterfaceType) = assertEquals(StarIO10ErrorCode.BluetoothUnavailable,
            assertThrows(StarIO10IllegalHostDeviceStateException::class.java) {
                StarDeviceDiscoveryManagerFactory.create(listOf(type), context).startDiscovery()
            }.errorCode)
        // Denied permissions and a disabled adapter both give the same error, for classic
        // Bluetooth and for BLE alike.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        startFails(InterfaceType.Bluetooth)
        startFails(InterfaceType.BluetoothLE)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        startFails(InterfaceType.Bluetooth)
        startFails(InterfaceType.BluetoothLE)
    }

    @Test
    fun advertisementParserReadsGoodDataAndRejectsShortData() {
        // Returns the parser together with its state, so each check can read both the state and
        // the parsed fields.
        fun parse(vararg bytes: Int) = AdvertisementParser().let {
            it to it.parse(bytes.map(Int::toByte), bytes.size).state
        }
        // Company id, complete name "mC", services 0x0001 and 0x0002, WLAN service data with status 0x0C.
        val (good, state) = parse(0xB0, 0x01, 0x03, 0x09, 'm'.code, 'C'.code, 0x05, 0x03, 0x01, 0x00, 0x02, 0x00,
            0x04, 0x16, 0x02, 0x00, 0x0C)
        assertEquals(ParseState.Success, state)
        assertEquals("mC", good.modelName)
        assertTrue(good.printServiceSupported && good.wlanSettingServiceSupported)
        assertTrue(good.wlanSettingServiceStatus!!.isInfrastructureMode && good.wlanSettingServiceStatus!!.isConnectedWiredLan)
        // A single byte fails, and so does a different two-byte company value.
        assertEquals(ParseState.Failure, parse(0xB0).second)
        assertEquals(ParseState.Failure, parse(0x4C, 0x00, 0x02, 0x09, 'm'.code).second)
        // The length byte 5 claims 4 name bytes but only 2 follow, so parsing fails and no service
        // flag is set.
        val (short, shortState) = parse(0xB0, 0x01, 0x05, 0x09, 'm'.code, 'C'.code)
        assertEquals(ParseState.Failure, shortState)
        assertFalse(short.printServiceSupported)
    }
}
