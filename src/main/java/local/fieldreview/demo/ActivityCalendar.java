/*
 * Shows a read-only month grid in a dialog, built around the set of dates that have recorded
 * activity. The constructor gathers the distinct months of those dates into a sorted set, picks
 * the starting month, then wraps a vertical container in a scroll view and dialog. Each time the
 * month changes, render() clears that container and rebuilds it from scratch. The arrows jump only
 * between months that have activity. Tapping a highlighted day closes the dialog and hands that
 * date to the supplied consumer.
 */
package local.fieldreview.demo;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/** A read-only month calendar for one sheet's recorded activity dates. */
final class ActivityCalendar {
    private final Main main;
    private final Set<LocalDate> dates;
    private final NavigableSet<YearMonth> months = new TreeSet<>();
    private final Consumer<LocalDate> choose;
    private final Locale locale = Locale.getDefault();
    private final LinearLayout content;
    private final AlertDialog dialog;
    private YearMonth month;

    ActivityCalendar(Main main, Set<LocalDate> dates, LocalDate initial, Consumer<LocalDate> choose) {
        this.main = main;
        this.dates = dates;
        this.choose = choose;
        for (LocalDate date : dates) months.add(YearMonth.from(date));
        month = YearMonth.from(initial);
        // If the starting month has no activity, the view opens on the latest month that does.
        // With no dates at all the starting month is kept, but render() only shows the empty
        // message.
        if (!months.isEmpty() && !months.contains(month)) month = months.last();

        content = column();
        content.setPadding(main.dp(8), 0, main.dp(8), main.dp(8));
        ScrollView scroll = new ScrollView(main); scroll.addView(content);
        dialog = new AlertDialog.Builder(main).setTitle("Date view").setView(scroll)
                .setNegativeButton("Close", null).create();
        render();
        dialog.show();
    }

    private void render() {
        // Everything is rebuilt on each call, so an arrow tap only needs to set month and call
        // render() again.
        content.removeAllViews();
        if (dates.isEmpty()) {
            TextView empty = cell("No activity on this sheet yet"); empty.setPadding(0, main.dp(18), 0, main.dp(18));
            content.addView(empty); return;
        }

        LinearLayout navigation = row();
        // lower() and higher() return null at either end of the sorted months, which leaves that
        // arrow disabled.
        monthArrow(navigation, "‹", "Previous month with activity", months.lower(month));
        navigation.addView(cell(month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        monthArrow(navigation, "›", "Next month with activity", months.higher(month));

        // The week's first day comes from the locale, so the header and the leading blanks below
        // both follow it.
        DayOfWeek first = WeekFields.of(locale).getFirstDayOfWeek();
        LinearLayout weekdays = row();
        for (int day = 0; day < 7; day++) {
            weekdays.addView(cell(first.plus(day).getDisplayName(TextStyle.NARROW_STANDALONE, locale)), cellSize());
        }

        // Counts the blank cells before day 1. For example, a month starting on Wednesday (3) in a
        // Monday-first (1) locale gives (3 - 1 + 7) % 7 = 2 blanks. A Sunday start in a
        // Sunday-first locale gives (7 - 7 + 7) % 7 = 0.
        int leading = (month.atDay(1).getDayOfWeek().getValue() - first.getValue() + 7) % 7;
        int cells = leading + month.lengthOfMonth();
        // Weeks are added until every cell is covered. With 2 blanks and 31 days there are 33
        // cells, so rows start at 0, 7, 14, 21 and 28, and the last row is padded with blanks.
        for (int start = 0; start < cells; start += 7) {
            LinearLayout week = row();
            for (int column = 0; column < 7; column++) {
                // Turns a grid position into a day of the month. With 2 leading blanks, column 2
                // of the first row is day 1, and anything outside 1 to the month's length becomes
                // a blank cell.
                int dayNumber = start + column - leading + 1;
                if (dayNumber < 1 || dayNumber > month.lengthOfMonth()) week.addView(cell(""), cellSize());
                else addDay(week, month.atDay(dayNumber));
            }
        }
    }

    private void addDay(LinearLayout week, LocalDate date) {
        String label = String.format(locale, "%d", date.getDayOfMonth());
        // Days without activity are dimmed plain text and cannot be tapped. Only recorded dates
        // become buttons.
        if (!dates.contains(date)) {
            TextView quiet = cell(label); quiet.setAlpha(0.46f); week.addView(quiet, cellSize()); return;
        }
        Button day = new Button(main);
        day.setText(label); day.setTextSize(14); day.setPadding(0, 0, 0, 0);
        day.setTextColor(Color.WHITE); day.setBackgroundTintList(ColorStateList.valueOf(Main.TEAL));
        day.setContentDescription(date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale))
                + ", activity recorded");
        // The dialog is dismissed before the date is passed on, so the consumer runs with the
        // calendar already closed.
        day.setOnClickListener(view -> { dialog.dismiss(); choose.accept(date); });
        week.addView(day, cellSize());
    }

    private void monthArrow(LinearLayout navigation, String symbol, String description, YearMonth neighbor) {
        Button arrow = new Button(main, null, android.R.attr.borderlessButtonStyle);
        arrow.setText(symbol); arrow.setTextSize(23); arrow.setPadding(0, 0, 0, 0);
        arrow.setContentDescription(description); arrow.setEnabled(neighbor != null);
        // neighbor was fixed when this arrow was built. The click only ever fires with a non-null
        // month, because a null neighbor disables the button.
        arrow.setOnClickListener(view -> { month = neighbor; render(); });
        navigation.addView(arrow, new LinearLayout.LayoutParams(main.dp(48), LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private LinearLayout column() { LinearLayout view = new LinearLayout(main); view.setOrientation(LinearLayout.VERTICAL); return view; }
    /**
     * Each new row is appended to content right away at a fixed height. The order of row() calls
     * therefore sets the vertical order, and content must exist before the first call.
     */
    private LinearLayout row() {
        LinearLayout view = new LinearLayout(main);
        content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.dp(42)));
        return view;
    }
    private TextView cell(String text) {
        TextView view = new TextView(main); view.setText(text); view.setTextColor(Main.NAVY); view.setGravity(Gravity.CENTER); return view;
    }
    private LinearLayout.LayoutParams cellSize() {
        // Zero width with weight 1 makes the seven cells of a row share its width equally.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    }
}
