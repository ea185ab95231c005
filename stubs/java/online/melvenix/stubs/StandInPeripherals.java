/*
 * STAND-IN for the devices on a Star printer's peripheral port: an input device (such as a barcode reader) and a
 * customer display, which tests can't have. Plugged into a StandInPrinter (StandInPeripherals.plugInto(printer)), it
 * answers the requests of the library's InputDeviceMonitor and DisplayMonitor on the data stream, in the forms the
 * library's parsers accept (written from src/main/java, internal/commandparser):
 *   input device status  1B 1E 42 31  ->  1B 1E 42 31 F   (FlagStatusParser; F bit 0x02 = connected)
 *   input device data    1B 1D 42 32  ->  1B 1D 42 32 Ll Lh data   (PayloadParser; length little-endian; the data
 *                                          typed since the last request, then it is gone)
 *   display status       1B 1E 42 41  ->  1B 1E 42 41 F   (ResponseFlagsParser; F bit 0x02 = connected)
 * On Bluetooth the answer goes as it is; on LAN the library reads 9100 data only as an automatic-status payload, so it
 * goes wrapped by StandInPrinter.lanPayload. The drawer needs nothing here: StandInPrinter.setDrawerOpen sets the
 * status bits the drawer monitor reads.
 */
package online.melvenix.stubs;

import java.io.ByteArrayOutputStream;

public final class StandInPeripherals implements StandInPrinter.Responder {
    private static final byte[] INPUT_STATUS = {0x1B, 0x1E, 0x42, 0x31};
    private static final byte[] INPUT_DATA = {0x1B, 0x1D, 0x42, 0x32};
    private static final byte[] DISPLAY_STATUS = {0x1B, 0x1E, 0x42, 0x41};

    private boolean inputDeviceConnected;
    private boolean displayConnected;
    private final ByteArrayOutputStream typed = new ByteArrayOutputStream();

    public static StandInPeripherals plugInto(StandInPrinter printer) {
        StandInPeripherals peripherals = new StandInPeripherals();
        printer.addResponder(peripherals);
        return peripherals;
    }

    public synchronized StandInPeripherals setInputDeviceConnected(boolean value) {
        inputDeviceConnected = value;
        return this;
    }

    public synchronized StandInPeripherals setDisplayConnected(boolean value) {
        displayConnected = value;
        return this;
    }

    /** Data the input device sends; the host gets it with its next data request. */
    public synchronized StandInPeripherals type(byte[] data) {
        typed.writeBytes(data);
        return this;
    }

    @Override
    public int tryHandle(byte[] buffer, int offset, int length, StandInPrinter.Output out) {
        byte[] reply;
        synchronized (this) {
            if (starts(buffer, offset, length, INPUT_STATUS)) {
                reply = flagsReply(INPUT_STATUS, inputDeviceConnected);
            } else if (starts(buffer, offset, length, DISPLAY_STATUS)) {
                reply = flagsReply(DISPLAY_STATUS, displayConnected);
            } else if (starts(buffer, offset, length, INPUT_DATA)) {
                byte[] data = typed.toByteArray();
                typed.reset();
                reply = new byte[INPUT_DATA.length + 2 + data.length];
                System.arraycopy(INPUT_DATA, 0, reply, 0, INPUT_DATA.length);
                reply[4] = (byte) data.length;
                reply[5] = (byte) (data.length >> 8);
                System.arraycopy(data, 0, reply, 6, data.length);
            } else {
                for (byte[] request : new byte[][] {INPUT_STATUS, DISPLAY_STATUS, INPUT_DATA}) {
                    if (length < request.length && prefix(buffer, offset, length, request)) {
                        return NEED_MORE;
                    }
                }
                return 0;
            }
        }
        out.send(out.isBluetooth() ? reply : out.printer().lanPayload(reply));
        return 4;
    }

    private static byte[] flagsReply(byte[] request, boolean connected) {
        byte[] reply = new byte[request.length + 1];
        System.arraycopy(request, 0, reply, 0, request.length);
        reply[request.length] = (byte) (connected ? 0x02 : 0x00);
        return reply;
    }

    private static boolean starts(byte[] buffer, int offset, int length, byte[] request) {
        return length >= request.length && prefix(buffer, offset, request.length, request);
    }

    private static boolean prefix(byte[] buffer, int offset, int count, byte[] request) {
        for (int k = 0; k < count; k++) {
            if (buffer[offset + k] != request[k]) {
                return false;
            }
        }
        return true;
    }
}
