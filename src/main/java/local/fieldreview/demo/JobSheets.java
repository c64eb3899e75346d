/*
 * Holds a job's sheets in an active and an archived map, plus the sync state that JobSheetWire
 * lends to and takes back from review pilots: the applied sequence, the outbox, and the noted and
 * read id sets. The selected id names the active sheet whose review is shown. When nothing is
 * selected, the shared empty review is used. A sheet keeps its id across archive, restore and
 * rename, while rename builds a new Sheet around the same review. read loads either a whole book
 * or a lone Review, which it wraps.
 */
package local.fieldreview.demo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

final class JobSheets implements java.io.Serializable {
    private static final long serialVersionUID = 1;

    static final class Sheet implements java.io.Serializable {
        private static final long serialVersionUID = 1;
        final String id;
        final String asset;
        final String title;
        final Review review;

        Sheet(String id, String asset, String title, Review review) {
            this.id = id;
            this.asset = asset;
            this.title = title;
            this.review = review;
        }
    }

    final Review empty = new Review();
    final LinkedHashMap<String, Sheet> sheets = new LinkedHashMap<>();
    /**
     * Not final so that read can replace it when a stream leaves it null.
     */
    LinkedHashMap<String, Sheet> archived = new LinkedHashMap<>();
    /**
     * A deserialized stream that lacks this field leaves it false, which lets
     * reconcileArchiveHistory run once.
     */
    boolean archiveHistoryKnown = true;
    final ArrayList<String> outbox = new ArrayList<>();
    final HashSet<String> noted = new HashSet<>();
    final HashSet<String> read = new HashSet<>();
    String selected = "";
    String legacy = "";
    int applied;

    JobSheets() {}

    /**
     * Copies the maps and sets, but the Sheet objects and the empty review's pilot are shared with
     * the other book.
     */
    JobSheets(JobSheets other) {
        empty.shareSuperNotesFrom(other.empty);
        empty.pilot = other.empty.pilot;
        sheets.putAll(other.sheets);
        archived.putAll(other.archived);
        archiveHistoryKnown = other.archiveHistoryKnown;
        outbox.addAll(other.outbox);
        noted.addAll(other.noted);
        read.addAll(other.read);
        selected = other.selected;
        legacy = other.legacy;
        applied = other.applied;
    }

    /**
     * Looks only in the active map, so a selected id that is archived or empty gives null.
     */
    Sheet active() {
        return sheets.get(selected);
    }

    Review review() {
        return active() == null ? empty : active().review;
    }

    String asset() {
        return active() == null ? "" : active().asset;
    }

    /**
     * Does nothing if the id is already in either map. Otherwise it makes a new review whose pilot
     * records the sheet id and asset.
     */
    void add(String id, String asset, String title) {
        if (sheet(id) != null) return;
        Review review = new Review();
        review.pilot = new Review.PilotData();
        review.pilot.sheet = id;
        review.pilot.asset = asset;
        put(new Sheet(id, asset, title, review));
    }

    /**
     * Reads whether the old legacy sheet was selected before legacy is reassigned. For example, if
     * both selected and legacy are "legacy" and the new id is "S1", selection moves to "S1".
     */
    void replaceLegacy(Sheet sheet) {
        boolean wasSelected = selected.equals(legacy);
        sheets.remove(legacy);
        archived.remove(legacy);
        legacy = sheet.id;
        put(sheet);
        if (wasSelected) selected = sheet.id;
    }

    /**
     * Keeps the sheet in whichever map holds it. Replacing an existing key keeps its place in the
     * order.
     */
    void rename(String id, String title) {
        Sheet existing = sheet(id);
        if (existing != null) (archived.containsKey(id) ? archived : sheets).put(id,
                new Sheet(id, existing.asset, title, existing.review));
    }

    Sheet sheet(String id) {
        Sheet active = sheets.get(id);
        return active == null ? archived.get(id) : active;
    }

    void archive(String id) {
        Sheet sheet = sheets.get(id);
        if (sheet == null) return;
        archived.put(id, sheet);
        remove(id);
    }

    /**
     * A restored sheet goes back at the end of the active order.
     */
    void restore(String id) {
        Sheet sheet = archived.remove(id);
        if (sheet != null) put(sheet);
    }

    void remove(String id) {
        sheets.remove(id);
        // When the selected sheet leaves, selection falls to the first remaining active sheet, or
        // to "" when none remain.
        if (id.equals(selected)) selected = sheets.isEmpty() ? "" : sheets.keySet().iterator().next();
    }

    /**
     * Also selects the sheet when nothing is selected yet.
     */
    private void put(Sheet sheet) {
        sheet.review.shareSuperNotesFrom(empty);
        sheets.put(sheet.id, sheet);
        if (selected.isEmpty()) selected = sheet.id;
    }

    static JobSheets read(java.io.ObjectInputStream input, boolean sampleJob)
            throws java.io.IOException, ClassNotFoundException {
        // The asset string comes before the object in the stream and is read every time, but only
        // a lone Review uses it.
        String asset = input.readUTF();
        Object value = input.readObject();
        if (value instanceof JobSheets) {
            JobSheets book = (JobSheets) value;
            if (book.archived == null) book.archived = new LinkedHashMap<>();
            return book;
        }
        if (value instanceof Review) return fromLegacy(asset, (Review) value, sampleJob);
        throw new java.io.IOException("Unknown job format");
    }

    /**
     * Moves the review pilot's sync state into the new book and clears it from the pilot. A sheet
     * is made only when an asset is given or sampleJob is true. Its id is the pilot's sheet or
     * "legacy", and an empty asset gives the title "Sample M-101".
     */
    static JobSheets fromLegacy(String asset, Review review, boolean sampleJob) {
        JobSheets book = new JobSheets();
        book.empty.shareSuperNotesFrom(review);
        Review.PilotData pilot = review.pilot;
        if (pilot != null) {
            book.applied = pilot.applied;
            book.outbox.addAll(pilot.outbox);
            book.noted.addAll(pilot.notes);
            book.read.addAll(pilot.read);
            pilot.outbox.clear();
            pilot.notes.clear();
            pilot.read.clear();
        }
        if (!asset.isEmpty() || sampleJob) {
            String id = pilot == null || pilot.sheet.isEmpty() ? "legacy" : pilot.sheet;
            book.replaceLegacy(new Sheet(id, asset,
                    asset.isEmpty() ? "Sample M-101" : "Existing sheet", review));
        }
        return book;
    }
}
