/*
 * Holds at most one pending capture request, an id with mode "voice" or "text", until it is
 * acknowledged; offer rejects an id equal to the last accepted one, even after acknowledgement.
 */
package com.cynotia.myspace;

final class QuickNoteCaptureState {
    String pendingId;
    String pendingMode;
    String lastRequestId;

    QuickNoteCaptureState(String pendingId, String pendingMode, String lastRequestId) {
        // An invalid id or mode clears both pending fields, while lastRequestId is kept as given
        // without checks.
        this.pendingId = validId(pendingId) && validMode(pendingMode) ? pendingId : null;
        this.pendingMode = this.pendingId == null ? null : pendingMode;
        this.lastRequestId = lastRequestId;
    }

    static boolean validMode(String value) { return "voice".equals(value) || "text".equals(value); }
    private static boolean validId(String value) { return value != null && !value.isEmpty() && value.length() <= 128; }
    boolean offer(String id, String mode) {
        // A new valid id replaces any unacknowledged pending request.
        if (!validId(id) || !validMode(mode) || id.equals(lastRequestId)) return false;
        pendingId = id;
        pendingMode = mode;
        lastRequestId = id;
        return true;
    }
    boolean acknowledge(String id) {
        if (pendingId == null || !pendingId.equals(id)) return false;
        pendingId = null;
        pendingMode = null;
        return true;
    }
}
