/*
 * Runs the app under Robolectric and prints what it does, for looking at by hand rather than
 * asserting. start picks the variant from -Dvariant through Runner. It optionally taps the widget
 * chosen by -Dwidget to get the launch intent, then prints the activity, the loaded URL and each
 * plugin's methods. It then subscribes to the events in EVENTS and drains what Android started so
 * far. Each call in -Dcalls is sent and waited on while answerSystemActivities plays the system
 * screens and printEvents shows events as they arrive.
 */
package com.cynotia.myspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start in its host: Android (Robolectric) launches MainActivity as a launcher does and
 * this prints what it shows; then the page's calls given in -Dcalls go through the bridge.
 * mvn -q test -Dtest=AppStart [-Dvariant=staging] [-Dwidget=voice|text] [-Dspeech=TEXT]
 *     [-Dcalls='Plugin.method {json}; ...']
 */
@RunWith(AppStart.Runner.class)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowRealSigningInfo.class})
public class AppStart {
    public static class Runner extends StagingRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected boolean staging() {
            // Staging only when -Dvariant=staging; any other value or none runs the stable app.
            return "staging".equals(System.getProperty("variant"));
        }
    }

    // Pairs of plugin and event name that start subscribes to.
    private static final String[][] EVENTS = {
        {"QuickNoteCapture", "captureRequested"}, {"QuickNoteCapture", "transcriptReady"},
        {"AndroidAppUpdates", "downloadProgress"},
    };

    @Test
    public void start() throws Exception {
        // Only the staging package gets the update signer.
        if (RuntimeEnvironment.getApplication().getPackageName().endsWith(".staging")) {
            // A device has the installed app's signer: here, the key that signs the build's update.
            StagingRunner.signInstalledApp(StagingRunner.updateCertificate());
        }
        Page.installRecognizer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String mode = System.getProperty("widget", "");
        // With -Dwidget, the intent the widget's tap starts replaces the launcher intent.
        if (!mode.isEmpty()) launch = tapWidget(mode);

        Page page = Page.start(launch);
        MainActivity activity = page.activity();
        System.out.println("MainActivity of " + activity.getPackageName() + " is "
            + (activity.isFinishing() ? "finishing" : "running") + "; its WebView loads "
            + shadowOf(page.webView()).getLastLoadedUrl());
        for (String name : new String[] {"QuickNoteCapture", "AndroidAppUpdates"}) {
            List<String> methods = new ArrayList<>();
            PluginHandle plugin = activity.getBridge().getPlugin(name);
            for (PluginMethodHandle method : plugin.getMethods()) methods.add(method.getName());
            System.out.println("The page can call " + name + ": " + methods);
        }
        Map<String, String> listeners = new HashMap<>();
        for (String[] event : EVENTS) {
            // Maps each listener's callbackId to its event name, which printEvents uses as a
            // label.
            listeners.put(page.send(event[0], "addListener", "{\"eventName\":\"" + event[1] + "\"}"), event[1]);
        }
        // Empties the started-activity queue so answerSystemActivities sees only what calls start.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // What Android started before the page called anything is already shown.
        }

        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) continue;
            // Splits at most twice on a dot or whitespace: "AndroidAppUpdates.getAppInfo {}" gives
            // plugin, method and "{}". Dots inside the JSON stay in the third part, and without it
            // "{}" is sent.
            String[] parts = call.trim().split("[.\\s]", 3);
            System.out.println("> " + call.trim());
            String callbackId = page.send(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            // Each pass answers screens and prints events before checking for the answer, so a
            // call waiting on a screen can finish.
            JSONObject answer = page.until(() -> {
                answerSystemActivities(page);
                printEvents(page, listeners);
                return page.take(callbackId);
            });
            print(null, answer);
        }
        page.idle();
        // Prints events that came after the last answer.
        printEvents(page, listeners);
    }

    /** Prints and takes the events that the page's listeners got. */
    private static void printEvents(Page page, Map<String, String> listeners) {
        for (Map.Entry<String, String> listener : listeners.entrySet()) {
            // Takes messages until none is left for that listener.
            for (JSONObject event; (event = page.take(listener.getKey())) != null;) print(listener.getValue(), event);
        }
    }

    /** Prints an answer, or the event that a listener got. */
    private static void print(String event, JSONObject message) {
        // A failed message shows its error instead of data. A missing body prints as {}.
        Object body = message.optBoolean("success") ? message.opt("data") : message.opt("error");
        String kind = event == null ? "answer " + message.optString("methodName") : "event " + event;
        System.out.println("  " + kind + ": " + (body == null ? "{}" : body));
    }

    /** Draws the home-screen widget and taps its button, as a person does. */
    private static Intent tapWidget(String mode) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Creates one widget and uses its id.
        int id = widgets.createWidgets(QuickNoteWidgetProvider.class, R.layout.quick_note_widget, 1)[0];
        View widget = widgets.getViewFor(id);
        TextView button = widget.findViewById("voice".equals(mode) ? R.id.quick_note_voice : R.id.quick_note_text);
        System.out.println("Widget shows " + ((TextView) widget.findViewById(R.id.quick_note_widget_title)).getText()
            + " [" + ((TextView) widget.findViewById(R.id.quick_note_voice)).getText() + "] ["
            + ((TextView) widget.findViewById(R.id.quick_note_text)).getText() + "]; tapping " + button.getText());
        button.performClick();
        // The tap starts its activity from the application, not from an activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Android starts " + intent);
        return intent;
    }

    /**
     * The system screens a plugin opens: the speech recognizer hears -Dspeech (no text: the person
     * cancels), the install settings are allowed, the package installer is shown.
     */
    private static void answerSystemActivities(Page page) {
        ShadowActivity activity = shadowOf(page.activity());
        // A plain start, such as the installer, is only printed and needs no result.
        Intent started = activity.getNextStartedActivity();
        if (started == null) return;
        System.out.println("  Android opens " + started + (started.getData() == null ? "" : " for " + started.getData()));
        ShadowActivity.IntentForResult opened = activity.getNextStartedActivityForResult();
        if (opened == null) return;
        String speech = System.getProperty("speech", "");
        // With -Dspeech set, the recognizer returns it as its only result.
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(opened.intent.getAction()) && !speech.isEmpty()) {
            activity.receiveResult(opened.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(speech))));
            return;
        }
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.intent.getAction())) {
            // The settings screen turns install permission on before it returns.
            shadowOf(page.activity().getPackageManager()).setCanRequestPackageInstalls(true);
        }
        // Every other screen, including the recognizer without -Dspeech, is cancelled.
        activity.receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
    }
}
