/*
 * Builds a date-keyed history of marks, optionally limited to one sheet. When no sheet is chosen,
 * it also includes job notes that no listed mark links to. The TreeMap keeps days in date order,
 * and each day is sorted by recorded time once all entries are in.
 */
package local.fieldreview.demo;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/** Groups marks and job notes into per-day history, each day ordered by recording time. */
final class WorkHistory {
    static final class Entry {
        final JobSheets.Sheet sheet;
        final Review.Mark mark;
        final Review.SuperNote note;

        Entry(JobSheets.Sheet sheet, Review.Mark mark, Review.SuperNote note) {
            this.sheet = sheet;
            this.mark = mark;
            this.note = note;
        }

        long time() {
            // Entries built here hold either a mark or a note, and time reads whichever is
            // present.
            return mark == null ? note.recorded : mark.recorded;
        }
    }

    static NavigableMap<LocalDate, List<Entry>> byDay(JobSheets sheets, String sheetId,
            int role, int personId) {
        NavigableMap<LocalDate, List<Entry>> days = new TreeMap<>();
        Set<String> rendered = new HashSet<>();
        for (JobSheets.Sheet sheet : sheets.sheets.values()) {
            if (sheetId != null && !sheet.id.equals(sheetId)) continue;
            for (Review.Mark mark : sheet.review.marks) {
                // Undone marks are skipped, and for roles other than 0 so are marks that never
                // arrived.
                if (mark.undone || (role != 0 && mark.arrived == 0)) continue;
                add(days, mark.dated(), new Entry(sheet, mark, null));
                // A listed mark's token suppresses its note even when the mark's own date fails to
                // parse.
                if (mark.superNoteToken != null) rendered.add(mark.superNoteToken);
            }
        }
        if (sheetId == null) {
            // Notes already shown through a linked mark are not listed twice.
            for (Review.SuperNote note : sheets.review().superNotesFor(
                    personId, role == 0)) {
                if (!rendered.contains(note.token)) {
                    add(days, note.dated(), new Entry(null, null, note));
                }
            }
        }
        for (List<Entry> dayEntries : days.values())
            dayEntries.sort(Comparator.comparingLong(Entry::time));
        return days;
    }

    private static void add(NavigableMap<LocalDate, List<Entry>> days, String stamp, Entry entry) {
        try {
            days.computeIfAbsent(LocalDate.parse(stamp), ignored -> new ArrayList<>()).add(entry);
        } catch (DateTimeParseException invalidOldRecord) {
            // Entries with an unparseable date are left out.
        }
    }

    private WorkHistory() {
    }
}
