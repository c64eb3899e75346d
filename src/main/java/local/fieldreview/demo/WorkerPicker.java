/*
 * Shows a dialog for choosing which assignable workers to assign, with a "My crew" tab limited to
 * starred workers and an "All workers" tab. The class is both the dialog builder and its list
 * adapter: showWorkers filters the name-sorted workers into shown, and getView binds each row's
 * checkbox to the selected id set and its star to the favorites set. Stars are saved per account
 * in the "my-crew" shared preferences at once, while the selection reaches save only when Save is
 * pressed.
 */
package local.fieldreview.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

final class WorkerPicker extends BaseAdapter {
    private final Main main;
    private final String account;
    private final List<JobBook.Person> workers;
    private final List<JobBook.Person> shown = new ArrayList<>();
    /**
     * Checked worker ids in insertion order; this same set is handed to save.
     */
    private final Set<Integer> selected;
    /**
     * Starred ids kept as strings because they are stored as a shared-preferences string set.
     */
    private final Set<String> favorites;
    private final SharedPreferences preferences;
    private final TextView empty;
    /**
     * True while All workers is showing; reused when a star toggle refreshes the list.
     */
    private boolean all;

    WorkerPicker(Main main, String account, List<JobBook.Person> assignable, Set<Integer> initial,
                 Consumer<Set<Integer>> save, Runnable addWorker) {
        this.main = main;
        this.account = account;
        workers = new ArrayList<>(assignable);
        // Case-insensitive name order, so the list does not depend on the order of assignable.
        workers.sort(Comparator.comparing(worker -> worker.name, String.CASE_INSENSITIVE_ORDER));
        selected = new LinkedHashSet<>(initial);
        preferences = main.getSharedPreferences("my-crew", Main.MODE_PRIVATE);
        // An editable copy is kept, and a fresh copy is written back on each toggle.
        favorites = new HashSet<>(preferences.getStringSet(account, Collections.emptySet()));

        var content = new LinearLayout(main);
        content.setOrientation(LinearLayout.VERTICAL);
        // Tab index 1 is All workers; any other index shows My crew.
        DialogTabs.add(main, content, "My crew", "All workers", tab -> showWorkers(tab == 1));
        // Fixed-height list area; the empty view shows when no worker is listed.
        var workerArea = new FrameLayout(main);
        // Height is the smaller of 420dp and half the screen; on a 1600px-tall screen where 420dp
        // is 1260px, the list gets 800px.
        int listHeight = Math.min(main.dp(420), main.getResources().getDisplayMetrics().heightPixels / 2);
        content.addView(workerArea, new LinearLayout.LayoutParams(MATCH_PARENT, listHeight));
        var list = new ListView(main);
        workerArea.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        empty = new TextView(main);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(main.dp(16), 0, main.dp(16), 0);
        workerArea.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        list.setEmptyView(empty);
        list.setAdapter(this);
        // Opens on the My crew tab.
        showWorkers(false);

        var dialog = new AlertDialog.Builder(main)
                .setTitle("Assign workers")
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (saved, which) -> save.accept(selected));
        // The Add worker button appears only when a callback is given; it closes the dialog
        // without calling save.
        if (addWorker != null) dialog.setNeutralButton("Add worker", (added, which) -> addWorker.run());
        dialog.show();
    }

    private void showWorkers(boolean value) {
        all = value;
        shown.clear();
        for (var worker : workers) {
            if (all || favorites.contains(Integer.toString(worker.id))) shown.add(worker);
        }
        empty.setText(all ? "No workers available" : "Star workers in All workers to add them to My crew.");
        notifyDataSetChanged();
    }

    @Override public int getCount() { return shown.size(); }
    @Override public JobBook.Person getItem(int position) { return shown.get(position); }
    /**
     * Worker ids serve as item ids, which keeps them stable as hasStableIds declares.
     */
    @Override public long getItemId(int position) { return getItem(position).id; }
    @Override public boolean hasStableIds() { return true; }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
        // Recycled views can be cast to Row because this adapter only ever creates Rows.
        var row = recycled == null ? new Row() : (Row) recycled;
        var worker = getItem(position);
        // The shown name comes from jobs, while sorting used worker.name.
        String name = main.jobs.personName(worker.id);
        String id = Integer.toString(worker.id);
        boolean isFavorite = favorites.contains(id);

        // Clearing the listener before setChecked stops a recycled row from firing the previous
        // worker's listener and changing that worker's selection.
        row.name.setOnCheckedChangeListener(null);
        row.name.setText(name);
        row.name.setChecked(selected.contains(worker.id));
        row.name.setOnCheckedChangeListener((checkbox, checked) -> {
            if (checked) selected.add(worker.id);
            else selected.remove(worker.id);
        });
        row.star.setText(isFavorite ? "★" : "☆");
        row.star.setContentDescription((isFavorite ? "Remove from My crew: " : "Add to My crew: ") + name);
        row.star.setOnClickListener(button -> {
            // remove returns false when the id was absent, so this one line toggles the star.
            if (!favorites.remove(id)) favorites.add(id);
            preferences.edit().putStringSet(account, new HashSet<>(favorites)).apply();
            // Reapplies the current tab so unstarring in My crew removes the row immediately.
            showWorkers(all);
        });
        return row;
    }

    /**
     * One list row: a checkbox taking the spare width and a 48dp star button.
     */
    private final class Row extends LinearLayout {
        final CheckBox name;
        final Button star;
        Row() {
            super(main);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(main.dp(8), 0, main.dp(8), 0);
            name = new CheckBox(main);
            name.setMinHeight(main.dp(48));
            addView(name, new LayoutParams(0, WRAP_CONTENT, 1));
            star = new Button(main, null, android.R.attr.borderlessButtonStyle);
            star.setPadding(0, 0, 0, 0);
            star.setTextColor(Main.NAVY);
            star.setTextSize(22);
            addView(star, new LayoutParams(main.dp(48), main.dp(48)));
        }
    }
}
