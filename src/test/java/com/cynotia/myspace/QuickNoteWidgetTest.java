/*
 * Tests QuickNoteWidgetProvider and the capture hand-off. The shadow widget manager creates
 * widgets, and the provider draws each one. A tap fires the view's pending intent, which starts
 * MainActivity with ACTION_CAPTURE and a mode extra. The page then receives a captureRequested
 * event and can read and acknowledge one pending capture through the QuickNoteCapture plugin,
 * whether the app was cold or already running.
 */
package com.cynotia.myspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class QuickNoteWidgetTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager; it holds the views the provider drew for each widget id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));

    /** Taps a view of the drawn widget and returns the intent Android starts for it. */
    private Intent tap(int widgetId, int viewId) {
        // The click fires the pending intent set on that view, and the shadow application records
        // the activity it starts.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void updateDrawsTheWidgetAndEachTapOpensCaptureInItsMode() {
        // Creating two widgets lets the test show their intents are distinct.
        int[] ids = widgets.createWidgets(QuickNoteWidgetProvider.class, R.layout.quick_note_widget, 2);
        View view = widgets.getViewFor(ids[0]);
        assertEquals("语音", ((TextView) view.findViewById(R.id.quick_note_voice)).getText().toString());
        assertEquals("文字", ((TextView) view.findViewById(R.id.quick_note_text)).getText().toString());
        assertEquals("快速记录", ((TextView) view.findViewById(R.id.quick_note_widget_title)).getText().toString());

        Intent voice = tap(ids[0], R.id.quick_note_voice);
        assertEquals(QuickNoteCapturePlugin.ACTION_CAPTURE, voice.getAction());
        assertEquals(MainActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("voice", voice.getStringExtra(QuickNoteCapturePlugin.EXTRA_MODE));
        assertEquals("text", tap(ids[0], R.id.quick_note_text).getStringExtra(QuickNoteCapturePlugin.EXTRA_MODE));
        // A tap on the title opens text mode, the same as the text button.
        assertEquals("text", tap(ids[0], R.id.quick_note_widget_title).getStringExtra(QuickNoteCapturePlugin.EXTRA_MODE));
        // Another widget's buttons keep their own intents.
        Intent otherVoice = tap(ids[1], R.id.quick_note_voice);
        assertEquals("voice", otherVoice.getStringExtra(QuickNoteCapturePlugin.EXTRA_MODE));
        // Intents that differ only in extras count as equal when pending intents are matched, so
        // distinct data keeps each widget's intent apart.
        assertNotEquals(voice.getData(), otherVoice.getData());

        // An options change draws the widget again, as Android delivers it.
        Intent options = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1])
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle());
        // The broadcast goes straight to onReceive; the tap that follows checks that the redrawn
        // view is still wired.
        new QuickNoteWidgetProvider().onReceive(application, options);
        assertEquals("text", tap(ids[1], R.id.quick_note_text).getStringExtra(QuickNoteCapturePlugin.EXTRA_MODE));
    }

    @Test
    public void aTapGivesThePageOnePendingCaptureColdOrRunning() throws Exception {
        int[] ids = widgets.createWidgets(QuickNoteWidgetProvider.class, R.layout.quick_note_widget, 1);
        // A cold start from the tap's intent.
        Page page = Page.start(tap(ids[0], R.id.quick_note_voice));

        // The event waits for the page's listener.
        JSONObject event = page.resolve("QuickNoteCapture", "addListener", "{\"eventName\":\"captureRequested\"}");
        // Resolving addListener yields the first event's data directly, because the event was held
        // until a listener came.
        assertEquals("voice", event.getString("mode"));
        String id = event.getString("id");
        JSONObject capture = page.resolve("QuickNoteCapture", "getPendingCapture", "{}").getJSONObject("capture");
        assertEquals(id, capture.getString("id"));

        // The same request is not offered again after recreation, and the capture outlives it.
        page.recreate();
        String listener = page.send("QuickNoteCapture", "addListener", "{\"eventName\":\"captureRequested\"}");
        page.idle();
        // Nothing arrives, because the request id already offered is remembered across recreation.
        assertTrue(page.received.isEmpty());
        // Acknowledging an id that is not pending leaves the capture in place.
        page.resolve("QuickNoteCapture", "acknowledgeCapture", "{\"id\":\"another\"}");
        assertEquals(id, page.resolve("QuickNoteCapture", "getPendingCapture", "{}").getJSONObject("capture").getString("id"));

        // A tap while the app runs replaces the unacknowledged capture.
        page.controller.newIntent(tap(ids[0], R.id.quick_note_text));
        JSONObject next = page.answer(listener).getJSONObject("data");
        assertEquals("text", next.getString("mode"));
        assertNotEquals(id, next.getString("id"));
        page.resolve("QuickNoteCapture", "acknowledgeCapture", "{\"id\":\"" + next.getString("id") + "\"}");
        // Once acknowledged, the response has no capture key.
        assertFalse(page.resolve("QuickNoteCapture", "getPendingCapture", "{}").has("capture"));
    }
}
