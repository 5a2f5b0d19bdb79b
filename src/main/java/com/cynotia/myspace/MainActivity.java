/*
 * Hosts the Capacitor web app and registers the quick-note and update plugins. It keeps a request
 * id attached to quick-note capture intents across new intents and activity recreation:
 * onNewIntent assigns the id, onSaveInstanceState saves it, and onCreate restores it before the
 * bridge starts. The back button is offered to the web page first.
 */
package com.cynotia.myspace;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.util.UUID;

public class MainActivity extends BridgeActivity {
    private static final String SAVED_CAPTURE_ID = "quickNoteCaptureId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, where BridgeActivity builds the bridge that loads
        // registered plugins.
        registerPlugin(QuickNoteCapturePlugin.class);
        registerPlugin(AndroidAppUpdatesPlugin.class);

        // After recreation, the saved id goes back onto the intent, so the capture keeps the id it
        // had before.
        if (savedInstanceState != null && getIntent() != null) {
            String savedCaptureId = savedInstanceState.getString(SAVED_CAPTURE_ID);
            if (savedCaptureId != null) {
                getIntent().putExtra(QuickNoteCapturePlugin.EXTRA_REQUEST_ID, savedCaptureId);
            }
        }
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() == null ? null : getBridge().getWebView();
                if (webView == null) {
                    moveTaskToBack(true);
                    return;
                }
                // dispatchEvent returns false when a listener calls preventDefault on the
                // cancelable event. The negated script therefore yields the JSON string "true"
                // when the page handled back.
                webView.evaluateJavascript(
                    "!window.dispatchEvent(new Event('myspace:mobile-back', {cancelable:true}))",
                    handled -> {
                        // Unhandled back goes to WebView history. When there is no history, the
                        // task moves to the background instead of the activity finishing.
                        if (isFinishing() || isDestroyed() || "true".equals(handled)) return;
                        if (webView.canGoBack()) webView.goBack();
                        else moveTaskToBack(true);
                    }
                );
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (
                QuickNoteCapturePlugin.ACTION_CAPTURE.equals(intent.getAction()) &&
                !intent.hasExtra(QuickNoteCapturePlugin.EXTRA_REQUEST_ID)
            ) {
                // Tags each capture intent that lacks an id with a random UUID, so every delivery
                // carries a distinct id.
                intent.putExtra(QuickNoteCapturePlugin.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
            }
            // Makes getIntent return this intent, which onSaveInstanceState later reads.
            setIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getIntent() != null) {
            outState.putString(
                SAVED_CAPTURE_ID,
                getIntent().getStringExtra(QuickNoteCapturePlugin.EXTRA_REQUEST_ID)
            );
        }
        super.onSaveInstanceState(outState);
    }
}
