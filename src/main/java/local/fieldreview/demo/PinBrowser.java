/*
 * Shows a dialog listing open or closed pins, newest first, and jumps to the one tapped. The job
 * id and active review snapshot are fixed when the dialog opens. load rebuilds the entries and the
 * adapter in the same order, so a list position indexes entries. On a tap, open checks that the
 * job and review are still the captured ones and finds the pin again before navigating.
 */
package local.fieldreview.demo;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

final class PinBrowser {
  private final Main main;
  private final int job;
  /**
   * The review snapshot active at opening, or null; it decides which sheets are listed and up to
   * which sequence.
   */
  private final ReviewSession.Snapshot review;
  private final ListView list;
  private final TextView empty;
  private final AlertDialog dialog;
  private final List<Entry> entries = new ArrayList<>();
  /**
   * The tab shown; open rechecks the tapped pin against the same kind of list.
   */
  private boolean closed;

  private PinBrowser(Main main) {
    this.main = main;
    job = main.job.id;
    review = main.reviews.active(main.role);
    LinearLayout view = new LinearLayout(main);
    view.setOrientation(LinearLayout.VERTICAL);
    DialogTabs.add(main, view, "Open pins", "Closed pins", index -> load(index == 1));
    // The list is at most 420dp or half the screen high.
    FrameLayout frame = new FrameLayout(main);
    // Example: a 900 px screen with dp(420) at 1260 px gives a 450 px list.
    int height = Math.min(main.dp(420), main.getResources().getDisplayMetrics().heightPixels / 2);
    view.addView(frame, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, height));
    list = new ListView(main);
    frame.addView(list, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    empty = new TextView(main);
    empty.setGravity(Gravity.CENTER);
    frame.addView(empty, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    list.setEmptyView(empty);
    dialog = new AlertDialog.Builder(main).setTitle("Pins").setView(view)
        .setNegativeButton("Close", null).create();
    // position indexes entries because labels are built in the same order.
    list.setOnItemClickListener((parent, item, position, id) -> open(entries.get(position)));
    load(false);
  }

  static void show(Main main) {
    if (!main.hasSheet()) return;
    new PinBrowser(main).dialog.show();
  }

  private void load(boolean closedPins) {
    closed = closedPins;
    entries.clear();
    for (JobSheets.Sheet sheet : main.plans.sheets.values()) {
      // An active review shows only the selected sheet, up to the review's sequence.
      if (review != null && !sheet.id.equals(main.plans.selected)) continue;
      // Without a review, each sheet uses its own current sequence.
      int limit = review == null ? sheet.review.sequence : review.through;
      // The open list skips marks with no kind; the closed list takes removedPins as given.
      if (closedPins) for (Review.Mark mark : sheet.review.removedPins(main.role, limit))
        entries.add(new Entry(sheet, mark, limit));
      else for (Review.Mark mark : sheet.review.marks)
        if (mark.kind() != null && visibleOpen(sheet.review, mark))
          entries.add(new Entry(sheet, mark, limit));
    }
    entries.sort(Comparator.comparingLong((Entry entry) -> entry.mark.recorded).reversed());
    ArrayList<String> labels = new ArrayList<>();
    for (Entry entry : entries) labels.add(entry.label(closedPins));
    empty.setText(closedPins ? "No closed pins" : "No open pins");
    list.setAdapter(new ArrayAdapter<>(main, android.R.layout.simple_list_item_1, labels));
  }

  /**
   * Whether a pin is open and visible, in the active review or else for the current role.
   */
  private boolean visibleOpen(Review sheet, Review.Mark mark) {
    if (review == null) return mark.removed == 0 && sheet.visible(mark, main.role);
    return !review.removed(mark) && review.visible(mark);
  }

  private void open(Entry entry) {
    // Find the row's pin again, since the job or review may have changed meanwhile.
    if (main.job == null || main.job.id != job
        || main.reviews.active(main.role) != review) {
      dialog.dismiss(); main.say("The job or review changed. Open Pins again."); return;
    }
    JobSheets.Sheet sheet = main.plans.sheets.get(entry.sheet.id);
    Review.Mark mark = null;
    if (sheet != null) for (Review.Mark candidate : sheet.review.marks) {
      // A mark matches by identity, or else by an equal non-null wire id.
      if (candidate == entry.mark || candidate.wireId != null
          && Objects.equals(candidate.wireId, entry.mark.wireId)) { mark = candidate; break; }
    }
    // When the sheet is gone, the stored limit only fills the variable, since the check below then
    // fails.
    int limit = sheet == null ? entry.through
        : review == null ? sheet.review.sequence : review.through;
    if (sheet == null || mark == null
        || (closed ? !sheet.review.removedPins(main.role, limit).contains(mark)
        : !visibleOpen(sheet.review, mark))) {
      load(closed); main.say("That pin changed. The list has been updated."); return;
    }
    // If the sheet fails to open, the dialog stays up.
    if (!main.openSheet(sheet.id)) return;
    dialog.dismiss();
    main.jobs.refreshNavigation();
    main.locateBrowserPin(mark, limit, closed);
  }

  private static final class Entry {
    final JobSheets.Sheet sheet;
    final Review.Mark mark;
    final int through;

    Entry(JobSheets.Sheet sheet, Review.Mark mark, int through) {
      this.sheet = sheet; this.mark = mark; this.through = through;
    }

    String label(boolean closedPin) {
      // Closed pins show their removal reason, open pins the note as of the entry's sequence. The
      // first line is the kind label plus the note, and the second is the sheet title plus the
      // date; an empty part drops its separator.
      String note = Main.pinSnippet(closedPin ? mark.removalReason : mark.noteAt(through));
      return PinEditor.label(mark.kind()) + (note.isEmpty() ? "" : " • " + note)
          + "\n" + sheet.title + (mark.dated().isEmpty() ? "" : " • " + mark.dated());
    }
  }
}
