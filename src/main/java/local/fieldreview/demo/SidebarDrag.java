/*
 * Lets sidebar rows be reordered by long-press drag inside the ScrollView, with drops allowed only
 * onto rows of the same kind and group. Rows are registered on each rebuild through clearRows and
 * the add methods, and the dragged Row travels as the drag's local state. While the pointer moves
 * inside, a self-reposting animation callback scrolls near the top or bottom edge and refreshes
 * the hover highlight. When the drag ends, the Drop callback is posted to run afterwards.
 */
package local.fieldreview.demo;

import android.view.DragEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/** Owns all ScrollView drag handling and edge auto-scroll for the sidebar. */
final class SidebarDrag {
    interface Drop {
        void apply(int draggedId, int targetId, boolean superintendents);
    }

    private static final class Row {
        final View view;
        final int id;
        final int group; // superintendent group of a job, or 0 for superintendents
        final boolean superintendent;

        Row(View view, int id, int group, boolean superintendent) {
            this.view = view;
            this.id = id;
            this.group = group;
            this.superintendent = superintendent;
        }
    }

    private final ScrollView scroll;
    private final int edge;
    private final Drop drop;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Reused buffers for getLocationOnScreen, so hit testing allocates nothing per event.
     */
    private final int[] scrollLocation = new int[2];
    private final int[] rowLocation = new int[2];
    private final Runnable autoScroll = this::scrollAtEdge;
    private float x;
    private float y;
    /**
     * active spans DRAG_STARTED to DRAG_ENDED, while tracking is true only while the auto-scroll
     * callback is scheduled.
     */
    private boolean active;
    private boolean tracking;
    private Row hover;
    private Row dragged;
    private Row destination;

    SidebarDrag(ScrollView scroll, int edge, Drop drop) {
        this.scroll = scroll;
        this.edge = edge;
        this.drop = drop;
        scroll.setOnDragListener(this::onDrag);
    }

    boolean active() {
        return active;
    }

    void clearRows() {
        rows.clear();
    }

    void addJob(View view, int id, int group) {
        add(new Row(view, id, group, false));
    }

    void addSuperintendent(View view, int id) {
        add(new Row(view, id, 0, true));
    }

    private void add(Row row) {
        rows.add(row);
        row.view.setOnLongClickListener(source -> source.startDragAndDrop(null,
                new View.DragShadowBuilder(source), row, 0));
    }

    private boolean onDrag(View view, DragEvent event) {
        // Drags not started by add carry other local state, and returning false ignores them.
        if (!(event.getLocalState() instanceof Row)) return false;
        Row moved = (Row) event.getLocalState();

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                active = true;
                dragged = moved;
                destination = null;
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                x = event.getX();
                y = event.getY();
                highlight(hit(x, y));
                if (!tracking) {
                    tracking = true;
                    // Posting only on the first location event keeps a single callback chain,
                    // since scrollAtEdge reposts itself.
                    scroll.postOnAnimation(autoScroll);
                }
                return true;
            case DragEvent.ACTION_DROP:
                destination = hit(event.getX(), event.getY());
                stopTracking();
                // A drop on empty space or on the dragged row itself is reported as not consumed.
                return destination != null && destination != moved;
            case DragEvent.ACTION_DRAG_ENDED:
                stopTracking();
                // destination is copied before it is cleared because the posted lambda runs later.
                Row target = destination;
                active = false;
                dragged = null;
                destination = null;
                if (target != null && target != moved) {
                    scroll.post(() -> drop.apply(moved.id, target.id, moved.superintendent));
                }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                stopTracking();
                return true;
            default:
                return true;
        }
    }

    private Row hit(float fx, float fy) {
        // Points outside the view never hit. Rows are matched in screen Y, the ScrollView's
        // on-screen top plus the event Y, so the scroll offset needs no separate handling.
        if (fx < 0 || fx >= scroll.getWidth() || fy < 0 || fy >= scroll.getHeight()) return null;
        scroll.getLocationOnScreen(scrollLocation);
        float screenY = scrollLocation[1] + fy;
        for (Row row : rows) {
            // Only rows with the same superintendent flag and group as the dragged row can be
            // targets.
            if (dragged.superintendent != row.superintendent || dragged.group != row.group) continue;
            row.view.getLocationOnScreen(rowLocation);
            if (screenY >= rowLocation[1] && screenY < rowLocation[1] + row.view.getHeight()) return row;
        }
        return null;
    }

    private void scrollAtEdge() {
        if (!tracking) return;
        // The step is an eighth of the edge band and at least 1 pixel: edge 48 scrolls 6 pixels
        // per frame.
        int by = Math.max(1, edge / 8);
        if (y < edge) scroll.scrollBy(0, -by);
        else if (y >= scroll.getHeight() - edge) scroll.scrollBy(0, by);
        highlight(hit(x, y)); // pointer may now cover a different row
        scroll.postOnAnimation(autoScroll);
    }

    private void highlight(Row row) {
        if (hover == row) return;
        if (hover != null) hover.view.setAlpha(1f);
        hover = row;
        if (hover != null) hover.view.setAlpha(.65f);
    }

    private void stopTracking() {
        tracking = false;
        scroll.removeCallbacks(autoScroll);
        highlight(null);
    }
}
