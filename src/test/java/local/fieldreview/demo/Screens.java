/*
 * Walks a view tree depth-first from an activity's decor view and returns the first view of the
 * given class whose text equals the given string, or the first view of that class when the text is
 * null.
 */
package local.fieldreview.demo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views in a screen built in code. */
final class Screens {
    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // A view that is not a TextView can match only when the text is null.
        if (type.isInstance(view) && (text == null
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Screens() {}
}
