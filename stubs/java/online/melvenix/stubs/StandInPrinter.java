/*
 * STAND-IN for a Star printer device (StarPRNT emulation): no real printer can be had in tests, so this class plays
 * one, written from what the library in src/main/java sends and what its parsers accept (see
 * ../shared/printer-protocol.md). It answers only requests it recognises, keeps an ETB counter, and records every
 * byte the library sent.
 *
 * Usage. LAN (run only inside a network namespace): `StandInPrinter p = StandInPrinter.lan(InetAddress.getByName(
 * "10.9.0.1"))` answers discovery probes on UDP 22222 (any address) with the 302-byte reply naming that address and
 * the model "MCP31 (STR-001)" (mC-Print3; the library has no LAN pattern for the mPOP), takes data on TCP 9100 and
 * status requests on TCP 9101 of that address; open the library with StarConnectionSettings(Lan, "10.9.0.1").
 * Bluetooth (under Robolectric, with StandInBluetoothSocket in robolectric.properties' shadows): `StandInPrinter p =
 * StandInPrinter.bluetooth(application, "00:11:62:00:00:01", "mPOP-0001")` bonds a classic device whose SPP socket
 * reaches the stand-in; it plays an mPOP (firmware text "POP10Ver1.0"); open with StarConnectionSettings(Bluetooth,
 * "001162000001"). Then: received() gives every byte sent on the data stream, jobs() each job between the print
 * framing, setCoverOpen/setPaperEmpty/setPaperNearEnd/setDrawerOpen/setError/setModel change what it reports,
 * sendToHost() sends bytes to the host (on LAN wrap them with lanPayload()), addResponder() plugs in answers to more
 * request types (one class per feature, see Responder), close() stops it.
 */
package online.melvenix.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class StandInPrinter implements Closeable {

    /**
     * Answers one more kind of request on the data stream (TCP 9100 or the Bluetooth socket). Called with the bytes
     * not yet consumed, starting at a position no built-in request matched. Return the number of bytes the request
     * took (answering through out.send), 0 when the bytes there are not this responder's request, or NEED_MORE when
     * they are the start of one and more bytes must arrive first.
     */
    public interface Responder {
        int NEED_MORE = -1;

        int tryHandle(byte[] buffer, int offset, int length, Output out);
    }

    /** Where a responder answers, and what it may look at. */
    public interface Output {
        void send(byte[] bytes);

        StandInPrinter printer();

        boolean isBluetooth();
    }

    public static final String LAN_MODEL = "MCP31 (STR-001)";
    public static final String LAN_FIRMWARE = "mC-Print3Ver1.0";
    public static final String BLUETOOTH_FIRMWARE = "POP10Ver1.0";

    /** Bluetooth stand-ins by device address; StandInBluetoothSocket looks them up when a socket connects. */
    static final Map<String, StandInPrinter> BLUETOOTH = new ConcurrentHashMap<>();

    private final boolean bluetooth;
    private final InetAddress address;
    private final List<Responder> responders = new CopyOnWriteArrayList<>();
    private final List<Closeable> resources = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<byte[]> jobs = new ArrayList<>();
    private volatile Consumer<byte[]> toHost;
    private volatile boolean closed;

    private volatile String deviceModel = LAN_MODEL;
    private volatile String firmware;
    private volatile byte[] macAddress = {0x00, 0x11, 0x62, 0x00, 0x00, 0x01};
    private volatile boolean coverOpen, paperEmpty, paperNearEnd, drawerOpen, error;
    private int etbCounter;
    private int statusQueries;
    private int openStatusConnections;
    private boolean statusSilent;

    private StandInPrinter(boolean bluetooth, InetAddress address) {
        this.bluetooth = bluetooth;
        this.address = address;
        this.firmware = bluetooth ? BLUETOOTH_FIRMWARE : LAN_FIRMWARE;
    }

    // ---- LAN -----------------------------------------------------------------------------------------------------

    /** Starts a LAN printer at the given address (UDP 22222 on all addresses, TCP 9100 and 9101 on this one). */
    public static StandInPrinter lan(InetAddress address) throws IOException {
        StandInPrinter p = new StandInPrinter(false, address);
        try {
            DatagramSocket udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(22222));
            p.resources.add(udp);
            ServerSocket data = p.listen(9100);
            ServerSocket status = p.listen(9101);
            p.thread("udp", () -> p.serveDiscovery(udp));
            p.thread("9100", () -> p.acceptLoop(data, p::serveData));
            p.thread("9101", () -> p.acceptLoop(status, p::serveStatus));
        } catch (IOException | RuntimeException e) {
            p.close();
            throw e;
        }
        return p;
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        resources.add(s);
        return s;
    }

    private void thread(String name, Runnable body) {
        Thread t = new Thread(body, "stand-in-printer-" + name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private interface SocketHandler {
        void handle(Socket s) throws IOException;
    }

    private void acceptLoop(ServerSocket server, SocketHandler handler) {
        while (!closed) {
            try {
                Socket s = server.accept();
                resources.add(s);
                thread("conn", () -> {
                    try (Socket c = s) {
                        c.setTcpNoDelay(true);
                        handler.handle(c);
                    } catch (IOException ignored) {
                        // the host went away
                    } finally {
                        resources.remove(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveDiscovery(DatagramSocket udp) {
        byte[] buf = new byte[1024];
        while (!closed) {
            DatagramPacket probe = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(probe);
                String text = new String(buf, 0, probe.getLength(), StandardCharsets.US_ASCII);
                if (probe.getLength() >= 28 && text.startsWith("STR_BCAST") && text.indexOf("RQ") == 16) {
                    byte[] reply = discoveryReply();
                    udp.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The discovery reply BroadcastInfoParser accepts: header, then Basic, Flags, Settings, Extended sections. */
    byte[] discoveryReply() {
        byte[] p = new byte[302];
        put(p, 0, "STR_BCAST".getBytes(StandardCharsets.US_ASCII));
        put(p, 16, "RS4.0.0".getBytes(StandardCharsets.US_ASCII));
        int basic = 34, flags = 116, settings = 118, extended = 152;
        short16(p, 24, p.length);
        short16(p, 26, basic);
        short16(p, 28, flags);
        short16(p, 30, settings);
        short16(p, 32, extended);
        byte[] model = deviceModel.getBytes(StandardCharsets.US_ASCII);
        short16(p, basic, 82);
        put(p, basic + 2, Arrays.copyOf(model, Math.min(model.length, 16)));
        put(p, basic + 42, "00".getBytes(StandardCharsets.US_ASCII));
        put(p, basic + 44, macAddress);
        put(p, basic + 54, address.getAddress());
        short16(p, flags, 2);
        short16(p, settings, 34);
        put(p, settings + 2, Arrays.copyOf(model, Math.min(model.length, 32)));
        short16(p, extended, 2);
        return p;
    }

    private static void put(byte[] to, int at, byte[] what) {
        System.arraycopy(what, 0, to, at, what.length);
    }

    private static void short16(byte[] to, int at, int value) {
        to[at] = (byte) (value >> 8);
        to[at + 1] = (byte) value;
    }

    private void serveData(Socket s) throws IOException {
        OutputStream out = s.getOutputStream();
        Stream stream = new Stream(false, bytes -> {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException ignored) {
                // the host went away
            }
        });
        pump(s.getInputStream(), stream);
    }

    /**
     * One status request per 9101 connection: answer once (unless told to stay silent), then read until the host
     * closes.
     */
    private void serveStatus(Socket s) throws IOException {
        synchronized (this) {
            openStatusConnections++;
        }
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            if (in.read(buf) < 0) {
                return;
            }
            byte[] reply;
            synchronized (this) {
                statusQueries++;
                reply = statusSilent ? new byte[0] : statusReply();
            }
            s.getOutputStream().write(reply);
            s.getOutputStream().flush();
            while (in.read(buf) >= 0) {
                // drain until EOF so closing sends no reset over the reply
            }
        } finally {
            synchronized (this) {
                openStatusConnections--;
            }
        }
    }

    private void pump(InputStream in, Stream stream) throws IOException {
        toHost = stream.out;
        synchronized (this) {
            etbCounter = 0;
        }
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            stream.accept(buf, n);
        }
    }

    // ---- Bluetooth -----------------------------------------------------------------------------------------------

    /**
     * Bonds a classic Bluetooth device with this address and name to Robolectric's adapter (switched on, with the
     * Bluetooth permissions granted to the app); its SPP socket reaches this stand-in (see StandInBluetoothSocket).
     */
    public static StandInPrinter bluetooth(Application application, String address, String name) {
        Shadows.shadowOf(application).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter =
                ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadows.shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadowDevice = Shadows.shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        StandInPrinter p = new StandInPrinter(true, null);
        BLUETOOTH.put(address, p);
        return p;
    }

    /** Called by StandInBluetoothSocket once the library's socket connected; pumps bytes until it closes. */
    void attachBluetooth(InputStream fromHost, OutputStream toHostStream, java.util.function.BooleanSupplier open) {
        Stream stream = new Stream(true, bytes -> {
            try {
                toHostStream.write(bytes);
                toHostStream.flush();
            } catch (IOException ignored) {
                // the host closed its side
            }
        });
        toHost = stream.out;
        synchronized (this) {
            etbCounter = 0;
        }
        thread("bt", () -> {
            byte[] buf = new byte[4096];
            try {
                while (open.getAsBoolean() && !closed) {
                    int n = Math.min(fromHost.available(), buf.length);
                    if (n > 0) {
                        n = fromHost.read(buf, 0, n);
                        stream.accept(buf, n);
                    } else {
                        Thread.sleep(2);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
                // the socket is gone
            }
        });
    }

    boolean isClosed() {
        return closed;
    }

    // ---- The data stream -----------------------------------------------------------------------------------------

    private static final byte[] SENSOR_QUERY = {0x1B, 0x06, 0x01};
    private static final byte[] MODEL_QUERY = {0x1B, 0x23, 0x2A, 0x0A, 0x00};
    private static final byte[] ETB_RESET = {0x1B, 0x1E, 0x45, 0x00};
    private static final byte[] ETB_END = {0x17, 0x1B, 0x1D, 0x03};
    /** Print mode, ESC GS ETX m 0 0; -1 stands for any byte. */
    private static final int[] PRINT_MODE = {0x1B, 0x1D, 0x03, -1, 0x00, 0x00};

    /** The bytes of one connection not yet consumed, and what they mean. */
    private final class Stream implements Output {
        final boolean onBluetooth;
        final Consumer<byte[]> out;
        byte[] pending = new byte[0];
        long pendingAt;

        Stream(boolean onBluetooth, Consumer<byte[]> out) {
            this.onBluetooth = onBluetooth;
            this.out = out;
            pendingAt = received.size(); // job offsets index received(), which holds earlier connections too
        }

        @Override
        public void send(byte[] bytes) {
            out.accept(bytes);
        }

        @Override
        public StandInPrinter printer() {
            return StandInPrinter.this;
        }

        @Override
        public boolean isBluetooth() {
            return onBluetooth;
        }

        void accept(byte[] data, int n) {
            synchronized (StandInPrinter.this) {
                received.write(data, 0, n);
                byte[] p = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(data, 0, p, pending.length, n);
                int i = 0;
                while (i < p.length) {
                    int used = builtIn(p, i, pendingAt + i);
                    for (int r = 0; used == 0 && r < responders.size(); r++) {
                        used = responders.get(r).tryHandle(p, i, p.length - i, this);
                    }
                    if (used < 0) {
                        break;
                    }
                    // Bytes that neither a built-in request nor a responder recognises are skipped
                    // one at a time and kept only in received(). A real printer would act on them
                    // as print data and commands.
                    i += Math.max(used, 1);
                }
                pending = Arrays.copyOfRange(p, i, p.length);
                pendingAt += i;
            }
        }

        private int builtIn(byte[] p, int i, long at) {
            int m;
            if ((m = match(p, i, SENSOR_QUERY)) > 0) {
                if (onBluetooth) {
                    send(statusReply());
                }
            } else if ((m = match(p, i, MODEL_QUERY)) > 0) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.writeBytes(new byte[] {0x1B, 0x23, 0x2A, 0x2C});
                reply.writeBytes(firmware.getBytes(StandardCharsets.US_ASCII));
                reply.writeBytes(new byte[] {0x0A, 0x00});
                send(onBluetooth ? reply.toByteArray() : lanPayload(reply.toByteArray()));
            } else if ((m = match(p, i, ETB_RESET)) > 0) {
                etbCounter = 0;
                jobArmed = true;
            } else if ((m = match(p, i, PRINT_MODE)) > 0) {
                if (jobArmed) {
                    jobArmed = false;
                    jobStart = at + m;
                }
            } else if ((m = match(p, i, ETB_END)) > 0) {
                m = 1;
                etbCounter++;
                if (jobStart >= 0) {
                    byte[] all = received.toByteArray();
                    jobs.add(Arrays.copyOfRange(all, (int) jobStart, (int) at));
                    jobStart = -1;
                }
            }
            return m;
        }
    }

    private boolean jobArmed;
    private long jobStart = -1;

    /** Length of the pattern when it stands at p[i], NEED_MORE when p ends with a start of it, else 0. */
    private static int match(byte[] p, int i, byte[] pattern) {
        int[] wide = new int[pattern.length];
        for (int k = 0; k < pattern.length; k++) {
            wide[k] = pattern[k];
        }
        return match(p, i, wide);
    }

    private static int match(byte[] p, int i, int[] pattern) {
        for (int k = 0; k < pattern.length; k++) {
            if (i + k >= p.length) {
                return Responder.NEED_MORE;
            }
            if (pattern[k] >= 0 && p[i + k] != (byte) pattern[k]) {
                return 0;
            }
        }
        return pattern.length;
    }

    // ---- Status --------------------------------------------------------------------------------------------------

    /**
     * The 13-byte automatic status the library's EmulationCommandParser reads: byte 2 cover open 0x20, error 0x08
     * (set for an error, an open cover or empty paper), drawer 0x04; byte 5 paper empty 0x08, near end 0x04; byte 7
     * the ETB counter; byte 12 drawer 1 open 0x20. No byte has 0x10 set.
     */
    public synchronized byte[] statusReply() {
        byte[] s = new byte[13];
        s[0] = 0x2B;
        s[2] = (byte) ((coverOpen ? 0x20 : 0) | (error || coverOpen || paperEmpty ? 0x08 : 0) | (drawerOpen ? 0x04 : 0));
        s[5] = (byte) ((paperEmpty ? 0x08 : 0) | (paperNearEnd ? 0x04 : 0));
        int n = etbCounter & 0x1F;
        s[7] = (byte) (((n & 0x18) << 2) | ((n & 0x07) << 1));
        s[12] = (byte) (drawerOpen ? 0x20 : 0);
        return s;
    }

    /**
     * Data for the host on LAN: the library's AutomaticStatusPort takes 9100 data only as the payload of an
     * automatic status with an extended block (byte 1 bit 0x80; block: length, one byte, ":B", size, payload).
     */
    public byte[] lanPayload(byte[] payload) {
        byte[] status = statusReply();
        status[1] = (byte) 0x80;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(status);
        int block = 1 + 2 + 2 + payload.length;
        b.write(block >> 8);
        b.write(block);
        b.writeBytes(new byte[] {0x00, ':', 'B', (byte) (payload.length >> 8), (byte) payload.length});
        b.writeBytes(payload);
        return b.toByteArray();
    }

    // ---- What tests and examples use -----------------------------------------------------------------------------

    public StandInPrinter addResponder(Responder responder) {
        responders.add(responder);
        return this;
    }

    /** Sends bytes to the host on the open data connection (nothing happens when none is open). */
    public void sendToHost(byte[] bytes) {
        Consumer<byte[]> out = toHost;
        if (out != null) {
            out.accept(bytes);
        }
    }

    /** Every byte the library sent on the data stream (TCP 9100 or the Bluetooth socket), in order. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** The bytes of each print job, between the print-mode command after the ETB reset and the ending ETB. */
    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    public synchronized int statusQueries() {
        return statusQueries;
    }

    /** The 9101 connections that the host has not closed yet. */
    public synchronized int openStatusConnections() {
        return openStatusConnections;
    }

    public synchronized int etbCounter() {
        return etbCounter;
    }

    /** Waits until received() contains the bytes; false when the time runs out. */
    public boolean awaitReceived(byte[] bytes, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (indexOf(received(), bytes) < 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    public static int indexOf(byte[] in, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= in.length; i++) {
            for (int k = 0; k < what.length; k++) {
                if (in[i + k] != what[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    /** The device model the UDP reply names (LAN) or the firmware text answered to ESC # * LF NUL (Bluetooth). */
    public StandInPrinter setModel(String model) {
        if (bluetooth) {
            firmware = model;
        } else {
            deviceModel = model;
        }
        return this;
    }

    public String model() {
        return bluetooth ? firmware : deviceModel;
    }

    /** The firmware text answered to ESC # * LF NUL (on Bluetooth the same as the model). */
    public StandInPrinter setFirmware(String text) {
        firmware = text;
        return this;
    }

    public String firmware() {
        return firmware;
    }

    public StandInPrinter setMacAddress(byte[] mac) {
        macAddress = mac.clone();
        return this;
    }

    public synchronized StandInPrinter setCoverOpen(boolean value) {
        coverOpen = value;
        return this;
    }

    public synchronized StandInPrinter setPaperEmpty(boolean value) {
        paperEmpty = value;
        return this;
    }

    public synchronized StandInPrinter setPaperNearEnd(boolean value) {
        paperNearEnd = value;
        return this;
    }

    public synchronized StandInPrinter setDrawerOpen(boolean value) {
        drawerOpen = value;
        return this;
    }

    /** Status requests on 9101 get no answer while this is set. */
    public synchronized StandInPrinter setStatusSilent(boolean value) {
        statusSilent = value;
        return this;
    }

    public synchronized StandInPrinter setError(boolean value) {
        error = value;
        return this;
    }

    @Override
    public void close() {
        closed = true;
        BLUETOOTH.values().remove(this);
        for (Closeable c : resources) {
            try {
                c.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        // A listening socket is released only when the thread blocked in accept() has left it, so wait for them:
        // a new stand-in may bind the same ports right after.
        for (Thread t : threads) {
            if (t != Thread.currentThread()) {
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
