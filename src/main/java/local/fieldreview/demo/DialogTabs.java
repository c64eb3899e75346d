/*
 * Adds a two-tab row to a dialog. Tapping a tab marks it selected, recolours both tabs and reports
 * the tab's index (0 or 1) to the callback. The first tab starts selected, but the callback is not
 * called for it, so the caller shows the first tab's content itself.
 */
package local.fieldreview.demo;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Small reusable tab row for compact job-book dialogs. */
final class DialogTabs {
    static void add(Main main, LinearLayout dialog, String first, String second, IntConsumer select) {
        LinearLayout row = main.row(dialog);
        TextView[] tabs = new TextView[2];
        // The lambdas capture the array before it is filled. It is filled on the next two lines,
        // before any tap can happen.
        Runnable useFirst = () -> activate(tabs, 0, select);
        Runnable useSecond = () -> activate(tabs, 1, select);
        tabs[0] = main.button(row, first, useFirst, true);
        tabs[1] = main.button(row, second, useSecond, false);
        tabs[0].setSelected(true);
    }

    private static void activate(TextView[] tabs, int active, IntConsumer select) {
        for (int index = 0; index < tabs.length; index++) {
            // Only one tab stays selected, because every tab is reset on each activation.
            tabs[index].setSelected(index == active);
            tabs[index].setBackgroundColor(index == active ? Main.TEAL : Main.NAVY);
        }
        select.accept(active);
    }

    private DialogTabs() {}
}
