/*
 * Drives MainActivity under Robolectric from input lines and prints a transcript of what follows
 * each one. run builds the PrinterWorld, starts the activity and hands each line to handle. handle
 * either acts on the chooser or permission request that report last printed, or posts the line to
 * the page bridge on bridgeThread, and then waits in pumpUntil for something new. pumpUntil
 * advances the main looper in step with real time and calls report. report prints newly evaluated
 * scripts, a new chooser or a new permission request, and counts each one in events.
 * RecordingWebView is installed through @Config so that every evaluateJavascript call lands in its
 * shared list.
 */
package online.melvenix.nativeepos.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import online.melvenix.nativeepos.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Example, not a test: it does the EPOS page's part for the app (Robolectric's WebView runs no
 * script). It starts MainActivity under Robolectric, hands each input line to the bridge object
 * that the activity registered on its WebView, acts where a person would, and prints every answer
 * the app sends to window.MelvenixNativeStar._complete.
 *
 * Input, one line each (from the file named by -Dpage.input, else standard input):
 *   tap N      taps item N of the printer chooser      cancel    taps the chooser's Cancel
 *   grant      grants the last permission request      deny      denies it
 *   back       leaves the chooser with the back key    recreate  recreates the activity
 *   wait S     lets S seconds pass
 *   # ...      a comment; blank lines are skipped
 *   anything else is a page message, handed as it is to MelvenixNativeStarBridge.postMessage.
 * Output: "> " the line, "< " each answer's JSON, "* " what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageExample.RecordingWebView.class)
public class PageExample {
    /**
     * The default case of handle looks the bridge up under this name, so it must match the name
     * the activity registers on its WebView.
     */
    private static final String BRIDGE_NAME = "MelvenixNativeStarBridge";
    /**
     * This is the upper bound both for a bridge call and for the wait for a new event after each
     * action; the timeout message prints it as 60 s.
     */
    private static final long WAIT_MILLIS = 60_000;

    /** Records every script the app evaluates, in order (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static, so scripts from a WebView built after a recreate land in the same
         * list and printedScripts keeps counting on. Both writer and reader synchronize on the
         * list itself, because the bridge thread and the main looper can both evaluate scripts.
         */
        static final List<String> scripts = new ArrayList<>();

        /**
         * The Robolectric shadow replaces WebView.evaluateJavascript for every WebView in this
         * run.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The superclass runs first so that ShadowWebView still keeps its own record of the
            // last script.
            super.evaluateJavascript(script, callback);
            synchronized (scripts) {
                scripts.add(script);
            }
        }
    }

    /**
     * Runs the class through JUnitCore so that the Robolectric runner sets up the Android
     * environment. Each failure's trace goes to standard error, and the exit code is 0 only when
     * the run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(PageExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * With a single thread, page messages reach the bridge one at a time in input order. The test
     * thread stays free to keep pumping the main looper while a call is in progress.
     */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * This is the index in RecordingWebView.scripts of the first script not yet printed.
     */
    private int printedScripts;
    /**
     * The count only grows, one per printed answer, chooser or permission request; handle compares
     * it against a snapshot to tell that an action was answered.
     */
    private int events;
    /**
     * This is the dialog the chooser commands act on: the newest showing alert dialog that report
     * has printed.
     */
    private AlertDialog seenDialog;
    /**
     * Requests are compared by identity, so each one is printed and counted once even though the
     * shadow keeps returning the last request.
     */
    private ShadowActivity.PermissionsRequest seenRequest;
    /**
     * The first pump advances the looper clock by all the real time since construction, including
     * activity setup.
     */
    private long lastPump = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        // LAN discovery broadcasts on every address the machine has: run only inside start.sh's namespace.
        String lanAddress = System.getProperty("page.lan");
        // The run stops before any device or activity is created when page.lan is not set.
        if (lanAddress == null) throw new IllegalStateException("run through start.sh (it sets -Dpage.lan)");
        // Printers are present unless page.printers is exactly "none"; an unset property also
        // gives printers. The world is built before the activity, so the devices and the denied
        // permissions are in place when MainActivity starts.
        PrinterWorld world = new PrinterWorld(RuntimeEnvironment.getApplication(),
                !"none".equals(System.getProperty("page.printers")), lanAddress);
        // setup drives the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        System.out.println("* MainActivity shows " + webView().getUrl());

        // If the property is unset or empty, the input is read from standard input.
        String input = System.getProperty("page.input");
        // Without a file, standard input is read as /dev/stdin (start.sh runs on Linux).
        try (BufferedReader reader = new BufferedReader(
                new FileReader(input == null || input.isEmpty() ? "/dev/stdin" : input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.strip();
                // Blank and comment lines are neither echoed nor handled, so they never wait for
                // an event.
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                handle(line);
            }
        }
        // The condition is never true, so this pumps a full 500 ms. Answers that arrive after the
        // last line are still printed before teardown.
        pumpUntil(() -> false, 500);
        // The activity is torn down in lifecycle order before the bridge thread is stopped.
        controller.pause().stop().destroy();
        // shutdownNow interrupts a bridge call that is still running.
        bridgeThread.shutdownNow();
        // The world reports last, after the activity is destroyed, so every job sent during the
        // run is included.
        world.report();
    }

    /**
     * Performs one input line and then waits up to WAIT_MILLIS for report to count a new event.
     * The recreate and wait commands, and chooser commands given when no chooser shows, return
     * early and skip that wait.
     */
    private void handle(String line) throws Exception {
        // Any run of whitespace separates words, so "tap   2" gives ["tap", "2"].
        String[] words = line.split("\\s+");
        // The snapshot is taken before acting, so an event that report counts during the action
        // itself also ends the final wait.
        int before = events;
        switch (words[0]) {
            case "tap" -> {
                if (!chooserShowing()) return;
                if (!seenDialog.getListView().isShown()) {
                    System.out.println("* the chooser shows no list to tap");
                    return;
                }
                // N is the index that report printed beside the item, so "tap 0" clicks the first
                // item listed.
                shadowOf(seenDialog).clickOnItem(Integer.parseInt(words[1]));
            }
            case "cancel" -> {
                if (!chooserShowing()) return;
                // The negative button is the chooser's Cancel, and performClick runs its click
                // listener.
                seenDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            case "back" -> {
                if (!chooserShowing()) return;
                seenDialog.cancel(); // what the back key or a tap outside the dialog does
            }
            case "grant", "deny" -> {
                // The permission dialog is an activity started for a result; its answer comes back
                // through the activity's result, as on a device.
                ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
                // Both values are needed: the request code comes from the started activity, and
                // the permission names come from the recorded request.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (dialog == null || request == null) {
                    System.out.println("* no permission request to answer");
                    return;
                }
                boolean grant = words[0].equals("grant");
                if (grant) {
                    // The answer is also recorded on the application, so later permission checks
                    // agree with what the activity is told.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
                }
                // There is one result per requested permission, all of them the same; two
                // requested permissions that are granted give {GRANTED, GRANTED}.
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // This who string makes the activity route the result to its permission-result
                // handling instead of onActivityResult, as a real permission dialog's result would
                // be routed.
                shadowOf(activity).internalCallDispatchActivityResult(
                        "@android:requestPermissions:", dialog.requestCode, Activity.RESULT_OK, new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
            case "recreate" -> {
                // After recreate the controller holds a new activity instance. It is fetched again
                // so that webView() and the permission lookups use it; seenDialog still points at
                // the old activity's dialog.
                controller.recreate();
                activity = controller.get();
                System.out.println("* activity recreated");
                return;
            }
            case "wait" -> {
                // Seconds are turned into milliseconds, so "wait 3" pumps the looper for 3000 ms
                // of real time.
                pumpUntil(() -> false, Long.parseLong(words[1]) * 1000);
                return;
            }
            default -> {
                // WebView calls the bridge on its own thread, and only methods marked @JavascriptInterface.
                Object bridge = shadowOf(webView()).getJavascriptInterface(BRIDGE_NAME);
                Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
                if (!postMessage.isAnnotationPresent(JavascriptInterface.class)) {
                    throw new IllegalStateException("postMessage is not a @JavascriptInterface method");
                }
                // This lets invoke succeed even when the bridge's class is not public.
                postMessage.setAccessible(true);
                // The whole line is passed unchanged, with its spaces, as the page's message.
                Future<?> call = bridgeThread.submit(() -> postMessage.invoke(bridge, line));
                // The main looper keeps running while the bridge works, so tasks the bridge posts
                // there can complete before the call returns.
                pumpUntil(call::isDone, WAIT_MILLIS);
                // get rethrows any exception from postMessage, wrapped, which fails the run. If
                // pumpUntil timed out first, get blocks until the call ends.
                call.get();
            }
        }
        // Each action is answered by something a person or the page sees: an answer, a chooser or
        // a permission request.
        if (!pumpUntil(() -> events > before, WAIT_MILLIS)) {
            System.out.println("* nothing happened within " + WAIT_MILLIS / 1000 + " s");
        }
    }

    /**
     * This is false when no chooser has been printed or the last one was dismissed, and it then
     * prints the reason.
     */
    private boolean chooserShowing() {
        if (seenDialog == null || !seenDialog.isShowing()) {
            System.out.println("* no chooser is showing");
            return false;
        }
        return true;
    }

    private WebView webView() {
        // The cast assumes that the WebView is the first child of the activity's content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Runs the main looper (discovery callbacks, answers and dialogs come there) with its clock
     * kept in step with real time, and prints what appears, until done or the time is up.
     */
    private boolean pumpUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline uses real time; the looper's clock is moved separately below.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.currentTimeMillis();
            // The looper's clock advances by the real time since the last pump, so a task posted 5
            // s ahead runs about 5 real seconds later. If 30 ms passed, the clock moves 30 ms and
            // runs every task that is due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump));
            // lastPump is shared across calls, so time spent between pumps, such as during an
            // action, is also applied on the next pump.
            lastPump = now;
            report();
            // done is checked after report, so events counted by this pump already count.
            if (done.getAsBoolean()) return true;
            // The deadline is checked after one pump, so even a zero wait runs the looper once.
            if (now >= end) return false;
            Thread.sleep(10);
        }
    }

    /**
     * Prints, once each, the new scripts, a newly shown chooser and a new permission request, and
     * adds one to events for each.
     */
    private void report() {
        synchronized (RecordingWebView.scripts) {
            while (printedScripts < RecordingWebView.scripts.size()) {
                String script = RecordingWebView.scripts.get(printedScripts++);
                String call = "window.MelvenixNativeStar._complete(";
                int start = script.indexOf(call);
                // Only the argument is printed when the script contains the call and ends in ");".
                // "window.MelvenixNativeStar._complete({"id":1});" prints {"id":1}. Any other
                // script is printed whole.
                System.out.println("< " + (start < 0 || !script.endsWith(");")
                        ? script : script.substring(start + call.length(), script.length() - 2)));
                events++;
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is printed only the first time it is seen showing; the same dialog object shown
        // again is not printed again.
        if (dialog != null && dialog != seenDialog && dialog.isShowing()) {
            seenDialog = dialog;
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("* chooser \"" + shadow.getTitle() + "\":");
            CharSequence[] items = shadow.getItems();
            // The indices printed here are the ones that "tap N" takes.
            for (int index = 0; index < items.length; index++) {
                System.out.println("*   [" + index + "] " + items[index]);
            }
            events++;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != seenRequest) {
            seenRequest = request;
            System.out.println("* permission request " + request.requestCode + ": "
                    + String.join(", ", request.requestedPermissions));
            events++;
        }
    }
}
