package com.starmicronics.stario10

import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import online.melvenix.stubs.StandInPrinter
import online.melvenix.stubs.StandInSpooler
import online.melvenix.stubs.StandInStarConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Star configuration and spooled printing on an open printer; LAN, so it runs inside a network namespace. */
@RunWith(RobolectricTestRunner::class)
class StarPrinterStarConfigurationSpoolTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The password set here is the one the getStarConfigurationAsync calls pass; JUnit makes a
     * fresh instance per test, so each test starts with new responders.
     */
    private val configuration = StandInStarConfiguration().setPassword("secret")
    private val spooler = StandInSpooler()
    private var standIn: StandInPrinter? = null

    @After
    fun tearDown() {
        standIn?.close()
    }

    /** An open printer played by the stand-in as an mC-Label3, whose profile has both features. */
    private fun open(): StarPrinter = runBlocking {
        standIn = StandInPrinter.lan(InetAddress.getByName("10.9.0.1")).setModel("MCL32 (STR-001)")
            .addResponder(configuration).addResponder(spooler)
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "10.9.0.1", false), app)
        printer.openAsync().await()
        assertEquals(StarPrinterModel.mC_Label3, printer.information?.model)
        printer
    }

    /**
     * The suspend call runs inside runBlocking, and the exception comes back typed as T so tests
     * can read its errorCode.
     */
    private fun <T> failure(type: Class<T>, call: suspend () -> Any?): T where T : Throwable =
        assertThrows(type) { runBlocking { call() } }

    @Test
    fun configurationIsSetAndReadBackAndTheDefaultComesFromTheFactoryArea() = runBlocking {
        val printer = open()
        val default = printer.getDefaultStarConfigurationAsync().await()
        // The default configuration names the device; it is passed as the message so a failure
        // shows the whole text.
        assertTrue(default, default.contains("\"device_name\":\"MCL32 (STR-001)\""))
        // Before any set, the user configuration read with the right password equals the factory
        // default.
        assertEquals(default, printer.getStarConfigurationAsync("secret").await())

        val config = "{\"title\":\"star_configuration\",\"version\":\"1.0.0\",\"notification\":\"all\"}"
        assertEquals(StarConfigurationSetResult.Applied, printer.setStarConfigurationAsync(config).await())
        // After the set, the user area returns the exact string while the default stays as before.
        assertEquals(config, printer.getStarConfigurationAsync("secret").await())
        assertEquals(default, printer.getDefaultStarConfigurationAsync().await())
        printer.closeAsync().await()
    }

    @Test
    fun spooledJobGetsAnIdThatItsStatusAndTheListShow() = runBlocking {
        val printer = open()
        val commands = StarXpandCommandBuilder()
            .addDocument(DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Spooled\n"))).getCommands()
        // printAsync with spool settings returns the job id, and the timeout 60 and note given
        // here come back in the status below.
        val id = printer.printAsync(commands, StarSpoolJobSettings(true, 60, "table 4")).await()
        assertEquals(1, spooler.printed().size)
        // ISO-8859-1 maps each byte to one character, so the text can be found inside raw job
        // bytes.
        assertTrue(String(spooler.printed()[0], Charsets.ISO_8859_1).contains("Spooled"))

        val status = printer.getSpoolJobStatusAsync(id).await()
        assertEquals(listOf<Any>(id, SpoolJobState.PrintSucceeded, SpoolJobReceivedInterface.Lan, "table 4", 60),
            listOf(status.jobId, status.jobState, status.jobReceivedInterface, status.jobSettings.note, status.jobSettings.timeout))
        // The library fills the host fields itself: the printer's address, "Android" plus the OS
        // release, and the device model.
        assertEquals(listOf("10.9.0.1", "Android" + android.os.Build.VERSION.RELEASE, android.os.Build.MODEL),
            listOf(status.hostIpAddress, status.hostOS, status.hostModel))

        val second = printer.printAsync(commands, StarSpoolJobSettings(false, 0)).await()
        // The list gives jobs oldest first, and a limit of 1 keeps only the newest.
        assertEquals(listOf(id, second), printer.getSpoolJobStatusListAsync(10).await().map { it.jobId })
        assertEquals(listOf(second), printer.getSpoolJobStatusListAsync(1).await().map { it.jobId })
        printer.closeAsync().await()
    }

    @Test
    fun wrongPasswordAndUnknownJobIdRaiseTheMappedErrors() = runBlocking {
        val printer = open()
        // A wrong password on read is reported as a bad response, not as an authentication error.
        failure(StarIO10BadResponseException::class.java) { printer.getStarConfigurationAsync("wrong").await() }
        // The refused set is reported as StarIO10AuthenticationException carrying InvalidPassword.
        val refused = failure(StarIO10AuthenticationException::class.java) { printer.setStarConfigurationAsync("{}").await() }
        assertEquals(StarIO10ErrorCode.InvalidPassword, refused.errorCode)

        // An unknown job id maps to StarIO10ArgumentException with SpoolerJobIdNotExists.
        val unknown = failure(StarIO10ArgumentException::class.java) { printer.getSpoolJobStatusAsync(999).await() }
        assertEquals(StarIO10ErrorCode.SpoolerJobIdNotExists, unknown.errorCode)
        // With the spooler disabled, the list call fails with SpoolerIsDisabled.
        spooler.setEnabled(false)
        val disabled = failure(StarIO10InvalidOperationException::class.java) { printer.getSpoolJobStatusListAsync(5).await() }
        assertEquals(StarIO10ErrorCode.SpoolerIsDisabled, disabled.errorCode)
        printer.closeAsync().await()
    }
    @Test
    fun modelWithoutTheFeaturesIsRefusedBeforeAnythingIsSent() = runBlocking {
        // A configuration responder is attached so a request would be answered if one were sent,
        // yet every call must still be refused on the model.
        val bluetooth = StandInPrinter.bluetooth(app, "00:11:62:00:00:01", "mPOP-0001").addResponder(configuration)
        standIn = bluetooth
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "001162000001", false), app)
        printer.openAsync().await()
        assertEquals(StarPrinterModel.mPOP, printer.information?.model)
        val calls = listOf<suspend () -> Any?>(
            { printer.getStarConfigurationAsync("secret").await() }, { printer.getDefaultStarConfigurationAsync().await() },
            { printer.setStarConfigurationAsync("{}").await() }, { printer.printAsync("{}", StarSpoolJobSettings()).await() },
            { printer.getSpoolJobStatusAsync(1).await() }, { printer.getSpoolJobStatusListAsync(1).await() })
        for (call in calls) failure(StarIO10UnsupportedModelException::class.java, call)
        // Every configuration and spool frame starts with 1B 1D 29 (see the parser test), so its
        // absence shows that nothing was sent.
        assertEquals(-1, StandInPrinter.indexOf(bluetooth.received(), byteArrayOf(0x1B, 0x1D, 0x29)))
        printer.closeAsync().await()
    }
}
