/*
 * Builds sidebar review badges for a list of jobs, caching one result per job id. A job's cache is
 * rebuilt only when its session file, or in pilot mode its inbox file, changes modification time
 * or length. A rebuild reads the cached sheets, replays inbox entries not yet applied, and keeps
 * only the ReviewBadges. Jobs whose badges have job unset are left out of the returned map.
 */
package local.fieldreview.demo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reconstructs cached job sheets once per journal change and captures only compact badge state.
 */
final class SidebarBadgeScan {
    private final Map<Integer, Cached> saved = new HashMap<>();
    private int viewerId = -1;

    Map<Integer, ReviewBadges> read(File dataDir, PilotClient pilot, List<JobBook.Job> list,
            JobBook.Person who) {
        Map<Integer, ReviewBadges> badges = new HashMap<>();
        if (viewerId != who.id) { // cached badges belong to one viewer
            saved.clear();
            viewerId = who.id;
        }
        for (JobBook.Job j : list) {
            File file = pilot == null ? new File(dataDir, j.sessionFile()) : pilot.session(j.id);
            File inbox = pilot == null ? null : pilot.inboxFile(j.id);
            // Without pilot the inbox half of the stamp is always zero, so only the session file
            // can trigger a rebuild.
            long[] stamp = {file.lastModified(), file.length(),
                    inbox == null ? 0L : inbox.lastModified(),
                    inbox == null ? 0L : inbox.length()};
            Cached cached = saved.get(j.id);
            if (cached == null || !Arrays.equals(stamp, cached.stamp)) {
                try {
                    JobSheets sheets = Main.readCachedJob(file, pilot == null && j.id == 0);
                    if (pilot != null) applyInbox(pilot, j, who, sheets);
                    cached = new Cached(stamp, ReviewBadges.forViewer(sheets, who));
                    saved.put(j.id, cached);
                } catch (IOException | ClassNotFoundException | JSONException e) {
                    // Unreadable job: whatever was cached before stays in use.
                }
            }
            if (cached != null && cached.badges.job) badges.put(j.id, cached.badges);
        }
        return badges;
    }

    private void applyInbox(PilotClient pilot, JobBook.Job job, JobBook.Person who, JobSheets sheets)
            throws IOException, JSONException {
        JobSheetWire.cancelUnsupportedSheetChanges(sheets);
        JSONArray received = pilot.inbox(job.id);
        JobSheetWire.reconcileArchiveHistory(sheets, received);
        // sheets.applied is the count of inbox entries already in the sheets, so only the tail is
        // replayed: with applied 3 and 5 received, indices 3 and 4 are applied.
        for (int i = sheets.applied; i < received.length(); i++) {
            JobSheetWire.apply(sheets, received.getJSONObject(i), who);
        }
    }

    private static final class Cached {
        final long[] stamp;
        final ReviewBadges badges;

        Cached(long[] stamp, ReviewBadges badges) {
            this.stamp = stamp;
            this.badges = badges;
        }
    }
}
