/*
 * Drives job notes from the sidebar: an icon with an unread count, a list dialog, a compose
 * dialog, a single-note view that marks the note read, and opening a note from a notification
 * intent. Role 0 is the reading side with unread state. Other roles can send unless viewing a copy
 * or resolving sync. Dialogs can outlive the job or person that opened them, so each callback
 * re-checks the captured job, person or data before acting.
 */
package local.fieldreview.demo;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/** Sidebar notes, compose, read state, and the notification tap path. */
final class SuperNotes {
    private final Main main;
    private final JobAlerts alerts;
    private final TextView icon;

    SuperNotes(Main activity, JobAlerts jobAlerts, TextView noteIcon) {
        main = activity;
        alerts = jobAlerts;
        icon = noteIcon;
        icon.setTextSize(20);
    }

    void refresh() {
        List<Review.SuperNote> notes = notes();
        // The icon hides with no job open, or when this user can neither send nor has any notes.
        if (main.job == null || (!canSend() && notes.isEmpty())) {
            icon.setVisibility(View.GONE);
            return;
        }
        int me = main.jobs.person().id;
        int unread = 0;
        // Unread is counted only for role 0, and other roles always see the plain label.
        if (main.role == 0) {
            for (Review.SuperNote note : notes) if (!note.readBy.contains(me)) unread++;
        }
        icon.setVisibility(View.VISIBLE);
        icon.setText(unread == 0 ? "\u2709" : "\u2709 " + unread);
        icon.setContentDescription(unread == 0 ? "Job notes" : "Job notes, " + unread + " unread");
        icon.setBackgroundColor(unread > 0 ? Main.TEAL : Main.NAVY);
    }

    void hide() {
        icon.setVisibility(View.GONE);
    }

    private List<Review.SuperNote> notes() {
        return main.data.superNotesFor(main.jobs.person().id, main.role == 0);
    }

    private boolean canSend() {
        return main.job != null && main.role != 0
                && !main.viewingCopy && !main.resolvingSync;
    }

    void open() {
        if (main.job == null) return;
        Review review = main.data; int me = main.jobs.person().id;
        List<Review.SuperNote> notes = notes();
        AlertDialog.Builder dialog = new AlertDialog.Builder(main)
                .setTitle("Job notes \u2022 " + main.job.name)
                .setNegativeButton("Close", null);
        if (canSend()) {
            dialog.setPositiveButton("Add note", (closing, choice) -> compose());
        }
        if (notes.isEmpty()) {
            dialog.setMessage("No job notes yet.").show();
            return;
        }
        String[] titles = new String[notes.size()];
        for (int i = 0; i < titles.length; i++) {
            Review.SuperNote note = notes.get(i);
            boolean unread = main.role == 0
                    && !note.readBy.contains(me);
            titles[i] = (unread ? "New \u2022 " : "")
                    + main.jobs.personName(note.author) + "\n"
                    + (note.dated().isEmpty() ? "" : note.dated() + " \u2022 ")
                    + Main.pinSnippet(note.text);
        }
        dialog.setItems(titles, (closing, choice) -> {
            // The list was captured when the dialog opened, and a tap after the data or user
            // changed does nothing.
            if (main.data == review && main.jobs.person().id == me) show(notes.get(choice));
        }).show();
    }

    private void compose() {
        if (!canSend()) return;
        int job = main.job.id; int me = main.jobs.person().id;
        // Assignment is checked here and again on Send, because it can change while the dialog is
        // open.
        if (main.jobs.assignedForemen(job).isEmpty()) {
            main.say("Assign a worker to this job before sending a note."); return;
        }
        EditText input = new EditText(main);
        input.setHint("What should the crew work on?");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        AlertDialog dialog = new AlertDialog.Builder(main)
                .setTitle("Note to assigned workers").setView(input)
                .setNegativeButton("Cancel", null).setPositiveButton("Send", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(sending -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) { input.setError("Enter a note"); return; }
            // Send is refused if the screen switched job or user, or left a sendable state, after
            // the dialog opened.
            if (!canSend() || main.job.id != job || main.jobs.person().id != me) {
                main.say("Open the original job before sending this note.");
                return;
            }
            Set<Integer> assigned = main.jobs.assignedForemen(job);
            if (assigned.isEmpty()) {
                main.say("Assign a worker to this job before sending a note."); return;
            }
            Review.SuperNote note = main.data.sendSuperNote(me, text, assigned, main::persist);
            // A null result leaves the dialog open with the text intact.
            if (note == null) return;
            dialog.dismiss(); refresh();
            // Local alerts are posted only when there is no pilot client.
            if (main.pilot == null) alerts.posted(main.job, note);
        });
    }

    void show(Review.SuperNote note) {
        if (main.job == null || note.removed) return;
        // For role 0, only the exact instance the data returns for this token and person is shown.
        if (main.role == 0
                && main.data.notificationNote(note.token, main.jobs.person().id) != note) return;
        // The note counts as read before its dialog appears.
        markRead(note);
        AlertDialog.Builder dialog = new AlertDialog.Builder(main)
                .setTitle(main.job.name + " \u2022 " + main.jobs.personName(note.author))
                .setMessage((note.dated().isEmpty() ? "" : note.dated() + "\n\n") + note.text)
                .setPositiveButton("Close", null);
        int job = main.job.id;
        for (JobSheets.Sheet sheet : main.plans.sheets.values()) {
            for (Review.Mark candidate : sheet.review.marks) {
                // The first live mark linked by token adds a Show on plan button, and the search
                // stops there.
                if (note.token.equals(candidate.superNoteToken) && candidate.removed == 0) {
                    dialog.setNeutralButton("Show on plan", (closing, choice) -> {
                        // Opening the sheet can replace data, so the mark is focused only if it is
                        // still in the current data.
                        if (main.job != null && main.job.id == job
                                && main.openSheet(sheet.id) && main.data.marks.contains(candidate)) {
                            main.board.focus(candidate);
                        }
                    });
                    dialog.show();
                    return;
                }
            }
        }
        dialog.show();
    }

    void markRead(Review.SuperNote note) {
        // Reads are recorded only for role 0 on an open job that is not a copy, and an
        // already-read note is left alone.
        if (note == null || main.job == null || main.role != 0
                || main.viewingCopy) return;
        int worker = main.jobs.person().id;
        if (note.readBy.contains(worker)) return;
        // Alerts and navigation update only when the read was recorded.
        if (main.data.readSuperNote(note, worker, main::persist)) {
            alerts.clear(main.job.id, worker, note.token);
            refresh(); main.jobs.refreshNavigation();
        }
    }

    void handle(Intent intent) {
        if (intent == null || !JobAlerts.OPEN_NOTE.equals(intent.getAction())) return;
        Uri route = intent.getData();
        if (route == null || !"fieldreview".equals(route.getScheme())
                || !"job-note".equals(route.getAuthority())) return;
        List<String> path = route.getPathSegments();
        if (path.size() != 3 || path.get(2).length() != 36) return;
        // Opening is refused while a pin draft is open.
        if (main.pins.hasDraft()) {
            main.say("Finish or cancel the open pin, then tap the notification again."); return;
        }
        try {
            Review.SuperNote target = main.jobs.openNotification(
                    Integer.parseInt(path.get(0)), Integer.parseInt(path.get(1)), path.get(2));
            if (target == null) { main.say("This note is no longer available for that job."); return; }
            // The note is shown on a later board pass, and only if the data then holds that same
            // note instance.
            main.board.post(() -> {
                if (main.data.superNote(target.token) == target) show(target);
            });
        } catch (NumberFormatException invalidId) {
            main.say("This job note could not be opened.");
        }
    }
}
