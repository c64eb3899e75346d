/*
 * Works out notification badges for a job: whether anything is new for the viewer, and the set of
 * sheet ids that have something new. Foremen and other roles are tested differently: foremen
 * against supervisor markup and unread supernotes, others against pending markup by author 0.
 * Instances compare by value, so callers can tell when the badges change.
 */
package local.fieldreview.demo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Derived notification signal for the job and its sheets: whether anything is new, and on which
 * sheets.
 */
final class ReviewBadges {

    static final ReviewBadges EMPTY = new ReviewBadges(false, Collections.emptySet());

    /** Whether any delivered markup by a non-zero author is newer than the reviewer's cursor. */
    static boolean hasNewSupervisorMarkup(Review review, int reviewer) {
        for (Review.Mark mark : review.marks) {
            // The cursor used is the one stored for this reviewer id on the given review.
            if (supervisorMarkup(mark) && mark.latestEvent() > review.seen(reviewer)) return true;
        }
        return false;
    }

    /** Delivered, not undone markup with a non-zero author. */
    private static boolean supervisorMarkup(Review.Mark mark) {
        return mark.author != 0 && !mark.undone && mark.arrived > 0;
    }

    final boolean job;
    final Set<String> sheets;

    private ReviewBadges(boolean job, Set<String> sheets) {
        this.job = job;
        this.sheets = sheets;
    }

    /**
     * Foremen are notified of unseen supervisor markup and unread supernotes; others of pending
     * markup by author 0.
     */
    static ReviewBadges forViewer(JobSheets job, JobBook.Person viewer) {
        // A foreman's cursor is looked up by viewer.id; other viewers use viewer.reviewer()
        // through Review.pending.
        boolean foreman = viewer.role == JobBook.Role.FOREMAN;
        Set<String> unreadSupernotes = new HashSet<>();
        // Unread supernotes come from the job-level review, not from the sheet reviews.
        if (foreman) for (Review.SuperNote note : job.review().superNotesFor(viewer.id, true)) {
            if (!note.readBy.contains(viewer.id)) unreadSupernotes.add(note.token);
        }
        Set<String> needed = new HashSet<>();
        for (JobSheets.Sheet sheet : job.sheets.values()) {
            for (Review.Mark mark : sheet.review.marks) {
                // A foreman's mark counts if it is newer than their cursor on that sheet or is
                // linked to a supernote they have not read.
                boolean pending = foreman ? supervisorMarkup(mark)
                        && (mark.latestEvent() > sheet.review.seen(viewer.id)
                        || unreadSupernotes.contains(mark.superNoteToken))
                        : mark.author == 0 && sheet.review.pending(mark, viewer.reviewer());
                if (pending) {
                    needed.add(sheet.id);
                    // One new mark is enough to badge a sheet, so the scan moves on to the next
                    // sheet.
                    break;
                }
            }
        }
        // The job badge also shows for unread supernotes alone, even when no sheet is badged.
        return new ReviewBadges(!unreadSupernotes.isEmpty() || !needed.isEmpty(), needed);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ReviewBadges that)) return false;
        return job == that.job && sheets.equals(that.sheets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(job, sheets);
    }
}
