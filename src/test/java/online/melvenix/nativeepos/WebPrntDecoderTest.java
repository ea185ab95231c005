/*
 * Checks that WebPrntDecoder turns WebPRNT-style markup into an ordered list of ReceiptOperation
 * and rejects input it refuses to parse. The describe helper flattens each operation into
 * kind:value:bold:widthxheight, so one string compares the whole sequence.
 */
package online.melvenix.nativeepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class WebPrntDecoderTest {
    private static String describe(List<ReceiptOperation> operations) {
        return operations.stream()
                .map(o -> o.kind + ":" + o.value + ":" + o.bold + ":" + o.width + "x" + o.height)
                .collect(Collectors.joining(" "));
    }

    @Test
    public void decodesReceiptInOrderWalkingIntoUnknownElementsAndIgnoringTagCase() throws Exception {
        List<ReceiptOperation> operations = new WebPrntDecoder().decode(
                "<StarWebPrint><ALIGNMENT position=\"center\"/>"
                        + "<text emphasis=\"true\" width=\"2\" height=\"3\">Total</text>"
                        + "<Text width=\"0\" height=\"x\" emphasis=\"TRUE\">plain</Text></StarWebPrint>"
                        + "loose text<CutPaper feed=\"true\"/><peripheral channel=\"1\"/>");
        // Unknown elements are walked into, and tag names match in any case. Text outside elements
        // yields nothing, and a width of 0 or a non-numeric height falls back to 1. Emphasis
        // "TRUE" stays false, so that attribute value is matched by case.
        assertEquals("ALIGNMENT:center:false:1x1 TEXT:Total:true:2x3 TEXT:plain:false:1x1"
                + " CUT:null:false:1x1 DRAWER:null:false:1x1", describe(operations));
    }

    @Test
    public void rejectsMissingOversizedAndDoctypeOrEntityCommands() {
        WebPrntDecoder decoder = new WebPrntDecoder();
        assertEquals("Printer commands are missing.",
                assertThrows(IllegalArgumentException.class, () -> decoder.decode(null)).getMessage());
        // One character more than 1,000,000 is refused with its own message.
        assertEquals("Printer commands are too large.",
                assertThrows(IllegalArgumentException.class, () -> decoder.decode("a".repeat(1_000_001))).getMessage());
        // Doctype and entity declarations are refused whatever their letter case.
        for (String unsafe : new String[] {"<!doctype x><text>A</text>", "<!EnTiTy x \"y\"><text>&x;</text>"}) {
            assertEquals("Unsafe printer commands were rejected.",
                    assertThrows(IllegalArgumentException.class, () -> decoder.decode(unsafe)).getMessage());
        }
    }
}
