/*
 * Keeps the markup history of one review: marks, their note edits and removals, and foreman
 * supernotes, all ordered by one counter. Each event other reviewers can see takes the next
 * sequence number: a mark arriving, an edit after delivery, or a removal. Each reviewer's seen
 * cursor is compared with a mark's latest event to decide what is still pending. Mutating methods
 * apply their change first and then call the supplied persist or commit callback. If the callback
 * returns false they undo the change, including the sequence bump. Pins link to supernotes by
 * token, so edits and removals are mirrored, and the supernote list may be shared between reviews.
 */
package local.fieldreview.demo;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class Review implements Serializable {
    static final long serialVersionUID = 1L;
    /** Time after recording during which a mark may still be undone. */
    static final long UNDO_WINDOW_MILLIS = 5 * 60_000L;

    /**
     * A mark whose kind() is null is a plain stroke, not a pin.
     */
    enum PinKind { NOTE, WARNING, CRITICAL, PHOTO }

    /** Pilot sync state carried along with the review. */
    static final class PilotData implements Serializable {
        static final long serialVersionUID = 1L;

        int applied;
        int acknowledged;
        String sheet = "";
        String asset = "";
        final ArrayList<String> outbox = new ArrayList<>();
        final HashMap<String, Integer> captured = new HashMap<>();
        final HashMap<String, Integer> versions = new HashMap<>();
        final HashSet<String> notes = new HashSet<>();
        final HashSet<String> read = new HashSet<>();
        final TreeMap<Integer, Integer> arrivals = new TreeMap<>();

        PilotData() {}

        /** Copies another pilot state; a null source leaves the defaults. */
        PilotData(PilotData other) {
            // The collections are new ones filled from the source, so later changes to either copy
            // leave the other alone.
            if (other == null) return;
            applied = other.applied;
            acknowledged = other.acknowledged;
            sheet = other.sheet;
            asset = other.asset;
            outbox.addAll(other.outbox);
            captured.putAll(other.captured);
            versions.putAll(other.versions);
            notes.addAll(other.notes);
            read.addAll(other.read);
            arrivals.putAll(other.arrivals);
        }
    }

    /** Immutable note wording; the current text is the newest edit not after the cursor. */
    static final class NoteEdit implements Serializable {
        static final long serialVersionUID = 1L;

        /**
         * An edit made before its mark was delivered gets 0, so it counts as at or before every
         * non-negative cursor.
         */
        final int sequence;
        final String text;
        final long recorded;

        NoteEdit(int sequence, String text, long recorded) {
            this.sequence = sequence;
            this.text = text;
            this.recorded = recorded;
        }
    }

    /** A pin or stroke placed on a sheet, with its delivery, edit and removal history. */
    static final class Mark implements Serializable {
        static final long serialVersionUID = 1L;

        int strokeSize;
        float[] xy;
        /** Non-null for a pin; null for a plain stroke. */
        String note;
        PinKind pinKind; // null is a legacy note pin only when note is non-null.
        /** Legacy single photo; attachments take precedence when present. */
        private String photoFile;
        /**
         * Null when the mark was made without photos; photos() then falls back to photoFile.
         */
        private ArrayList<String> attachments;
        /** Random identity of this mark on the wire. */
        String wireId;
        /** Work date; when null the local date of recorded is used. */
        String workDate;
        int writer;
        /**
         * ReviewBadges treats author 0 differently from any non-zero author.
         */
        int author;
        /** Device creation time; used for undo and the fallback date. */
        long recorded = System.currentTimeMillis();
        /** Per-pin completion flag. */
        boolean completed;
        /** 0 while still in the sender's local queue. */
        int arrived;
        /** Sequence of the removal; -1 if removed before delivery, 0 while present. */
        int removed;
        String removalReason;
        /** Set when the removal came from an undo. */
        boolean undone;
        long undoneAt;
        HashMap<String, String> photoCaptured;
        /** Token of the linked supernote, if any. */
        String superNoteToken;
        /**
         * Created on the first edit and only appended to; editAt scans it from the end to find the
         * newest edit that qualifies.
         */
        private ArrayList<NoteEdit> noteEdits;

        /**
         * photos must not be null; a non-empty list is copied, so later changes to the caller's
         * list are not seen.
         */
        Mark(float[] xy, String note, PinKind kind, List<String> photos) {
            this(xy, note);
            pinKind = kind;
            if (!photos.isEmpty()) attachments = new ArrayList<>(photos);
        }

        /**
         * Each new mark gets a fresh random wireId; the kind stays null here, and kind() derives
         * it from the note.
         */
        Mark(float[] xy, String note) {
            this.xy = xy;
            this.note = note;
            wireId = UUID.randomUUID().toString();
        }

        /**
         * For example, a null pinKind with a note gives NOTE, and a null pinKind with no note
         * gives null, meaning a stroke.
         */
        PinKind kind() { return pinKind != null ? pinKind : note != null ? PinKind.NOTE : null; }

        List<String> photos() {
            // Read-only views, so callers cannot change the stored photo list.
            if (attachments != null) return Collections.unmodifiableList(attachments);
            return photoFile == null ? Collections.emptyList() : Collections.singletonList(photoFile);
        }

        private NoteEdit editAt(int cursor) {
            if (noteEdits != null) for (int r = noteEdits.size() - 1; r >= 0; r--) {
                NoteEdit edit = noteEdits.get(r);
                if (edit.sequence <= cursor) return edit;
            }
            return null;
        }

        /** Edits recorded at or before the cursor, in order. */
        List<NoteEdit> editsThrough(int cursor) {
            // The shared empty list is read-only, unlike the list built below.
            if (noteEdits == null) return Collections.emptyList();
            ArrayList<NoteEdit> through = new ArrayList<>();
            for (NoteEdit edit : noteEdits) if (edit.sequence <= cursor) through.add(edit);
            return through;
        }

        /** Sequence of the latest edit at or before the cursor, or 0. */
        int editedAt(int cursor) { NoteEdit edit = editAt(cursor); return edit == null ? 0 : edit.sequence; }

        /** Current sheet wording as of this client's local cursor. */
        String noteAt(int cursor) { NoteEdit edit = editAt(cursor); return edit == null ? note : edit.text; }

        /**
         * The largest of the removal, arrival and newest edit sequence: arrived 4, one edit at 7
         * and removed 0 give 7. A removal of -1 never wins because arrived is at least 0.
         */
        int latestEvent() { return Math.max(removed, Math.max(arrived, editedAt(Integer.MAX_VALUE))); }

        String dated() { return workDate == null ? dateOf(recorded) : workDate; }

        /**
         * A removed pin, including one removed before delivery with -1, never counts as completed.
         */
        boolean completedOn(String date) { return completed && removed == 0 && dated().equals(date); }
    }

    /** Local date of a timestamp, or empty for 0. */
    static String dateOf(long recorded) {
        // Uses the device's default time zone, so one instant can give different ISO dates on
        // devices in different zones.
        return recorded == 0 ? "" : Instant.ofEpochMilli(recorded)
                .atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /** A foreman message to explicit recipients, with per-reader read state. */
    static final class SuperNote implements Serializable {
        static final long serialVersionUID = 1L;

        final String token;
        final int author;
        String text;
        /**
         * Copied into an insertion-ordered set, so duplicate recipients collapse and the given
         * order is kept.
         */
        final LinkedHashSet<Integer> recipients;
        final HashSet<Integer> readBy = new HashSet<>();
        /**
         * A removed note stays in the list, but superNotesFor and notificationNote skip it.
         */
        boolean removed;
        long recorded = System.currentTimeMillis();
        String workDate;

        /**
         * Used for received notes so the sender's token is kept; the short constructor draws a
         * random one.
         */
        SuperNote(String token, int author, String text, Collection<Integer> recipients) {
            this.token = token;
            this.author = author;
            this.text = text;
            this.recipients = new LinkedHashSet<>(recipients);
        }

        SuperNote(int author, String text, Collection<Integer> recipients) {
            this(UUID.randomUUID().toString(), author, text, recipients);
        }

        String dated() { return workDate == null ? Review.dateOf(recorded) : workDate; }
    }

    /**
     * Kept in order of addition; rollbacks remove the last element, so they rely on nothing being
     * added in between.
     */
    ArrayList<Mark> marks = new ArrayList<>();
    /**
     * The last sequence number handed out, 0 before any event; rollbacks step it back by one.
     */
    int sequence;
    /** Seen cursors for reviewers 0 to 2; other ids are kept in otherSeen. */
    int[] seen = new int[3];
    private HashMap<Integer, Integer> otherSeen;
    PilotData pilot;
    /**
     * Null until the first note; after keepSuperNotesFrom or shareSuperNotesFrom it may be the
     * same list object as another review's.
     */
    private ArrayList<SuperNote> superNotes;

    /** Adds a received supernote unless its token is already known. */
    void receiveSuperNote(SuperNote incoming) {
        // Matching by token makes a repeated delivery of the same note do nothing.
        if (superNote(incoming.token) != null) return;
        if (superNotes == null) superNotes = new ArrayList<>();
        superNotes.add(incoming);
    }

    /** Records an edit received from a peer and mirrors it into the linked supernote. */
    void receiveEdit(Mark mark, String text, long recorded) {
        if (mark.noteEdits == null) mark.noteEdits = new ArrayList<>();
        // A received edit always takes a new sequence number, whether or not the mark has been
        // delivered.
        int sequence = ++this.sequence;
        mark.noteEdits.add(new NoteEdit(sequence, text, recorded));
        SuperNote note = superNote(mark.superNoteToken);
        if (note != null) note.text = text;
    }

    void receiveRemoval(Mark mark, String reason, boolean undo) {
        mark.removalReason = reason;
        // Each call takes a fresh sequence number, even if the mark was already removed; undoMark
        // also uses this path with undo true.
        mark.removed = ++sequence;
        mark.undone = undo;
        SuperNote note = superNote(mark.superNoteToken);
        if (note != null) note.removed = true;
    }

    /** Adds a mark; an outgoing mark stays undelivered until deliver(). */
    void add(Mark mark, boolean outgoing) {
        marks.add(mark);
        // Received marks arrive at once with the next sequence; outgoing ones keep arrived 0 until
        // deliver().
        if (!outgoing) mark.arrived = ++sequence;
    }

    /** Adds a pin and its linked supernote; both are rolled back if the commit fails. */
    boolean addSuperPin(Mark mark, int author, Collection<Integer> audience,
                        BooleanSupplier commitAttempt) {
        mark.author = author;
        // Called with outgoing false, so the author's own pin arrives at once and takes a sequence
        // number.
        add(mark, false);
        // Only note pins get a supernote; strokes have a null note and skip this.
        if (mark.note != null) {
            SuperNote note = appendSuperNote(author, mark.note, audience);
            // Copying recorded and workDate makes both dated() calls give the same day.
            note.recorded = mark.recorded;
            note.workDate = mark.workDate;
            mark.superNoteToken = note.token;
        }
        if (commitAttempt.getAsBoolean()) return true;
        // The rollback assumes the pin and its note are still the last entries and that the commit
        // took no sequence number.
        if (mark.superNoteToken != null) superNotes.remove(superNotes.size() - 1);
        marks.remove(marks.size() - 1);
        sequence--;
        return false;
    }

    private SuperNote appendSuperNote(int author, String text, Collection<Integer> audience) {
        // Creates the list lazily; shareSuperNotesFrom depends on the source list existing to
        // share it.
        if (superNotes == null) superNotes = new ArrayList<>();
        SuperNote note = new SuperNote(author, text, audience);
        superNotes.add(note);
        return note;
    }

    /** Sends a supernote dated today; it is dropped again if the commit fails. */
    SuperNote sendSuperNote(int author, String text, Collection<Integer> audience,
                            BooleanSupplier commitAttempt) {
        // LocalDate.now uses the default time zone, like dateOf.
        return sendSuperNote(author, text, audience, LocalDate.now().toString(), commitAttempt);
    }

    /** Sends a supernote with an explicit work date; it is dropped again if the commit fails. */
    SuperNote sendSuperNote(int author, String text, Collection<Integer> audience, String workDate,
                            BooleanSupplier commitAttempt) {
        // Blank text or an empty audience returns null without calling the commit, the same result
        // as a failed commit.
        if (text.trim().isEmpty() || audience.isEmpty()) return null;
        SuperNote note = appendSuperNote(author, text.trim(), audience);
        note.workDate = workDate;
        if (commitAttempt.getAsBoolean()) return note;
        superNotes.remove(superNotes.size() - 1);
        return null;
    }

    /** Active supernotes, newest first; for a foreman only those addressed to the reviewer. */
    List<SuperNote> superNotesFor(int reviewer, boolean foreman) {
        ArrayList<SuperNote> visible = new ArrayList<>();
        // Notes are appended in order, so walking from the end gives newest first.
        if (superNotes != null) for (int row = superNotes.size() - 1; row >= 0; row--) {
            SuperNote note = superNotes.get(row);
            // Non-foremen see every active note; a foreman sees only those naming them as a
            // recipient.
            if (!note.removed && (!foreman || note.recipients.contains(reviewer))) visible.add(note);
        }
        return visible;
    }

    SuperNote superNote(String linkedToken) {
        // A linear search by token; a null token or a missing list gives null.
        if (linkedToken == null || superNotes == null) return null;
        for (SuperNote note : superNotes) if (linkedToken.equals(note.token)) return note;
        return null;
    }

    /** The note if it is active and addressed to the reader, else null. */
    SuperNote notificationNote(String noteToken, int reader) {
        SuperNote note = superNote(noteToken);
        // For example, a note addressed to readers 2 and 5 gives null for reader 3 and the note
        // for reader 5, unless it is removed.
        return note == null || note.removed || !note.recipients.contains(reader) ? null : note;
    }

    /** Returns whether the read is now recorded for the reader. */
    boolean readSuperNote(SuperNote note, int reader, BooleanSupplier persist) {
        // The identity check means only the stored, active, addressed note can be marked read, not
        // a copy with the same token.
        if (notificationNote(note.token, reader) != note) return false;
        // Already read: true at once, with no persist call.
        if (!note.readBy.add(reader)) return true;
        if (persist.getAsBoolean()) return true;
        note.readBy.remove(reader);
        return false;
    }

    /** Takes over another review's supernote list. */
    void keepSuperNotesFrom(Review existing) { superNotes = existing.superNotes; }

    /** Shares one supernote list with the source, creating it if needed. */
    void shareSuperNotesFrom(Review source) {
        // Creating the list on the source first is what makes both reviews hold the same object;
        // if both stayed null, each would later create its own list.
        if (source.superNotes == null) source.superNotes = new ArrayList<>();
        superNotes = source.superNotes;
    }

    /** Marks every undelivered, unremoved mark as arrived. */
    void deliver() {
        // Marks removed before delivery (-1) are skipped, so they never arrive; the others take
        // numbers in list order.
        for (Mark mark : marks) if (mark.arrived == 0 && mark.removed == 0) mark.arrived = ++sequence;
    }

    /** Whether a delivered mark by another author has an event this reviewer has not seen. */
    boolean pending(Mark mark, int reviewer) {
        // Reviewer 0 never has anything pending, nor does an undone mark or a reviewer's own mark.
        // Example: arrived 3, an edit at 8 and a seen cursor of 5 give pending.
        return reviewer != 0 && !mark.undone && mark.author != reviewer && mark.arrived > 0
                && mark.latestEvent() > seen(reviewer);
    }

    int seen(int reviewer) {
        // Ids 0 to 2 use the array; any other id uses the map and defaults to 0.
        if (reviewer < seen.length) return seen[reviewer];
        return otherSeen == null ? 0 : otherSeen.getOrDefault(reviewer, 0);
    }

    void setSeen(int reviewer, int cursor) {
        if (reviewer < seen.length) seen[reviewer] = cursor;
        else {
            if (otherSeen == null) otherSeen = new HashMap<>();
            otherSeen.put(reviewer, cursor);
        }
    }

    void acknowledge(int reviewer, int cursor) {
        // The cursor is clamped to the current sequence and never moves back. With seen 4 and
        // sequence 10, a cursor of 12 stores 10 and a cursor of 2 keeps 4; reviewer 0 is ignored.
        if (reviewer > 0) setSeen(reviewer, Math.max(seen(reviewer), Math.min(sequence, cursor)));
    }

    /** Reviewer 0 also sees undelivered marks; removed marks stay visible while still pending. */
    boolean visible(Mark mark, int reviewer) {
        // A mark removed at 9 stays visible to a reviewer whose cursor is 6 until they acknowledge
        // past 9.
        return (reviewer == 0 || mark.arrived > 0) && (mark.removed == 0 || pending(mark, reviewer));
    }

    /** Edits a pin's note; rolled back if persisting fails. */
    boolean editNote(Mark mark, String rawText, BooleanSupplier persist) {
        String text = rawText.trim();
        // Fails for removed marks, strokes, blank text and marks that are not in this review.
        if (mark.removed != 0 || mark.note == null || text.isEmpty() || !marks.contains(mark)) return false;
        // Reading at the current sequence gives the newest wording of all.
        String current = mark.noteAt(sequence);
        // Unchanged text counts as success but records nothing and does not persist.
        if (text.equals(current)) return true;
        if (mark.noteEdits == null) mark.noteEdits = new ArrayList<>();
        boolean alreadyDelivered = mark.arrived > 0;
        // An edit before delivery takes no sequence number; the later arrival number already makes
        // the mark newer for other reviewers.
        NoteEdit edit = new NoteEdit(alreadyDelivered ? ++sequence : 0, text,
                System.currentTimeMillis());
        mark.noteEdits.add(edit);
        SuperNote note = superNote(mark.superNoteToken);
        // Kept so the supernote text can be restored if persisting fails.
        String previousText = note == null ? null : note.text;
        if (note != null) note.text = text;
        if (persist.getAsBoolean()) return true;
        if (note != null) note.text = previousText;
        mark.noteEdits.remove(mark.noteEdits.size() - 1);
        if (alreadyDelivered) sequence--;
        return false;
    }

    boolean removePin(Mark mark, String reason, BooleanSupplier persist) {
        String clean = reason.trim();
        // A pin needs a non-blank reason, stored trimmed; strokes go through eraseStroke with a
        // null reason.
        return mark.kind() != null && !clean.isEmpty() && eraseMarkup(mark, clean, persist);
    }

    boolean eraseStroke(Mark mark, BooleanSupplier persist) {
        return mark.kind() == null && eraseMarkup(mark, null, persist);
    }

    private boolean eraseMarkup(Mark mark, String reason, BooleanSupplier persist) {
        if (mark.removed != 0 || !marks.contains(mark)) return false;
        // Returns false when the mark is already removed or not in this review, so repeated
        // removal is refused.
        mark.removalReason = reason;
        boolean advance = mark.arrived != 0;
        // A value of -1 is non-zero, so later checks treat the mark as removed, while latestEvent
        // is unaffected.
        mark.removed = advance ? ++sequence : -1; // removed before delivery: no sequence number
        SuperNote note = superNote(mark.superNoteToken);
        // Removing a pin also hides its linked supernote from every list that shares it.
        if (note != null) note.removed = true;
        if (persist.getAsBoolean()) return true;
        mark.removalReason = null;
        mark.removed = 0;
        if (note != null) note.removed = false;
        if (advance) sequence--;
        return false;
    }

    List<Mark> removedPins(int reviewer, int viewerSequence) {
        ArrayList<Mark> removed = new ArrayList<>();
        for (Mark mark : marks) {
            // Reviewer 0 sees every removed pin; others see only delivered pins removed at or
            // before their viewerSequence, and undone pins are never listed.
            if (mark.kind() != null && !mark.undone && mark.removed != 0
                    && (reviewer == 0 || mark.arrived > 0 && mark.removed <= viewerSequence)) {
                removed.add(mark);
            }
        }
        // Newest removal first; a -1 removal sorts last.
        removed.sort(Comparator.<Mark>comparingInt(mark -> mark.removed).reversed());
        return removed;
    }

    static boolean canUndo(Mark mark, long now) {
        // Example: recorded 1,000,000 and now 1,200,000 give 200,000 ms, within the 300,000
        // window. A clock earlier than recorded, a recorded time of 0 or a removed mark refuses
        // the undo.
        return mark.removed == 0 && mark.recorded > 0L && now >= mark.recorded
                && now - mark.recorded <= UNDO_WINDOW_MILLIS;
    }

    boolean undoMark(Mark mark, BooleanSupplier persist) {
        return undoMark(mark, System.currentTimeMillis(), persist);
    }

    /** Undoes a recent mark; rolled back if persisting fails. */
    boolean undoMark(Mark mark, long now, BooleanSupplier persist) {
        int at = marks.indexOf(mark);
        if (at < 0 || !canUndo(mark, now)) return false;
        // An undelivered mark was never seen by others, so it is simply taken out and put back at
        // the same index if persisting fails.
        if (mark.arrived == 0) {
            marks.remove(at);
            if (persist.getAsBoolean()) return true;
            marks.add(at, mark);
            return false;
        }
        SuperNote note = superNote(mark.superNoteToken);
        // The note's removed flag is saved first so a failed persist restores it exactly.
        boolean removed = note != null && note.removed;
        // A delivered mark becomes an undone removal with a null reason and a new sequence number,
        // so pending() and removedPins skip it.
        receiveRemoval(mark, null, true);
        mark.undoneAt = now;
        if (persist.getAsBoolean()) return true;
        if (note != null) note.removed = removed;
        mark.removed = 0;
        mark.undone = false;
        mark.undoneAt = 0L;
        sequence--;
        return false;
    }
}
