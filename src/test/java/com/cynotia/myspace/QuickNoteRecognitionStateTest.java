/*
 * Exercises QuickNoteRecognitionState without Android. begin sorts an id and owner into INVALID,
 * STARTED, BUSY or REPLAY. complete ends only the active session and queues trimmed, non-blank
 * text in pending. forOwner and acknowledge work on that queue per owner. finished remembers
 * completed id/owner pairs, which is why they replay until they are evicted.
 */
package com.cynotia.myspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynotia.myspace.QuickNoteRecognitionState.BeginResult;

import org.junit.Test;

public class QuickNoteRecognitionStateTest {
    @Test
    public void onlyTheActiveSessionCompletesAndBlankTextQueuesNothing() {
        QuickNoteRecognitionState state = new QuickNoteRecognitionState();
        // Owner 0 is refused, and so is an id one past 200 characters.
        assertEquals(BeginResult.INVALID, state.begin("a", 0));
        assertEquals(BeginResult.INVALID, state.begin("x".repeat(201), 1));
        assertEquals(BeginResult.STARTED, state.begin("a", 1));
        assertEquals(BeginResult.BUSY, state.begin("a", 1));
        assertFalse(state.complete("a", 2, "text"));
        assertFalse(state.complete("b", 1, "text"));
        // Blank text still ends the session and returns true, but it queues nothing.
        assertTrue(state.complete("a", 1, "  "));
        assertNull(state.active);
        assertTrue(state.pending.isEmpty());
        assertFalse(state.complete("a", 1, "text"));
    }

    @Test
    public void idsAreReplaysPerOwnerUntilTheFinishedListForgetsThem() {
        QuickNoteRecognitionState state = new QuickNoteRecognitionState();
        state.begin("a", 1);
        state.complete("a", 1, " text ");
        assertEquals("text", state.forOwner(1).get(0).text);
        assertTrue(state.forOwner(2).isEmpty());
        assertEquals(BeginResult.REPLAY, state.begin("a", 1));
        // Replay is keyed on id and owner together, so the same id under owner 2 starts fresh.
        assertEquals(BeginResult.STARTED, state.begin("a", 2));
        state.complete("a", 2, null);

        // Owner 2's session completed with null text, so there is nothing to acknowledge under
        // that owner.
        assertFalse(state.acknowledge("a", 2));
        assertTrue(state.acknowledge("a", 1));
        assertFalse(state.acknowledge("a", 1));
        assertEquals(BeginResult.REPLAY, state.begin("a", 1));
        // finished already holds a/1 and a/2; 199 more makes 201 entries, and the assertion of 200
        // shows the oldest, a/1, is evicted, so a/1 starts again.
        for (int index = 0; index < 199; index += 1) {
            state.begin("n" + index, 3);
            state.complete("n" + index, 3, "");
        }
        assertEquals(200, state.finished.size());
        assertEquals(BeginResult.STARTED, state.begin("a", 1));
    }
}
