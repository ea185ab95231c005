/*
 * Builds command sets with StarXpandCommandBuilder and its nested builders, serialises them with
 * getCommands, and parses the text back with JsonParser, so the tests compare plain maps and lists
 * rather than strings. The expected trees fix the JSON shape: a root with title, version and
 * contents, category blocks of method entries, and Printer and PageMode blocks with a separate
 * parameters list. They also fix where pre-settings and template-extension settings land, and
 * which defaults the parameter objects add.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.starxpandcommand.buzzer.DriveParameter
import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveRegisteredSoundParameter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.SoundStorageArea
import com.starmicronics.stario10.starxpandcommand.presenter.ModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.PrinterParameter
import org.junit.Assert.assertEquals
import org.junit.Test

class StarXpandCommandBuilderTest {
    /**
     * Mirrors one parsed command entry: a method name and a parameter map built from the given
     * pairs.
     */
    private fun entry(method: String, vararg parameter: Pair<String, Any?>) =
        mapOf("method" to method, "parameter" to mapOf(*parameter))

    /**
     * Mirrors a block that has only category and contents. Printer and PageMode blocks also carry
     * parameters, so they are written out by hand below, because the map comparison would fail
     * without that key.
     */
    private fun block(category: String, vararg contents: Any) =
        mapOf("category" to category, "contents" to listOf(*contents))

    /**
     * Returns the root contents list of the serialised commands. A cast failure fails the test
     * when the root is not an object or contents is not an array.
     */
    private fun contentsOf(builder: StarXpandCommandBuilder) =
        (JsonParser().parseValue(builder.getCommands()) as Map<*, *>)["contents"] as List<*>

    @Test
    fun documentWithEveryCategoryBecomesStarXpandJson() {
        val builder = StarXpandCommandBuilder().addDocument(
            DocumentBuilder()
                .addPrinter(
                    PrinterBuilder()
                        .styleAlignment(Alignment.Center)
                        .styleMagnification(MagnificationParameter(2, 3))
                        .actionPrintText("Hi\n")
                        .addPageMode(
                            PageModeAreaParameter(0.0, 0.0, 48.0, 30.0),
                            PageModeBuilder().actionPrintRuledLine(PageModeRuledLineParameter(0.0, 1.0, 48.0, 1.0))
                        )
                        .actionCut(CutType.Partial)
                )
                .addDrawer(DrawerBuilder().actionOpen(OpenParameter().setChannel(Channel.No2)))
                .addBuzzer(BuzzerBuilder().actionDrive(DriveParameter()))
                .addMelodySpeaker(
                    MelodySpeakerBuilder().actionDriveRegisteredSound(DriveRegisteredSoundParameter(SoundStorageArea.Area2, 3))
                )
                .addDisplay(DisplayBuilder().actionSetContrast(Contrast.Plus1).actionShowText("Total"))
                .settingPrintableArea(72.0)
        )
        // The pre-setting is attached after the document, yet the expected contents below put it
        // first.
        builder.setPreSetting(
            PreSettingBuilder()
                .addBezelSetting(BezelSettingBuilder().settingAutomaticPageLength(true))
                .addPresenterSetting(PresenterSettingBuilder().settingMode(ModeParameter(true, false, true, 3000)))
        )

        val root = JsonParser().parseValue(builder.getCommands()) as Map<*, *>

        assertEquals("StarXpandCommand", root["title"])
        assertEquals("1.0.0", root["version"])
        // Bezel and Presenter blocks carry no parameters key. The four ModeParameter arguments map
        // to loop, hold, retract and hold_time, in that order.
        val preSetting = block(
            "PreSetting",
            block("Bezel", entry("AutomaticPageLength", "enable" to true)),
            block("Presenter", entry("Mode", "loop" to true, "hold" to false, "retract" to true, "hold_time" to 3000))
        )
        // Only the four coordinates were given, so the expected thickness 0.25 and lineStyle
        // Single are defaults written by the ruled-line parameter.
        val pageMode = mapOf(
            "category" to "PageMode",
            "parameters" to listOf(
                entry("Style.PageMode.Area", "x" to 0.0, "y" to 0.0, "width" to 48.0, "height" to 30.0)
            ),
            "contents" to listOf(
                entry(
                    "Action.Print.PageModeRuledLine", "xStart" to 0.0, "yStart" to 1.0, "xEnd" to 48.0, "yEnd" to 1.0,
                    "thickness" to 0.25, "lineStyle" to "Single"
                )
            )
        )
        // Printer keeps an empty parameters list when no template extension is set. The newline
        // passed to actionPrintText comes back as a backslash followed by n, so the builder writes
        // the escape itself into the content text.
        val printer = mapOf(
            "category" to "Printer",
            "parameters" to emptyList<Any>(),
            "contents" to listOf(
                entry("Style.Alignment", "position" to "Center"),
                entry("Style.Magnification", "width" to 2, "height" to 3),
                entry("Action.Print.Text", "content" to "Hi\\n"),
                pageMode,
                entry("Action.Cut", "type" to "Partial")
            )
        )
        // Setting.PrintableArea is expected ahead of the sub-blocks although it was set last.
        // Drawer on_time, the buzzer channel, repeat and timings, and the melody volume are
        // defaults from the parameter objects, and Channel.No2 is written as No.2.
        val document = block(
            "Document",
            entry("Setting.PrintableArea", "width" to 72.0),
            printer,
            block("Drawer", entry("Action.Open", "channel" to "No.2", "on_time" to 200)),
            block("Buzzer", entry("Action.Drive", "channel" to "No.1", "repeat" to 1, "on_time" to 200, "off_time" to 200)),
            block("MelodySpeaker", entry("Action.Drive.RegisteredSound", "area" to "Area2", "number" to 3, "volume" to -1)),
            block("Display", entry("Action.Set.Contrast", "value" to "Plus1"), entry("Action.Show.Text", "content" to "Total"))
        )
        assertEquals(listOf(preSetting, document), root["contents"])
    }

    @Test
    fun preSettingIsPutFirstOnlyWhileSerialising() {
        val builder = StarXpandCommandBuilder().addDocument(DocumentBuilder())
        builder.setPreSetting(PreSettingBuilder())

        // Two calls must give the same text, so serialising does not leave the pre-setting
        // inserted. Setting it to null then drops that block.
        val first = builder.getCommands()

        assertEquals(first, builder.getCommands())
        // Empty builders still produce their block, with an empty contents list.
        assertEquals(listOf(block("PreSetting"), block("Document")), contentsOf(builder))
        builder.setPreSetting(null)
        assertEquals(listOf(block("Document")), contentsOf(builder))
    }

    @Test
    fun templateExtensionIsCarriedIntoTheBlockParameters() {
        val printer = PrinterBuilder(PrinterParameter().setTemplateExtension(TemplateExtensionParameter(true)))
            .addPageMode(
                PageModeAreaParameter(1.0, 2.0, 3.0, 4.0),
                PageModeBuilder(PageModeParameter().setTemplateExtension(TemplateExtensionParameter(false)))
            )
        val builder = StarXpandCommandBuilder().addDocument(DocumentBuilder().addPrinter(printer))

        val document = contentsOf(builder)[0] as Map<*, *>
        val printerBlock = (document["contents"] as List<*>)[0] as Map<*, *>
        val pageModeBlock = (printerBlock["contents"] as List<*>)[0] as Map<*, *>

        assertEquals(listOf(entry("Setting.TemplateExtension", "enableArrayFieldData" to true)), printerBlock["parameters"])
        // Page mode lists its area before its own template extension, and a false flag is still
        // written.
        assertEquals(
            listOf(
                entry("Style.PageMode.Area", "x" to 1.0, "y" to 2.0, "width" to 3.0, "height" to 4.0),
                entry("Setting.TemplateExtension", "enableArrayFieldData" to false)
            ),
            pageModeBlock["parameters"]
        )
    }
}
