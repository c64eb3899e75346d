/*
 * Robolectric UI tests drive Main through its real widgets against a JobServer that is started
 * before each test and stopped after it. Accounts are made with PilotClient.register or login, and
 * the next Main built opens on whichever session was set up last. Tests switch users this way,
 * syncing through the server between them. Views are found by class and text with Screens.find,
 * and dialog buttons are pressed on ShadowDialog's latest dialog. Work that finishes off the main
 * thread is waited for with await, which drains the main looper until a condition holds.
 */
package local.fieldreview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import local.fieldreview.stubs.AndroidKeyStoreStandIn;
import local.fieldreview.stubs.JobServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * A fresh server for each test; its origin() is the address every PilotClient call and the
     * sign-in form use.
     */
    private JobServer server;
    /**
     * The Robolectric application context, used for client registration, system services and the
     * cache directory that holds picked images.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * AndroidKeyStoreStandIn.install() runs first so it is in place before any client is
     * registered in a test body.
     */
    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = JobServer.start(0);
    }

    /**
     * Stopping here means the next test's start gets an empty server.
     */
    @After public void stop() {
        server.stop();
    }

    /**
     * Registers Olga as an owner with an empty company code and finishes account setup, so the
     * next Main built opens on her jobs. Tests call createJob or company() on the returned client.
     */
    private PilotClient owner() throws Exception {
        PilotClient owner = PilotClient.register(context, server.origin(), "Olga", JobBook.Role.OWNER, "",
                "owner-pass");
        owner.finishAccountSetup();
        return owner;
    }

    /** Lets background calls finish and their results reach the UI thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of draining the main looper and sleeping 10 ms, about five seconds of
        // sleep in all, so background calls can post their results back.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more drain, so callbacks posted during the last round still run before the check; if
        // the condition never held, the assertion fails the test here.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    @Test public void signInScreenOpensJobs() throws Exception {
        // Signing out makes Main start on the sign-in screen rather than on the jobs screen.
        owner().signOut();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // The EditText that Screens.find returns for a null label is used as the name field.
        EditText name = Screens.find(main, EditText.class, null);
        android.view.ViewGroup card = (android.view.ViewGroup) name.getParent();
        // The password field is taken to be the second sibling after the name field in the same
        // card. Reordering the card's children or inserting a view between them breaks this
        // lookup.
        EditText password = (EditText) card.getChildAt(card.indexOfChild(name) + 2);
        name.setText("Olga");
        password.setText("owner-pass");
        Screens.find(main, Button.class, "Sign in").performClick();
        // Signing in replaces the activity, so the controller holding a different activity is the
        // sign that sign-in finished.
        await(() -> controller.get() != main);
        assertNotNull(controller.get().pilot);
        assertNotNull(Screens.find(controller.get(), TextView.class, "Add job"));
    }

    /**
     * Fills the only text field of the newest dialog and presses its positive button. It must come
     * right after the action that opens a name or note prompt, because it acts on whichever dialog
     * is latest.
     */
    private static AlertDialog saveName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.find(dialog.getWindow().getDecorView(), EditText.class, null).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Closing the job moves it to the owner's closed list, and picking it under Closed jobs
     * reopens it and empties that list again.
     */
    @Test public void addJobThenCloseAndReopenIt() throws Exception {
        owner();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Screens.find(main, TextView.class, "Add job").performClick();
        saveName("Tower");
        await(() -> main.job != null && "Tower".equals(main.job.name));
        Screens.find(main, Button.class, "Close job").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> main.job == null);
        // Tower is expected to be the only closed job, so it is read at index 0.
        assertEquals("Tower", main.pilot.book().closedJobs(main.pilot.book().currentPerson()).get(0).name);
        Screens.find(main, Button.class, "Closed jobs").performClick();
        // Selects the first closed job; the positive button that follows confirms reopening it.
        org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reopening counts as done once the sidebar shows a Tower row again, with its arrow
        // pointing either way.
        await(() -> jobRow(main, "Tower") != null);
        assertTrue(main.pilot.book().closedJobs(main.pilot.book().currentPerson()).isEmpty());
    }

    /** Answers the activity Main started last with a small PNG file, as a picker would. */
    private void pickImage(Main main) throws Exception {
        // A 40 by 30 PNG is encoded into the cache directory so the import has real image bytes to
        // decode.
        java.io.File image = new java.io.File(context.getCacheDir(), "Level 2.png");
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output);
        }
        // Answers with RESULT_OK whatever activity Main last started for a result. It must follow
        // the call that launched the picker, or there is no started intent to answer.
        org.robolectric.Shadows.shadowOf(main).receiveResult(
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(image)));
    }

    /** Opens Main on the owner's job and imports one image sheet through the picker. */
    private Main withSheet() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // pick() launches the picker whose result pickImage then supplies.
        main.pick();
        pickImage(main);
        // The import completes asynchronously, so the method waits until Main reports a sheet
        // before returning.
        await(main::hasSheet);
        return main;
    }

    /**
     * An imported image must reach the server as the job's first event, of type sheets, and leave
     * an empty status for the job.
     */
    @Test public void importedImageBecomesSheetAndSyncs() throws Exception {
        int job = owner().createJob("Tower");
        Main main = withSheet();
        // sync pushes the queued sheet; inbox(job) then reads the job's events back from the
        // server.
        main.pilot.sync();
        assertEquals("sheets", main.pilot.inbox(job).getJSONObject(0).getString("type"));
        assertEquals("", main.pilot.status(job));
    }

    @Test public void chosenPdfPageBecomesSheet() throws Exception {
        owner().createJob("Tower");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.pick();
        // A content URI whose encoded space is expected to come back as the display name supplied
        // by the cursor below.
        android.net.Uri pdf = android.net.Uri.parse("content://documents/Site%20plans.pdf");
        org.robolectric.shadows.ShadowContentResolver files = org.robolectric.Shadows.shadowOf(main.getContentResolver());
        // A minimal two-page PDF: page 1 is 612 by 792 and page 2 is 1224 by 792. The page that
        // gets imported can therefore be told apart by its aspect ratio.
        files.registerInputStream(pdf, new java.io.ByteArrayInputStream(("%PDF-1.4\n"
                + "1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >> endobj\n"
                + "2 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 612 792] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 1224 792] >> endobj\n%%EOF\n").getBytes()));
        // The cursor answers the display-name query with the file name; the sheet title is built
        // from it.
        files.setCursor(pdf, new org.robolectric.fakes.BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "Site plans.pdf"; }
            @Override public void close() {}
        });
        org.robolectric.Shadows.shadowOf(main).receiveResult(
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new android.content.Intent().setData(pdf));
        // The newest dialog is the page picker, whose grid adapter is filled in asynchronously,
        // hence the wait before counting pages.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.GridView pages = Screens.find(picker.getWindow().getDecorView(), android.widget.GridView.class, null);
        await(() -> pages.getAdapter() != null);
        assertEquals(2, pages.getAdapter().getCount());
        // Index 1 is the second page; clicking its cell selects it before the positive button
        // imports it.
        pages.getAdapter().getView(1, null, pages).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // importingPlan must also be false, so that the title and plan size are read only after
        // the import has finished.
        await(() -> main.hasSheet() && !main.importingPlan);
        // The title is the file name without its extension, then a bullet, then the one-based page
        // number.
        assertEquals("Site plans • Page 2", main.plans.active().title);
        // 1224 / 792 is about 1.545, while the first page would give 612 / 792, about 0.773. The
        // plan view must match the second page within 0.01.
        assertEquals(1224 / 792f, main.plan.getWidth() / (float) main.plan.getHeight(), 0.01f);
    }

    /**
     * Builds a MotionEvent with zero down and event times and zero meta state, then dispatches it
     * straight to the view at those view coordinates.
     */
    private static void touch(android.view.View view, int action, float x, float y) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Chooses Mark plan, Draw and Thick, then drags from the board center to 60 right and 40 down
     * in three events. Callers expect one mark with stroke size 60 that is listed as Highlight.
     */
    private static void drawThickStroke(Main main) {
        Screens.find(main, TextView.class, "Mark plan").performClick();
        Screens.find(main, TextView.class, "Draw").performClick();
        Screens.find(main, TextView.class, "Thick").performClick();
        // The center keeps the drag on the plan whatever size the board was laid out at.
        float x = main.board.getWidth() / 2f, y = main.board.getHeight() / 2f;
        touch(main.board, android.view.MotionEvent.ACTION_DOWN, x, y);
        touch(main.board, android.view.MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(main.board, android.view.MotionEvent.ACTION_UP, x + 60, y + 40);
    }

    @Test public void drawnStrokeKeepsChosenSizeAndUndoes() throws Exception {
        owner().createJob("Tower");
        Main main = withSheet();
        drawThickStroke(main);
        assertEquals(1, main.data.marks.size());
        assertEquals(60, main.data.marks.get(0).strokeSize);
        // A new mark is expected to leave job id 51 pending, the same id that
        // scheduledSyncJobSendsTheNewSheet passes to onStartJob.
        assertNotNull(context.getSystemService(android.app.job.JobScheduler.class).getPendingJob(51));
        Screens.find(main, TextView.class, "Undo").performClick();
        // Undo keeps the mark in the list and only flags it, so index 0 still points at the
        // stroke.
        assertTrue(main.data.marks.get(0).undone);
    }

    @Test public void photoPinIsSavedAndItsPhotoUploads() throws Exception {
        owner().createJob("Tower");
        Main main = withSheet();
        // The Photo kind makes the pin tap open a form with photo buttons.
        tapPin(main, "Photo");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Add photos starts a picker, which pickImage answers with the test PNG.
        Screens.find(form.getWindow().getDecorView(), Button.class, "Add photos").performClick();
        pickImage(main);
        // Waits for a dialog other than the first form that is showing and has a View photo 1
        // button, meaning the photo is attached.
        await(() -> ShadowDialog.getLatestDialog() != form && ShadowDialog.getLatestDialog().isShowing()
                && Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "View photo 1") != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Review.Mark pin = main.data.marks.get(0);
        assertEquals(Review.PinKind.PHOTO, pin.kind());
        // One photo on the pin, from the single picked image.
        assertEquals(1, pin.photos().size());
        main.pilot.sync();
        // After sync, the test expects syncPhotos to return false as the outcome of the photo
        // having uploaded.
        assertEquals(false, main.pilot.syncPhotos());
    }

    /** Olga's job with one sheet and Fred assigned as foreman; returns Main signed in as Fred. */
    private Main foremanOnSheet() throws Exception {
        // The owner registers first so that her company code can go into Fred's registration.
        String code = owner().company().getString("code");
        int fred = PilotClient.register(context, server.origin(), "Fred", JobBook.Role.FOREMAN, code,
                "foreman-pass").user;
        // Logging back in as Olga makes her the session for the job she creates and assigns.
        PilotClient olga = PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        int job = olga.createJob("Tower");
        // Assigns Fred as foreman of Tower, with an empty set passed as the third argument.
        olga.assign(job, JobBook.Role.FOREMAN, java.util.Collections.emptySet(), java.util.Collections.singleton(fred));
        // withSheet builds Main as Olga, imports a sheet and syncs it, so the sheet is on the
        // server before Fred syncs.
        withSheet().pilot.sync();
        // Fred's login and sync download the sheet; the Main built next opens on his session.
        PilotClient.login(context, server.origin(), "Fred", "foreman-pass").sync();
        Main foreman = Robolectric.buildActivity(Main.class).setup().get();
        await(foreman::hasSheet);
        return foreman;
    }

    @Test public void foremanStrokeIsReviewedByOwnerAfterACancelledReview() throws Exception {
        Main foreman = foremanOnSheet();
        drawThickStroke(foreman);
        foreman.pilot.sync();
        // Olga's client downloads Fred's stroke before her Main is built, so the new Main starts
        // with one change to review.
        PilotClient.login(context, server.origin(), "Olga", "owner-pass").sync();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(main::hasSheet);
        Screens.find(main, TextView.class, "Begin review (1)").performClick();
        // Cancelling the review leaves the change counted as unreviewed, as the next assertion
        // checks.
        Screens.find(main, TextView.class, "Cancel review").performClick();
        assertEquals("1 changes since my last review", main.info.getText().toString().split("\n")[0]);
        Screens.find(main, TextView.class, "Begin review (1)").performClick();
        // Once a review begins, the change counts as part of it, and nothing counts as having
        // arrived after it started.
        assertEquals("1 in this review   \u2022   0 arrived later", main.info.getText().toString().split("\n")[0]);
        Screens.find(main, TextView.class, "Review changes (1)").performClick();
        // The review list numbers entries from 1 and names the stroke Highlight.
        assertEquals("1. Highlight", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getItems()[0].toString());
        // Finishing asks for confirmation; once it is accepted, no review is active for the role
        // and the count resets to zero.
        Screens.find(main, TextView.class, "Finish review").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, main.reviews.active(main.role));
        assertEquals("0 changes since my last review", main.info.getText().toString().split("\n")[0]);
    }

    @Test public void workDateAndCompletionStampNewMarks() throws Exception {
        Main foreman = foremanOnSheet();
        Screens.find(foreman, TextView.class, "Work date").performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 11 becomes the twelfth month in the stored date
        // string.
        picker.updateDate(2026, 11, 20);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog use = (AlertDialog) ShadowDialog.getLatestDialog();
        // The follow-up dialog's only checkbox is ticked, so new marks are stamped as completed.
        Screens.find(use.getWindow().getDecorView(), android.widget.CheckBox.class, null).setChecked(true);
        use.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's result is applied on the main looper before drawing, so the new stroke
        // picks up both the date and completion.
        ShadowLooper.idleMainLooper();
        drawThickStroke(foreman);
        // The newest mark is last in the list; earlier marks may already exist on the shared
        // sheet.
        Review.Mark mark = foreman.data.marks.get(foreman.data.marks.size() - 1);
        assertEquals("2026-12-20", mark.workDate);
        assertTrue(mark.completed);
    }

    @Test public void renamedRemovedAndRestoredSheetChangesSync() throws Exception {
        int job = owner().createJob("Tower");
        Main main = withSheet();
        String id = main.plans.selected;
        // renameSheet opens a name prompt that saveName fills.
        main.renameSheet(id);
        saveName("A-101");
        assertEquals("A-101", main.plans.sheets.get(id).title);
        // The confirmation accepted next archives the sheet, as the later inbox and reopen checks
        // show.
        main.changeSheetArchive(id, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        main.pilot.sync();
        // The archive is expected as the job's third event on the server.
        assertEquals("sheet-archive", main.pilot.inbox(job).getJSONObject(2).getString("type"));
        // A freshly built Main reloads saved state, proving the new title and archived state
        // survive reopening.
        Main reopened = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> reopened.plans.archived.containsKey(id));
        assertEquals("A-101", reopened.plans.archived.get(id).title);
        Screens.find(reopened, Button.class, "Archived sheets").performClick();
        // Picks the only archived sheet; the positive button restores it.
        org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        reopened.pilot.sync();
        Main restored = Robolectric.buildActivity(Main.class).setup().get();
        // After the restore syncs and Main reopens, the sheet is back among the active sheets and
        // none remain archived.
        await(() -> restored.plans.sheets.containsKey(id) && restored.plans.archived.isEmpty());
    }

    /** Taps the board's center with the Pin tool, of the given kind unless null, to open the pin form. */
    private static void tapPin(Main main, String kind) {
        Screens.find(main, TextView.class, "Mark plan").performClick();
        Screens.find(main, TextView.class, "Pin").performClick();
        // A null kind leaves the currently selected pin kind in place.
        if (kind != null) Screens.find(main, TextView.class, kind).performClick();
        float x = main.board.getWidth() / 2f, y = main.board.getHeight() / 2f;
        // Down and up at one point make a tap, which opens the pin form, unlike the drag in
        // drawThickStroke.
        touch(main.board, android.view.MotionEvent.ACTION_DOWN, x, y);
        touch(main.board, android.view.MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Places a pin at the board center and saves the given note in the form that opens.
     */
    private static void addPin(Main main, String note) {
        tapPin(main, null);
        saveName(note);
    }

    @Test public void foremanPinAlertsOwnerAndItsNotificationOpensPin() throws Exception {
        Main foreman = foremanOnSheet();
        addPin(foreman, "Check rebar");
        foreman.pilot.sync();
        PilotClient.login(context, server.origin(), "Olga", "owner-pass").sync();
        android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
        java.util.List<android.app.Notification> posted = org.robolectric.Shadows.shadowOf(manager).getAllNotifications();
        // Olga's sync is expected to post exactly one notification, for Fred's pin.
        assertEquals(1, posted.size());
        // The notification's saved content intent becomes Main's starting intent, as tapping the
        // notification would.
        android.content.Intent tapped = org.robolectric.Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent();
        Main main = Robolectric.buildActivity(Main.class, tapped).setup().get();
        // Opening Main from the notification clears it, and the pin's dialog is then showing.
        await(() -> org.robolectric.Shadows.shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The pin text joins the work date, which is today here, and the note with a blank line
        // between them.
        assertNotNull(Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                "Work date " + java.time.LocalDate.now() + "\n\nCheck rebar"));
        // Main also switches to the pin's job.
        assertEquals("Tower", main.job.name);
    }

    @Test public void ownerNoteReachesForemanWhoReadsIt() throws Exception {
        foremanOnSheet();
        PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(main::hasSheet);
        // The button labelled with that character starts a note. Its first dialog is confirmed,
        // and then saveName writes the note text.
        Screens.find(main, TextView.class, "\u2709").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        saveName("Pour level 3");
        main.pilot.sync();
        PilotClient.login(context, server.origin(), "Fred", "foreman-pass").sync();
        Main foreman = Robolectric.buildActivity(Main.class).setup().get();
        await(foreman::hasSheet);
        // On Fred's device the same button carries an unread count of 1; after he opens the note,
        // the plain label returns.
        Screens.find(foreman, TextView.class, "\u2709 1").performClick();
        org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.find(foreman, TextView.class, "\u2709"));
        foreman.pilot.sync();
        org.json.JSONArray events = foreman.pilot.inbox(foreman.job.id);
        // Reading the note makes Fred's sync send a read event, expected as the job's last event.
        assertEquals("read", events.getJSONObject(events.length() - 1).getString("type"));
    }

    /** Opens Assign workers and returns its checkbox for the one listed worker. */
    private static android.widget.CheckBox workerRow(Main main, String tab) {
        Screens.find(main, Button.class, "Assign workers").performClick();
        android.view.View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Switches to the given tab, drains the looper so its list is built, and then looks up
        // Fred's checkbox by its text.
        Screens.find(picker, TextView.class, tab).performClick();
        ShadowLooper.idleMainLooper();
        return Screens.find(picker, android.widget.CheckBox.class, "Fred");
    }

    @Test public void starredWorkerIsAssignedAndStaysInMyCrew() throws Exception {
        String code = owner().company().getString("code");
        int fred = PilotClient.register(context, server.origin(), "Fred", JobBook.Role.FOREMAN, code,
                "foreman-pass").user;
        PilotClient.login(context, server.origin(), "Olga", "owner-pass").createJob("Tower");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> main.job != null);
        android.widget.CheckBox row = workerRow(main, "All workers");
        row.setChecked(true);
        // The star button is in the same row as Fred's checkbox; pressing it puts Fred in My crew.
        Screens.find((android.view.View) row.getParent(), Button.class, "\u2606").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The assignment is saved in the background, so the test waits until Fred shows among
        // Tower's foremen.
        await(() -> main.jobs.assignedForemen(main.job.id).contains(fred));
        // Reopening the picker on My crew shows Fred there and still checked.
        assertTrue(workerRow(main, "My crew").isChecked());
    }

    @Test public void scheduledSyncJobSendsTheNewSheet() throws Exception {
        int job = owner().createJob("Tower");
        Main main = withSheet();
        PilotSyncService service = Robolectric.setupService(PilotSyncService.class);
        // JobParameters is created with allocateInstance, so no constructor runs; its jobId field
        // is then set by reflection.
        java.lang.reflect.Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        android.app.job.JobParameters now = (android.app.job.JobParameters) ((sun.misc.Unsafe) unsafe.get(null))
                .allocateInstance(android.app.job.JobParameters.class);
        // 51 is the job id that drawnStrokeKeepsChosenSizeAndUndoes finds pending.
        org.robolectric.util.ReflectionHelpers.setField(now, "jobId", 51);
        // true means the work continues in the background; the shadow reports when jobFinished has
        // been called.
        assertTrue(service.onStartJob(now));
        await(() -> org.robolectric.Shadows.shadowOf(service).getIsJobFinished());
        // No reschedule request, and the sheet reached the server as the job's first event.
        assertEquals(false, org.robolectric.Shadows.shadowOf(service).getIsRescheduleNeeded());
        assertEquals("sheets", main.pilot.inbox(job).getJSONObject(0).getString("type"));
    }

    /** The sidebar row for a job, whichever way its arrow points. */
    private static Button jobRow(Main main, String name) {
        Button row = Screens.find(main, Button.class, "\u25b8  " + name);
        // The sidebar row text is an arrow, two spaces and the name; the collapsed arrow is tried
        // first, then the expanded one.
        return row != null ? row : Screens.find(main, Button.class, "\u25be  " + name);
    }

    @Test public void draggedJobRowKeepsItsNewPlace() throws Exception {
        PilotClient olga = owner();
        olga.createJob("Tower");
        olga.createJob("Depot");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> main.job != null);
        Button tower = jobRow(main, "Tower"), depot = jobRow(main, "Depot");
        android.view.ViewGroup rows = (android.view.ViewGroup) tower.getParent();
        // New jobs start in creation order, with Tower above Depot.
        assertTrue(rows.indexOfChild(tower) < rows.indexOfChild(depot));
        // Reads main.jobs' private drag state by reflection and picks the entry whose view is the
        // Depot row, which becomes the drag's local state.
        Object drag = org.robolectric.util.ReflectionHelpers.getField(main.jobs, "drag");
        Object dragged = null;
        for (Object row : (java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(drag, "rows"))
            if (org.robolectric.util.ReflectionHelpers.getField(row, "view") == depot) dragged = row;
        // The row list sits two levels inside a ScrollView, which is what receives the drag
        // events.
        android.widget.ScrollView scroll = (android.widget.ScrollView) rows.getParent().getParent();
        // The drop y is Tower's top relative to the scroll view plus 1, so Depot is dropped onto
        // Tower's place.
        int[] at = new int[2], top = new int[2];
        tower.getLocationOnScreen(at);
        scroll.getLocationOnScreen(top);
        // Started, drop and ended are sent in that order, as during a real drag.
        for (int action : new int[] {android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DROP,
                android.view.DragEvent.ACTION_DRAG_ENDED})
            scroll.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action)
                    .setX(1).setY(at[1] - top[1] + 1).setLocalState(dragged).build());
        ShadowLooper.idleMainLooper();
        // A reopened Main shows Depot above Tower, so the order was saved and not only drawn.
        Main reopened = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> reopened.job != null);
        tower = jobRow(reopened, "Tower");
        rows = (android.view.ViewGroup) tower.getParent();
        assertTrue(rows.indexOfChild(jobRow(reopened, "Depot")) < rows.indexOfChild(tower));
    }

    @Test public void foremanStrokeBadgesTheOwnersOtherJob() throws Exception {
        Main foreman = foremanOnSheet();
        drawThickStroke(foreman);
        foreman.pilot.sync();
        PilotClient olga = PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        // Olga creates a second job after Fred's stroke has synced.
        olga.createJob("Depot");
        olga.sync();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> main.job != null);
        // Main opens on Depot, and Tower's collapsed row reports new activity through its content
        // description, so the badge is visible for a job that is not open.
        await(() -> "Depot".equals(main.job.name)
                && "Tower, collapsed, new activity".contentEquals(jobRow(main, "Tower").getContentDescription()));
    }

    @Test public void strokeIsListedInDateViewAndJobReview() throws Exception {
        owner().createJob("Tower");
        Main main = withSheet();
        drawThickStroke(main);
        Screens.find(main, TextView.class, "Pan").performClick();
        Screens.find(main, TextView.class, "Date view").performClick();
        java.time.LocalDate today = java.time.LocalDate.now();
        // Picks today's day-of-month button in the calendar dialog.
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                Integer.toString(today.getDayOfMonth())).performClick();
        // In date view, the first line of info is the chosen date in ISO form.
        assertEquals(today.toString(), main.info.getText().toString().split("\n")[0]);
        Screens.find(main, TextView.class, "Dated entries").performClick();
        // The dated entries list names today's stroke Highlight.
        assertEquals("Highlight", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getItems()[0].toString());
        Screens.find(main, TextView.class, "Back to review").performClick();
        Screens.find(main, Button.class, "Job review").performClick();
        org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // Job review lists each entry as its sheet title, a newline and the entry name.
        assertEquals(main.plans.active().title + "\nHighlight", org.robolectric.Shadows.shadowOf(
                (AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0].toString());
    }

    @Test public void conflictingRenameLoadsServerAndKeepsDeviceCopy() throws Exception {
        String code = owner().company().getString("code");
        // Sam is registered as a super and then assigned to Tower so that he can rename its sheet.
        int sam = PilotClient.register(context, server.origin(), "Sam", JobBook.Role.SUPER, code, "super-pass").user;
        PilotClient olga = PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        int job = olga.createJob("Tower");
        olga.assign(job, JobBook.Role.SUPER, java.util.Collections.emptySet(), java.util.Collections.singleton(sam));
        Main first = withSheet();
        first.pilot.sync();
        String id = first.plans.selected;
        // Sam downloads Olga's sheet before his Main opens.
        PilotClient.login(context, server.origin(), "Sam", "super-pass").sync();
        Main other = Robolectric.buildActivity(Main.class).setup().get();
        await(other::hasSheet);
        other.renameSheet(id);
        saveName("B-201");
        // Sam's rename to B-201 reaches the server first.
        other.pilot.sync();
        PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        Main mine = Robolectric.buildActivity(Main.class).setup().get();
        await(mine::hasSheet);
        // Olga's device still holds the old title, so renaming to C-301 and syncing produces the
        // conflict.
        mine.renameSheet(id);
        saveName("C-301");
        mine.pilot.sync();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(main::hasSheet);
        // The conflict is resolved from the Account dialog, and then confirmed.
        Screens.find(main, TextView.class, "Account").performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                "Resolve sync conflict").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resolving loads the server title B-201 and finishes, after which a second dialog is
        // confirmed.
        await(() -> "B-201".equals(main.plans.sheets.get(id).title) && !main.resolvingSync);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing the first entry opens the device's copy, showing C-301 in viewing-copy mode.
        org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(main.viewingCopy);
        assertEquals("C-301", main.plans.sheets.get(id).title);
    }

    /** The text field with the given hint under a view. */
    private static EditText hinted(android.view.View view, String hint) {
        // Depth-first search of the view tree that returns the first EditText whose hint equals
        // the text, or null if none does.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = hinted(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void createdAccountShowsItsSignInNameAndSignsOut() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main start = controller.get();
        // The server address field is filled first, so account creation goes to this test's
        // server.
        hinted(start.getWindow().getDecorView(), "Server address").setText(server.origin());
        Screens.find(start, Button.class, "Create an account").performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        android.view.View fields = form.getWindow().getDecorView();
        android.widget.Spinner position = Screens.find(fields, android.widget.Spinner.class, null);
        hinted(fields, "Your name").setText("Walt");
        // Position index 3 with an empty company code is refused, with an error on the company
        // code field.
        position.setSelection(3);
        hinted(fields, "Password").setText("worker-pass");
        hinted(fields, "Confirm password").setText("worker-pass");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter your company code", hinted(fields, "Company code").getError().toString());
        // Index 1 is then accepted with the code still empty.
        position.setSelection(1);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> controller.get() != start);
        Main main = controller.get();
        // The sign-in name is made during setup and read back from the client.
        String name = main.pilot.accountSetupName();
        AlertDialog created = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button copies the sign-in name to the clipboard.
        created.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(name, context.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        created.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the created-account dialog clears the saved setup name.
        assertEquals("", PilotClient.restore(context).accountSetupName());
        Screens.find(main, TextView.class, "Account").performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Sign out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Signing out replaces the activity with one that has no client.
        await(() -> controller.get() != main);
        assertEquals(null, controller.get().pilot);
        // The generated name and the chosen password still sign in.
        assertNotNull(PilotClient.login(context, server.origin(), name, "worker-pass"));
    }

    @Test public void companyCodeIsSharedAsAnInvite() throws Exception {
        String code = owner().company().getString("code");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Screens.find(main, TextView.class, "Account").performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Company code").performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Share").performClick();
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        // Share starts a chooser that wraps the send intent in EXTRA_INTENT; its text ends with
        // the invite wording and the code.
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT).endsWith("company code to join.\n\n" + code));
    }

    /** Opens Pins on the given tab and returns its list. */
    private static android.widget.ListView pinList(Main main, String tab) {
        Screens.find(main, TextView.class, "Pins").performClick();
        android.view.View pins = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.find(pins, TextView.class, tab).performClick();
        // The Pins dialog's only list shows the chosen tab.
        return Screens.find(pins, android.widget.ListView.class, null);
    }

    @Test public void pinFromListIsEditedThenRemovedToClosedPins() throws Exception {
        owner().createJob("Tower");
        Main main = withSheet();
        addPin(main, "Check rebar");
        Screens.find(main, TextView.class, "Mark plan").performClick();
        // Clicking row 0 opens that pin's dialog. Its neutral button edits the note, and its
        // negative button removes the pin.
        pinList(main, "Open pins").performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        saveName("Check rebar ties");
        ShadowLooper.idleMainLooper();
        Review.Mark pin = main.data.marks.get(0);
        // noteAt with the current sequence gives the note as of now, which is the edited text.
        assertEquals("Check rebar ties", pin.noteAt(main.data.sequence));
        pinList(main, "Open pins").performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Removing asks for a closing note, which then shows in the Closed pins row.
        saveName("Fixed");
        assertTrue(pin.removed != 0);
        assertEquals(0, pinList(main, "Open pins").getAdapter().getCount());
        assertTrue(pinList(main, "Closed pins").getAdapter().getItem(0).toString().contains(" \u2022 Fixed\n"));
    }

    @Test public void lineKeepsItsEndsAndIsErased() throws Exception {
        owner().createJob("Tower");
        Main main = withSheet();
        Screens.find(main, TextView.class, "Mark plan").performClick();
        Screens.find(main, TextView.class, "Line").performClick();
        float x = main.board.getWidth() / 2f, y = main.board.getHeight() / 2f;
        touch(main.board, android.view.MotionEvent.ACTION_DOWN, x, y);
        touch(main.board, android.view.MotionEvent.ACTION_MOVE, x + 10, y + 50);
        // A line keeps only its start and end, four coordinates, even though a middle point was
        // sent.
        touch(main.board, android.view.MotionEvent.ACTION_UP, x + 60, y + 40);
        Review.Mark line = main.data.marks.get(0);
        assertEquals(4, line.xy.length);
        Screens.find(main, TextView.class, "Erase").performClick();
        // The point 30 right and 20 down lies on the segment from the center to 60 right and 40
        // down, so the erase tap hits the line and asks for confirmation.
        touch(main.board, android.view.MotionEvent.ACTION_DOWN, x + 30, y + 20);
        touch(main.board, android.view.MotionEvent.ACTION_UP, x + 30, y + 20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(line.removed != 0);
    }

    @Test public void assignedSuperGroupsTheOwnersJobsAndCollapses() throws Exception {
        String code = owner().company().getString("code");
        PilotClient.register(context, server.origin(), "Sam", JobBook.Role.SUPER, code, "super-pass");
        PilotClient.login(context, server.origin(), "Olga", "owner-pass").createJob("Tower");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> main.job != null);
        Screens.find(main, Button.class, "Assign supers").performClick();
        // Picks Sam, the only super listed, for Tower.
        org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tower is then grouped under an expanded Sam (1) header. Clicking the header collapses it
        // and hides Tower's row.
        await(() -> Screens.find(main, Button.class, "\u25be Sam (1)") != null);
        Screens.find(main, Button.class, "\u25be Sam (1)").performClick();
        assertNotNull(Screens.find(main, Button.class, "\u25b8 Sam (1)"));
        assertEquals(null, jobRow(main, "Tower"));
    }

    @Test public void cameraPhotoIsWrittenThroughTheProviderAndKept() throws Exception {
        owner().createJob("Tower");
        Main main = withSheet();
        tapPin(main, "Photo");
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Take photo").performClick();
        android.content.Intent camera = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // Main passes the camera an output URI in EXTRA_OUTPUT. The test writes a JPEG there
        // through the content resolver, as a camera app would.
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream photo = context.getContentResolver().openOutputStream(output)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, photo);
        }
        // The result carries no data intent, because the photo is already at the output URI.
        org.robolectric.Shadows.shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pin keeps the photo under the URI's last path segment.
        assertEquals(java.util.List.of(output.getLastPathSegment()), main.data.marks.get(0).photos());
    }

    @Test public void signInCodeOpensJobsWithoutAName() throws Exception {
        PilotClient olga = PilotClient.register(context, server.origin(), "Olga", JobBook.Role.OWNER, "", "owner-pass");
        // The setup code is read before finishing setup and later entered as the password.
        String code = olga.accountSetupCode();
        olga.finishAccountSetup();
        olga.signOut();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main start = controller.get();
        EditText password = hinted(start.getWindow().getDecorView(), "Password");
        password.setText("owner-pass");
        Screens.find(start, Button.class, "Sign in").performClick();
        // A password without a sign-in name is refused with an error on the name field.
        assertEquals("Enter your sign-in name", hinted(start.getWindow().getDecorView(), "Sign-in name").getError().toString());
        // The setup code in the password field signs in with the name still blank, and opens
        // Olga's session.
        password.setText(code);
        Screens.find(start, Button.class, "Sign in").performClick();
        await(() -> controller.get() != start);
        assertEquals(olga.user, controller.get().pilot.user);
    }

    /**
     * Walks Account, then Settings, then Alerts in one dialog.
     */
    private static void openAlertSettings(Main main) {
        Screens.find(main, TextView.class, "Account").performClick();
        android.view.View account = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.find(account, TextView.class, "Settings").performClick();
        Screens.find(account, Button.class, "Alerts").performClick();
    }

    @Test public void alertsAskForPermissionOnceThenOpenSettings() throws Exception {
        owner();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        openAlertSettings(main);
        // On the first visit, Alerts requests the POST_NOTIFICATIONS permission.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // On the second visit, Alerts opens the system settings for the field_pins channel.
        openAlertSettings(main);
        android.content.Intent settings = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("field_pins", settings.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
    }

    @Test public void panDragMovesThePlanAndDrawsNothing() throws Exception {
        owner().createJob("Tower");
        Main main = withSheet();
        // With no tool chosen, a 100 px horizontal drag moves panX by exactly 100 and adds no
        // mark.
        float x = main.board.getWidth() / 2f, y = main.board.getHeight() / 2f, before = main.board.panX;
        touch(main.board, android.view.MotionEvent.ACTION_DOWN, x, y);
        touch(main.board, android.view.MotionEvent.ACTION_MOVE, x + 100, y);
        touch(main.board, android.view.MotionEvent.ACTION_UP, x + 100, y);
        assertEquals(before + 100, main.board.panX, 0.01f);
        assertTrue(main.data.marks.isEmpty());
    }

    @Test public void freshnessLineTellsOfflineCheckedAndWaitingChanges() throws Exception {
        owner().createJob("Tower");
        withSheet().pilot.sync();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(main::hasSheet);
        // The network reports no connection at first, so the label shows the offline state with
        // the last check time.
        assertTrue(main.freshnessLabel.getText().toString().startsWith("Offline \u00b7 last checked at "));
        android.net.ConnectivityManager network = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        // Reporting an internet-capable active network and calling update() switches the label to
        // no new changes.
        org.robolectric.Shadows.shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        org.robolectric.Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        main.update();
        assertTrue(main.freshnessLabel.getText().toString().startsWith("No new changes as of "));
        drawThickStroke(main);
        // A new stroke that has not synced moves the label to changes waiting.
        assertTrue(main.freshnessLabel.getText().toString().startsWith("Changes waiting to sync \u00b7 last checked at "));
    }

    @Test public void syncNowMergesArrivedChangesIntoTheOpenSheet() throws Exception {
        Main foreman = foremanOnSheet();
        drawThickStroke(foreman);
        foreman.pilot.sync();
        PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(main::hasSheet);
        // When Main opens, Olga's client has not downloaded Fred's stroke, so nothing counts.
        assertEquals("0 changes since my last review", main.info.getText().toString().split("\n")[0]);
        main.pilot.sync();
        Screens.find(main, TextView.class, "Sync now").performClick();
        // After Sync now, the open sheet shows the arrived stroke as one change to review.
        assertNotNull(Screens.find(main, TextView.class, "Begin review (1)"));
    }
    @Test public void superSharesAJobWithAnotherSuper() throws Exception {
        String code = owner().company().getString("code");
        // Sue registers first; Sam registers last and creates Depot, so Main opens on Sam's
        // session.
        int sue = PilotClient.register(context, server.origin(), "Sue", JobBook.Role.SUPER, code, "super-pass").user;
        PilotClient.register(context, server.origin(), "Sam", JobBook.Role.SUPER, code, "super-pass").createJob("Depot");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> main.job != null);
        Screens.find(main, Button.class, "Share with supers").performClick();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only one other super, Sue, is offered for sharing.
        assertEquals(1, share.getListView().getAdapter().getCount());
        org.robolectric.Shadows.shadowOf(share).clickOnItem(0);
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int job = main.job.id;
        // job(job) may throw until the share lands in the book; that counts as not yet.
        await(() -> {
            try { return main.pilot.book().job(job).supers.contains(sue); } catch (Exception notYet) { return false; }
        });
        JobBook seen = PilotClient.login(context, server.origin(), "Sue", "super-pass").book();
        // Sue's book lists Depot as her first active job.
        assertEquals("Depot", seen.activeJobs(seen.currentPerson()).get(0).name);
    }
}
