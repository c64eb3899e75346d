/*
 * Keeps at most one open review pass per reviewer over a Review sheet. Begin freezes a Snapshot of
 * changes by others between the reviewer's seen point and the sheet's current sequence, and
 * complete moves the seen point to that boundary. A snapshot counts only while it is the exact
 * instance stored for its reviewer, so cancel and complete do nothing for stale ones.
 */
package local.fieldreview.demo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What one reviewer saw when they tapped Begin, plus later work by others. */
final class ReviewSession {
    private final Map<Integer, Snapshot> active = new HashMap<>();
    private final Review sheet;

    ReviewSession(Review sheet) {
        this.sheet = sheet;
    }

    Snapshot active(int reviewer) {
        return active.get(reviewer);
    }

    /** Captures the reviewer's pending changes; no session starts when there are none. */
    void begin(int reviewer) {
        // Reviewer 0 never starts a session, and a second Begin while one is open keeps the first
        // boundary instead of widening it.
        if (reviewer == 0 || active.containsKey(reviewer)) return;
        Snapshot started = new Snapshot(sheet, reviewer);
        if (!started.changes.isEmpty()) active.put(reviewer, started);
    }

    /** Counts live marks by others whose latest event comes after the snapshot. */
    int laterCount(Snapshot started) {
        int count = 0;
        for (Review.Mark candidate : sheet.marks) {
            // Comparing with through rather than the seen point counts only events after Begin:
            // with through 40, a mark by someone else last touched at 43 counts.
            if (!candidate.undone && candidate.author != started.reviewer
                    && candidate.latestEvent() > started.through) {
                count++;
            }
        }
        return count;
    }

    void cancel(Snapshot started) {
        // Identity check, so a snapshot from an earlier Begin cannot close a newer session for the
        // same reviewer.
        if (active.get(started.reviewer) == started) active.remove(started.reviewer);
    }

    /**
     * Advances the reviewer only after their final seen position is durable.  A
     * failed write restores the old read point and keeps the session open.
     */
    boolean complete(Snapshot started, BooleanSupplier saveDurably) {
        int reviewer = started.reviewer;
        if (active.get(reviewer) != started) return false;
        int previous = sheet.seen(reviewer);
        // The old seen point is kept so a failed save can roll this back, and acknowledging before
        // the save lets the save include the new read point.
        sheet.acknowledge(reviewer, started.through);
        if (!saveDurably.getAsBoolean()) {
            sheet.setSeen(reviewer, previous);
            return false;
        }
        cancel(started);
        return true;
    }

    /** Boundary captured by one Begin, immune to later sheet edits. */
    static final class Snapshot {
        final int reviewer;
        final int through;
        private final int since;
        final List<Review.Mark> changes;

        Snapshot(Review sheet, int reviewer) {
            this.reviewer = reviewer;
            // The predicates below compare events only with through and since, so sheet activity
            // after Begin cannot change the pending list.
            through = sheet.sequence;
            since = sheet.seen(reviewer);
            List<Review.Mark> pending = new ArrayList<>();
            for (Review.Mark candidate : sheet.marks) {
                if (visible(candidate) && pending(candidate)) pending.add(candidate);
            }
            pending.sort(Comparator.comparingInt(this::event));
            changes = Collections.unmodifiableList(pending);
        }

        boolean removed(Review.Mark candidate) {
            // Zero means not removed, and a removal after the boundary leaves the mark live in
            // this snapshot.
            return candidate.removed > 0 && candidate.removed <= through;
        }

        private int event(Review.Mark candidate) {
            return removed(candidate) ? candidate.removed
                    : Math.max(candidate.arrived, candidate.editedAt(through));
        }

        boolean edited(Review.Mark candidate) {
            return !removed(candidate) && candidate.editedAt(through) > since;
        }

        boolean pending(Review.Mark candidate) {
            // With since 10 and through 20, a mark that is not undone, arrived at 8 and was
            // removed at 12 is pending, because its effective event 12 is newer than 10.
            return (!candidate.undone || !removed(candidate)) && candidate.author != reviewer
                    && candidate.arrived <= through && event(candidate) > since;
        }

        boolean visible(Review.Mark candidate) {
            return candidate.arrived > 0 && candidate.arrived <= through
                    && (!removed(candidate) || pending(candidate));
        }
    }
}
