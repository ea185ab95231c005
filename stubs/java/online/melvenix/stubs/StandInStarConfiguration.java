/*
 * STAND-IN for the Star configuration store of a Star printer (no real printer can be had in tests): a Responder for
 * StandInPrinter, written from the library's own command builders and parsers (internal/command/PasswordCommands,
 * internal/commandparser/TextResponseParser and ConfigResponseParser). It keeps the configuration text it was given
 * and a factory default, and checks the password the library sends.
 *
 * Requests (ESC GS ')' area, 4-byte little-endian length of what follows, function, data):
 *   area '#' (0x23), function 0x31 + password  read the user area: reply 1B 1D 29 23 len 31 <text>, or a result code
 *                                              other than 0x31 when the printer has a password and it differs
 *   area ';' (0x3B), function 0x31             read the factory area (the default): 1B 1D 29 3B len 31 <text>
 *   area '#' (0x23), function 0x30 + text      write the configuration: 1B 1D 29 23 03 00 00 00 30 <enabled> <level>,
 *                                              enabled 00 with level 00 (applied), or 01 with level 0A (invalid
 *                                              password) when the printer has a password this connection has not
 *                                              given by a read.
 * On LAN every reply goes out as the payload of an automatic status (StandInPrinter.lanPayload); on Bluetooth as is.
 * Usage: printer.addResponder(new StandInStarConfiguration().setPassword("secret")).
 */
package online.melvenix.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class StandInStarConfiguration implements StandInPrinter.Responder {
    static final int USER = 0x23, FACTORY = 0x3B;

    private String factory;
    private String user;
    private String password;
    /** Connections (one Output each) that read the user area with the right password. */
    private final Set<StandInPrinter.Output> authenticated = Collections.newSetFromMap(new WeakHashMap<>());

    /** A printer with no password; null means no password. */
    public synchronized StandInStarConfiguration setPassword(String password) {
        this.password = password;
        return this;
    }

    /** The factory default; when none is set it is made from the printer's model at the first request. */
    public synchronized StandInStarConfiguration setFactoryConfiguration(String text) {
        factory = text;
        return this;
    }

    /** The configuration in force: the last one written, else the factory default. */
    public synchronized String configuration() {
        return user != null ? user : factory;
    }

    @Override
    public synchronized int tryHandle(byte[] buf, int off, int len, StandInPrinter.Output out) {
        int used = commandLength(buf, off, len, USER);
        int area = USER;
        if (used == 0) {
            used = commandLength(buf, off, len, FACTORY);
            area = FACTORY;
        }
        if (used <= 8) {
            return Math.min(used, 0);
        }
        if (factory == null) {
            factory = "{\"title\":\"star_configuration\",\"version\":\"1.0.0\",\"configurations\":[{\"device_name\":\""
                    + out.printer().model() + "\"}]}";
        }
        int function = buf[off + 8] & 0xFF;
        String data = new String(buf, off + 9, used - 9, StandardCharsets.UTF_8);
        if (function == 0x31 && area == FACTORY) {
            reply(out, FACTORY, concat(new byte[] {0x31}, factory.getBytes(StandardCharsets.UTF_8)));
        } else if (function == 0x31) {
            if (password != null && !password.equals(data)) {
                authenticated.remove(out);
                reply(out, USER, new byte[] {0x00});
            } else {
                authenticated.add(out);
                reply(out, USER, concat(new byte[] {0x31}, configuration().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (function == 0x30 && area == USER) {
            if (password != null && !authenticated.contains(out)) {
                reply(out, USER, new byte[] {0x30, 0x01, 0x0A});
            } else {
                user = data;
                reply(out, USER, new byte[] {0x30, 0x00, 0x00});
            }
        } else {
            return 0;
        }
        return used;
    }

    /**
     * The whole length of an ESC GS ')' area command at buf[off]: 0 when the bytes there are not one, NEED_MORE when
     * they are its start.
     */
    static int commandLength(byte[] buf, int off, int len, int area) {
        byte[] head = {0x1B, 0x1D, 0x29, (byte) area};
        for (int k = 0; k < head.length; k++) {
            if (k >= len) {
                return StandInPrinter.Responder.NEED_MORE;
            }
            if (buf[off + k] != head[k]) {
                return 0;
            }
        }
        if (len < 8) {
            return StandInPrinter.Responder.NEED_MORE;
        }
        long body = (buf[off + 4] & 0xFFL) | (buf[off + 5] & 0xFFL) << 8 | (buf[off + 6] & 0xFFL) << 16
                | (buf[off + 7] & 0xFFL) << 24;
        return 8 + body > len ? StandInPrinter.Responder.NEED_MORE : 8 + (int) body;
    }

    /** Sends ESC GS ')' area, the body's length and the body, wrapped for LAN. */
    static void reply(StandInPrinter.Output out, int area, byte[] body) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {0x1B, 0x1D, 0x29, (byte) area});
        b.writeBytes(le(body.length, 4));
        b.writeBytes(body);
        out.send(out.isBluetooth() ? b.toByteArray() : out.printer().lanPayload(b.toByteArray()));
    }

    static byte[] le(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
