/*
 * STAND-IN piece for a Star printer device: lets StandInPrinter answer the mounted-interfaces query that the library's
 * firmware version check sends (StarPrinterSettingFirmware.determineFirmwareType, read by InterfacesParser) for
 * models whose firmware type depends on the interfaces, for example an mPOP at firmware 4.0 or later.
 * Request: ESC GS ) I 3 0 '3' n1 n2. Answer: the same nine bytes, then the interface list the printer is set up with
 * (comma separated names as MountedInterfaces reads them, e.g. "USB-B,BT-I" for an mPOP POP10), then LF NUL. On LAN
 * the answer goes out as the payload of an automatic status, the only way AutomaticStatusPort takes 9100 data.
 * Plug in with standIn.addResponder(new InterfacesResponder("USB-B,BT-I")).
 */
package online.melvenix.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class InterfacesResponder implements StandInPrinter.Responder {
    private static final byte[] QUERY = {0x1B, 0x1D, 0x29, 0x49, 0x03, 0x00, 0x33};
    private static final int LENGTH = QUERY.length + 2;

    private final String interfaces;

    public InterfacesResponder(String interfaces) {
        this.interfaces = interfaces;
    }

    @Override
    public int tryHandle(byte[] buffer, int offset, int length, StandInPrinter.Output out) {
        for (int k = 0; k < QUERY.length; k++) {
            if (k >= length) {
                return NEED_MORE;
            }
            if (buffer[offset + k] != QUERY[k]) {
                return 0;
            }
        }
        if (length < LENGTH) {
            return NEED_MORE;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.writeBytes(Arrays.copyOfRange(buffer, offset, offset + LENGTH));
        answer.writeBytes(interfaces.getBytes(StandardCharsets.US_ASCII));
        answer.writeBytes(new byte[] {0x0A, 0x00});
        byte[] bytes = answer.toByteArray();
        out.send(out.isBluetooth() ? bytes : out.printer().lanPayload(bytes));
        return LENGTH;
    }
}
