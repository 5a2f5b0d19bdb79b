/*
 * Checks the stable app's start and its back handling under plain Robolectric. One test loads the
 * page and calls both plugins through Page. The other walks the three back outcomes: the page
 * handles it, the WebView goes back, or the task moves to the back.
 */
package com.cynotia.myspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The plain runner builds the stable app, so the package has no .staging suffix and the channel is
 * stable.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageAndThePageCallsBothPlugins() throws Exception {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));

        assertEquals("https://localhost", shadowOf(page.webView()).getLastLoadedUrl());
        JSONObject info = page.resolve("AndroidAppUpdates", "getAppInfo", "{}");
        assertEquals("1.0.0", info.getString("version"));
        assertEquals(1000000, info.getLong("versionCode"));
        assertEquals("com.cynotia.myspace", info.getString("packageName"));
        assertEquals("stable", info.getString("channel"));
        // No capture is pending on a normal launch.
        assertFalse(page.resolve("QuickNoteCapture", "getPendingCapture", "{}").has("capture"));
    }

    @Test
    public void backAsksThePageThenGoesBackOrMovesTheTaskToTheBack() {
        Page page = Page.start(new Intent(Intent.ACTION_MAIN));
        WebView webView = page.webView();
        ShadowWebView shadow = shadowOf(webView);

        page.activity().getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page through JavaScript.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("myspace:mobile-back"));
        // "true" means the page handled it: no goBack and the activity stays.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadow.getGoBackInvocations());
        assertFalse(page.activity().isFinishing());

        shadow.setCanGoBack(true);
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        // "false" with history available goes back once.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadow.getGoBackInvocations());

        shadow.setCanGoBack(false);
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        // "false" with no history moves the task to the back; goBack stays at one.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(shadowOf(page.activity()).isTaskMovedToBack());
    }
}
