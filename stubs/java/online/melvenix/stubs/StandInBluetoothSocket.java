/*
 * STAND-IN wiring for a Star printer device over classic Bluetooth: a Robolectric shadow of BluetoothSocket that,
 * when the library's RFCOMM socket to a device played by StandInPrinter.bluetooth(..) connects, joins the socket's
 * streams (Robolectric's piped input/output streams, so available() works) to that stand-in. Sockets to other devices
 * behave as Robolectric's own shadow does. Named in src/test/resources/robolectric.properties (shadows=...).
 */
package online.melvenix.stubs;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class StandInBluetoothSocket extends ShadowBluetoothSocket {
    @RealObject private BluetoothSocket socket;
    private volatile boolean open;

    @Implementation
    @Override
    protected void connect() throws IOException {
        StandInPrinter printer = StandInPrinter.BLUETOOTH.get(socket.getRemoteDevice().getAddress());
        if (printer != null && printer.isClosed()) {
            throw new IOException("the stand-in printer is switched off");
        }
        super.connect();
        if (printer != null && !open) {
            open = true;
            printer.attachBluetooth(getOutputStreamSink(), getInputStreamFeeder(), () -> open);
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        open = false;
        super.close();
    }
}
