/*
 * Reduces the sync status to one freshness state and a label for the status line; in state() the
 * first condition that holds wins, so offline hides failures and failures hide pending updates.
 */
package local.fieldreview.demo;

final class ReviewFreshness {

    enum State { OFFLINE, FAILED, PENDING, UNCHECKED, OVERDUE, OUTGOING, CHECKED }

    /**
     * Two minutes since the last check.
     */
    private static final long CHECK_OVERDUE_MS = 2 * 60_000L;

    static State state(boolean online, boolean syncFailures, boolean pending,
                       boolean hasOutgoing, long lastCheckedAt, long now) {
        if (!online) return State.OFFLINE;
        if (syncFailures) return State.FAILED;
        if (pending) return State.PENDING;
        if (lastCheckedAt <= 0L) return State.UNCHECKED;
        // Example: checked at 100,000 and now 220,000 gives 120,000, which is not under the limit,
        // so OVERDUE; a clock earlier than the last check also counts as overdue.
        if (now < lastCheckedAt || now - lastCheckedAt >= CHECK_OVERDUE_MS) return State.OVERDUE;
        return hasOutgoing ? State.OUTGOING : State.CHECKED;
    }

    static String label(State state, String lastChecked, boolean noNewChanges) {
        // An empty lastChecked gives the "never checked" wording.
        String checked = lastChecked.isEmpty() ? "never checked" : "last checked at " + lastChecked;
        return switch (state) {
            case OFFLINE -> "Offline · " + checked;
            case FAILED -> "Sync needs attention · " + checked;
            case PENDING -> "Updates waiting to appear · " + checked;
            case UNCHECKED -> "Waiting for first sync";
            case OVERDUE -> "Check overdue · " + checked;
            case OUTGOING -> "Changes waiting to sync · " + checked;
            case CHECKED -> noNewChanges ? "No new changes as of " + lastChecked
                    : "Checked at " + lastChecked;
        };
    }
}
