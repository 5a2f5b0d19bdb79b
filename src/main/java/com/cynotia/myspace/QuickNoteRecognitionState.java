/*
 * Coordinates recognition sessions keyed by owner and recognition id. begin admits only one active
 * session at a time, complete ends it and queues its trimmed non-blank text, forOwner lists queued
 * transcripts in insertion order, and acknowledge removes one. Finished and queued keys are
 * remembered so the same session cannot be started twice.
 */
package com.cynotia.myspace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

final class QuickNoteRecognitionState {
    enum BeginResult { STARTED, BUSY, REPLAY, FULL, INVALID }

    static final class Session {
        final String recognitionId;
        final int ownerId;

        Session(String recognitionId, int ownerId) {
            this.recognitionId = recognitionId;
            this.ownerId = ownerId;
        }

        /**
         * Owner 7 with id "abc" gives the key "7:abc".
         */
        String key() { return ownerId + ":" + recognitionId; }

        boolean matches(String recognitionId, int ownerId) {
            return this.ownerId == ownerId && this.recognitionId.equals(recognitionId);
        }
    }

    static final class Transcript {
        final Session session;
        final String text;

        Transcript(Session session, String text) {
            this.session = session;
            this.text = text;
        }
    }

    Session active;
    final LinkedHashMap<String, Transcript> pending = new LinkedHashMap<>();
    final LinkedHashSet<String> finished = new LinkedHashSet<>();

    static boolean validSession(String recognitionId, int ownerId) {
        return recognitionId != null && !recognitionId.isEmpty() && recognitionId.length() <= 200 && ownerId > 0;
    }

    BeginResult begin(String recognitionId, int ownerId) {
        if (!validSession(recognitionId, ownerId)) return BeginResult.INVALID;
        Session session = new Session(recognitionId, ownerId);
        // BUSY is checked before REPLAY, so repeating a finished key while another session runs
        // reports BUSY.
        if (active != null) return BeginResult.BUSY;
        if (finished.contains(session.key()) || pending.containsKey(session.key())) return BeginResult.REPLAY;
        // Because complete adds at most one transcript per started session, this keeps pending at
        // or below 100.
        if (pending.size() >= 100) return BeginResult.FULL;
        active = session;
        return BeginResult.STARTED;
    }

    boolean complete(String recognitionId, int ownerId, String text) {
        if (active == null || !active.matches(recognitionId, ownerId)) return false;
        Session session = active;
        active = null;
        finished.add(session.key());
        while (finished.size() > 200) finished.remove(finished.iterator().next());
        if (text != null && !text.trim().isEmpty()) {
            // Blank text ends the session without queuing anything; putIfAbsent keeps any entry
            // already stored for the key.
            pending.putIfAbsent(session.key(), new Transcript(session, text.trim()));
        }
        return true;
    }

    List<Transcript> forOwner(int ownerId) {
        List<Transcript> transcripts = new ArrayList<>();
        for (Transcript transcript : pending.values()) {
            if (transcript.session.ownerId == ownerId) transcripts.add(transcript);
        }
        return transcripts;
    }

    boolean acknowledge(String recognitionId, int ownerId) {
        if (!validSession(recognitionId, ownerId)) return false;
        return pending.remove(new Session(recognitionId, ownerId).key()) != null;
    }
}
