/*
 * Exposes a JavaScript-callable bridge that lets the page in the WebView ask for capabilities,
 * choose a printer, print WebPRNT markup and open the cash drawer. postMessage parses a JSON
 * request that carries an id and an action. Slow printer work is queued on one background thread.
 * Results go back through complete, which calls the page's _complete function on the UI thread
 * with the same id. A selection that lacks runtime permissions is parked in
 * pendingPrinterRequestId until the activity forwards the permission result to
 * onRequestPermissionsResult. close stops discovery and the worker.
 */
package online.melvenix.nativeepos;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class StarBridge {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int STAR_PERMISSION_REQUEST = 911;

    private final MainActivity activity;
    private final WebView webView;
    private final StarPrinterService service;
    /**
     * One worker thread means discovery waits, connection tests, prints and drawer openings run
     * one at a time in submission order, off both the JavaScript bridge thread and the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Id of the one selectPrinter request waiting on a permission dialog; selectPrinter writes it
     * inside runOnUiThread.
     */
    private String pendingPrinterRequestId;

    StarBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        service = new StarPrinterService(activity);
    }

    /**
     * Expects JSON such as {"id":"7","action":"printWebPRNT","commands":"..."}; every branch and
     * the catch reply through complete with that id.
     */
    @JavascriptInterface
    public void postMessage(String rawMessage) {
        final JSONObject message;
        final String id;
        // replyId stays empty until the id is read, so input like "{}" still gets an error reply,
        // addressed to "".
        String replyId = "";

        try {
            message = new JSONObject(rawMessage);
            id = message.getString("id");
            replyId = id;

            // A missing "action" key throws here and is answered with the real id by the catch
            // below.
            switch (message.getString("action")) {
                case "capabilities" -> complete(
                        id,
                        true,
                        new JSONObject()
                                .put("native", true)
                                .put("printing", true)
                                .put("drawer", true)
                                .put("printerSelected", service.selectedPrinterDescription() != null)
                                .put("printer", service.selectedPrinterDescription()),
                        null);

                case "selectPrinter" -> selectPrinter(id);

                // "commands" is read on the worker, so a missing key becomes an error reply
                // through run rather than through the outer catch.
                case "printWebPRNT" -> executor.execute(() -> run(id, () -> {
                    service.print(message.getString("commands"));
                    return new JSONObject().put("success", true);
                }));

                case "openDrawer" -> executor.execute(() -> run(id, () -> {
                    service.openDrawer();
                    return new JSONObject().put("success", true);
                }));

                default -> complete(id, false, null, "Unknown native printer action.");
            }
        } catch (Exception error) {
            // Besides JSON errors, this catches RejectedExecutionException thrown by execute once
            // close has shut the executor down.
            complete(replyId, false, null, friendlyError(error));
        }
    }

    /**
     * Android 12 (S) and later need BLUETOOTH_CONNECT and BLUETOOTH_SCAN; older versions need fine
     * location. onRequestPermissionsResult calls this again with the same id after a grant, and
     * the check then runs a second time.
     */
    private void selectPrinter(String id) {
        activity.runOnUiThread(() -> {
            List<String> missingPermissions = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
                }

                if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
                }
            } else if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (!missingPermissions.isEmpty()) {
                // Only one selection can wait on permissions. A newer request replaces the stored
                // id, and the older one is answered as cancelled.
                if (pendingPrinterRequestId != null) {
                    complete(pendingPrinterRequestId, false, null, "Printer selection was cancelled.");
                }
                pendingPrinterRequestId = id;
                // The reply for this id is deferred until onRequestPermissionsResult handles the
                // user's answer.
                activity.requestPermissions(
                        missingPermissions.toArray(String[]::new),
                        STAR_PERMISSION_REQUEST);
                return;
            }

            executor.execute(() -> {
                try {
                    // get blocks the worker, not the UI thread, until discovery finishes or the
                    // service's 15-second timer fails the future; queued prints wait behind it.
                    List<StarPrinterService.DiscoveredPrinter> printers = service.discover().get();
                    activity.runOnUiThread(() -> showPrinterChooser(id, printers));
                } catch (Exception error) {
                    // get wraps failures in ExecutionException; friendlyError walks to the root
                    // cause, so a message such as the timeout text reaches the page.
                    complete(id, false, null, friendlyError(error));
                }
            });
        });
    }

    /**
     * Access is granted only if there is at least one result and every result is granted. For
     * example, [GRANTED, DENIED] gives false. An empty array also counts as denied.
     */
    void onRequestPermissionsResult(int requestCode, int[] results) {
        if (requestCode != STAR_PERMISSION_REQUEST || pendingPrinterRequestId == null) {
            return;
        }

        String id = pendingPrinterRequestId;
        // The field is cleared before re-entering selectPrinter, so a second missing-permission
        // pass does not answer this same id as cancelled.
        pendingPrinterRequestId = null;
        boolean granted = results.length > 0;

        for (int result : results) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }

        if (granted) {
            selectPrinter(id);
        } else {
            complete(id, false, null, "Nearby-device access is needed to connect to the Star mPOP printer.");
        }
    }

    /**
     * labels keep the order of printers, so the clicked index maps straight back to the chosen
     * entry.
     */
    private void showPrinterChooser(String id, List<StarPrinterService.DiscoveredPrinter> printers) {
        if (printers.isEmpty()) {
            complete(id, false, null, "No Star printer was found. Pair the mPOP in Android Bluetooth settings and try again.");
            return;
        }

        String[] labels = printers.stream()
                .map(printer -> printer.name() + " · " + printer.identifier())
                .toArray(String[]::new);

        // The choice is saved before the connection test is queued; the test then replies with the
        // printer's details, or with its error. Cancel and dismissal both answer "cancelled".
        new AlertDialog.Builder(activity)
                .setTitle("Choose Star printer")
                .setItems(labels, (dialog, index) -> {
                    StarPrinterService.DiscoveredPrinter printer = printers.get(index);
                    service.select(printer);
                    executor.execute(() -> run(id, () -> {
                        service.testConnection();
                        return new JSONObject()
                                .put("name", printer.name())
                                .put("identifier", printer.identifier())
                                .put("connected", true);
                    }));
                })
                .setNegativeButton("Cancel", (dialog, index) -> complete(id, false, null, "Printer selection was cancelled."))
                .setOnCancelListener(dialog -> complete(id, false, null, "Printer selection was cancelled."))
                .show();
    }

    /**
     * Turns a worker task's return value into a success reply, or anything it throws into an error
     * reply.
     */
    private void run(String id, NativeWork work) {
        try {
            complete(id, true, work.run(), null);
        } catch (Exception error) {
            complete(id, false, null, friendlyError(error));
        }
    }

    /**
     * Uses the deepest cause's message. For example, ExecutionException(TimeoutException("Star
     * printer discovery timed out.")) yields that timeout text. A root message containing
     * "xml/features/" is replaced by an update prompt, and a null or blank message is replaced by
     * a generic failure text.
     */
    private String friendlyError(Exception error) {
        Throwable cause = error;

        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        String message = cause.getMessage();

        if (message != null
                && message.contains("xml/features/")) {
            return "This MELVENIX app is out of date. Install the latest tablet update and try again.";
        }

        return message == null || message.isBlank()
                ? "The Star printer operation failed."
                : message;
    }

    /**
     * A null value becomes {} and a null error becomes "". The JSON is inserted into the script as
     * an object literal. If the page has no MelvenixNativeStar, the script does nothing.
     */
    private void complete(String id, boolean ok, JSONObject value, String error) {
        try {
            JSONObject payload = new JSONObject()
                    .put("id", id)
                    .put("ok", ok)
                    .put("value", value == null ? new JSONObject() : value)
                    .put("error", error == null ? "" : error);

            // evaluateJavascript must run on the UI thread, and complete is called from the bridge
            // and worker threads. Errors while building the payload are swallowed, and then no
            // reply is sent.
            activity.runOnUiThread(() -> webView.evaluateJavascript(
                    "window.MelvenixNativeStar&&window.MelvenixNativeStar._complete(" + payload + ");",
                    null));
        } catch (Exception ignored) {
        }
    }

    /**
     * shutdownNow interrupts a running task, such as a discovery wait, and makes later execute
     * calls throw.
     */
    void close() {
        service.close();
        executor.shutdownNow();
    }

    /**
     * Unlike Runnable, lets queued tasks throw checked exceptions, which run converts into error
     * replies.
     */
    private interface NativeWork {
        JSONObject run() throws Exception;
    }
}
