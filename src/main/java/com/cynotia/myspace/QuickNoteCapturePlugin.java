/*
 * Bridges two native flows to the web layer through Capacitor. Quick-note capture intents arrive
 * in handleOnNewIntent and are recorded in SharedPreferences through QuickNoteCaptureState.
 * Accepted ones are announced as captureRequested, read with getPendingCapture and cleared with
 * acknowledgeCapture. For speech input, recognize records a session in the "recognitions" JSON
 * before launching the system recognizer. recognitionResult stores the outcome through
 * finishRecognition, and the page collects and clears transcripts per owner with
 * getPendingTranscripts and acknowledgeTranscript. All preference access runs under REQUEST_LOCK,
 * while recognitionActive is an in-memory busy flag carried across recreation by saveInstanceState
 * and restoreState.
 */
package com.cynotia.myspace;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "QuickNoteCapture")
public class QuickNoteCapturePlugin extends Plugin {
    static final String ACTION_CAPTURE = "com.cynotia.myspace.action.QUICK_NOTE_CAPTURE";
    static final String EXTRA_REQUEST_ID = "quick_note_request_id";
    static final String EXTRA_MODE = "quick_note_mode";

    private static final String PREFS_NAME = "quick_note_capture";
    private static final String EVENT_CAPTURE = "captureRequested";
    private static final String EVENT_TRANSCRIPT = "transcriptReady";
    /**
     * Static, so all plugin instances share one lock around each read-modify-write of the stored
     * state.
     */
    private static final Object REQUEST_LOCK = new Object();
    /**
     * True while a recognizer launched from here is awaited. restoreState sets it again after
     * recreation, but only if the saved session is still the stored active one.
     */
    private boolean recognitionActive;

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private QuickNoteCaptureState readState() {
        SharedPreferences values = preferences();
        return new QuickNoteCaptureState(
            values.getString("pendingId", null),
            values.getString("pendingMode", null),
            values.getString("lastRequestId", null)
        );
    }

    /**
     * apply writes asynchronously and reports no failure, unlike the commit in
     * persistRecognitionState.
     */
    private void persist(QuickNoteCaptureState state) {
        preferences().edit()
            .putString("pendingId", state.pendingId)
            .putString("pendingMode", state.pendingMode)
            .putString("lastRequestId", state.lastRequestId)
            .apply();
    }

    private JSObject captureData(QuickNoteCaptureState state) {
        JSObject data = new JSObject();
        data.put("id", state.pendingId);
        data.put("mode", state.pendingMode);
        return data;
    }

    /**
     * Rebuilds the state from the "recognitions" JSON, defaulting to "{}" when nothing is stored.
     * Active and pending entries that fail validSession are skipped, and blank transcripts are
     * dropped. Malformed JSON or a non-object transcript entry throws JSONException, which callers
     * turn into STORAGE_ERROR or a null result.
     */
    private QuickNoteRecognitionState readRecognitionState() throws JSONException {
        QuickNoteRecognitionState state = new QuickNoteRecognitionState();
        JSONObject stored = new JSONObject(preferences().getString("recognitions", "{}"));

        JSONObject active = stored.optJSONObject("active");
        if (
            active != null &&
            QuickNoteRecognitionState.validSession(
                active.optString("recognitionId"),
                active.optInt("ownerId")
            )
        ) {
            state.active = new QuickNoteRecognitionState.Session(
                active.getString("recognitionId"),
                active.getInt("ownerId")
            );
        }

        JSONArray pending = stored.optJSONArray("transcripts");
        if (pending != null) {
            for (int index = 0; index < pending.length(); index += 1) {
                JSONObject item = pending.getJSONObject(index);
                if (!QuickNoteRecognitionState.validSession(
                    item.optString("recognitionId"),
                    item.optInt("ownerId")
                )) {
                    continue;
                }
                QuickNoteRecognitionState.Session session =
                    new QuickNoteRecognitionState.Session(
                        item.getString("recognitionId"),
                        item.getInt("ownerId")
                    );
                String text = item.optString("text");
                if (!text.trim().isEmpty()) {
                    state.pending.put(
                        session.key(),
                        new QuickNoteRecognitionState.Transcript(session, text)
                    );
                }
            }
        }

        JSONArray finished = stored.optJSONArray("finished");
        if (finished != null) {
            for (int index = 0; index < finished.length(); index += 1) {
                state.finished.add(finished.getString(index));
            }
        }

        return state;
    }

    private JSObject sessionData(QuickNoteRecognitionState.Session session) {
        JSObject data = new JSObject();
        data.put("recognitionId", session.recognitionId);
        data.put("ownerId", session.ownerId);
        return data;
    }

    /**
     * Writes the same layout readRecognitionState reads. commit waits for the write, and a false
     * result becomes a JSONException, so callers reject instead of assuming success.
     */
    private void persistRecognitionState(QuickNoteRecognitionState state)
        throws JSONException {
        JSObject data = new JSObject();
        if (state.active != null) {
            data.put("active", sessionData(state.active));
        }
        JSArray pending = new JSArray();
        for (QuickNoteRecognitionState.Transcript transcript : state.pending.values()) {
            JSObject item = sessionData(transcript.session);
            item.put("text", transcript.text);
            pending.put(item);
        }
        data.put("transcripts", pending);
        data.put("finished", new JSONArray(state.finished));
        if (!preferences()
            .edit()
            .putString("recognitions", data.toString())
            .commit()) {
            throw new JSONException("Recognition state could not be persisted");
        }
    }

    /**
     * Saves only the ids of the stored active session. Returns nothing when there is no active
     * session or the stored JSON cannot be read.
     */
    @Override
    protected Bundle saveInstanceState() {
        synchronized (REQUEST_LOCK) {
            try {
                QuickNoteRecognitionState.Session active =
                    readRecognitionState().active;
                if (active == null) return null;
                Bundle state = new Bundle();
                state.putString("recognitionId", active.recognitionId);
                state.putInt("ownerId", active.ownerId);
                return state;
            } catch (JSONException exception) {
                return null;
            }
        }
    }

    /**
     * Marks this instance busy again only when the saved ids still match the stored active
     * session. If storage now holds another session or none, the flag stays false and recognize
     * may start anew.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        synchronized (REQUEST_LOCK) {
            try {
                QuickNoteRecognitionState.Session active =
                    readRecognitionState().active;
                recognitionActive =
                    active != null &&
                    active.matches(
                        savedInstanceState.getString("recognitionId"),
                        savedInstanceState.getInt("ownerId")
                    );
            } catch (JSONException exception) {
                recognitionActive = false;
            }
        }
    }

    /**
     * Ignores everything but the capture action. offer decides whether the request is taken; only
     * then is it persisted and sent, outside the lock, with retain set so a listener that
     * registers later still receives it.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (intent == null || !ACTION_CAPTURE.equals(intent.getAction())) return;

        JSObject data;
        synchronized (REQUEST_LOCK) {
            QuickNoteCaptureState state = readState();
            if (!state.offer(
                intent.getStringExtra(EXTRA_REQUEST_ID),
                intent.getStringExtra(EXTRA_MODE)
            )) {
                return;
            }
            persist(state);
            data = captureData(state);
        }
        notifyListeners(EVENT_CAPTURE, data, true);
    }

    /**
     * Resolves with a capture object only when an id is pending, and otherwise with an empty
     * object.
     */
    @PluginMethod
    public void getPendingCapture(PluginCall call) {
        JSObject result = new JSObject();
        synchronized (REQUEST_LOCK) {
            QuickNoteCaptureState state = readState();
            if (state.pendingId != null) result.put("capture", captureData(state));
        }
        call.resolve(result);
    }

    /**
     * Persists only if acknowledge reports a change. It resolves in every case, including a
     * missing or unknown id.
     */
    @PluginMethod
    public void acknowledgeCapture(PluginCall call) {
        synchronized (REQUEST_LOCK) {
            QuickNoteCaptureState state = readState();
            if (state.acknowledge(call.getString("id"))) persist(state);
        }
        call.resolve();
    }

    /**
     * A missing ownerId defaults to 0 and is rejected. Otherwise it returns that owner's stored
     * transcripts with their session ids.
     */
    @PluginMethod
    public void getPendingTranscripts(PluginCall call) {
        int ownerId = call.getInt("ownerId", 0);
        if (ownerId <= 0) {
            call.reject("缺少语音记录账号", "INVALID_ARGUMENT");
            return;
        }
        synchronized (REQUEST_LOCK) {
            try {
                JSArray transcripts = new JSArray();
                for (QuickNoteRecognitionState.Transcript transcript : readRecognitionState().forOwner(ownerId)) {
                    JSObject data = sessionData(transcript.session);
                    data.put("text", transcript.text);
                    transcripts.put(data);
                }
                JSObject result = new JSObject();
                result.put("transcripts", transcripts);
                call.resolve(result);
            } catch (JSONException exception) {
                call.reject("无法读取待恢复的语音草稿，请重试", "STORAGE_ERROR");
            }
        }
    }

    /**
     * Writes only when acknowledge reports a change. Only a storage read or write failure rejects.
     */
    @PluginMethod
    public void acknowledgeTranscript(PluginCall call) {
        synchronized (REQUEST_LOCK) {
            try {
                QuickNoteRecognitionState state = readRecognitionState();
                if (
                    state.acknowledge(
                        call.getString("recognitionId"),
                        call.getInt("ownerId", 0)
                    )
                ) {
                    persistRecognitionState(state);
                }
                call.resolve();
            } catch (JSONException exception) {
                call.reject("无法确认语音草稿，请重试", "STORAGE_ERROR");
            }
        }
    }

    /**
     * Validates the ids before switching to the UI thread. It refuses with BUSY while a recognizer
     * is outstanding and checks that one exists. It then records the session under the lock and
     * only afterwards launches the recognizer.
     */
    @PluginMethod
    public void recognize(PluginCall call) {
        String recognitionId = call.getString("recognitionId");
        int ownerId = call.getInt("ownerId", 0);
        if (!QuickNoteRecognitionState.validSession(recognitionId, ownerId)) {
            call.reject("缺少语音记录会话或账号", "INVALID_ARGUMENT");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (recognitionActive) {
                call.reject("语音输入正在进行中", "BUSY");
                return;
            }

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            );
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                getContext().getString(R.string.quick_note_voice_prompt)
            );

            // Checking first reports a phone with no recognizer as UNAVAILABLE before any session
            // is recorded.
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject(
                    "此手机未提供系统语音识别，请使用输入法的语音输入",
                    "UNAVAILABLE"
                );
                return;
            }

            synchronized (REQUEST_LOCK) {
                try {
                    QuickNoteRecognitionState state = readRecognitionState();
                    if (state.active != null) {
                        // Close any session still marked active before starting a new one.
                        state.complete(state.active.recognitionId, state.active.ownerId, null);
                    }
                    // begin decides from stored state whether this session may start. STARTED
                    // proceeds, REPLAY answers as a cancelled empty result, and any other outcome
                    // is rejected as too many pending transcripts.
                    QuickNoteRecognitionState.BeginResult begin = state.begin(
                        recognitionId,
                        ownerId
                    );
                    // State is persisted on every branch, because the forced completion above may
                    // already have changed it.
                    if (begin == QuickNoteRecognitionState.BeginResult.REPLAY) {
                        persistRecognitionState(state);
                        JSObject cancelled = new JSObject();
                        cancelled.put("text", "");
                        cancelled.put("cancelled", true);
                        call.resolve(cancelled);
                        return;
                    }
                    if (begin != QuickNoteRecognitionState.BeginResult.STARTED) {
                        persistRecognitionState(state);
                        call.reject("待恢复的语音记录较多，请先登录原账号恢复草稿", "PENDING_TRANSCRIPTS");
                        return;
                    }
                    persistRecognitionState(state);
                } catch (JSONException exception) {
                    call.reject("无法保留语音记录会话，请重试", "STORAGE_ERROR");
                    return;
                }
            }
            // Set only after the session is stored, and cleared if the launch throws, so a failed
            // launch does not leave later requests refused as BUSY.
            recognitionActive = true;
            try {
                startActivityForResult(call, intent, "recognitionResult");
            } catch (ActivityNotFoundException exception) {
                recognitionActive = false;
                // Completes the stored session with an empty transcript so it does not remain
                // active.
                finishRecognition(recognitionId, ownerId, "");
                call.reject("无法打开系统语音输入，请使用输入法的语音输入", "UNAVAILABLE");
            } catch (SecurityException exception) {
                recognitionActive = false;
                finishRecognition(recognitionId, ownerId, "");
                call.reject("无法打开系统语音输入，请使用输入法的语音输入", "UNAVAILABLE");
            }
        });
    }

    /**
     * Handles the recognizer's result. call is checked for null at each use; without one, the
     * outcome is still stored and announced, but nothing is answered.
     */
    @ActivityCallback
    private void recognitionResult(PluginCall call, ActivityResult result) {
        QuickNoteRecognitionState.Session session;
        synchronized (REQUEST_LOCK) {
            try {
                session = readRecognitionState().active;
            } catch (JSONException exception) {
                if (call != null) call.reject("无法保留语音草稿，请重试", "STORAGE_ERROR");
                return;
            }
        }
        // With no stored active session there is nothing to finish, so the result is dropped.
        if (session == null) return;
        // A call naming a different session than the stored active one is ignored, leaving both
        // the session and recognitionActive untouched.
        if (
            call != null &&
            !session.matches(
                call.getString("recognitionId"),
                call.getInt("ownerId", 0)
            )
        ) {
            return;
        }
        // Cleared before storing, so a storage failure below does not leave recognize returning
        // BUSY.
        recognitionActive = false;
        JSObject data = new JSObject();
        data.put("recognitionId", session.recognitionId);
        data.put("ownerId", session.ownerId);
        data.put("text", "");

        // Recognizer results are only read from a successful callback.
        Intent recognitionIntent =
            result.getResultCode() == AppCompatActivity.RESULT_OK
                ? result.getData()
                : null;
        ArrayList<String> transcripts =
            recognitionIntent == null
                ? null
                : recognitionIntent.getStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS
            );
        String transcript = "";
        // Every candidate is scanned and the first non-blank one is kept, trimmed. If there is
        // none, the transcript stays empty.
        if (transcripts != null) {
            for (String candidate : transcripts) {
                if (candidate != null && !candidate.trim().isEmpty()) {
                    transcript = candidate.trim();
                    break;
                }
            }
        }

        // The session is completed in storage before the call is answered. If complete declines or
        // the write fails, the call is rejected and no event is sent.
        if (!finishRecognition(session.recognitionId, session.ownerId, transcript)) {
            if (call != null) {
                call.reject(
                    "无法保留语音草稿，请重试",
                    "STORAGE_ERROR"
                );
            }
            return;
        }
        data.put("text", transcript);

        // The event carries only the session ids; the page fetches the text with
        // getPendingTranscripts. An empty result sends no event.
        if (!transcript.isEmpty()) {
            notifyListeners(EVENT_TRANSCRIPT, sessionData(session), true);
        }

        if (call == null) return;
        // CANCELED resolves with cancelled true, and OK resolves with the text, which may be
        // empty. Any other code rejects with RECOGNITION_FAILED.
        if (result.getResultCode() == AppCompatActivity.RESULT_CANCELED) {
            data.put("cancelled", true);
            call.resolve(data);
        } else if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
            call.resolve(data);
        } else {
            call.reject("语音识别未完成，请重试或使用输入法的语音输入", "RECOGNITION_FAILED");
        }
    }

    /**
     * Returns true only after complete accepts the session and the new state is committed. A
     * refusal, or a read or write failure, returns false.
     */
    private boolean finishRecognition(String recognitionId, int ownerId, String transcript) {
        synchronized (REQUEST_LOCK) {
            try {
                QuickNoteRecognitionState state = readRecognitionState();
                if (!state.complete(recognitionId, ownerId, transcript)) return false;
                persistRecognitionState(state);
                return true;
            } catch (JSONException exception) {
                return false;
            }
        }
    }
}
