/*
 * Drives the QuickNoteCapture plugin through Page, where send returns a call id that answer later
 * resolves, and resolve or reject give a call's data or error code. recognize opens the speech
 * recognizer for a result. The test then hands a result back through the activity shadow and reads
 * the call's answer and the transcriptReady event. Transcripts are expected to wait per owner
 * until acknowledged, across recreation and a new start, and to cap further recognitions when too
 * many are pending.
 */
package com.cynotia.myspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The system speech recognizer is an activity that the run installs and whose result it hands back. */
@RunWith(RobolectricTestRunner.class)
public class QuickNoteRecognitionTest {
    /**
     * Plugin name that every bridge call here addresses.
     */
    private static final String PLUGIN = "QuickNoteCapture";

    /**
     * The owner goes in as a JSON number and the id is not escaped, so callers pass plain ids.
     */
    private static String session(String id, int owner) {
        return "{\"recognitionId\":\"" + id + "\",\"ownerId\":" + owner + "}";
    }

    /** Waits until the plugin has opened the recognizer. */
    private static ShadowActivity.IntentForResult recognizer(Page page) {
        // Each shadow call takes the next started activity-for-result, so every recognition
        // consumes exactly one opened recognizer.
        return page.until(() -> shadowOf(page.activity()).getNextStartedActivityForResult());
    }

    private static Intent results(String... texts) {
        // Candidates keep the order given; the first test passes a blank first entry and expects
        // the trimmed second one, so blank candidates are skipped.
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(texts)));
    }

    /** One recognition the user ends with that result; gives the call's answer. */
    private static JSONObject recognize(Page page, String id, int owner, int resultCode, Intent data) {
        // The call must be sent before waiting for the recognizer, since the plugin opens it only
        // on recognize; the answer is read after the result is delivered.
        String call = page.send(PLUGIN, "recognize", session(id, owner));
        shadowOf(page.activity()).receiveResult(recognizer(page).intent, resultCode, data);
        return page.answer(call);
    }

    @Test
    public void recognizeSavesTheTranscriptThenTellsThePage() throws Exception {
        // Without an installed recognizer, recognize rejects with UNAVAILABLE, as the last test
        // shows.
        Page.installRecognizer();
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        // The listener is registered before recognizing, so the event has somewhere to go.
        String listener = page.send(PLUGIN, "addListener", "{\"eventName\":\"transcriptReady\"}");
        String call = page.send(PLUGIN, "recognize", session("r1", 7));

        ShadowActivity.IntentForResult opened = recognizer(page);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, opened.intent.getAction());
        assertEquals("zh-CN", opened.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(1, opened.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals(page.activity().getString(R.string.quick_note_voice_prompt),
            opened.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(page.activity()).receiveResult(opened.intent, Activity.RESULT_OK, results(" ", " 买牛奶 "));

        JSONObject event = page.answer(listener).getJSONObject("data");
        assertEquals("r1", event.getString("recognitionId"));
        // The event carries only the id; the page has to fetch the text as a pending transcript.
        assertFalse(event.has("text"));
        JSONObject result = page.answer(call).getJSONObject("data");
        assertEquals("买牛奶", result.getString("text"));
        assertEquals(7, result.getInt("ownerId"));

        // RESULT_CANCELED resolves with cancelled, while any other non-OK code, here
        // RESULT_FIRST_USER, rejects with RECOGNITION_FAILED.
        JSONObject cancelled = recognize(page, "r2", 7, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.getJSONObject("data").getBoolean("cancelled"));
        JSONObject failed = recognize(page, "r3", 7, Activity.RESULT_FIRST_USER, null);
        assertEquals("RECOGNITION_FAILED", failed.getJSONObject("error").getString("code"));
        // The transcript was saved before the event: it is waiting for the page.
        JSONArray pending = page.resolve(PLUGIN, "getPendingTranscripts", "{\"ownerId\":7}").getJSONArray("transcripts");
        // Only r1 left a transcript; the cancelled and failed sessions queued nothing.
        assertEquals(1, pending.length());
        assertEquals("买牛奶", pending.getJSONObject(0).getString("text"));
    }

    @Test
    public void pendingTranscriptsAreTheOwnersUntilAcknowledgedAndOutliveTheActivity() throws Exception {
        Page.installRecognizer();
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        recognize(page, "a", 1, Activity.RESULT_OK, results("one"));
        // Two owners, so the later queries can show that transcripts are kept apart by owner.
        recognize(page, "b", 2, Activity.RESULT_OK, results("two"));

        // Recreated while the recognizer is open: the saved session is kept and still busy, and
        // the returning result completes it.
        page.send(PLUGIN, "recognize", session("c", 1));
        // The request code is kept because after recreation the result goes to the new activity
        // through callOnActivityResult with that code.
        int requestCode = recognizer(page).requestCode;
        page.recreate();
        assertEquals("BUSY", page.reject(PLUGIN, "recognize", session("d", 1)));
        shadowOf(page.activity()).callOnActivityResult(requestCode, Activity.RESULT_OK, results("three"));
        // Lets the main looper process the delivered result before the next start.
        page.idle();

        // A new start, as after the process is gone, finds them.
        page = Page.start(new Intent(Intent.ACTION_MAIN));
        // ownerId is required to list transcripts.
        assertEquals("INVALID_ARGUMENT", page.reject(PLUGIN, "getPendingTranscripts", "{}"));
        JSONArray first = page.resolve(PLUGIN, "getPendingTranscripts", "{\"ownerId\":1}").getJSONArray("transcripts");
        // Owner 1 gets "one" and "three" in completion order; owner 2's "two" is not included.
        assertEquals(2, first.length());
        assertEquals("one", first.getJSONObject(0).getString("text"));
        assertEquals("three", first.getJSONObject(1).getString("text"));
        // Acknowledging a under owner 2 removes nothing, since a belongs to owner 1; owner 2 keeps
        // its one transcript below.
        page.resolve(PLUGIN, "acknowledgeTranscript", session("a", 2));
        page.resolve(PLUGIN, "acknowledgeTranscript", session("a", 1));
        JSONArray left = page.resolve(PLUGIN, "getPendingTranscripts", "{\"ownerId\":1}").getJSONArray("transcripts");
        assertEquals(1, left.length());
        assertEquals("c", left.getJSONObject(0).getString("recognitionId"));
        assertEquals(1, page.resolve(PLUGIN, "getPendingTranscripts", "{\"ownerId\":2}").getJSONArray("transcripts").length());
    }

    @Test
    public void recognizeRefusesWhatItCannotStart() throws Exception {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        // A missing ownerId and an empty id are both invalid; with no recognizer installed, a
        // valid session is UNAVAILABLE.
        assertEquals("INVALID_ARGUMENT", page.reject(PLUGIN, "recognize", "{\"recognitionId\":\"x\"}"));
        assertEquals("INVALID_ARGUMENT", page.reject(PLUGIN, "recognize", session("", 1)));
        assertEquals("UNAVAILABLE", page.reject(PLUGIN, "recognize", session("x", 1)));

        // No session was left behind: the same id starts once a recognizer is there.
        Page.installRecognizer();
        page.send(PLUGIN, "recognize", session("x", 1));
        ShadowActivity.IntentForResult opened = recognizer(page);
        // Any second id is BUSY while the recognizer is open.
        assertEquals("BUSY", page.reject(PLUGIN, "recognize", session("y", 1)));
        shadowOf(page.activity()).receiveResult(opened.intent, Activity.RESULT_OK, results("x"));
        page.idle();

        // A finished id replayed resolves cancelled without opening the recognizer.
        JSONObject replay = page.resolve(PLUGIN, "recognize", session("x", 1));
        assertTrue(replay.getBoolean("cancelled"));
        assertNull(shadowOf(page.activity()).getNextStartedActivityForResult());

        // x already left one pending transcript for owner 1; these 99 make 100, and the next
        // recognize is refused until acknowledging n1 brings it back to 99.
        for (int index = 1; index < 100; index += 1) recognize(page, "n" + index, 1, Activity.RESULT_OK, results("n"));
        assertEquals("PENDING_TRANSCRIPTS", page.reject(PLUGIN, "recognize", session("full", 1)));
        page.resolve(PLUGIN, "acknowledgeTranscript", session("n1", 1));
        // This answer is read at the top level, where success is set.
        assertTrue(recognize(page, "full", 1, Activity.RESULT_OK, results("ok")).getBoolean("success"));
    }
}
