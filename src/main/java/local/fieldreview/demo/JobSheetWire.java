/*
 * Keeps a job's sheet list and its sync state in step with a shared, sequenced event log and a
 * local outbox of pending changes. Queue methods add JSON changes, each with a random "op" id, to
 * the book's outbox. apply replays log events strictly in sequence order, and confirm drops the
 * outbox entry whose op matches. Sheet-level events are handled here; all other events go through
 * PilotWire. Before a PilotWire call, scope lends the book's applied count, outbox, notes and read
 * sets to the review's pilot, and take moves them back afterwards.
 */
package local.fieldreview.demo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JobSheetWire {
    /**
     * Collects pins from "mark" events at index seen or later that came from a foreman other than
     * localActor, keyed by sheet and id. A later mark with the same key replaces the value but
     * keeps its first position in the order. A sheet that is archived when the mark is read, or at
     * the end of the log, yields no pins.
     */
    static Collection<JSONObject> newForemanPins(JSONArray log, int seen, int localActor)
            throws JSONException {
        LinkedHashMap<String, JSONObject> pins = new LinkedHashMap<>();
        HashSet<String> sheets = new HashSet<>();
        for (int i = 0; i < log.length(); i++) {
            JSONObject event = log.getJSONObject(i);
            String type = event.getString("type");
            String sheet = event.optString("sheet");
            // Archive state is tracked before the seen check, so events already seen still decide
            // which sheets count as archived. For example, an archive of A at index 0 with seen 2
            // still blocks a mark on A at index 3.
            if ("sheet-archive".equals(type)) sheets.add(sheet);
            if ("sheet-restore".equals(type)) sheets.remove(sheet);
            if (i < seen) continue;
            if ("sheet-delete".equals(type)) {
                pins.keySet().removeIf(key -> key.startsWith(sheet + "/"));
            } else if ("remove".equals(type)) {
                pins.remove(sheet + "/" + event.getString("id"));
            } else if ("mark".equals(type) && event.getInt("actor") != localActor
                    && !event.optBoolean("moved") && "FOREMAN".equals(event.getString("role"))
                    && !event.isNull("kind") && !sheet.isEmpty() && !sheets.contains(sheet)) {
                pins.put(sheet + "/" + event.getString("id"), event);
            }
        }
        // Drops pins whose sheet was archived after they were collected. An archive followed by a
        // restore leaves the sheet's pins in place.
        pins.values().removeIf(pin -> sheets.contains(pin.optString("sheet")));
        // The result is a live view of the map's values, not a copy.
        return pins.values();
    }

    /**
     * Splits the sheets into "sheets" changes of at most 50 pages, each with its own op. For
     * example, 120 sheets queue pages of 50, 50 and 20, and an empty collection queues nothing.
     */
    static void queueImport(JobSheets book, Collection<JobSheets.Sheet> sheets)
            throws JSONException {
        JSONArray pages = new JSONArray();
        for (JobSheets.Sheet sheet : sheets) {
            pages.put(new JSONObject().put("sheet", sheet.id).put("asset", sheet.asset)
                    .put("title", sheet.title));
            if (pages.length() == 50) {
                queuePages(book, pages);
                pages = new JSONArray();
            }
        }
        if (pages.length() > 0) queuePages(book, pages);
    }

    private static void queuePages(JobSheets book, JSONArray pages) throws JSONException {
        book.outbox.add(new JSONObject().put("type", "sheets")
                .put("op", java.util.UUID.randomUUID().toString()).put("pages", pages)
                .toString());
    }

    static void queueRename(JobSheets book, JobSheets.Sheet sheet, String title)
            throws JSONException {
        // Records the title held when the change is queued as "base", next to the new title.
        book.outbox.add(new JSONObject().put("type", "sheet-name")
                .put("op", java.util.UUID.randomUUID().toString()).put("sheet", sheet.id)
                .put("base", sheet.title).put("title", title).toString());
    }

    static void queueArchive(JobSheets book, String id, boolean restore)
            throws JSONException {
        book.outbox.add(new JSONObject().put("type", restore ? "sheet-restore" : "sheet-archive")
                .put("op", java.util.UUID.randomUUID().toString()).put("sheet", id)
                .toString());
    }

    /**
     * Parses every queued change, so each one must have a "type", or getString throws.
     */
    static boolean archiveChangePending(JobSheets book, String id) throws JSONException {
        for (String string : book.outbox) {
            JSONObject event = new JSONObject(string);
            String type = event.getString("type");
            if (id.equals(event.optString("sheet"))
                    && ("sheet-archive".equals(type) || "sheet-restore".equals(type))) return true;
        }
        return false;
    }

    /**
     * Runs only once per book. It replays archive and restore events up to the applied count, then
     * archives every active sheet that ends up archived.
     */
    static boolean reconcileArchiveHistory(JobSheets book, JSONArray log)
            throws JSONException {
        if (book.archiveHistoryKnown) return false;
        HashSet<String> archived = new HashSet<>();
        for (int i = 0; i < Math.min(book.applied, log.length()); i++) {
            JSONObject event = log.getJSONObject(i);
            if ("sheet-archive".equals(event.getString("type"))) archived.add(event.getString("sheet"));
            if ("sheet-restore".equals(event.getString("type"))) archived.remove(event.getString("sheet"));
        }
        // Iterates over a copy of the keys because archive removes entries from the sheets map.
        for (String id : new ArrayList<>(book.sheets.keySet())) if (archived.contains(id)) book.archive(id);
        book.archiveHistoryKnown = true;
        return true;
    }

    /**
     * Drops every queued sheet move or delete and reports whether any was removed.
     */
    static boolean cancelUnsupportedSheetChanges(JobSheets book) throws JSONException {
        boolean removed = false;
        Iterator<String> changes = book.outbox.iterator();
        while (changes.hasNext()) {
            String type = new JSONObject(changes.next()).getString("type");
            if ("sheet-move".equals(type) || "sheet-delete".equals(type)) {
                changes.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Lends the book's sync state to the active review's pilot for the capture. If the capture or
     * take throws, the review's earlier pilot is put back before the error is rethrown.
     */
    static void capture(JobSheets book, JobBook.Person user) throws JSONException {
        Review owner = book.review();
        Review.PilotData previous = owner.pilot;
        owner.pilot = scope(book, previous);
        try {
            owner.pilot = PilotWire.capture(owner, book.asset(), user);
            take(book, owner.pilot);
        } catch (Throwable failed) {
            owner.pilot = previous;
            throw failed;
        }
    }

    /**
     * Takes events only in order. For example, with applied at 4, sequence 3 is ignored, 5 is
     * applied and 6 throws. The throws below leave applied unchanged, so the same event fails
     * again until the local conflict is gone.
     */
    static void apply(JobSheets book, JSONObject event, JobBook.Person user) throws JSONException {
        int sequence = event.getInt("sequence");
        if (sequence <= book.applied) return;
        if (sequence != book.applied + 1) throw new JSONException("Missing sync event");
        String type = event.getString("type");
        if ("sheets".equals(type)) {
            JSONArray pages = event.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                book.add(page.getString("sheet"), page.getString("asset"), page.getString("title"));
            }
            confirm(book, event);
            book.applied = sequence;
            return;
        }
        if ("sheet-name".equals(type)) {
            String id = event.getString("sheet");
            // If confirm returns true, the event is this device's own rename, so no rename is
            // applied here. A rename from elsewhere throws only while a local rename of the same
            // sheet is still queued.
            if (!confirm(book, event)) {
                for (String string : book.outbox) {
                    JSONObject change = new JSONObject(string);
                    if ("sheet-name".equals(change.getString("type"))
                            && id.equals(change.optString("sheet")))
                        throw new JSONException("Another device renamed this sheet. "
                                + "The local name is still saved.");
                }
                book.rename(id, event.getString("title"));
            }
            book.applied = sequence;
            return;
        }
        if ("sheet-delete".equals(type)) {
            String id = event.getString("sheet");
            for (String string : book.outbox) {
                JSONObject change = new JSONObject(string);
                // Any other queued change for the deleted sheet blocks the delete, unless it is a
                // delete or carries this event's own op.
                if (id.equals(change.optString("sheet"))
                        && !"sheet-delete".equals(change.getString("type"))
                        && !event.getString("op").equals(change.getString("op")))
                    throw new JSONException("A page with unsent work was removed. "
                            + "Save a device copy to keep your work.");
            }
            confirm(book, event);
            // Removes the sheet from the active map only.
            book.remove(id);
            book.applied = sequence;
            return;
        }
        if ("sheet-archive".equals(type) || "sheet-restore".equals(type)) {
            String id = event.getString("sheet");
            if ("sheet-archive".equals(type)) book.archive(id); else book.restore(id);
            confirm(book, event);
            book.applied = sequence;
            return;
        }
        // A "plan" event targets the sheet whose id is in book.legacy. When no such sheet exists,
        // the book's empty review takes the event.
        boolean legacy = "plan".equals(type);
        String id = legacy ? book.legacy : event.optString("sheet");
        JobSheets.Sheet page = book.sheet(id);
        Review review = page == null ? book.empty : page.review;
        Review.PilotData previous = review.pilot;
        review.pilot = scope(book, previous);
        Review updated;
        try {
            updated = PilotWire.apply(review, event, user);
        } catch (Throwable failed) {
            review.pilot = previous;
            throw failed;
        }
        // take is what sets book.applied here, from the pilot PilotWire returns, so this branch
        // relies on PilotWire to advance the count.
        take(book, updated.pilot);
        // When PilotWire returns a different Review, the original review gets its earlier pilot
        // back instead of the scoped copy.
        if (updated != review) review.pilot = previous;
        if (legacy && (page == null || updated != review)) book.replaceLegacy(
                new JobSheets.Sheet(updated.pilot.sheet, updated.pilot.asset,
                        "Existing sheet", updated));
    }

    /**
     * Removes only the first queued change with the event's op and reports whether one was found.
     */
    private static boolean confirm(JobSheets book, JSONObject event) throws JSONException {
        String op = event.getString("op");
        Iterator<String> changes = book.outbox.iterator();
        while (changes.hasNext()) {
            if (op.equals(new JSONObject(changes.next()).getString("op"))) {
                changes.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a copy of the pilot that carries the book's applied count and unions in the book's
     * outbox, notes and read ids, leaving the given pilot unchanged.
     */
    private static Review.PilotData scope(JobSheets book, Review.PilotData pilot) {
        Review.PilotData scoped = new Review.PilotData(pilot);
        scoped.applied = book.applied;
        scoped.outbox.addAll(book.outbox);
        scoped.notes.addAll(book.noted);
        scoped.read.addAll(book.read);
        return scoped;
    }

    /**
     * Replaces the book's outbox and applied count, unions in the notes and read ids, and then
     * empties the pilot's collections. The copy must come before the clears.
     */
    private static void take(JobSheets book, Review.PilotData pilot) {
        book.applied = pilot.applied;
        book.outbox.clear();
        book.outbox.addAll(pilot.outbox);
        book.noted.addAll(pilot.notes);
        book.read.addAll(pilot.read);
        pilot.outbox.clear();
        pilot.notes.clear();
        pilot.read.clear();
    }

    private JobSheetWire() {}
}
