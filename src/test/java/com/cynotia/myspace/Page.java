/*
 * Plays the web page's side of the Capacitor bridge for tests. start builds MainActivity through
 * setup and runs the main looper. send posts a message to the androidBridge interface under a
 * fresh callbackId. As the looper runs, runOne picks up each fromNative script the native side
 * evaluates in the WebView and parses it into received. answer, resolve and reject wait with until
 * for the message carrying that callbackId and remove it, so each answer is read once.
 */
package com.cynotia.myspace;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's side of the bridge: MainActivity started as Android starts it, calls sent the way
 * the page sends them (the bridge's message handler, by plugin name) and the answers the native
 * side evaluates in the WebView as window.Capacitor.fromNative(...).
 */
final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /**
     * Left open to tests, which drive lifecycle steps such as pause and resume through it.
     */
    ActivityController<MainActivity> controller;
    /** Every fromNative message the page has received, oldest first. */
    final List<JSONObject> received = new ArrayList<>();
    /**
     * The last evaluated script seen, which keeps one message from being added twice.
     */
    private String lastScript;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    static Page start(Intent intent) {
        // A device has a WebView package; Capacitor checks its version before loading the page.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // Gives the shadow WebView a package to report before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup takes the activity through create, start and resume.
        Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
        page.idle();
        return page;
    }

    /** Installs the system speech recognizer: an activity whose result the run hands back. */
    static void installRecognizer() {
        // Registers an activity that answers the recognize-speech intent, so the plugin finds a
        // recognizer to start.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.RecognizeActivity");
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(recognizer);
        packages.addIntentFilterForActivity(recognizer, filter);
    }

    MainActivity activity() {
        return controller.get();
    }

    WebView webView() {
        return activity().getBridge().getWebView();
    }

    /** Recreates the activity as Android does after a configuration change. */
    void recreate() {
        controller.recreate();
        // Forgets the old script, since the recreated activity has its own WebView.
        lastScript = null;
        idle();
    }

    String send(String plugin, String method, String options) {
        // A random id, so answers to different calls never mix.
        String callbackId = UUID.randomUUID().toString();
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options));
            MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
        return callbackId;
    }

    /** The first answer to that call that the page receives (success or error). */
    JSONObject answer(String callbackId) {
        // Waits up to until's deadline, then fails.
        return until(() -> take(callbackId));
    }

    /** Takes the first message received for that callback, or null. */
    JSONObject take(String callbackId) {
        for (JSONObject message : received) {
            if (callbackId.equals(message.optString("callbackId"))) {
                // Returning right after the removal keeps the loop from going on over the changed
                // list.
                received.remove(message);
                return message;
            }
        }
        return null;
    }

    /** Runs the main looper, waiting for the plugins' threads, until the check gives a value. */
    <T> T until(Supplier<T> check) {
        // Gives up after 20 seconds and fails, listing what the page received.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            T value = check.get();
            if (value != null) return value;
            // Sleeps only when the looper is idle, giving the plugins' background threads time to
            // post.
            if (!runOne()) sleep();
        }
        throw new AssertionError("Timed out; the page received " + received);
    }

    JSONObject call(String plugin, String method, String options) {
        return answer(send(plugin, method, options));
    }

    /** The data of a successful call, or an AssertionError with the error. */
    JSONObject resolve(String plugin, String method, String options) {
        JSONObject message = call(plugin, method, options);
        if (!message.optBoolean("success")) throw new AssertionError(message.toString());
        // A success without data gives an empty object.
        return message.optJSONObject("data") == null ? new JSONObject() : message.optJSONObject("data");
    }

    /** The error code of a rejected call. */
    String reject(String plugin, String method, String options) {
        JSONObject message = call(plugin, method, options);
        if (message.optBoolean("success")) throw new AssertionError(message.toString());
        // The code of the error, such as BUSY or INVALID_RELEASE.
        return message.optJSONObject("error").optString("code");
    }

    /** Runs the main looper until it has nothing left to do. */
    void idle() {
        while (runOne()) {
            // keep going
        }
    }

    private boolean runOne() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Checks first, so an idle looper reports false and idle() stops.
        boolean ran = !looper.isIdle();
        if (ran) looper.runOneTask();
        // Looks at the script even when no task ran, since a background thread may have evaluated
        // one.
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        // Each evaluateJavascript call hands over a new string, so identity tells a new message.
        if (script != null && script != lastScript && script.startsWith(FROM_NATIVE)) {
            try {
                // Strips the prefix and the closing parenthesis:
                // "window.Capacitor.fromNative({...})" leaves "{...}".
                received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
        }
        lastScript = script;
        return ran;
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException error) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
