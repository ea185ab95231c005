/*
 * Sets up the devices and permission state that the activity meets during a run, and at the end
 * prints what each printer received. The constructor adds the paired Bluetooth printer and the LAN
 * printer to printers, with a label at the same index in names, and starts a BLE advertisement.
 * Without printers it only switches the Bluetooth adapter on. In both cases it denies the two
 * Bluetooth runtime permissions. report must be called last, because it closes every printer after
 * printing its data.
 */
package online.melvenix.nativeepos.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import online.melvenix.stubs.StandInBlePrinter;
import online.melvenix.stubs.StandInPrinter;

/**
 * The devices around the app in this run, played by the stand-ins: an mPOP paired over Bluetooth,
 * a printer advertising over Bluetooth LE, and a LAN printer at the given address (inside the run's
 * network namespace). With no printers, only the Bluetooth adapter is there, switched on.
 */
final class PrinterWorld {
    /**
     * These two lists run in parallel: names.get(i) labels printers.get(i), so they are always
     * appended together. The BLE advertiser is in neither list, so report prints nothing for it.
     */
    private final List<StandInPrinter> printers = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    PrinterWorld(Application application, boolean withPrinters, String lanAddress) throws IOException {
        if (withPrinters) {
            printers.add(StandInPrinter.bluetooth(application, "00:11:62:00:00:01", "mPOP-0001"));
            names.add("mPOP-0001 over Bluetooth");
            StandInBlePrinter.advertise(application, "00:11:62:00:00:02", "TSP143IV");
            printers.add(StandInPrinter.lan(InetAddress.getByName(lanAddress)));
            names.add("LAN printer at " + lanAddress);
        } else {
            shadowOf(((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                    .setEnabled(true);
        }
        // A freshly installed app holds none of the runtime permissions it asks for.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Prints each print job every stand-in printer received, then switches them off. */
    void report() {
        for (int index = 0; index < printers.size(); index++) {
            StandInPrinter printer = printers.get(index);
            // The job list and the received bytes are both printed; the received bytes are
            // everything the printer got.
            List<byte[]> jobs = printer.jobs();
            System.out.println("* " + names.get(index) + ": " + printer.received().length + " bytes received, "
                    + jobs.size() + " job(s)");
            System.out.println("*   received: " + readable(printer.received()));
            for (byte[] job : jobs) {
                System.out.println("*   job: " + readable(job));
            }
            // Each printer is closed right after its report, so report can be called only once.
            printer.close();
        }
    }

    /**
     * Printable ASCII is shown as text and every other byte as two hex digits in angle brackets;
     * 0x0A then 0x41 gives "<0A>A".
     */
    private static String readable(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps negative bytes unsigned, so the byte -1 prints as <FF>.
            int value = b & 0xFF;
            text.append(value >= 0x20 && value < 0x7F ? String.valueOf((char) value) : String.format("<%02X>", value));
        }
        return text.toString();
    }
}
