/*
 * Drives the StarIO10 SDK to find printers, remember the chosen one and send print or drawer jobs
 * to it. The chosen printer is kept in a private SharedPreferences file as name, identifier and
 * interface name. print, openDrawer and testConnection each reach the printer through withPrinter,
 * which opens a fresh connection, runs one job and closes it. discover gathers results from SDK
 * callbacks into a CompletableFuture. print turns WebPRNT markup into ReceiptOperations with
 * WebPrntDecoder, then makeCommand turns those into a StarXpand command string.
 */
package online.melvenix.nativeepos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario10.InterfaceType;
import com.starmicronics.stario10.StarConnectionSettings;
import com.starmicronics.stario10.StarDeviceDiscoveryManager;
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory;
import com.starmicronics.stario10.StarPrinter;
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder;
import com.starmicronics.stario10.starxpandcommand.DrawerBuilder;
import com.starmicronics.stario10.starxpandcommand.MagnificationParameter;
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder;
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder;
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter;
import com.starmicronics.stario10.starxpandcommand.printer.Alignment;
import com.starmicronics.stario10.starxpandcommand.printer.CutType;
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlinx.coroutines.future.FutureKt;

final class StarPrinterService {
    /**
     * identifier is the SDK connection identifier and the key used for de-duplication;
     * interfaceType is stored by enum name and read back with valueOf.
     */
    record DiscoveredPrinter(String name, String identifier, InterfaceType interfaceType) {}

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * The discovery run in progress, if any; it is cleared when that run finishes or fails to
     * start, and stopped by a newer discover call or by close.
     */
    private StarDeviceDiscoveryManager discoveryManager;

    StarPrinterService(Context context) {
        // Only the application context is kept, so the service holds no reference to the activity
        // it was created with.
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("melvenix-star-printer", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved name, falling back to the identifier if no name was stored, or null when
     * no printer has been chosen.
     */
    String selectedPrinterDescription() {
        String identifier = preferences.getString("identifier", null);
        if (identifier == null) return null;
        return preferences.getString("name", identifier);
    }

    /**
     * The future completes with the collected list when the SDK reports the end of its 10000 ms
     * run. It completes exceptionally if setup throws or if 15000 ms pass first. The timer is
     * posted in every case; once the future is done, completeExceptionally has no effect.
     */
    CompletableFuture<List<DiscoveredPrinter>> discover() {
        CompletableFuture<List<DiscoveredPrinter>> future = new CompletableFuture<>();
        List<DiscoveredPrinter> printers = new ArrayList<>();

        try {
            // Stopping an older run is safe for the new one: the identity check in
            // onDiscoveryFinished keeps a stale callback from clearing the new manager.
            if (discoveryManager != null) discoveryManager.stopDiscovery();
            StarDeviceDiscoveryManager manager = StarDeviceDiscoveryManagerFactory.Companion.create(
                    List.of(InterfaceType.Bluetooth, InterfaceType.BluetoothLE, InterfaceType.Lan),
                    context);
            discoveryManager = manager;
            discoveryManager.setDiscoveryTime(10000);
            discoveryManager.setCallback(new StarDeviceDiscoveryManager.Callback() {
                @Override public void onPrinterFound(StarPrinter printer) {
                    String identifier = printer.getConnectionSettings().getIdentifier();

                    // A printer reported more than once is added only the first time. Its name is
                    // the model text, or "Star printer" when no information is available.
                    if (printers.stream().noneMatch(item -> item.identifier().equals(identifier))) {
                        String name = printer.getInformation() == null
                                ? "Star printer"
                                : String.valueOf(printer.getInformation().getModel());
                        printers.add(new DiscoveredPrinter(
                                name,
                                identifier,
                                printer.getConnectionSettings().getInterfaceType()));
                    }
                }

                @Override public void onDiscoveryFinished() {
                    // A newer discovery may already have replaced this manager; that one stays.
                    if (discoveryManager == manager) discoveryManager = null;
                    future.complete(printers);
                }
            });
            discoveryManager.startDiscovery();
        } catch (Exception error) {
            // Setup failure fails the future at once instead of waiting for the timer.
            discoveryManager = null;
            future.completeExceptionally(error);
        }

        new Handler(Looper.getMainLooper()).postDelayed(
                () -> future.completeExceptionally(new TimeoutException("Star printer discovery timed out.")),
                15000);
        return future;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so an immediate
     * withPrinter call already sees the new choice.
     */
    void select(DiscoveredPrinter printer) {
        preferences.edit()
                .putString("name", printer.name())
                .putString("identifier", printer.identifier())
                .putString("interface", printer.interfaceType().name())
                .apply();
    }

    void print(String webPrntCommands) throws Exception {
        // Markup is decoded before any connection is opened, so bad input fails without touching
        // the printer.
        List<ReceiptOperation> operations = new WebPrntDecoder().decode(webPrntCommands);
        withPrinter(printer -> FutureKt.asCompletableFuture(
                printer.printAsync(makeCommand(operations))).get(30, TimeUnit.SECONDS));
    }

    void openDrawer() throws Exception {
        // A drawer-only document with no printing; the wait is capped at 15 seconds after the
        // connection opens.
        StarXpandCommandBuilder builder = new StarXpandCommandBuilder();
        builder.addDocument(new DocumentBuilder().addDrawer(
                new DrawerBuilder().actionOpen(new OpenParameter())));
        withPrinter(printer -> FutureKt.asCompletableFuture(
                printer.printAsync(builder.getCommands())).get(15, TimeUnit.SECONDS));
    }

    void testConnection() throws Exception {
        // An empty job still throws if no printer is saved or if opening fails or exceeds 15
        // seconds.
        withPrinter(printer -> {
            // Opening and immediately closing the connection proves the saved printer is reachable.
        });
    }

    /**
     * Each TEXT gets its own nested builder with its bold and magnification, so those styles apply
     * to that text only. Alignment and cut are added to the outer builder in order. A DRAWER
     * anywhere in the list only sets a flag, so at most one drawer opening is added after the
     * printing.
     */
    private String makeCommand(List<ReceiptOperation> operations) {
        PrinterBuilder printer = new PrinterBuilder();
        boolean drawer = false;

        for (ReceiptOperation operation : operations) {
            switch (operation.kind) {
                case TEXT -> printer.add(new PrinterBuilder()
                        .styleBold(operation.bold)
                        .styleMagnification(new MagnificationParameter(operation.width, operation.height))
                        .actionPrintText(operation.value, new TextParameter()));

                // Matching is exact: "center" and "right" select those alignments; anything else,
                // including "RIGHT", falls to Left.
                case ALIGNMENT -> printer.styleAlignment(
                        "center".equals(operation.value)
                                ? Alignment.Center
                                : "right".equals(operation.value)
                                ? Alignment.Right
                                : Alignment.Left);

                case CUT -> printer.actionCut(CutType.Partial);
                case DRAWER -> drawer = true;
            }
        }

        DocumentBuilder document = new DocumentBuilder().addPrinter(printer);
        if (drawer) {
            document.addDrawer(new DrawerBuilder().actionOpen(new OpenParameter()));
        }

        return new StarXpandCommandBuilder().addDocument(document).getCommands();
    }

    /**
     * Fails with a user-readable message when nothing is saved. An unknown or missing interface
     * name falls back to Bluetooth.
     */
    private void withPrinter(PrinterWork work) throws Exception {
        String identifier = preferences.getString("identifier", null);
        if (identifier == null) {
            throw new IllegalStateException("Choose a Star printer first.");
        }

        InterfaceType interfaceType;
        try {
            interfaceType = InterfaceType.valueOf(
                    preferences.getString("interface", InterfaceType.Bluetooth.name()));
        } catch (Exception ignored) {
            interfaceType = InterfaceType.Bluetooth;
        }

        StarPrinter printer = new StarPrinter(
                new StarConnectionSettings(interfaceType, identifier, false), context);

        try {
            // close is always attempted, with a 5-second limit, and its errors are ignored, so the
            // caller sees the open or job outcome.
            FutureKt.asCompletableFuture(printer.openAsync()).get(15, TimeUnit.SECONDS);
            work.run(printer);
        } finally {
            try {
                FutureKt.asCompletableFuture(printer.closeAsync()).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Errors from stopping discovery are ignored; the field is cleared either way.
     */
    void close() {
        if (discoveryManager != null) {
            try { discoveryManager.stopDiscovery(); } catch (Exception ignored) {}
            discoveryManager = null;
        }
    }

    /**
     * Lets withPrinter jobs throw checked exceptions from the SDK futures.
     */
    private interface PrinterWork {
        void run(StarPrinter printer) throws Exception;
    }
}
