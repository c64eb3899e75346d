/*
 * Reorders ids in place and returns false when either id is absent or both share a position.
 */
package local.fieldreview.demo;

import java.util.List;

/** Pure order edits; callers supply already-loaded ids and save the journal. */
final class SidebarOrder {
    static boolean move(List<Integer> ids, int dragged, int target) {
        int source = ids.indexOf(dragged);
        int destination = ids.indexOf(target);
        if (source < 0 || destination < 0 || source == destination) return false;
        // Removing first shifts later indices: moving 1 onto 3 in [1,2,3] gives [2,3,1].
        ids.remove(source);
        ids.add(destination, dragged);
        return true;
    }

    private SidebarOrder() {
    }
}
