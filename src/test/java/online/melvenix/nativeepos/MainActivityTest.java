package online.melvenix.nativeepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import online.melvenix.stubs.StandInPrinter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's actions through MainActivity and the bridge it registers, against a stand-in mPOP over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MPOP = "001162000001";
    private static final byte[] DRAWER_PULSE = {0x1B, 0x07, 0x14, 0x14, 0x07};

    private StandInPrinter mpop;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        mpop = StandInPrinter.bluetooth(RuntimeEnvironment.getApplication(), "00:11:62:00:00:01", "mPOP-0001");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        mpop.close();
    }

    private StarBridge bridge() {
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return (StarBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    private String lastScript() {
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the app evaluates a new script, and returns the answer it carries. */
    private JSONObject nextAnswer(String before) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (lastScript() == before) {
            assertTrue("no answer within 60 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String script = lastScript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 2));
    }

    /** Posts like the page, from another thread, and returns the answer. */
    private JSONObject post(String message) throws Exception {
        String before = lastScript();
        Thread page = new Thread(() -> bridge().postMessage(message));
        page.start();
        page.join();
        return nextAnswer(before);
    }

    private void choose(String interfaceName) {
        controller.get().getSharedPreferences("melvenix-star-printer", Context.MODE_PRIVATE).edit()
                .putString("name", "mPOP").putString("identifier", MPOP).putString("interface", interfaceName).apply();
    }

    private void answerPermissionDialog(int requestCode, int result) {
        ShadowActivity activity = shadowOf(controller.get());
        String[] names = activity.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        activity.internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void selectPrinterAsksPermissionThenRemembersTheTappedPrinterAcrossRecreation() throws Exception {
        assertFalse(post("{\"id\":\"c1\",\"action\":\"capabilities\"}").getJSONObject("value").getBoolean("printerSelected"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        String before = lastScript();
        new Thread(() -> bridge().postMessage("{\"id\":\"s1\",\"action\":\"selectPrinter\"}")).start();
        while (shadowOf(controller.get()).getLastRequestedPermission() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        answerPermissionDialog(911, PackageManager.PERMISSION_GRANTED);
        AlertDialog chooser;
        while ((chooser = ShadowAlertDialog.getLatestAlertDialog()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(chooser.getListView().isShown());
        int item = java.util.Arrays.asList(shadowOf(chooser).getItems()).indexOf("mPOP · " + MPOP);
        shadowOf(chooser).clickOnItem(item);
        assertEquals("{\"id\":\"s1\",\"ok\":true,\"value\":{\"name\":\"mPOP\",\"identifier\":\"" + MPOP
                + "\",\"connected\":true},\"error\":\"\"}", nextAnswer(before).toString());

        controller.recreate();
        JSONObject value = post("{\"id\":\"c2\",\"action\":\"capabilities\"}").getJSONObject("value");
        assertTrue(value.getBoolean("printerSelected"));
        assertEquals("mPOP", value.getString("printer"));
    }

    @Test
    public void printWebPrntPrintsTheReceiptAndOpensTheDrawerAfterIt() throws Exception {
        choose("Bluetooth");
        JSONObject answer = post("{\"id\":\"p1\",\"action\":\"printWebPRNT\",\"commands\":"
                + "\"<alignment position='center'/><text emphasis='true' width='2' height='3'>Tea</text>"
                + "<peripheral/><cutpaper/>\"}");
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        String job = new String(mpop.jobs().get(0), java.nio.charset.StandardCharsets.ISO_8859_1);
        int[] order = {job.indexOf("\u001B\u001Da\u0001"), job.indexOf("\u001BE"), job.indexOf("\u001Bi\u0002\u0001"),
                job.indexOf("Tea"), job.indexOf("\u001Bd\u0003"), job.indexOf(new String(DRAWER_PULSE, java.nio.charset.StandardCharsets.ISO_8859_1))};
        for (int index = 1; index < order.length; index++) {
            assertTrue(job, order[index - 1] >= 0 && order[index - 1] < order[index]);
        }
    }

    @Test
    public void openDrawerFallsBackToBluetoothWhenTheStoredInterfaceIsUnknown() throws Exception {
        choose("Carrier pigeon");
        assertTrue(post("{\"id\":\"d1\",\"action\":\"openDrawer\"}").getBoolean("ok"));
        assertTrue(StandInPrinter.indexOf(mpop.jobs().get(0), DRAWER_PULSE) >= 0);
    }

    @Test
    public void badMessagesAndImpossibleRequestsGetErrorAnswers() throws Exception {
        String[][] cases = {
                {"{\"id\":\"u1\",\"action\":\"dance\"}", "u1", "Unknown native printer action."},
                {"{\"action\":\"capabilities\"}", "", "No value for id"},
                {"not json", "", "Value not of type java.lang.String cannot be converted to JSONObject"},
                {"{\"id\":\"p1\",\"action\":\"printWebPRNT\",\"commands\":\"<text>A</text>\"}", "p1", "Choose a Star printer first."},
                {"{\"id\":\"p2\",\"action\":\"printWebPRNT\"}", "p2", "No value for commands"},
                {"{\"id\":\"p3\",\"action\":\"printWebPRNT\",\"commands\":\"<!DOCTYPE r><text>A</text>\"}", "p3",
                        "Unsafe printer commands were rejected."},
        };
        for (String[] c : cases) {
            assertEquals("{\"id\":\"" + c[1] + "\",\"ok\":false,\"value\":{},\"error\":\"" + c[2] + "\"}",
                    post(c[0]).toString());
        }
    }

    @Test
    public void permissionResultsAnswerOnlyTheirOwnRequestOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String before = lastScript();
        new Thread(() -> bridge().postMessage("{\"id\":\"s1\",\"action\":\"selectPrinter\"}")).start();
        while (shadowOf(controller.get()).getLastRequestedPermission() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.get().onRequestPermissionsResult(7, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, lastScript());

        answerPermissionDialog(911, PackageManager.PERMISSION_DENIED);
        JSONObject answer = nextAnswer(before);
        assertEquals("s1", answer.getString("id"));
        assertEquals("Nearby-device access is needed to connect to the Star mPOP printer.", answer.getString("error"));
        String answered = lastScript();
        controller.get().onRequestPermissionsResult(911, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(answered, lastScript());
    }

    @Test
    public void friendlyErrorReportsTheInnermostMessageOrAFallback() throws Exception {
        Method friendlyError = StarBridge.class.getDeclaredMethod("friendlyError", Exception.class);
        friendlyError.setAccessible(true);
        StarBridge bridge = bridge();
        assertEquals("Star printer discovery timed out.", friendlyError.invoke(bridge,
                new ExecutionException(new IllegalStateException("outer", new TimeoutException("Star printer discovery timed out.")))));
        assertEquals("The Star printer operation failed.",
                friendlyError.invoke(bridge, new ExecutionException("outer", new IOException(" "))));
        assertEquals("The Star printer operation failed.",
                friendlyError.invoke(bridge, new RuntimeException("outer", new IllegalStateException())));
    }
}
