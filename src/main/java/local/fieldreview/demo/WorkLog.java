/*
 * Manages the work date stamped onto new review marks and the dated history dialogs for the
 * current job. setUpEntry picks a date and completion flag, which stamp later copies onto each
 * mark together with photo capture times read from EXIF. showJobReview lists every day with
 * activity, showDay lists one day's entries, and locate opens the sheet mark or job note behind a
 * chosen entry. Dialog callbacks first check through same() that the job and person captured when
 * the dialog opened are still current, so a stale dialog does nothing.
 */
package local.fieldreview.demo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.media.ExifInterface;
import android.widget.CheckBox;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.function.Consumer;

final class WorkLog {
    private final Main main;
    /**
     * Work date picked in setUpEntry as ISO text from LocalDate.toString; null means today's date
     * is used.
     */
    String entryDate;

    WorkLog(Main main) {
        this.main = main;
    }

    /**
     * Falls back to today on every call, so an unset date follows the calendar rather than
     * freezing at the time the log was created.
     */
    String date() {
        return entryDate == null ? LocalDate.now().toString() : entryDate;
    }

    void setUpEntry() {
        // Nothing is stored unless "Use date" is pressed; Cancel keeps entryDate and completed
        // unchanged, and "View job log" opens the Job review day for d without saving it.
        pick(date(), d -> {
            CheckBox box = new CheckBox(main);
            box.setText("Report new marks as completed work");
            box.setChecked(completed);
            new AlertDialog.Builder(main)
                    .setTitle("Work date • " + d)
                    .setView(box)
                    .setNeutralButton("View job log", (x, y) -> showDay(LocalDate.parse(d), true))
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Use date", (x, y) -> { entryDate = d; completed = box.isChecked(); main.update(); })
                    .show();
        });
    }

    void chooseDate() {
        // Job, person and plan are captured now so the calendar callback ignores a pick made after
        // any of them changed.
        int job = main.job.id;
        int person = main.jobs.person().id;
        String plan = main.plans.selected;
        // Opens at the last picked day, or today while selected is still null.
        LocalDate first = selected == null ? LocalDate.now() : LocalDate.parse(selected);
        new ActivityCalendar(main, history(plan).navigableKeySet(), first, picked -> {
            // A valid pick is stored as ISO text and main.tool is reset to 0 before the refresh.
            if (same(job, person) && plan.equals(main.plans.selected)) { selected = picked.toString(); main.tool = 0; main.update(); }
        });
    }

    void stamp(Review.Mark mark) {
        // Role 0 uses the chosen date and completion flag; any other role always gets today's date
        // and completed false.
        mark.workDate = main.role == 0 ? date() : LocalDate.now().toString();
        mark.completed = main.role == 0 && completed;
        // Record each attached photo's capture time from its EXIF data.
        for (String file : mark.photos()) try {
            String at = new ExifInterface(new File(main.assetDirectory(), file).getPath())
                    .getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // Photos without an original capture tag are skipped, and the map is created lazily,
            // so a mark with no dated photos keeps photoCaptured null.
            if (at != null) {
                if (mark.photoCaptured == null) mark.photoCaptured = new HashMap<>();
                mark.photoCaptured.put(file, at);
            }
        } catch (IOException ignored) {
        }
    }

    void show(String date) {
        showDay(LocalDate.parse(date), false);
    }

    /**
     * Completion flag chosen alongside entryDate; stamp applies it only in role 0.
     */
    boolean completed;
    /**
     * Day picked in chooseDate as ISO text, or null before any pick.
     */
    String selected;

    void showJobReview() {
        if (main.job == null) return;
        // Job review is refused while a sheet review is active for the current role.
        if (main.reviews.active(main.role) != null) {
            main.say("Finish the current sheet review before opening Job review.");
            return;
        }
        int job = main.job.id;
        int person = main.jobs.person().id;
        // A null selection is used here, as in showDay's Job review mode, instead of the selected
        // plan.
        var days = history(null);
        // Newest date first; a day with one entry is labelled "<full date> • 1 entry", a day with
        // three "• 3 entries".
        var keys = days.descendingKeySet().toArray(new LocalDate[0]);
        var labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            int count = days.get(keys[i]).size();
            labels[i] = display(keys[i]) + " • " + count + (count == 1 ? " entry" : " entries");
        }
        var dialog = new AlertDialog.Builder(main)
                .setTitle("Job review • " + main.job.name)
                .setNegativeButton("Close", null);
        if (keys.length == 0) dialog.setMessage("No dated activity on this job yet.");
        else dialog.setItems(labels, (x, i) -> {
            if (same(job, person)) showDay(keys[i], true);
        });
        dialog.show();
    }

    /**
     * fromJobReview switches to the null-selection history, prefixes each label with its sheet
     * title and adds a button back to the date list; otherwise only the selected plan is used.
     */
    private void showDay(LocalDate date, boolean fromJobReview) {
        if (main.job == null) return;
        int job = main.job.id, person = main.jobs.person().id;
        // A date with no entries yields an empty list rather than null, which leads to the "No
        // entries" message.
        var entries = history(fromJobReview ? null : main.plans.selected).getOrDefault(date, Collections.emptyList());
        var labels = new String[entries.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = label(entries.get(i), fromJobReview);
        var dialog = new AlertDialog.Builder(main)
                .setTitle(display(date))
                .setNegativeButton("Close", null);
        if (fromJobReview) dialog.setNeutralButton("Back to dates", (x, y) -> { if (same(job, person)) showJobReview(); });
        if (entries.isEmpty()) dialog.setMessage("No entries on this date.");
        else dialog.setItems(labels, (x, i) -> { if (same(job, person)) locate(entries.get(i)); });
        dialog.show();
    }

    private NavigableMap<LocalDate, List<WorkHistory.Entry>> history(String selection) {
        return WorkHistory.byDay(main.plans, selection, main.role, main.jobs.person().id);
    }

    /**
     * Entries without a mark are job notes; marks without a kind show as "Highlight", and closed
     * (removed nonzero) wins over completed. A completed mark with two photos and no note reads
     * "Completed • <kind> • 2 photos".
     */
    private String label(WorkHistory.Entry entry, boolean includeSource) {
        if (entry.mark == null) return "Job note\n" + Main.pinSnippet(entry.note.text);
        var mark = entry.mark;
        String kind = mark.kind() == null ? "Highlight" : PinEditor.label(mark.kind());
        String status = mark.removed != 0 ? "Closed • " : mark.completed ? "Completed • " : "";
        String note = Main.pinSnippet(mark.noteAt(entry.sheet.review.sequence));
        int photos = mark.photos().size();
        return (includeSource ? entry.sheet.title + "\n" : "") + status + kind
                + (note.isEmpty() ? "" : " • " + note)
                + (photos == 0 ? "" : " • " + photos + (photos == 1 ? " photo" : " photos"));
    }

    private void locate(WorkHistory.Entry entry) {
        // Job notes open only while they still exist and are not removed.
        if (entry.mark == null) {
            var note = main.data.superNote(entry.note.token);
            if (note != null && !note.removed) main.superNotes.show(note);
            return;
        }
        var sheet = main.plans.sheets.get(entry.sheet.id);
        // A mark matches when it is the same object or shares a non-null wireId, so a reloaded
        // copy is still found.
        if (sheet != null) for (var current : sheet.review.marks) {
            if (current != entry.mark && (current.wireId == null || !Objects.equals(current.wireId, entry.mark.wireId)))
                continue;
            // An undone match or a sheet that fails to open ends the search silently; the "no
            // longer on the plan" message appears only when nothing matches.
            if (!current.undone && main.openSheet(sheet.id)) {
                main.jobs.refreshNavigation();
                // Highlights without a kind are focused on the board; other marks are located as
                // pins, passing whether they are closed.
                if (current.kind() == null) main.board.focus(current);
                else main.locateBrowserPin(current, sheet.review.sequence, current.removed != 0);
            }
            return;
        }
        main.say("This entry is no longer on the plan.");
    }

    /**
     * True only while a job is open and both its id and the person id equal the captured values.
     */
    private boolean same(int job, int person) {
        return main.job != null && main.job.id == job && main.jobs.person().id == person;
    }

    private String display(LocalDate date) {
        return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL));
    }

    /**
     * main.job must be non-null here. DatePickerDialog months are zero-based, hence the -1 when
     * opening and +1 when reading back: March opens as month 2 and a pick in month 2 returns as 3.
     */
    private void pick(String value, Consumer<String> then) {
        var date = LocalDate.parse(value);
        int job = main.job.id, person = main.jobs.person().id;
        new DatePickerDialog(main, (x, year, month, day) -> {
            if (main.job != null && main.job.id == job && main.jobs.person().id == person)
                then.accept(LocalDate.of(year, month + 1, day).toString());
        }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
    }
}
