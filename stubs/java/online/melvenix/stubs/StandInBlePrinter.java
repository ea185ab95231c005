/*
 * STAND-IN for a Star printer seen over Bluetooth LE (discovery only): no BLE radio can be had under Robolectric, so
 * this puts the advertisement such a printer sends into Robolectric's LE scanner, which hands it to every scan the
 * library starts. The advertisement is built from the arguments in the layout the library's BleDeviceScanner and
 * AdvertisementParser read: manufacturer data for company 0x01B0 holding AD-like elements, the model name (type 0x09)
 * and the print service in the 16-bit service list (type 0x03, code 0x0001).
 */
package online.melvenix.stubs;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class StandInBlePrinter {
    private StandInBlePrinter() {
    }

    /** Makes an LE printer with this address and model name advertise; the adapter must be on. */
    public static void advertise(Application application, String address, String modelName) {
        byte[] name = modelName.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream maker = new ByteArrayOutputStream();
        maker.write(name.length + 1);
        maker.write(0x09);
        maker.writeBytes(name);
        maker.writeBytes(new byte[] {0x03, 0x03, 0x01, 0x00});
        byte[] makerData = maker.toByteArray();

        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {0x02, 0x01, 0x06}); // flags: LE general discoverable, no BR/EDR
        record.write(makerData.length + 3);
        record.write(0xFF);
        record.writeBytes(new byte[] {(byte) 0xB0, 0x01});
        record.writeBytes(makerData);

        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        Shadows.shadowOf(device).setName(modelName);
        Shadows.shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The signal strength is fixed at -60 and the timestamp is the moment of the call, whereas
        // a scan from a real radio reports the measured strength of each advertisement.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner()).addScanResult(result);
    }
}
