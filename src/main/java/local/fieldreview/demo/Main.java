/*
 * Runs the field-review screen: it opens a job's sheets, shows the active plan with its marks and
 * pins, and lets workers mark up the plan and reviewers step through changes. onCreate restores
 * the pilot sign-in and the job panel, and loads the first job through readSheet. For signed-in
 * jobs, readSheet replays downloaded inbox entries onto the cached sheets before anything is
 * shown. Edits go from save or persist through writeJob to writeSheetBytes, which replaces the
 * job's AtomicFile while holding the PilotClient.FILES lock. While the activity is resumed,
 * refreshPilot runs every three seconds from syncPulse and merges new downloads only when no edit,
 * draft or review is open. Plan import and conflict resolution run on background threads. Their
 * results come back through runOnUiThread and are discarded if the job, person or sheets changed
 * in the meantime.
 */
package local.fieldreview.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class Main extends Activity {
    /**
     * Stroke sizes are measured in ten-thousandths of the larger image side, as strokeWidth shows.
     * The default of 30 equals the "Medium" entry, so on a 4000-pixel-wide plan a default stroke
     * is 12 image pixels wide.
     */
    static final int DEFAULT_STROKE_SIZE = 30;
    /**
     * STROKE_SIZES and STROKE_LABELS are read with the same index in update(), so the two arrays
     * must keep the same length and order.
     */
    static final int[] STROKE_SIZES = {15, 30, 60, 120};
    static final String[] STROKE_LABELS = {"Thin", "Medium", "Thick", "Extra thick"};
    static final int WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFBE13, TEAL = 0xFF007569,
            REVIEWED_GREEN = 0xFF00AC6B, NAVY = 0xFF142C40;
    /**
     * Tool numbers follow the order of the labels built in update(): 0 Pan, 1 Draw, 2 Line, 3 Pin
     * and 4 Erase. Board.onTouchEvent tests these same numbers.
     */
    static final int ERASE_TOOL = 4;

    /**
     * plans holds every sheet of the current job, and data is plans.review() for the selected
     * sheet. useJob, openSheet, refreshPilot and finishPlanImport replace plans, data and reviews
     * together whenever a different JobSheets is adopted.
     */
    JobSheets plans = new JobSheets();
    Review data = plans.review();
    ReviewSession reviews;
    /**
     * role comes from jobs.person().reviewer() on each useJob. Role 0 gets the worker controls
     * (work date, hold) and every other value gets the reviewer controls.
     */
    int tool, role;
    /**
     * importingPlan and resolvingSync stay true while their background threads run, and most
     * editing paths refuse to act while either is set. viewingCopy makes the loaded sheets
     * read-only, and persist returns false while it is set.
     */
    boolean hold, importingPlan, viewingCopy, resolvingSync;
    /**
     * plan is the decoded bitmap of the active sheet. When it is null, Board draws the built-in
     * sample plan in a 1000 by 740 image space.
     */
    Bitmap plan;
    float density;
    Board board;
    LinearLayout bar, actions, toolOptions, reviewBar;
    Button fitButton;
    TextView info, jobTitle, sheetTitle, freshnessLabel;
    TextView addJobButton;
    PilotClient pilot;
    JobPanel jobs;
    PdfPagePicker pdfPicker;
    /**
     * file holds the asset name of the active sheet; refreshPilot compares it with the downloaded
     * state to decide whether the bitmap must be reloaded. syncStatus is the extra status text
     * shown by pilotStatus and weighed by updateFreshness.
     */
    String file = "", syncStatus = "";
    JobBook.Job job;
    SuperNotes superNotes;
    JobAlerts alerts;
    /**
     * save() sets unsaved before calling persist(), and only a successful persist clears it. While
     * it is set, switching jobs, opening sheets and importing first retry the save and stop if
     * that fails.
     */
    boolean unsaved;
    WorkLog workLog;
    /**
     * nextSyncPoll is an elapsedRealtime deadline in milliseconds for the next background-sync
     * scheduling. Setting it to 0 makes the next refreshPilot schedule at once.
     */
    long nextSyncPoll;
    final Handler syncUi = new Handler(Looper.getMainLooper());
    /**
     * The pulse reposts itself every 3000 ms. onResume posts it and onPause removes it, so polling
     * happens only while the activity is in the foreground.
     */
    final Runnable syncPulse = new Runnable() {
        public void run() {
            refreshPilot();
            syncUi.postDelayed(this, 3000);
        }
    };
    Review.PinKind pinKind = Review.PinKind.NOTE;
    PinEditor pins;
    Review.Mark closedPinPreview;
    /**
     * planPickerJob records which job launched the document picker, with -1 meaning none. It is
     * saved across recreation so onActivityResult can refuse a file chosen for a job that is no
     * longer open.
     */
    int planPickerJob = -1;
    boolean markingPlan, editingPin;

    /**
     * Converts density-independent units to pixels, rounded to the nearest pixel; with density
     * 2.75, dp(50) is 137.5, which rounds to 138.
     */
    int dp(int v) { return Math.round(v * density); }
    /**
     * Appends a full-width row 50 dp high. update() later clears and refills these rows on every
     * refresh.
     */
    LinearLayout row(LinearLayout parent) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER);
        parent.addView(r, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50))); return r;
    }
    /**
     * Each button gets width 0 and weight 1, so the buttons in a row share the space equally
     * unless the caller replaces the layout params with a fixed width. active selects the teal
     * background instead of navy.
     */
    TextView button(LinearLayout parent, String text, Runnable action, boolean active) {
        TextView b = new TextView(this); b.setText(text); b.setGravity(Gravity.CENTER);
        b.setTextSize(14); b.setTextColor(WHITE);
        b.setBackgroundColor(active ? TEAL : NAVY);
        b.setOnClickListener(v -> action.run());
        parent.addView(b, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); return b;
    }
    void say(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    String appName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * The order matters. useJob runs before board exists, so it skips fitting and update(); the
     * single update() call after setContentView draws the first state.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        density = getResources().getDisplayMetrics().density;
        // If the stored sign-in cannot be restored, pilot stays null, so the next check sends the
        // user to sign-in.
        try { pilot = PilotClient.restore(this); } catch (Exception ignored) {
            say("Saved pilot sign-in could not be opened. Sign in again.");
        }
        // This early return leaves the activity with no content view and with board, jobs and the
        // other helpers null. onResume, onSaveInstanceState and refreshPilot check for null
        // because of this path.
        if (pilot == null) { PilotSignIn.home(this); return; }
        try {
            if (pilot == null) finishLocalPageMove();
            // If the job panel cannot be built, the activity finishes instead of running with no
            // job list.
            jobs = new JobPanel(this);
        }
        catch (Exception ignored) { say("Cannot restore jobs. Closing to protect saved work."); finish(); return; }
        try {
            // The first job's stored sheets are merged and decoded here. Any read, class or memory
            // failure falls back to showing no job with an empty SheetState.
            JobBook.Job first = jobs.initialJob();
            useJob(first, readSheet(first));
        } catch (IOException | ClassNotFoundException | OutOfMemoryError ignored) {
            useJob(null, new SheetState());
            say("Cannot open the last sheet. Choose a job from Jobs.");
        }
        pins = new PinEditor(this);
        alerts = new JobAlerts(this);
        workLog = new WorkLog(this);
        // Work-log dates and mark mode are restored before the views and the first update(), so
        // the first render already reflects them. workLog is created after the useJob call above,
        // which is why useJob checks it for null.
        if (saved != null) {
            workLog.entryDate = saved.getString("entryDate");
            workLog.selected = saved.getString("viewDate");
            workLog.completed = saved.getBoolean("completedWork");
            markingPlan = saved.getBoolean("markingPlan");
        }
        FrameLayout stage = new FrameLayout(this);
        // Pads the stage by the system window insets so the rows stay clear of the system bars;
        // returning the insets unchanged passes them on to the children.
        stage.setOnApplyWindowInsetsListener((target, bars) -> {
            target.setPadding(bars.getSystemWindowInsetLeft(), bars.getSystemWindowInsetTop(),
                    bars.getSystemWindowInsetRight(), bars.getSystemWindowInsetBottom());
            return bars;
        });
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(NAVY);
        stage.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout top = row(root); top.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button(top, "Account", jobs::showAccount, false).setLayoutParams(new LinearLayout.LayoutParams(dp(80), MATCH_PARENT));
        // The lambda reads superNotes when it is clicked. superNotes can only be built after this
        // button exists, because SuperNotes receives the button.
        TextView noticeButton = button(top, "\u2709", () -> { superNotes.open(); }, false);
        noticeButton.setLayoutParams(new LinearLayout.LayoutParams(dp(48), MATCH_PARENT));
        superNotes = new SuperNotes(this, alerts, noticeButton);
        top.addView(new Space(this), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        addJobButton = button(top, "Add job", jobs::createJob, false);
        addJobButton.setLayoutParams(new LinearLayout.LayoutParams(dp(80), MATCH_PARENT));
        // Sync now clears nextSyncPoll, so refreshPilot schedules background sync immediately
        // instead of waiting for the 30-second gate.
        if (pilot != null) button(top, "Sync now", () -> { nextSyncPoll = 0; refreshPilot(); }, false)
                .setLayoutParams(new LinearLayout.LayoutParams(dp(96), MATCH_PARENT));
        board = new Board();
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.VERTICAL);
        titleBar.setBackgroundColor(0xFFDCF3ED);
        jobTitle = new TextView(this); sheetTitle = new TextView(this);
        TextView[] titles = {jobTitle, sheetTitle};
        for (TextView title : titles) {
            title.setGravity(Gravity.CENTER); title.setTextColor(NAVY); title.setTextSize(14);
            title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dp(8), dp(2), dp(8), dp(2));
            titleBar.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        root.addView(titleBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        info = new TextView(this); info.setTextColor(NAVY); info.setTextSize(12);
        info.setPadding(0, dp(8), 0, dp(8));
        // This local FrameLayout shadows the Bitmap field named plan only inside onCreate; Board
        // still reads the field.
        FrameLayout plan = new FrameLayout(this);
        root.addView(plan, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout planCanvas = new LinearLayout(this);
        plan.addView(planCanvas, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        planCanvas.addView(board, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // The Fit button floats over the board's top-right corner and resets the zoom. update()
        // hides it whenever there is no sheet.
        fitButton = new Button(this); fitButton.setText("Fit");
        fitButton.setTextSize(12); fitButton.setAllCaps(false); fitButton.setPadding(0, 0, 0, 0);
        fitButton.setTextColor(WHITE); fitButton.setBackgroundTintList(
                ColorStateList.valueOf(NAVY));
        fitButton.setContentDescription("Fit page to view");
        fitButton.setOnClickListener(v -> board.fit());
        plan.addView(fitButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.RIGHT));
        // The tool-options row is made 58 dp high so the pin-type buttons have room for an icon
        // above their label.
        toolOptions = row(root); toolOptions.getLayoutParams().height = dp(58);
        // From top to bottom the rows are: titles, board, tool options, tools, review, freshness,
        // then actions. update() fills them in that same order of meaning.
        bar = row(root); reviewBar = row(root);
        freshnessLabel = new TextView(this); freshnessLabel.setTextSize(13);
        freshnessLabel.setTextColor(NAVY); freshnessLabel.setGravity(Gravity.CENTER);
        freshnessLabel.setPadding(dp(8), dp(5), dp(8), dp(5));
        root.addView(freshnessLabel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        actions = row(root);
        if (saved != null) planPickerJob = saved.getInt("planPickerJob", -1);
        // jobs.mount receives the plan container and the saved bundle, so the job sidebar can
        // restore its own state next to the board.
        jobs.mount(plan, planCanvas, saved);
        setContentView(stage);
        pins.restore(saved);
        update();
        // The intent that launched the activity is handled here, and intents delivered to an
        // already running instance go through onNewIntent.
        handleNotification(getIntent());
        if (pilot != null) PilotSignIn.showSetupCode(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Poll for sync updates while visible.
        if (pilot != null && board != null) { nextSyncPoll = 0; syncUi.post(syncPulse); }
    }
    /**
     * The pulse is removed before super.onPause, so no poll can run after the activity leaves the
     * foreground.
     */
    @Override protected void onPause() { syncUi.removeCallbacks(syncPulse); super.onPause(); }
    @Override protected void onDestroy() {
        if (pdfPicker != null) pdfPicker.close();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        if (pins != null) pins.saveState(saved);
        if (jobs != null) jobs.saveSidebar(saved);
        // These keys must match the ones read in onCreate, where the picker job falls back to -1
        // and the flags to false when absent.
        if (workLog != null) { saved.putString("entryDate", workLog.entryDate); saved.putString("viewDate", workLog.selected); saved.putBoolean("completedWork", workLog.completed); }
        saved.putInt("planPickerJob", planPickerJob);
        saved.putBoolean("markingPlan", markingPlan);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotification(intent);
    }
    private void handleNotification(Intent intent) {
        if (intent == null) return;
        // A pin alert is acted on even before superNotes exists, but a job-note intent needs
        // superNotes and is ignored without it.
        if (PinAlerts.OPEN_PIN.equals(intent.getAction())) {
            // Consume the delivery so it is not handled again.
            setIntent(new Intent(this, Main.class));
            openPinAlert(intent.getData());
        } else if (superNotes != null && JobAlerts.OPEN_NOTE.equals(intent.getAction())) {
            setIntent(new Intent(this, Main.class));
            superNotes.handle(intent);
        }
    }
    private void openPinAlert(Uri address) {
        if (pilot == null || jobs == null || address == null ||
                !"fieldreview".equals(address.getScheme()) ||
                !"field-pin".equals(address.getAuthority())) return;
        List<String> path = address.getPathSegments();
        // The first segment must equal the signed-in account's root directory name, so an alert
        // for another account is ignored.
        if (path.size() != 4 || !pilot.root.getName().equals(path.get(0))) return;
        if (jobs.person().role == JobBook.Role.FOREMAN) return;
        // The switch is refused while a draft, pin edit, import, sync resolution, PDF picker,
        // active review or finger on the board is open. The user is asked to tap the alert again
        // later.
        if (pins.hasDraft() || editingPin || importingPlan || resolvingSync ||
                pdfPicker != null || reviews.active(role) != null ||
                board.touching) {
            say("Finish the current edit or review, then tap the alert again."); return;
        }
        // Unsaved work must be written before another job is loaded; if that write fails, the
        // current sheet stays open.
        if (unsaved && !persist()) return;
        try {
            jobs.refreshPilotBook();
            // A non-numeric job segment makes parseInt throw NumberFormatException, an
            // IllegalArgumentException, which the catch below turns into a message.
            JobBook.Job target = jobs.connectedJob(Integer.parseInt(path.get(1)));
            if (target == null) { say("This job is no longer assigned to you."); return; }
            // The target is read and the sheet is looked up before useJob, so a missing sheet
            // leaves the current job untouched.
            SheetState prepared = readSheet(target);
            JobSheets.Sheet opened = prepared.sheets.sheets.get(path.get(2));
            // The sheet may have been removed since the alert was sent.
            if (opened == null) { say("This sheet is unavailable."); return; }
            useJob(target, prepared);
            // openSheet can still refuse, for example while a draft is open. In that case the job
            // is not remembered and the alert is not cleared.
            if (!openSheet(opened.id)) return;
            pilot.rememberJob(target.id);
            jobs.hide();
            // The alert is cleared only after the sheet is open. Marks whose removed value is not
            // 0 are skipped, so a pin that was removed falls through to the unavailable message.
            PinAlerts.clear(pilot, target.id, path.get(3));
            for (Review.Mark mark : data.marks) {
                if (path.get(3).equals(mark.wireId) && mark.removed == 0) {
                    showPin(mark, null); return;
                }
            }
            say("This pin is no longer available on the sheet.");
        } catch (IOException | ClassNotFoundException | JSONException |
                IllegalArgumentException | OutOfMemoryError ignored) {
            say("Could not open the pin. Open the job and check its sync status.");
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == JobAlerts.NOTIFICATION_PERMISSION && alerts != null)
            alerts.permissionResult(results.length > 0 &&
                    results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override public void onBackPressed() {
        if (jobs != null && jobs.isShowing()) { jobs.hide(); return; }
        super.onBackPressed();
    }

    /**
     * Local jobs keep their session under the app's files directory using the job's sessionFile
     * name, and signed-in jobs use the client's per-job session path. Wrapping it in AtomicFile
     * means readers see only the last completed write.
     */
    private AtomicFile state(JobBook.Job selected) {
        return new AtomicFile(pilot == null ? new File(getFilesDir(), selected.sessionFile())
                : pilot.session(selected.id));
    }
    /**
     * Uses the current job. Without a sign-in, or with no job open, assets live directly in the
     * app's files directory.
     */
    File assetDirectory() {
        return pilot == null || job == null ? getFilesDir() : pilot.assetDirectory(job.id);
    }
    private File assetDirectory(JobBook.Job selected) {
        return pilot == null ? getFilesDir() : pilot.assetDirectory(selected.id);
    }

    /**
     * Loads the cached sheets and, for signed-in jobs, replays inbox entries from the stored
     * applied floor to the end. For example, with applied at 5 and 8 inbox entries, positions 5, 6
     * and 7 are applied and the result is written once. A null job gives an empty state.
     */
    private SheetState readSheet(JobBook.Job selected) throws IOException, ClassNotFoundException {
        SheetState prepared = new SheetState();
        if (selected == null) return prepared;
        // The first-run seed is requested only for local job 0, so only the demo job gets sample
        // marks.
        prepared.sheets = readCachedJob(state(selected).getBaseFile(),
                pilot == null && selected.id == 0);
        // Apply downloaded changes from this device's applied floor onward.
        if (pilot != null) try {
            JSONArray mailbox = pilot.inbox(selected.id);
            // The single | makes both recovery steps run even when the first one already reports a
            // change.
            boolean recovered = JobSheetWire.cancelUnsupportedSheetChanges(prepared.sheets)
                    | JobSheetWire.reconcileArchiveHistory(prepared.sheets, mailbox);
            // Recovery changes are written before the new entries are applied, so a later failure
            // cannot lose them.
            if (recovered && !writeSheetBytes(selected, prepared.sheets))
                throw new IOException("Could not save the updated job");
            // The floor is captured before the loop, so the loop start and the later length
            // comparison use the value read from disk even if apply moves applied forward.
            int initialFloor = prepared.sheets.applied;
            for (int position = initialFloor; position < mailbox.length(); position++)
                JobSheetWire.apply(prepared.sheets, mailbox.getJSONObject(position), jobs.person());
            if (mailbox.length() > initialFloor) {
                // Decode the plan before the merged job is saved.
                if (!prepared.sheets.asset().isEmpty())
                    prepared.plan = decodePlan(selected, prepared.sheets.asset());
                if (!writeSheetBytes(selected, prepared.sheets))
                    throw new IOException("Could not save downloaded changes");
                return prepared;
            }
        } catch (JSONException unavailable) {
            syncStatus = "Needs attention: " + unavailable.getMessage();
            return readSavedSheet(selected);
        }
        if (!prepared.sheets.asset().isEmpty())
            prepared.plan = decodePlan(selected, prepared.sheets.asset());
        return prepared;
    }

    /**
     * Holds PilotClient.FILES during the read, the same lock writeSheetBytes and readCopy take, so
     * a read never overlaps a write of the same files. A missing file means a new job: an empty
     * JobSheets, or the seeded demo when seedFirstRun is true.
     */
    static JobSheets readCachedJob(File selected, boolean seedFirstRun)
            throws IOException, ClassNotFoundException {
        synchronized (PilotClient.FILES) {
            AtomicFile stored = new AtomicFile(selected);
            try (ObjectInputStream input = new ObjectInputStream(stored.openRead())) {
                return JobSheets.read(input, seedFirstRun);
            } catch (FileNotFoundException missing) {
                // openRead throws FileNotFoundException when nothing is stored. If the base file
                // does exist, the failure is real and is passed on instead of being treated as a
                // new job.
                if (selected.exists()) throw missing;
            }
        }
        if (!seedFirstRun) return new JobSheets();
        // Seed the local demo job with a sample highlight and note.
        Review seeded = new Review();
        // Seed coordinates are in the 1000 by 740 sample space. This highlight runs along the
        // sample's horizontal line at y 340, from x 110 to 450.
        seeded.add(new Review.Mark(new float[] {110, 340, 450, 340}, null), false);
        seeded.acknowledge(1, 1); seeded.acknowledge(2, 1);
        seeded.add(new Review.Mark(new float[] {790, 340}, "AHU-3 tie-in complete. Two fitters, full shift. East branch still open."), false);
        // The seeded sheets have an empty asset, so no bitmap is decoded and Board draws sample()
        // underneath the seeded marks.
        return JobSheets.fromLegacy("", seeded, true);
    }
    private SheetState readSavedSheet(JobBook.Job selected) throws IOException, ClassNotFoundException {
        return readCopy(selected, state(selected).getBaseFile());
    }

    /**
     * Reads a given session file, either the current one or a saved device copy, without applying
     * any inbox entries. It then decodes the selected sheet's plan.
     */
    private SheetState readCopy(JobBook.Job selected, File source)
            throws IOException, ClassNotFoundException {
        SheetState prepared = new SheetState();
        synchronized (PilotClient.FILES) {
            AtomicFile stored = new AtomicFile(source);
            try (ObjectInputStream input = new ObjectInputStream(stored.openRead())) {
                prepared.sheets = JobSheets.read(input, pilot == null && selected.id == 0);
            } catch (FileNotFoundException empty) {
                // When nothing is stored at the base path, prepared keeps the empty JobSheets
                // created by the SheetState constructor.
                if (stored.getBaseFile().exists()) throw empty;
            }
        }
        if (!prepared.sheets.asset().isEmpty())
            prepared.plan = decodePlan(selected, prepared.sheets.asset());
        return prepared;
    }
    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file. Turning that null
     * into an IOException lets every caller handle it in the same catch as other read failures.
     */
    private Bitmap decodePlan(JobBook.Job selected, String asset) throws IOException {
        Bitmap decoded = BitmapFactory.decodeFile(
                PilotClient.asset(assetDirectory(selected), asset).getPath());
        if (decoded == null) throw new IOException("Sheet image cannot be restored");
        return decoded;
    }
    /**
     * Called by syncPulse and Sync now. It refreshes the job book, handles a missing, unassigned
     * or closed job, and merges new inbox entries only when nothing is being edited or reviewed.
     * Otherwise it updates only the status text.
     */
    void refreshPilot() {
        if (pilot == null || jobs == null || board == null || isDestroyed()) return;
        // Re-schedule background sync at most every 30 seconds.
        long now = SystemClock.elapsedRealtime();
        // For example, a call at 100000 ms schedules sync and moves the deadline to 130000, and
        // pulses at 103000 through 127000 skip scheduling. Sync now resets the deadline to 0.
        if (now >= nextSyncPoll) {
            PilotSyncService.schedule(this);
            nextSyncPoll = now + DateUtils.SECOND_IN_MILLIS * 30;
        }
        int inboxLength = 0;
        int inboxJob = -1;
        try {
            jobs.refreshPilotBook();
            // With no job shown, the first available job is adopted once one appears, unless a
            // draft or import is open. The method returns either way.
            if (this.job == null) {
                JobBook.Job candidate = jobs.initialJob();
                if (candidate != null && !pins.hasDraft() && !importingPlan)
                    useJob(candidate, readSheet(candidate));
                return;
            }
            if (!jobs.connectedJobAvailable(this.job.id)) {
                useJob(null, new SheetState());
                say("This job is no longer assigned to you."); return;
            }
            // A closed job is replaced by the initial job, or by no job if that cannot be read.
            // The switch waits while an edit, draft, review or unsaved work is present.
            if (jobs.connectedJobClosed(this.job.id)) {
                // Do not replace the job while an edit or unsaved work is open.
                if (jobEditInProgress() || unsaved) return;
                JobBook.Job candidate = jobs.initialJob();
                try { useJob(candidate, readSheet(candidate)); }
                catch (IOException | ClassNotFoundException | OutOfMemoryError ignored) {
                    useJob(null, new SheetState());
                }
                if (jobs.isShowing()) jobs.showCurrentJob();
                say("This job was closed."); return;
            }
            // A read-only saved copy or a running conflict resolution must not be overwritten by
            // merged downloads, so inbox checks stop here.
            if (viewingCopy || resolvingSync) return;
            String status = pilot.status(this.job.id);
            int previous = plans.applied;
            inboxLength = pilot.inbox(this.job.id).length();
            inboxJob = this.job.id;
            // An inbox longer than the applied floor means there are downloads not yet shown. For
            // example, previous 9 and inbox length 12 means three entries are waiting.
            if (inboxLength > previous) {
                if (reviews.active(role) != null) {
                    status = status.isEmpty() ? "New updates waiting until this review ends" : status;
                } else if (unsaved || pins.hasDraft() || editingPin || importingPlan ||
                        pdfPicker != null || board.touching) {
                    // Leave the edit in progress untouched; a later refresh applies the update.
                } else {
                    // readSheet merges and saves the downloads. The result is adopted only if the
                    // applied floor actually moved past the previous value.
                    String shown = syncStatus;
                    SheetState next = readSheet(this.job);
                    if (next.sheets.applied > previous) {
                        // The bitmap, tool, live trace and zoom are reset only when the selected
                        // sheet or its asset changed, so a markup-only update keeps the user's
                        // view.
                        boolean samePlan = plans.selected.equals(next.sheets.selected) &&
                                file.equals(next.sheets.asset());
                        plans = next.sheets; file = plans.asset();
                        if (!samePlan) {
                            plan = next.plan; closedPinPreview = null;
                            tool = 0; board.trace.clear(); board.fit();
                        }
                        data = plans.review();
                        reviews = new ReviewSession(data);
                        syncStatus = status;
                        update(); jobs.refreshNavigation(); return;
                    }
                    // When nothing advanced, the syncStatus readSheet left is kept unless the
                    // server reports a status of its own; shown is what the screen still shows.
                    status = status.isEmpty() ? syncStatus : status;
                    syncStatus = shown;
                }
            }
            // update() is called only when the status text changes, so a quiet pulse does not
            // rebuild the rows every three seconds.
            if (!status.equals(syncStatus)) {
                syncStatus = status; update(); jobs.refreshNavigation();
            }
        } catch (IOException | ClassNotFoundException | JSONException |
                OutOfMemoryError quiet) {
            // Every failure here collapses into one fixed status. Comparing it first stops
            // repeated failures from rebuilding the screen on each pulse.
            String failure = "Downloaded changes need attention";
            if (!failure.equals(syncStatus)) {
                syncStatus = failure; update(); jobs.refreshNavigation();
            }
        } finally {
            // The inbox length is passed only when it was read for the job that is still open;
            // otherwise the applied floor is used. For example, inbox length 12 read for job 4
            // passes 12 if job 4 is still shown.
            updateFreshness(job == null || job.id != inboxJob
                    ? plans.applied : inboxLength);
        }
    }
    /**
     * Returns null when the requested job is already shown and is not a saved copy, meaning there
     * is nothing to load; no job requested with no job open also returns null. It throws instead
     * of loading while a conflict is resolving, or when unsaved work cannot be written.
     */
    SheetState prepareJob(JobBook.Job selected) throws IOException, ClassNotFoundException {
        if (resolvingSync) throw new IOException("Finishing the sync change");
        if (unsaved && !persist()) throw new IOException("Current sheet is unsaved");
        if (!viewingCopy && (job == null ? selected == null : (selected != null && job.id == selected.id))) return null;
        return readSheet(selected);
    }
    /**
     * Clears per-job view state: saved-copy mode, sync status, preview, work-log dates and tool.
     * With a null prepared state the current sheets are kept and only these resets apply. Before
     * the board exists, fitting and update() are skipped.
     */
    void useJob(JobBook.Job selected, SheetState prepared) {
        if (pdfPicker != null) pdfPicker.close();
        viewingCopy = false; syncStatus = ""; closedPinPreview = null;
        if (workLog != null) { workLog.selected = null; workLog.entryDate = null; workLog.completed = false; }
        job = selected; role = jobs.person().reviewer(); tool = 0;
        if (prepared != null) {
            plans = prepared.sheets; file = plans.asset(); plan = prepared.plan;
            data = plans.review(); reviews = new ReviewSession(data); hold = false; unsaved = false;
            if (board != null) board.fit();
        }
        if (board != null) update();
    }
    String jobId() { return job == null ? "" : Integer.toString(job.id); }
    boolean hasSheet() { return job != null && plans.active() != null; }
    /**
     * Local jobs let any role manage sheets, while signed-in jobs require a non-zero reviewer
     * role. Every path also requires an open job with no import, sync resolution or saved-copy
     * view.
     */
    boolean canManageSheets() {
        return job != null && !importingPlan && !resolvingSync && !viewingCopy &&
                (pilot == null || role != 0);
    }

    /**
     * Combines every condition that must block replacing the open job. refreshPilot checks it
     * before swapping out a closed job.
     */
    boolean jobEditInProgress() {
        return viewingCopy || resolvingSync || importingPlan || pdfPicker != null ||
                pins.hasDraft() || editingPin || board.touching ||
                reviews.active(role) != null;
    }
    boolean canDeletePage(String id) {
        // Only local jobs delete pages; pilot jobs archive them instead.
        return pilot == null && canManageSheets() && role != 0 && plans.sheets.containsKey(id);
    }
    /**
     * When archive is true, the sheet is looked up among archived sheets and the dialog restores
     * it. When it is false, the sheet is looked up among active sheets and a removal is queued for
     * sync.
     */
    void changeSheetArchive(String id, boolean archive) {
        if (pilot == null || !canManageSheets()) return;
        JobSheets.Sheet sheet = (archive ? plans.archived : plans.sheets).get(id);
        if (sheet == null) return;
        // The job and person are captured before the dialog opens and compared again on confirm,
        // so a switch made while the dialog is open cancels the action.
        int expectedJob = job.id, expectedPerson = jobs.person().id;
        String title = archive ? "Restore sheet" : "Remove sheet",
                message = archive ? "Return “" + sheet.title + "” to the job's sheet list?"
                : "Remove “" + sheet.title + "” from the job’s sheet list after sync? " +
                "Its markup, photos, and review history will be kept. You can bring it back from Archived sheets.";
        new AlertDialog.Builder(this).setTitle(title + "?").setMessage(message)
                .setNegativeButton("Cancel", null).setPositiveButton(title, (dialog, which) -> {
            // The identity test with != requires the very same Sheet object to still be in the
            // map. Any replacement of plans by a sync, rename or save since the dialog opened
            // silently cancels the action.
            if (pilot == null || !canManageSheets() || job.id != expectedJob ||
                    jobs.person().id != expectedPerson ||
                    (archive ? plans.archived : plans.sheets).get(id) != sheet) return;
            if (pins.hasDraft() || editingPin || reviews.active(role) != null ||
                    pdfPicker != null) { say("Finish the current edit or review first."); return; }
            if (unsaved && !persist()) return;
            // The change is built on a copy, and plans is replaced only after the write succeeds,
            // so a failed save leaves memory matching disk.
            JobSheets next = new JobSheets(plans);
            try {
                // A second archive change for the same sheet is refused while the first is still
                // waiting to sync.
                if (JobSheetWire.archiveChangePending(next, id))
                    { say("A change for this sheet is already waiting to sync."); return; }
                JobSheetWire.queueArchive(next, id, archive);
            } catch (JSONException invalid) { say("Could not queue the sheet change."); return; }
            if (!writeSheetBytes(job, next)) { say("Could not save the sheet change."); return; }
            plans = next;
            PilotSyncService.schedule(this);
            say(archive ? "Sheet restore queued." : "Sheet removal queued.");
        }).show();
    }
    /**
     * Replays an interrupted move recorded in the "page-move" journal. The journal holds the
     * target id, target sheets, source id and source sheets, in that order. A missing journal
     * means no move is pending.
     */
    private void finishLocalPageMove() throws IOException, ClassNotFoundException {
        AtomicFile journal = new AtomicFile(new File(getFilesDir(), "page-move"));
        int targetId, sourceId; JobSheets target, source;
        try (ObjectInputStream input = new ObjectInputStream(journal.openRead())) {
            targetId = input.readInt(); target = (JobSheets) input.readObject();
            sourceId = input.readInt(); source = (JobSheets) input.readObject();
        } catch (FileNotFoundException missing) {
            if (journal.getBaseFile().exists()) throw missing; return;
        }
        // The source is written before the target, and the journal is deleted only after both
        // writes succeed, so a failure leaves the journal in place to replay on a later start.
        if (!writeSheetBytes(new JobBook.Job(sourceId, ""), source) ||
                !writeSheetBytes(new JobBook.Job(targetId, ""), target))
            throw new IOException("Could not finish moving the page");
        journal.delete();
    }
    void deletePage(String id) {
        if (!canDeletePage(id)) return;
        if (pins.hasDraft() || editingPin || reviews.active(role) != null || pdfPicker != null) {
            say("Finish the current edit or review before deleting a page."); return;
        }
        int expectedJob = job.id, expectedPerson = jobs.person().id;
        String title = plans.sheets.get(id).title;
        // The positive button is given a null listener and rewired after show(). Setting its click
        // handler directly keeps the prompt open on failure, because only the success and
        // changed-page paths dismiss it.
        AlertDialog prompt = new AlertDialog.Builder(this)
                .setTitle("Remove sheet?")
                .setMessage("Delete “" + title + "”? This removes the page, its markup, " +
                        "and attached photos from this job on this device. Job-wide " +
                        "superintendent notes stay. This cannot be undone in the app.")
                .setNegativeButton("Cancel", null).setPositiveButton("Remove sheet", null).show();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFBC2636);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            // Re-check after modal input; state may have changed while the prompt was open.
            JobSheets.Sheet fresh = plans.sheets.get(id);
            // The sheet is re-read and its title compared, so a rename or removal made while the
            // prompt was open stops the deletion.
            if (!canDeletePage(id) || job.id != expectedJob ||
                    jobs.person().id != expectedPerson || fresh == null ||
                    !title.equals(fresh.title)) {
                prompt.dismiss(); say("The page changed. Open it again before deleting it."); return;
            }
            // Save pending work before the removal is written.
            if (unsaved && !persist()) return;
            // Works on a copy and decodes the new active plan before writing. A decode failure
            // therefore aborts with nothing written, and the old page stays stored.
            SheetState next = new SheetState();
            next.sheets = new JobSheets(plans);
            try {
                next.sheets.remove(id);
                if (!next.sheets.asset().isEmpty()) next.plan = decodePlan(job, next.sheets.asset());
            } catch (IOException | OutOfMemoryError failed) {
                say("Could not delete the page. It is still saved."); return;
            }
            if (!writeSheetBytes(job, next.sheets)) {
                say("Could not save the deletion. The page is still saved."); return;
            }
            prompt.dismiss();
            // Passing the same job to useJob adopts the new sheets and resets the view state, just
            // as a job switch would.
            useJob(job, next);
            jobs.refreshNavigation();
        });
    }

    // Rename one sheet; pilot jobs also queue the rename for sync.
    void renameSheet(String id) {
        // The title shown when the dialog opens is kept in selected, so a rename made elsewhere
        // while the dialog is open can be detected on Save.
        JobSheets.Sheet selected = plans.sheets.get(id);
        if (selected == null || !canManageSheets()) return;
        int expectedJob = job.id, expectedPerson = jobs.person().id;
        EditText input = new EditText(this); input.setSingleLine(true);
        input.setText(selected.title); input.setSelectAllOnFocus(true);
        AlertDialog prompt = new AlertDialog.Builder(this).setTitle("Rename sheet")
                .setView(input).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null).create();
        input.requestFocus();
        if (prompt.getWindow() != null)
            prompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        prompt.show(); input.selectAll();
        // The Save button is rewired after show() so that invalid input keeps the dialog open with
        // an error on the field.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            String next = input.getText().toString().trim();
            // The name is trimmed before the check, so a name of only spaces becomes empty and is
            // rejected. The limit is 180 characters after trimming.
            if (next.isEmpty() || next.length() > 180) {
                input.setError("Enter a name up to 180 characters"); return;
            }
            // If the job or person changed while the dialog was open, Save does nothing, and the
            // dialog stays open.
            if (!canManageSheets() || job.id != expectedJob ||
                    jobs.person().id != expectedPerson) return;
            JobSheets.Sheet fresh = plans.sheets.get(id);
            if (fresh == null || !fresh.title.equals(selected.title)) {
                say("The sheet name changed. Open it again to rename it.");
                prompt.dismiss(); return;
            }
            // An unchanged name dismisses the dialog without writing anything.
            if (!next.equals(fresh.title)) {
                if (unsaved && !persist()) return;
                JobSheets replica = new JobSheets(plans);
                replica.rename(id, next);
                // For signed-in jobs, the rename is queued into the same copy that carries the new
                // title, so the title and its outgoing change are saved in one write.
                try { if (pilot != null) JobSheetWire.queueRename(replica, fresh, next); }
                catch (JSONException invalid) { say("Could not save the sheet name."); return; }
                if (!writeSheetBytes(job, replica)) { say("Could not save the sheet name."); return; }
                plans = replica;
                if (pilot != null) PilotSyncService.schedule(this);
                update(); jobs.refreshNavigation();
            }
            prompt.dismiss();
        });
    }
    /**
     * Returns true once the sheet is shown. Reselecting the current sheet only updates the
     * worker's seen marker. The new plan is decoded before the selection is saved, so a decode
     * failure keeps the old selection. In saved-copy view the selection is shown but not written.
     */
    boolean openSheet(String id) {
        JobSheets.Sheet target = plans.sheets.get(id);
        if (target == null || job == null || importingPlan || resolvingSync ||
                pins.hasDraft() || editingPin) return false;
        if (id.equals(plans.selected)) { viewWorkerSheet(); return true; }
        if (unsaved && !persist()) return false;
        try {
            Bitmap next = target.asset.isEmpty() ? null : decodePlan(job, target.asset);
            JobSheets nextSheets = new JobSheets(plans); nextSheets.selected = id;
            if (!viewingCopy && !writeSheetBytes(job, nextSheets))
            { say("Could not save the sheet selection."); return false; }
            plans = nextSheets; file = target.asset; plan = next;
            data = target.review; reviews = new ReviewSession(data);
            closedPinPreview = null; tool = 0; board.trace.clear(); board.fit(); viewWorkerSheet();
            update(); return true;
        } catch (IOException | OutOfMemoryError ignored) {
            say("Could not open this sheet."); return false;
        }
    }
    /**
     * Only for role 0 outside saved-copy view. It advances the worker's seen marker to
     * data.sequence when new supervisor markup exists, and puts the old value back if the save
     * fails, so memory matches disk.
     */
    private void viewWorkerSheet() {
        if (role != 0 || viewingCopy) return;
        int reviewer = jobs.person().id;
        if (!ReviewBadges.hasNewSupervisorMarkup(data, reviewer)) return;
        int before = data.seen(reviewer);
        data.setSeen(reviewer, data.sequence);
        if (!persist()) data.setSeen(reviewer, before);
    }

    boolean isSuper() { return jobs.person().role == JobBook.Role.SUPER; }
    /**
     * Markup needs a sheet, no import, saved copy or sync resolution, no dated work-log view, and
     * no active review for this role.
     */
    boolean canMarkup() {
        return hasSheet() && !importingPlan && !viewingCopy && !resolvingSync &&
                (workLog == null || workLog.selected == null) &&
                reviews.active(role) == null;
    }

    // Only live, locally owned marks still on this sheet can be changed.
    boolean canChangePin(Review.Mark mark) {
        return canMarkup() && mark.removed == 0 && data.marks.contains(mark) &&
                ownsMarkup(mark);
    }

    /**
     * A mark belongs to the user when its author matches the current role. For signed-in jobs its
     * writer must also equal the current person's id.
     */
    private boolean ownsMarkup(Review.Mark mark) {
        return mark.author == role && (pilot == null || mark.writer == jobs.person().id);
    }

    /**
     * The key joins an account scope, the job id and the sheet id. For example, local person 3 on
     * job 0 gets "demo-3:0:" followed by the sheet id, so each sheet remembers its own stroke
     * size.
     */
    private String strokeSizeKey() {
        String scope = pilot == null ? "demo-" + jobs.person().id : pilot.root.getName();
        return scope + ":" + jobId() + ":" + plans.selected;
    }

    private int strokeSize() {
        return getSharedPreferences("stroke-sizes", MODE_PRIVATE)
                .getInt(strokeSizeKey(), DEFAULT_STROKE_SIZE);
    }

    /**
     * Rebuilds every button row from scratch on each call, then returns early for the saved-copy
     * or sync view, the no-sheet or importing view, and the dated work-log view. Only the normal
     * view reaches the markup and review controls.
     */
    void update() {
        updateFreshness(plans.applied);
        bar.removeAllViews(); actions.removeAllViews();
        toolOptions.removeAllViews();
        reviewBar.removeAllViews(); reviewBar.setVisibility(View.GONE);
        superNotes.refresh();
        addJobButton.setVisibility(jobs.canCreateJob() ? View.VISIBLE : View.GONE);
        boolean sheetTarget = hasSheet();
        fitButton.setVisibility(sheetTarget ? View.VISIBLE : View.GONE);
        bar.setVisibility(sheetTarget ? View.VISIBLE : View.GONE);
        actions.setVisibility(sheetTarget && !importingPlan ? View.VISIBLE : View.GONE);
        toolOptions.setVisibility(View.GONE);
        jobTitle.setText(job == null ? "" : job.name);
        jobTitle.setVisibility(job == null ? View.GONE : View.VISIBLE);
        sheetTitle.setText(sheetTarget ? plans.active().title : "");
        sheetTitle.setVisibility(sheetTarget ? View.VISIBLE : View.GONE);
        // A saved copy or a running conflict resolution shows only the actions row. A saved copy
        // adds a button to reload the live job.
        if (viewingCopy || resolvingSync) {
            superNotes.hide();
            bar.setVisibility(View.GONE); actions.setVisibility(View.VISIBLE);
            info.setText(viewingCopy ? "Saved device copy • Read-only"
                    : "Saving your device copy…");
            if (viewingCopy) button(actions, "Return to current job", () -> {
                try { useJob(job, readSheet(job)); } catch (IOException | ClassNotFoundException failed) {
                    say("Could not reopen the current job."); }
            }, true);
            board.invalidate(); return;
        }
        // The message depends on the state: importing, no job, a job the user can add sheets to,
        // or waiting for a superintendent.
        if (!sheetTarget || importingPlan) {
            bar.setVisibility(View.GONE);
            info.setText(importingPlan ? "Importing sheets…" : job == null ? "Choose a job from Jobs" :
                    canManageSheets() ? "Use Add sheets to import this job’s first page" :
                    "Waiting for a superintendent to add sheets");
            pilotStatus(); board.invalidate(); return;
        }
        // In the dated view the tool is forced back to Pan, and the info line shows the selected
        // date.
        if (workLog.selected != null) {
            tool = 0; info.setText(workLog.selected);
            button(bar, "Change date", workLog::chooseDate, false);
            button(bar, "Dated entries", () -> workLog.show(workLog.selected), true);
            button(actions, "Back to review", () -> { workLog.selected = null; update(); }, false);
            button(actions, "Pins", () -> PinBrowser.show(this), false);
            pilotStatus(); board.invalidate(); return;
        }
        // held counts live marks that have not arrived, used by the Deliver held button. waiting
        // counts marks still pending for this role, used by the Begin review label.
        int held = 0, waiting = 0;
        for (Review.Mark mark : data.marks) {
            if (mark.arrived == 0 && mark.removed == 0) held++;
            if (data.pending(mark, role)) waiting++;
        }
        // Tool buttons appear only while mark mode is on and markup is allowed.
        boolean markupTarget = markingPlan && canMarkup();
        if (markupTarget) {
            String[] tools = {"Pan", "Draw", "Line", "Pin", "Erase"};
            for (int t = 0; t < tools.length; t++) {
                int selected = t;
                button(bar, tools[t], () -> { tool = selected; update(); }, tool == t);
            }
            // The pin tool shows one choice per pin kind, each with its icon drawn above the
            // label.
            if (tool == 3) toolOptions.setVisibility(View.VISIBLE);
            if (tool == 3) for (Review.PinKind kind : Review.PinKind.values()) {
                TextView choice = button(toolOptions, PinEditor.label(kind),
                        () -> { pinKind = kind; update(); }, pinKind == kind);
                PinIcon icon = new PinIcon(kind);
                icon.setBounds(0, 0, dp(28), dp(28));
                choice.setCompoundDrawables(null, icon, null, null);
                choice.setPadding(0, dp(5), 0, dp(4));
                // Keep a non-color cue for the selected choice.
                choice.setSelected(pinKind == kind);
            }
            button(bar, "Undo", this::undoMarkup, false);
        }
        // Draw and Line show the stroke-size choices. A choice is stored under the sheet's key and
        // read at the next touch-down, not in the middle of a stroke.
        if (markupTarget && (tool == 1 || tool == 2)) {
            toolOptions.setVisibility(View.VISIBLE);
            int selectedSize = strokeSize();
            for (int t = 0; t < STROKE_SIZES.length; t++) {
                int size = STROKE_SIZES[t];
                TextView option = button(toolOptions, STROKE_LABELS[t],
                        () -> {
                            getSharedPreferences("stroke-sizes", MODE_PRIVATE)
                                    .edit().putInt(strokeSizeKey(), size).apply();
                            update();
                        }, size == selectedSize);
                option.setContentDescription(STROKE_LABELS[t] + " stroke size");
                // Exactly one size is selected; make that non-color state explicit.
                option.setSelected(size == selectedSize);
            }
        }
        // Role 0 sees a mode hint plus the recorded work date and the Work date button. The hold
        // toggle exists only for local jobs.
        if (role == 0) {
            // Mode hint, then the work date being recorded, if any.
            info.setText((tool == 3 ? "Choose a pin type, then tap the sheet" :
                    hold ? "Holding updates locally" : "Tap pins to read • Pinch to zoom")
                    + (workLog.completed || workLog.entryDate != null ? "\n" + workLog.date() +
                    (workLog.completed ? " • Recording completed work" : "") : ""));
            button(actions, "Work date", workLog::setUpEntry, workLog.completed);
            if (pilot == null) button(reviewBar, hold ? "Resume delivery" : "Hold updates", () -> {
                hold = !hold; update();
            }, hold);
        } else {
            // For reviewers with no active review, the count of pending changes is shown and Begin
            // review is offered when it is above zero. During a review, the review's own change
            // count and later arrivals are shown.
            ReviewSession.Snapshot active = reviews.active(role);
            if (active == null) {
                info.setText(tool == 3 ? "Choose a pin type, then tap the sheet" : waiting + " changes since my last review");
                if (waiting > 0) button(reviewBar, "Begin review (" + waiting + ")", () -> {
                    reviews.begin(role); tool = 0; update();
                }, true);
            } else {
                int later = reviews.laterCount(active);
                info.setText(active.changes.size() + " in this review   •   " + later + " arrived later");
                button(bar, "Review changes (" + active.changes.size() + ")",
                        () -> showChanges(active), true);
                button(bar, "Finish review", () -> confirmReview(active), false);
                button(actions, "Cancel review", () -> { reviews.cancel(active); update(); }, false);
            }
            if (active == null) button(actions, "Date view", workLog::chooseDate, false);
        }
        if (canMarkup()) button(actions, "Mark plan", this::toggleMarkPlan, markingPlan)
                .setSelected(markingPlan);
        button(actions, "Pins", () -> PinBrowser.show(this), false);
        // For local jobs, Deliver held releases held marks, turns hold off and saves. The button
        // shows as active only when something is held.
        if (pilot == null) button(reviewBar, "Deliver held (" + held + ")", () -> {
            data.deliver(); hold = false; save();
        }, held > 0);
        // The review and tool rows are shown only when this pass actually added buttons to them.
        if (reviewBar.getChildCount() > 0) reviewBar.setVisibility(View.VISIBLE);
        if (bar.getChildCount() == 0) bar.setVisibility(View.GONE);
        pilotStatus(); board.invalidate();
    }


    // Shows how current the displayed job is against the last server check.
    private void updateFreshness(int visibleFloor) {
        if (freshnessLabel == null) return;
        if (pilot == null || job == null || viewingCopy || resolvingSync) {
            freshnessLabel.setVisibility(View.GONE); return;
        }
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null :
                connectivity.getNetworkCapabilities(active);
        boolean connected = capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        PilotClient.Check check = pilot.lastCheck(job.id);
        // Changes known on the server but not yet applied here count as unseen.
        int knownFloor = Math.max(visibleFloor, check.through);
        boolean unseen = knownFloor > plans.applied;
        String status = pilot.status(job.id);
        // The message about updates waiting for the review to end does not count as a problem.
        // Unsaved work, a server status or any other sync status does.
        ReviewFreshness.State state = ReviewFreshness.state(connected,
                unsaved || !status.isEmpty() ||
                        (!syncStatus.isEmpty() && !syncStatus.equals("New updates waiting until this review ends")),
                unseen, !plans.outbox.isEmpty(), check.at, System.currentTimeMillis());
        // pending starts true only for a checked state with a sheet and a reviewer role. It is
        // cleared as soon as any mark is still pending for that role.
        boolean pending = state == ReviewFreshness.State.CHECKED && hasSheet() && role != 0;
        for (Review.Mark mark : data.marks) if (pending && data.pending(mark, role)) { pending = false; break; }
        String text = ReviewFreshness.label(state,
                check.at <= 0 ? "" : formatCheckTime(check.at), pending);
        // Avoid resetting identical text.
        if (!text.contentEquals(freshnessLabel.getText()))
            freshnessLabel.setText(text);
        freshnessLabel.setBackgroundColor(
                state == ReviewFreshness.State.CHECKED ? 0xFFDCF3ED : 0xFFFFE6A6);
        freshnessLabel.setVisibility(View.VISIBLE);
    }
    /**
     * Uses the device's time and date formats, so the label follows the user's 12- or 24-hour
     * setting.
     */
    private String formatCheckTime(long moment) {
        Date value = new Date(moment);
        // Same-day checks show only the time; older checks include the date.
        String time = DateFormat.getTimeFormat(this).format(value);
        return DateUtils.isToday(moment) ? time :
                DateFormat.getMediumDateFormat(this).format(value) + ", " + time;
    }

    /**
     * Toggling mark mode returns to Pan and drops any stroke being drawn.
     */
    private void toggleMarkPlan() {
        markingPlan = !markingPlan; tool = 0; board.trace.clear(); update();
    }

    /**
     * Adds a second info line by priority: a failed save first, then syncStatus with the count
     * saved here, then the count waiting to sync, then the wait for the first download. For
     * example, no status and an outbox of 3 gives "3 waiting to sync". Nothing is added when all
     * are clear.
     */
    private void pilotStatus() {
        if (pilot == null || job == null) return;
        int pending = plans.outbox.size();
        String text;
        if (unsaved) text = "Save failed";
        else if (!syncStatus.isEmpty()) text = syncStatus + (pending > 0 ? " • " + pending + " saved here" : "");
        else if (pending > 0) text = pending + " waiting to sync";
        else if (plans.applied == 0) text = "Waiting for job download";
        else return;
        info.append("\n" + text);
    }

    // Offer to replace local work with the server copy, keeping the local
    // work as a saved device copy.
    void offerPilotConflict() {
        // Offered only when there are unsent local changes and the status starts with "Needs
        // attention:", which readSheet sets when an inbox entry cannot be read.
        if (pilot == null || job == null || viewingCopy || resolvingSync ||
                plans.outbox.isEmpty()) return;
        if (!syncStatus.startsWith("Needs attention:")) {
            say("This job has no reported sync conflict."); return;
        }
        if (pins.hasDraft() || editingPin || reviews.active(role) != null) {
            say("Finish the open pin or review first."); return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Use the server copy?")
                .setMessage("Your current plan, pins, photos and unsent changes will be kept " +
                        "on this phone so you can recover work from them.")
                .setNegativeButton("Cancel", null)
                .setNeutralButton("View previous copies", (dialog, which) -> openSavedCopy())
                .setPositiveButton("Keep local work and load server",
                        (dialog, which) -> resolvePilotConflict()).show();
    }
    /**
     * Sets resolvingSync so the UI goes read-only. A background thread then rebuilds the server
     * state from the whole inbox, saves the conflicted local sheets as a new device copy and saves
     * the server state as the session. Back on the UI thread, the result is adopted only if the
     * same job is still open.
     */
    private void resolvePilotConflict() {
        JobBook.Job expected = job; JobBook.Person worker = jobs.person();
        JobSheets conflicted = plans;
        resolvingSync = true; tool = 0; update();
        new Thread(() -> {
            SheetState server = null;
            try {
                // The rebuild and both writes run under PilotClient.NETWORK, so they are
                // serialized with any other code that takes the same lock.
                synchronized (PilotClient.NETWORK) {
                    JSONArray mailbox = pilot.inbox(expected.id);
                    if (mailbox.length() == 0)
                        throw new IOException("The server copy has not downloaded.");
                    SheetState next = new SheetState();
                    // Unlike readSheet, replay starts at position 0 on an empty state, so the
                    // result reflects only what the server has sent.
                    for (int position = 0; position < mailbox.length(); position++)
                        JobSheetWire.apply(next.sheets, mailbox.getJSONObject(position), worker);
                    // Keep the sheet the worker was on if it still exists.
                    if (next.sheets.sheets.containsKey(conflicted.selected))
                        next.sheets.selected = conflicted.selected;
                    if (!next.sheets.asset().isEmpty())
                        next.plan = decodePlan(expected, next.sheets.asset());
                    // Copies are named "copy-<random UUID>.session" in the job's directory.
                    // openSavedCopy finds them by that prefix and suffix.
                    File copy = new File(pilot.directory(expected.id),
                            "copy-" + UUID.randomUUID() + ".session");
                    // The local copy is written before the server state replaces the session. If
                    // pilot.isCurrent() is false or either write fails, the attempt aborts and the
                    // device work stays in place.
                    if (!pilot.isCurrent() || !writeSheetBytes(copy, conflicted) ||
                            !writeSheetBytes(expected, next.sheets))
                        throw new IOException("Could not save both copies.");
                    server = next;
                    try { pilot.clearStatus(expected.id); } catch (IOException ignored) { }
                }
            } catch (Exception | OutOfMemoryError failed) {
                runOnUiThread(() -> say("Could not load the server copy. Your device work is still saved."));
            }
            // server is copied into a local that is never reassigned, so the UI lambda can read
            // it.
            SheetState finished = server;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) return;
                // resolvingSync is cleared on the UI thread in every outcome, including failure,
                // followed by update().
                resolvingSync = false;
                if (finished != null && job != null && job.id == expected.id) {
                    useJob(expected, finished);
                    new AlertDialog.Builder(this).setTitle("Server version loaded")
                            .setMessage("Your previous work is saved on this phone.")
                            .setNegativeButton("Close", null)
                            .setPositiveButton("View local work", (dialog, which) -> openSavedCopy()).show();
                }
                update();
            });
        }).start();
    }
    /**
     * Lists saved copies newest first, labelled with their modification times. The chosen copy is
     * loaded read-only through readCopy, which applies no inbox entries.
     */
    void openSavedCopy() {
        if (pilot == null || job == null || resolvingSync) return;
        JobBook.Job expected = job;
        File[] saved = pilot.directory(job.id).listFiles((dir, name) ->
                name.startsWith("copy-") && name.endsWith(".session"));
        if (saved == null || saved.length == 0) {
            say("There are no saved device copies for this job."); return;
        }
        Arrays.sort(saved, Comparator.comparingLong(File::lastModified).reversed());
        String[] labels = new String[saved.length];
        for (int i = 0; i < saved.length; i++)
            labels[i] = java.text.DateFormat.getDateTimeInstance().format(saved[i].lastModified());
        new AlertDialog.Builder(this).setTitle("Saved device copies").setItems(labels, (dialog, which) -> {
            if (job == null || job.id != expected.id) return;
            try {
                if (unsaved && !persist()) return;
                useJob(expected, readCopy(expected, saved[which]));
                // viewingCopy must be set after useJob, because useJob resets it to false.
                viewingCopy = true; update(); jobs.hide();
            } catch (IOException | ClassNotFoundException failed) {
                say("Could not open the saved device copy.");
            }
        }).setNegativeButton("Close", null).show();
    }

    /**
     * Turns line breaks into spaces and cuts the text at 65 characters, adding an ellipsis. A
     * 70-character note keeps its first 65 characters plus "…", and a null note becomes "".
     */
    static String pinSnippet(String text) {
        if (text == null) return "";
        String compact = text.replace('\n', ' ').replace('\r', ' ');
        return compact.length() <= 65 ? compact : compact.substring(0, 65) + "\u2026";
    }

    /**
     * Builds numbered labels such as "2. Edited <kind> (3 photos) • <note>". The kind label is
     * lowercased after "Removed" or "Edited", and a mark with no kind is labelled as a highlight.
     */
    void showChanges(ReviewSession.Snapshot active) {
        // Non-pin markup has no notes or photos. Keep it in the location list
        // without opening it in the pin viewer.
        String[] labels = new String[active.changes.size()];
        for (int i = 0; i < labels.length; i++) {
            Review.Mark mark = active.changes.get(i);
            String type = mark.kind() == null ? "Highlight" : PinEditor.label(mark.kind());
            if (active.removed(mark)) type = "Removed " + type.toLowerCase(Locale.ROOT);
            else if (active.edited(mark)) type = "Edited " + type.toLowerCase(Locale.ROOT);
            // A removal shows its reason; otherwise the note as of this review.
            String snippet = pinSnippet(active.removed(mark) ? mark.removalReason :
                    mark.noteAt(active.through));
            int photos = mark.photos().size();
            labels[i] = (i + 1) + ". " + type + (photos == 0 ? "" :
                    " (" + photos + (photos == 1 ? " photo)" : " photos)")) + (snippet.isEmpty() ? "" : " • " + snippet);
        }
        new AlertDialog.Builder(this).setTitle("Changes in this review")
                .setItems(labels, (dialog, which) -> {
                    // A tap is ignored if the review ended or was replaced while the list was
                    // open.
                    if (reviews.active(role) != active) return;
                    Review.Mark selected = active.changes.get(which);
                    board.focus(selected);
                    if (selected.kind() != null) showPin(selected, active);
                })
                .setNegativeButton("Close", null).show();
    }

    /**
     * Outside a review, the pin is shown up to data.sequence; inside one, up to the snapshot's
     * through point.
     */
    void showPin(Review.Mark mark, ReviewSession.Snapshot active) {
        int through = active == null ? data.sequence : active.through;
        // Within a review, use the review's view of removal.
        boolean closed = active != null ? active.removed(mark) : mark.removed != 0;
        // Opening an open pin marks its superintendent note read.
        if (role == 0 && !closed)
            superNotes.markRead(data.superNote(mark.superNoteToken));
        pins.show(mark, through, closed);
    }

    // Show a closed pin as a faded preview on the board while its viewer is open.
    void locateBrowserPin(Review.Mark mark, int through, boolean closed) {
        // Zooms with the pin 34% of the way down the view instead of centred. The close callback
        // clears the preview and redraws the board.
        if (role == 0 && !closed)
            superNotes.markRead(data.superNote(mark.superNoteToken));
        if (closed) closedPinPreview = mark;
        board.focus(mark, 0.34f);
        pins.show(mark, through, closed, () -> { closedPinPreview = null; board.invalidate(); });
    }

    /**
     * Sets the author and the work-log stamp. Superintendent pins go through addSuperPin with the
     * assigned foremen and persist as its save step; other pins are added directly and rolled back
     * if the save fails.
     */
    boolean addPin(Review.Mark draft, boolean held) {
        if (!canMarkup()) return false;
        draft.author = role; workLog.stamp(draft);
        if (isSuper()) {
            if (!data.addSuperPin(draft, role, jobs.assignedForemen(job.id),
                    this::persist)) return false;
        } else {
            data.add(draft, held);
            if (!persist()) { // roll back when the save fails
                data.marks.remove(draft);
                // The rollback steps the sequence back only for marks that were not held.
                if (!held) data.sequence--;
                return false;
            }
        }
        update();
        return true;
    }

    /**
     * Note alerts are cleared only after the removal has been saved.
     */
    boolean removePin(Review.Mark mark, String reason) {
        if (!data.removePin(mark, reason, this::persist)) return false;
        clearPinNoteAlert(mark);
        return true;
    }

    /**
     * Picks the newest mark owned by the user that Review.canUndo still allows at this moment.
     * Because of >=, an equal recorded time goes to the later mark in the list.
     */
    private void undoMarkup() {
        if (!canMarkup()) return;
        long now = System.currentTimeMillis();
        Review.Mark target = null;
        for (Review.Mark mark : data.marks)
            if (ownsMarkup(mark) && Review.canUndo(mark, now) &&
                    (target == null || mark.recorded >= target.recorded)) target = mark;
        if (target == null) { say("Undo is available for five minutes. Use Erase for older marks."); return; }
        if (data.undoMark(target, now, this::persist)) {
            clearPinNoteAlert(target); update(); jobs.refreshNavigation();
        }
    }

    private void eraseMarkup(Review.Mark mark) {
        if (!canChangePin(mark)) return;
        // Pins are removed through the pin editor; drawings ask for confirmation first.
        if (mark.kind() != null) { pins.remove(mark); return; }
        new AlertDialog.Builder(this).setTitle("Erase drawing?")
                .setMessage("This removes the drawing from the plan and records a removal for review.")
                .setNegativeButton("Cancel", null).setPositiveButton("Erase", (dialog, which) -> {
                    // The dialog lets other state change before it returns.
                    if (canChangePin(mark) && data.eraseStroke(mark, this::persist)) { update(); jobs.refreshNavigation(); }
                }).show();
    }

    /**
     * Clears the alert for every recipient of the superintendent note linked to the mark's token.
     * Nothing happens when no note is linked.
     */
    private void clearPinNoteAlert(Review.Mark mark) {
        Review.SuperNote note = data.superNote(mark.superNoteToken);
        if (note != null) for (int recipient : note.recipients)
            alerts.clear(job.id, recipient, note.token);
    }

    void confirmReview(ReviewSession.Snapshot active) {
        int count = active.changes.size();
        new AlertDialog.Builder(this).setTitle("Mark review complete?")
                .setMessage("Confirm you checked " + (count == 1 ? "the change" : "all " + count + " changes") + " in this review. Later arrivals stay new.")
                .setNegativeButton("Keep reviewing", null).setPositiveButton("Confirm", (dialog, which) -> {
                    // Completes only if the same snapshot is still active, then refreshes the
                    // screen either way.
                    if (reviews.active(role) == active) reviews.complete(active, this::persist);
                    update(); jobs.refreshNavigation();
                }).show();
    }

    /**
     * unsaved is set before the save attempt, so a failed write leaves pilotStatus showing "Save
     * failed". update() runs whatever the result.
     */
    boolean save() {
        unsaved = true;
        boolean saved = persist();
        update(); return saved;
    }
    /**
     * Refuses with no job, in saved-copy view, or while resolving a conflict. On success it clears
     * unsaved and, for signed-in jobs, schedules background sync.
     */
    boolean persist() {
        if (job == null || viewingCopy || resolvingSync) return false;
        if (!writeJob()) { say("Save failed. Keep this screen open."); return false; }
        unsaved = false;
        if (pilot != null) PilotSyncService.schedule(this);
        return true;
    }

    /**
     * Captures outgoing changes into a copy of plans, then writes it. plans is replaced only after
     * a successful write. On failure the review's pilot staging reference is put back to its value
     * before the capture.
     */
    private boolean writeJob() {
        JobSheets next = new JobSheets(plans); Review nextData = next.review();
        Review.PilotData oldStaging = nextData.pilot;
        if (pilot != null) try { JobSheetWire.capture(next, jobs.person()); }
        catch (JSONException invalid) { return false; }
        if (!writeSheetBytes(job, next)) {
            nextData.pilot = oldStaging; // the live replica never got ahead
            return false;
        }
        plans = next;
        return true;
    }
    private boolean writeSheetBytes(JobBook.Job selected, JobSheets next) {
        return writeSheetBytes(state(selected).getBaseFile(), next);
    }
    /**
     * The file holds the asset name as a UTF string, then the serialized JobSheets. startWrite and
     * finishWrite replace the file only when the write is complete, and failWrite discards the
     * partial write, leaving the previous file as it was.
     */
    private boolean writeSheetBytes(File base, JobSheets next) {
        synchronized (PilotClient.FILES) {
            AtomicFile stored = new AtomicFile(base);
            FileOutputStream output = null;
            try {
                output = stored.startWrite();
                ObjectOutputStream wire = new ObjectOutputStream(output);
                wire.writeUTF(next.asset());
                wire.writeObject(next);
                wire.flush();
                stored.finishWrite(output);
                return true;
            } catch (IOException failed) {
                if (output != null) stored.failWrite(output);
                return false;
            }
        }
    }

    /**
     * With no job open, this opens the job list. On signed-in jobs, role 0 cannot add plans.
     * Otherwise it records the launching job and opens the document picker with request code 1.
     */
    void pick() {
        if (job == null) { jobs.show(); return; }
        if (viewingCopy || resolvingSync) return;
        if (pilot != null && role == 0) {
            say("Ask a superintendent to add or replace this job’s plan.");
            return;
        }
        if (importingPlan || pdfPicker != null) return;
        planPickerJob = job.id;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        // Restrict the picker to images and PDFs.
        picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "application/pdf"});
        startActivityForResult(picker, 1);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request codes 2 and 3 belong to the pin editor. Only code 1 is the plan picker.
        if (request == PinEditor.TAKE_PHOTO || request == PinEditor.PICK_PHOTOS) { if (pins != null) pins.receive(request, result, data); return; }
        if (request != 1) return;
        // planPickerJob is cleared before the result is checked, so a cancelled pick cannot leave
        // a stale job id behind.
        int expectedJob = planPickerJob; planPickerJob = -1;
        if (result != RESULT_OK || data == null) return;
        // Never apply a selection to a different job than the one that launched it.
        if (job == null || job.id != expectedJob) { say("Open the plan again for the current job."); return; }
        Uri source = data.getData();
        if (source == null) return;
        try {
            String mime = getContentResolver().getType(source);
            String name = source.getLastPathSegment();
            // Without a specific MIME type, fall back to the .pdf file name.
            boolean pdf = "application/pdf".equals(mime) ||
                    ((mime == null || "application/octet-stream".equals(mime)) && name != null &&
                            name.toLowerCase(Locale.ROOT).endsWith(".pdf"));
            if (pdf) {
                pdfPicker = new PdfPagePicker(this, source, expectedJob);
                pdfPicker.show();
            } else {
                // For a single image, the page list [-1] only satisfies importPlans' non-empty
                // check; the image path never reads the page numbers.
                importPlans(source, null, Collections.singletonList(-1), expectedJob, null);
            }
        } catch (RuntimeException failed) {
            say("Cannot open this file. Try a copy saved on the phone.");
        }
    }

    /**
     * Reads the display name, turns control characters into spaces, trims it, drops the last
     * extension and keeps at most 130 characters. For example, "Level 2.final.png" becomes "Level
     * 2.final". A name starting with its only dot keeps the dot. The fallback is used on any error
     * or an empty result.
     */
    String planName(Uri source, String fallback) {
        try (Cursor names = getContentResolver().query(source, new String[] {
                OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (names != null && names.moveToFirst()) {
                String name = names.getString(0);
                if (name != null) {
                    name = name.replaceAll("[\\p{Cntrl}]", " ").trim();
                    int dot = name.lastIndexOf('.');
                    if (dot > 0) name = name.substring(0, dot);
                    if (!name.isEmpty()) return name.substring(0, Math.min(name.length(), 130));
                }
            }
        } catch (RuntimeException ignored) { }
        return fallback;
    }
    /**
     * Returns false without starting when the job changed, another import or sync is running, the
     * view is a saved copy, no pages were given, or a role-0 user is on a signed-in job. Otherwise
     * it captures the job, person and sheets identity and starts the import thread.
     */
    boolean importPlans(final Uri source, final File pdf, final List<Integer> pageNumbers,
            final int expectedJob, final String selectedName) {
        if (job == null || job.id != expectedJob || importingPlan || resolvingSync ||
                viewingCopy || pageNumbers.isEmpty() ||
                (pilot != null && role == 0)) return false;
        if (unsaved && !persist()) return false;
        final JobBook.Job jobAtStart = job;
        final int personAtStart = jobs.person().id;
        final JobSheets sessionAtStart = plans;
        final File directory = assetDirectory();
        importingPlan = true; update();
        new Thread(() -> {
            String rawName = selectedName == null ? planName(source, "Plan image") : selectedName;
            ArrayList<JobSheets.Sheet> created = new ArrayList<>();
            try {
                if (pdf != null) {
                    try (PdfRenderer document = PdfPagePicker.openPdf(pdf)) {
                        for (int zeroPage : pageNumbers) {
                            // Stop rendering once the activity is going away.
                            if (isFinishing() || isDestroyed()) throw new IOException("Import closed");
                            // Titles use 1-based page numbers, so zeroPage 0 becomes "<name> •
                            // Page 1". Pages are rendered at a target size of 3400.
                            Bitmap rendered = PdfPagePicker.render(document, zeroPage, 3400);
                            savePlanImage(directory, created, rendered,
                                    rawName + " • Page " + (zeroPage + 1));
                        }
                    }
                } else {
                    savePlanImage(directory, created, decodeImportedImage(source), rawName);
                }
                // created is never empty here, because the page list is non-empty and each step
                // either adds a sheet or throws.
                Bitmap first = decodePlan(jobAtStart, created.get(0).asset);
                runOnUiThread(() -> finishPlanImport(jobAtStart, personAtStart, sessionAtStart,
                        directory, created, first));
            } catch (Exception | OutOfMemoryError ignored) {
                // Any failure deletes the PNG files already written for this import.
                discardPlanImports(directory, created);
                runOnUiThread(() -> {
                    importingPlan = false;
                    if (!isFinishing() && !isDestroyed()) {
                        say("Could not import the selected sheets.");
                        update();
                    }
                });
            } finally {
                // The temporary PDF is deleted after every outcome.
                if (pdf != null) pdf.delete(); // remove the temporary PDF copy
            }
        }).start();
        return true;
    }

    /**
     * Reads the image twice. The first pass only measures it, then the sample size is doubled
     * until the longer side fits. For example, 9000 by 6000 stops at a sample size of 4 and
     * decodes to about 2250 by 1500. Each pass opens a new stream because the first one is used
     * up.
     */
    private Bitmap decodeImportedImage(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // Downsample until the longest side is at most 4000 pixels.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 4000)
            bounds.inSampleSize *= 2;
        try (InputStream input = getContentResolver().openInputStream(source)) {
            return BitmapFactory.decodeStream(input, null, bounds);
        }
    }

    /**
     * The sheet is recorded in created before the file is written, so discardPlanImports can also
     * delete a partly written file. The bitmap is recycled in every case.
     */
    private void savePlanImage(File directory, ArrayList<JobSheets.Sheet> created,
            Bitmap decoded, String importTitle) throws IOException {
        if (decoded == null) throw new IOException("An image could not be decoded");
        try {
            String id = UUID.randomUUID().toString();
            File asset = new File(directory, "plan-" + id + ".png");
            created.add(new JobSheets.Sheet(id, asset.getName(), importTitle, null));
            try (FileOutputStream output = new FileOutputStream(asset)) {
                if (!decoded.compress(Bitmap.CompressFormat.PNG, 100, output))
                    throw new IOException("Could not save plan");
                // Syncing the file descriptor flushes the PNG to storage before the sheet list
                // that points to it is saved.
                output.getFD().sync();
            }
            // On signed-in jobs, the saved PNG's size is checked against the server limit, and
            // failing the check aborts the whole import.
            if (pilot != null && asset.length() > PilotClient.ASSET_LIMIT)
                throw new IOException("Plan exceeds the server file limit");
        } finally {
            decoded.recycle();
        }
    }

    private void finishPlanImport(JobBook.Job jobAtStart, int personAtStart, JobSheets sessionAtStart,
            File directory, ArrayList<JobSheets.Sheet> created, Bitmap first) {
        importingPlan = false;
        // plans is compared by identity, so any save or sync that replaced the sheets during the
        // import discards the imported files.
        if (isFinishing() || isDestroyed() || job == null || job.id != jobAtStart.id
                || jobs.person().id != personAtStart || plans != sessionAtStart) {
            discardPlanImports(directory, created); first.recycle();
            if (!isFinishing() && !isDestroyed()) {
                say("Job changed. Open the plan again for the current job.");
                update();
            }
            return;
        }
        JobSheets next = new JobSheets(sessionAtStart);
        boolean queued;
        try {
            // Every imported sheet is added to a copy and the first becomes the selection.
            // Signed-in jobs also queue the import in that copy before the single write.
            for (JobSheets.Sheet sheet : created) next.add(sheet.id, sheet.asset, sheet.title);
            next.selected = created.get(0).id;
            queued = true;
            if (pilot != null) JobSheetWire.queueImport(next, created);
        } catch (JSONException failed) {
            queued = false;
        }
        // All imported sheets are saved in one write, or none are kept.
        if (!queued || !writeSheetBytes(jobAtStart, next)) {
            discardPlanImports(directory, created); first.recycle();
            say("Could not save the selected sheets."); update(); return;
        }
        plans = next; file = plans.asset(); plan = first;
        data = plans.review(); reviews = new ReviewSession(data);
        tool = 0; board.trace.clear(); board.fit(); update();
        // The job panel opens on the current job when several sheets arrived or when it is already
        // showing.
        if (created.size() > 1 || jobs.isShowing()) jobs.showCurrentJob();
        if (pilot != null) PilotSyncService.schedule(this);
    }

    /**
     * Deletes each imported PNG by its asset name in the given directory. Delete results are not
     * checked.
     */
    private static void discardPlanImports(File directory, ArrayList<JobSheets.Sheet> created) {
        for (JobSheets.Sheet sheet : created) new File(directory, sheet.asset).delete();
    }

    /**
     * Pairs a job's sheets with the decoded bitmap of the selected sheet. It starts with empty
     * sheets and no bitmap.
     */
    static final class SheetState {
        Bitmap plan;
        JobSheets sheets;
        SheetState() { sheets = new JobSheets(); }
        Review review() { return sheets.review(); }
    }
    /**
     * Draws the plan and its marks, and turns touches into pans, pinches, taps and strokes. An
     * image point maps to the screen as image × scale + pan: with scale 0.5 and panX 20, image x
     * 100 lands at screen x 70.
     */
    class Board extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int touchSlop;
        ArrayList<Float> trace = new ArrayList<>(); int traceSize;
        ScaleGestureDetector zoom; float scale, minScale, panX, panY, lastX, lastY, downX, downY;
        /**
         * touching stays true from touch-down until lift or cancel. Main reads it to hold back
         * alerts and merges while a finger is on the board.
         */
        boolean dragged, multi, touching;
        Board() {
            super(Main.this);
            touchSlop = ViewConfiguration.get(Main.this).getScaledTouchSlop();
            setBackgroundColor(0xFFDBE3E8);
            zoom = new ScaleGestureDetector(Main.this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // The new scale is clamped between minScale and 16 times minScale. For
                    // example, with focus 300, pan 100 and scale 1 going to 2, panX becomes 300 +
                    // (100 − 300) × 2 = −100. Image x 200 then still maps to screen x 300.
                    float newScale = Math.max(minScale, Math.min(minScale * 16f,
                            scale * detector.getScaleFactor()));
                    // Keep the pixel under the pinch centre stationary.
                    panX = detector.getFocusX() + (panX - detector.getFocusX()) * newScale / scale;
                    panY = detector.getFocusY() + (panY - detector.getFocusY()) * newScale / scale;
                    scale = newScale; invalidate(); return true;
                }
            });
        }
        /**
         * Without a bitmap, the image space is the 1000 by 740 sample plan, which is also the
         * coordinate space of the seeded demo marks.
         */
        int w() { return plan == null ? 1000 : plan.getWidth(); }
        int h() { return plan == null ? 740 : plan.getHeight(); }
        void fit() {
            // Fits the whole image at 96% of the tighter side and centres it. For example, a 1080
            // by 1500 view and a 1000 by 740 image give a scale of 1.0368, with panX 21.6 and panY
            // 366.4.
            minScale = scale = Math.min((float) getWidth() / w(), (float) getHeight() / h()) * .96f;
            panX = (getWidth() - w() * scale) / 2f; panY = (getHeight() - h() * scale) / 2f;
            invalidate();
        }
        void focus(Review.Mark mark) { focus(mark, .5f); }
        /**
         * Takes the bounding box of the mark's points and fits it into 70% of the view, clamped
         * between 1 and 8 times minScale. A single-point pin has a box of 1, so it zooms to 8
         * times. The box centre is placed at the vertical fraction given.
         */
        void focus(Review.Mark mark, float vertical) { // whole marker, or stroke trail, in view with context
            float minX = mark.xy[0], minY = mark.xy[1], maxX = minX, maxY = minY;
            for (int i = 2; i < mark.xy.length; i += 2) {
                minX = Math.min(minX, mark.xy[i]); maxX = Math.max(maxX, mark.xy[i]);
                minY = Math.min(minY, mark.xy[i+1]); maxY = Math.max(maxY, mark.xy[i+1]);
            }
            float fitScale = Math.min(Math.max(getWidth() * .7f, 1) / Math.max(maxX - minX, 1),
                    Math.max(getHeight() * .7f, 1) / Math.max(maxY - minY, 1));
            scale = Math.max(minScale, Math.min(minScale * 8, fitScale));
            panX = (getWidth() - (minX + maxX) * scale) / 2;
            panY = getHeight() * vertical - (minY + maxY) * scale / 2;
            invalidate();
        }
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // At fit scale or on the first layout the image is fitted again. Otherwise the zoom
            // level is kept.
            if (scale <= minScale || oldWidth == 0 || oldHeight == 0) { fit(); return; }
            // Keep the old centre fixed, clamped to the new scale's legal range.
            float centreX = (oldWidth / 2f - panX) / scale, centreY = (oldHeight / 2f - panY) / scale;
            minScale = Math.min(width / (float) w(), height / (float) h()) * .96f;
            scale = Math.max(minScale, Math.min(minScale * 16f, scale));
            panX = width / 2f - centreX * scale; panY = height / 2f - centreY * scale;
            invalidate();
        }
        /**
         * Draws the demo plan in the 1000 by 740 image space, including the line at y 340 that the
         * seeded highlight follows.
         */
        void sample(Canvas c) {
            paint.setStyle(Paint.Style.STROKE); paint.setColor(NAVY); paint.setStrokeWidth(4);
            c.drawRect(40, 90, 960, 650, paint);
            c.drawLine(40, 290, 960, 290, paint); c.drawLine(40, 400, 960, 400, paint);
            for (int ahu = 0; ahu < 3; ahu++) {
                int x = 190 + ahu * 310; c.drawLine(x - 40, 340, x - 40, 212, paint);
                c.drawRect(x - 80, 146, x + 20, 212, paint);
                if (ahu > 0) {
                    c.drawLine(x - 150, 90, x - 150, 290, paint);
                    c.drawLine(x - 150, 400, x - 150, 650, paint);
                }
            }
            c.drawLine(110, 340, 910, 340, paint);
            paint.setStyle(Paint.Style.FILL); paint.setTextSize(23);
            for (int zone = 0; zone < 3; zone++) {
                c.drawText("AHU-" + (zone + 1), 118 + zone * 310, 186, paint);
                c.drawText("ZONE " + (zone + 1), 110 + zone * 310, 525, paint);
            }
            c.drawText("M-101    /    LEVEL 01     •     MECHANICAL", 40, 56, paint);
            c.drawText("SAMPLE PLAN     /     NOT TO SCALE", 40, 703, paint);
        }
        /**
         * Copies the boxed trace into an array of x, y pairs for drawing or saving.
         */
        float[] points() {
            float[] values = new float[trace.size()];
            for (int i = 0; i < values.length; i++) values[i] = trace.get(i);
            return values;
        }
        /**
         * Draws a rounded path through the x, y pairs, starting at the first pair.
         */
        void stroke(Canvas c, float[] values, int color, int size) {
            Path path = new Path(); path.moveTo(values[0], values[1]);
            for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i+1]);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(strokeWidth(size));
            paint.setColor(color); c.drawPath(path, paint);
        }
        /**
         * Size 0 gives the larger of 8 dp on screen and 1.2% of the longer image side. Any other
         * size is that many ten-thousandths of the longer side. For example, a 4000-pixel side and
         * size 60 give 24 image pixels.
         */
        private float strokeWidth(int size) {
            int imageSize = Math.max(w(), h());
            return size == 0 ? Math.max(dp(8) / scale, imageSize * .012f) :
                    size / 10000f * imageSize;
        }

        /**
         * Walks the marks from last to first, so the mark drawn on top is found first, skipping
         * removed marks and marks the user does not own. A pin is hit within 20 dp of its point on
         * screen. A stroke is hit within half its width plus 12 dp of its path.
         */
        private Review.Mark erasableAt(float imageX, float imageY) {
            if (!canMarkup()) return null;
            for (int i = data.marks.size() - 1; i >= 0; i--) {
                Review.Mark mark = data.marks.get(i);
                if (mark.removed != 0 || !ownsMarkup(mark)) continue;
                if (mark.kind() != null) {
                    if (Math.hypot(imageX - mark.xy[0], imageY - mark.xy[1]) * scale < dp(20))
                        return mark;
                    continue;
                }
                float radius = strokeWidth(mark.strokeSize) / 2 + dp(12) / scale;
                for (int j = 2; j < mark.xy.length; j += 2) {
                    float ax = mark.xy[j-2], ay = mark.xy[j-1], bx = mark.xy[j] - ax,
                            by = mark.xy[j+1] - ay;
                    // t is the projection onto the segment, clamped to 0 to 1, so the nearest
                    // point stays on the segment. A zero-length segment uses t 0, its start point.
                    float t = bx * bx + by * by == 0 ? 0 : Math.max(0, Math.min(1,
                            ((imageX - ax) * bx + (imageY - ay) * by) / (bx * bx + by * by)));
                    if (Math.hypot(imageX - (ax + bx * t), imageY - (ay + t * by)) <= radius)
                        return mark;
                }
            }
            return null;
        }

        @Override protected void onDraw(Canvas c) {
            // Nothing is drawn without a sheet. Otherwise the canvas is panned, scaled and clipped
            // to the image so that marks and the background stop at the page edge.
            if (!hasSheet()) return;
            c.save(); c.translate(panX, panY); c.scale(scale, scale);
            c.clipRect(0, 0, w(), h()); c.drawColor(WHITE);
            if (plan == null) sample(c); else {
                paint.setAlpha(255); c.drawBitmap(plan, null, new Rect(0, 0, w(), h()), paint);
            }
            ReviewSession.Snapshot active = reviews.active(role);
            // Translucent drawings first, then pins on top.
            drawMarks(c, active, false);
            drawMarks(c, active, true);
            // The closed-pin preview is drawn faded over everything else.
            if (closedPinPreview != null) {
                Review.Mark preview = closedPinPreview;
                // The preview is drawn inside its own translucent layer at alpha 0x73, so the pin
                // icon fades as a whole.
                int alpha = c.saveLayerAlpha(null, 0x73);
                PinIcon.draw(c, paint, preview.kind(), preview.xy[0], preview.xy[1],
                        dp(15) / scale, 0xFFBC2636, true);
                c.restoreToCount(alpha);
            }
            c.restore();
        }
        /**
         * Called twice per frame, for strokes and then pins. Removed marks, marks that never
         * arrived and other marks each get their own colour.
         */
        private void drawMarks(Canvas c, ReviewSession.Snapshot active, boolean kindMarks) {
            // Compose all strokes together before applying the 40% highlighter
            // opacity, so self-crossings do not form darker seams.
            int group = -1;
            for (Review.Mark mark : data.marks) {
                if (mark == closedPinPreview || (mark.kind() != null) != kindMarks) continue;
                boolean visible = active == null ? data.visible(mark, role) : active.visible(mark);
                if (!visible) continue;
                boolean removed = active == null ? mark.removed > 0 : active.removed(mark);
                boolean pending = active == null ?
                        data.pending(mark, role) : active.pending(mark);
                int color = removed ? 0xFFBC2636 : mark.arrived == 0 ? 0xFF8951CE : YELLOW;
                // Reviewed marks turn green for reviewers.
                if (!removed && role != 0 && !pending) color = REVIEWED_GREEN;
                // In the dated view, color by whether the work was completed that day.
                if (workLog.selected != null) {
                    if (removed) continue;
                    color = mark.completedOn(workLog.selected) ? 0xFF087DC4 : 0xFFBEC9D0;
                }
                if (kindMarks) {
                    PinIcon.draw(c, paint, mark.kind(), mark.xy[0], mark.xy[1],
                            dp(15) / scale, color, removed);
                } else {
                    // One layer is opened at the first visible stroke and shared by all strokes
                    // and the live trace, then restored once at the end.
                    if (group < 0) group = c.saveLayerAlpha(null, HIGHLIGHT_ALPHA);
                    stroke(c, mark.xy, color, mark.strokeSize);
                }
            }
            // A trace of more than two floats holds at least two points, enough to draw a segment.
            if (!kindMarks && trace.size() > 2) {
                // A live drawing obeys the same translucency/compositing rule.
                if (group < 0) group = c.saveLayerAlpha(null, HIGHLIGHT_ALPHA);
                stroke(c, points(), 0xFF009779, traceSize);
            }
            if (group >= 0) c.restoreToCount(group);
        }
        static final int HIGHLIGHT_ALPHA = 0x66;
        /**
         * Every event goes to the pinch detector first. The single-finger logic then separates
         * taps, drags and strokes by tool.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!hasSheet() || importingPlan) return false;
            zoom.onTouchEvent(event);
            int type = event.getActionMasked();
            float screenX = event.getX(), screenY = event.getY();
            float imageX = (screenX - panX) / scale, imageY = (screenY - panY) / scale;
            if (type == MotionEvent.ACTION_DOWN) {
                touching = true;
                multi = false; dragged = false; lastX = downX = screenX; lastY = downY = screenY;
                trace.clear();
            }
            if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_CANCEL)
                touching = false;
            // A second finger or a cancel marks the gesture as multi and drops the trace.
            // Everything until the next touch-down is then ignored.
            if (event.getPointerCount() > 1 || type == MotionEvent.ACTION_CANCEL) {
                multi = true; trace.clear(); invalidate(); return true;
            }
            if (multi) return true;
            // Once the finger moves past the touch slop, dragged stays true for the rest of the
            // gesture, so a tap cannot follow a drag.
            if (!dragged) dragged = Math.hypot(screenX - downX, screenY - downY) > touchSlop;
            // Pan, Pin and Erase all pan on drag and act only on a tap; they never draw.
            if (tool == 0 || tool == 3 || tool == ERASE_TOOL) {
                if (type == MotionEvent.ACTION_MOVE && dragged) {
                    panX += screenX - lastX; panY += screenY - lastY;
                    lastX = screenX; lastY = screenY; invalidate();
                }
                if (type == MotionEvent.ACTION_UP && !dragged) {
                    if (tool == 3) {
                        if (markingPlan && canMarkup() && imageX >= 0 && imageX < w() && imageY >= 0 && imageY < h())
                            pins.start(pinKind, new float[] {imageX, imageY});
                        return true;
                    }
                    if (tool == ERASE_TOOL) {
                        Review.Mark mark = erasableAt(imageX, imageY);
                        if (mark != null) eraseMarkup(mark);
                        return true;
                    }
                    // A tap with Pan opens the topmost visible pin within 20 dp of the finger.
                    ReviewSession.Snapshot active = reviews.active(role);
                    for (int i = data.marks.size() - 1; i >= 0; i--) {
                        Review.Mark mark = data.marks.get(i);
                        boolean visible = active == null ? data.visible(mark, role) : active.visible(mark);
                        if (mark.kind() != null && visible &&
                                Math.hypot(imageX - mark.xy[0], imageY - mark.xy[1]) * scale < dp(20)) {
                            showPin(mark, active); break;
                        }
                    }
                }
                return true;
            }
            // Draw and Line do nothing unless mark mode is on and markup is allowed. The gesture
            // is consumed so it does not reach other views.
            if (!markingPlan || !canMarkup()) {
                trace.clear(); multi = true; invalidate(); return true;
            }
            if (type == MotionEvent.ACTION_DOWN) {
                // A stroke must start inside the page. A touch-down outside it makes the rest of
                // the gesture be ignored.
                if (imageX < 0 || imageX > w() || imageY < 0 || imageY > h()) {
                    multi = true; return true;
                }
                // The stroke size is read once at touch-down, so every point of one stroke shares
                // the same width.
                traceSize = strokeSize();
            }
            // A line keeps only its start point and the latest point.
            if (tool == 2 && trace.size() == 4) { trace.remove(3); trace.remove(2); }
            // Clamp the trace to the page edges.
            float[] clamped = {Math.max(0, Math.min(w(), imageX)),
                    Math.max(0, Math.min(h(), imageY))};
            // For Line, the removal above keeps only the start and the latest point. For example,
            // [x0,y0,x1,y1] becomes [x0,y0,x2,y2] on the next move.
            trace.add(clamped[0]); trace.add(clamped[1]);
            // On lift, a trace with at least two points becomes a mark. It is held only for role 0
            // with hold on, and is saved through save().
            if (type == MotionEvent.ACTION_UP && trace.size() >= 4) {
                Review.Mark mark = new Review.Mark(points(), null);
                mark.author = role; mark.strokeSize = traceSize; workLog.stamp(mark);
                data.add(mark, role == 0 && hold);
                trace.clear(); save();
            }
            invalidate(); return true;
        }
    }
}
