/*
 * Checks QuickNoteCaptureState, which keeps at most one pending capture id with its mode, plus the
 * id of the last request it offered. The constructor drops a pending pair unless both parts are
 * valid. offer accepts an id of up to 128 characters with a non-null mode, but never the
 * remembered id. acknowledge clears the pair only for the exact pending id.
 */
package com.cynotia.myspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickNoteCaptureStateTest {
    @Test
    public void onlyAValidIdAndModeAreKeptTogether() {
        assertNull(new QuickNoteCaptureState("a", "photo", null).pendingId);
        assertNull(new QuickNoteCaptureState("", "voice", null).pendingMode);
        QuickNoteCaptureState state = new QuickNoteCaptureState(null, null, null);
        // 129 characters is refused while 128 below is accepted, so the length bound is inclusive
        // at 128.
        assertFalse(state.offer("x".repeat(129), "voice"));
        assertFalse(state.offer("a", null));
        assertTrue(state.offer("x".repeat(128), "text"));
    }

    @Test
    public void theLastRequestIdIsNeverOfferedTwice() {
        QuickNoteCaptureState state = new QuickNoteCaptureState(null, null, "a");
        assertFalse(state.offer("a", "voice"));
        assertTrue(state.offer("b", "voice"));
        assertTrue(state.acknowledge("b"));
        // Acknowledging does not forget the remembered id, so b stays refused afterwards.
        assertFalse(state.offer("b", "voice"));
    }

    @Test
    public void acknowledgeClearsOnlyThePendingId() {
        QuickNoteCaptureState state = new QuickNoteCaptureState("a", "voice", "a");
        assertFalse(state.acknowledge("b"));
        assertFalse(state.acknowledge(null));
        assertEquals("voice", state.pendingMode);
        assertTrue(state.acknowledge("a"));
        assertNull(state.pendingMode);
        // The pair is already cleared, so a second acknowledge of the same id reports false.
        assertFalse(state.acknowledge("a"));
    }
}
