/*
 * Drives the creation of a review pin on the current sheet. start or restore builds a Draft, edit
 * shows a form dialog, launch hands off to the camera or a document picker, and receive and
 * copySelected fold those results back into the draft. save then passes a Review.Mark to
 * main.addPin. The draft survives Activity recreation through saveState and restore, and
 * draft.request records which external activity is outstanding so its result is accepted once.
 * Each step rechecks that job, sheet, person and markup permission still match, discarding the
 * draft and its photo files otherwise; show and its helpers display an existing mark's note
 * history and photos.
 */
package local.fieldreview.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

/** Owns a pin's capture workflow across Activity recreation. */
final class PinEditor {
    /**
     * Request codes passed to startActivityForResult; receive compares its request argument with
     * draft.request, which holds one of these while an activity is outstanding and 0 otherwise.
     */
    static final int TAKE_PHOTO = 2, PICK_PHOTOS = 3;
    private final Main main;
    /**
     * The pin in progress; null whenever no pin is being created, which hasDraft reports and which
     * makes receive ignore any result.
     */
    private Draft draft;
    /**
     * The note field of the current form; null for photo pins and after closeEditor, so readText
     * then leaves draft.note untouched.
     */
    private EditText input;
    /**
     * The open form dialog; edit always builds a new one, so callers close the old one first
     * through closeEditor.
     */
    private AlertDialog editor;

    PinEditor(Main main) {
        this.main = main;
    }

    /**
     * Snapshots the job, sheet file and person id that onOriginalSheet later compares against;
     * held is true only when main.role is 0 and main.hold is set.
     */
    void start(Review.PinKind kind, float[] point) {
        draft = new Draft();
        draft.kind = kind;
        draft.point = point;
        draft.job = main.jobId();
        draft.sheet = main.file;
        draft.held = main.role == 0 && main.hold;
        draft.person = main.jobs.person().id;
        edit();
    }

    /**
     * readText runs first so note text typed but not yet saved is carried over; only Draft fields
     * go into the bundle, and the dialog is rebuilt later by restore or receive.
     */
    void saveState(Bundle state) {
        if (draft == null) return;
        readText();
        Bundle saved = new Bundle();
        saved.putString("kind", draft.kind.name());
        saved.putFloatArray("point", draft.point);
        saved.putString("job", draft.job);
        saved.putString("sheet", draft.sheet);
        saved.putString("note", draft.note);
        saved.putStringArrayList("photos", draft.photos);
        saved.putString("camera", draft.cameraFile);
        saved.putInt("request", draft.request);
        saved.putInt("person", draft.person);
        saved.putBoolean("held", draft.held);
        state.putBundle("pinDraft", saved);
    }

    /**
     * Rebuilds the draft from the nested "pinDraft" bundle; null state or a bundle without that
     * key leaves the editor idle.
     */
    void restore(Bundle state) {
        Bundle saved = state == null ? null : state.getBundle("pinDraft");
        if (saved == null) return;
        draft = new Draft();
        draft.kind = Review.PinKind.valueOf(saved.getString("kind"));
        draft.point = saved.getFloatArray("point");
        draft.job = saved.getString("job");
        draft.sheet = saved.getString("sheet");
        draft.note = saved.getString("note");
        draft.photos = saved.getStringArrayList("photos");
        draft.cameraFile = saved.getString("camera");
        draft.request = saved.getInt("request");
        draft.person = saved.getInt("person");
        draft.held = saved.getBoolean("held");
        if (!onOriginalSheet()) {
            discard(); // A changed context cannot safely accept this pin or any attached photo.
            return;
        }
        // For role 0 the restored held flag is pushed back onto main.hold so the hold setting
        // matches the draft again.
        if (main.role == 0) main.hold = draft.held;
        // A request of 0 means no camera or picker is pending, so the form is reopened
        // immediately.
        if (draft.request == 0) edit();
        // Otherwise the activity-result callback restores the form once the camera or picker reports.
    }

    /**
     * True only if job id, sheet file and person id all equal the values captured in start and
     * main.canMarkup() holds; callers discard the draft on any mismatch.
     */
    private boolean onOriginalSheet() {
        return draft.job.equals(main.jobId())
                && draft.sheet.equals(main.file)
                && draft.person == main.jobs.person().id
                && main.canMarkup();
    }

    boolean hasDraft() { return draft != null; }

    /**
     * Builds a fresh dialog from draft state, so it also serves as the refresh after a photo is
     * added or removed. Photo pins get no note field, which leaves input null.
     */
    private void edit() {
        LinearLayout box = column();
        if (draft.kind != Review.PinKind.PHOTO) {
            input = new EditText(main);
            input.setHint("What changed here?");
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setText(draft.note);
            box.addView(input);
        }
        LinearLayout photos = new LinearLayout(main);
        photos.addView(button("Take photo", () -> launch(TAKE_PHOTO)), weight());
        photos.addView(button("Add photos", () -> launch(PICK_PHOTOS)), weight());
        box.addView(photos);
        // Each row captures the photo name and its 1-based number; the third entry, for example,
        // becomes "View photo 3" with a Remove button described as "Remove photo 3".
        for (int i = 0; i < draft.photos.size(); i++) {
            String name = draft.photos.get(i);
            int n = i + 1;
            LinearLayout row = new LinearLayout(main);
            row.addView(button("View photo " + n, () -> preview(name, "Photo " + n)), weight());
            Button remove = button("Remove", () -> {
                // Removal keeps the typed note, drops the name from the list and the file from
                // disk, then rebuilds the dialog because rows are not updated in place.
                readText();
                draft.photos.remove(name);
                delete(name);
                closeEditor();
                edit();
            });
            remove.setContentDescription("Remove photo " + n);
            row.addView(remove);
            box.addView(row);
        }
        // The positive button gets a null listener here and its real listener after show, because
        // a listener set through the builder always dismisses the dialog; attaching it later lets
        // save keep the form open on validation errors.
        editor = new AlertDialog.Builder(main)
                .setTitle("Add " + label(draft.kind).toLowerCase(Locale.ROOT))
                .setView(scroll(box))
                .setNegativeButton("Cancel", (d, w) -> discard())
                .setPositiveButton("Save", null).create();
        // Back press or an outside touch counts as cancel and throws away the draft along with its
        // photo files.
        editor.setOnCancelListener(d -> discard());
        editor.show();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save());
    }

    /**
     * Checks run in order: context still matches, a note exists for non-photo kinds, at least one
     * photo exists for photo pins. A blank note becomes null in the mark.
     */
    private void save() {
        readText();
        if (!onOriginalSheet()) {
            discard();
            main.say("The sheet changed. Open a new pin on the current sheet.");
            return;
        }
        String note = draft.note.trim();
        if (draft.kind != Review.PinKind.PHOTO && note.isEmpty()) {
            input.setError("Enter a note");
            return;
        }
        if (draft.kind == Review.PinKind.PHOTO && draft.photos.isEmpty()) {
            main.say("Take or add a photo first.");
            return;
        }
        Review.Mark mark = new Review.Mark(draft.point, note.isEmpty() ? null : note, draft.kind,
                draft.photos);
        if (!main.addPin(mark, draft.held)) return; // Keep the draft so the user does not lose work.
        // Clearing the draft first means any later discard finds nothing and leaves the now-saved
        // photo files in place.
        draft = null;
        closeEditor();
    }

    private void readText() {
        if (input != null) draft.note = input.getText().toString();
    }

    /**
     * Tolerates being called when no dialog is open, and always clears input so readText stops
     * reading a closed form.
     */
    private void closeEditor() {
        if (editor != null) editor.dismiss();
        editor = null;
        input = null;
    }

    /**
     * Removes every file the draft owns: attached photos in the asset directory and any pending
     * camera file, whose URI grant is revoked before it is deleted from both the files directory
     * and the asset directory. Closing comes before the null check so a leftover dialog always
     * goes away.
     */
    private void discard() {
        closeEditor();
        if (draft == null) return;
        deleteAll(draft.photos);
        releaseCamera(draft.cameraFile);
        if (draft.cameraFile != null) new File(main.getFilesDir(), draft.cameraFile).delete();
        delete(draft.cameraFile);
        draft = null;
    }

    /**
     * Leaves the app only if the context still matches and main.persist() returns true. The camera
     * gets an empty file under getFilesDir exposed through PhotoProvider with read and write
     * grants; the picker uses ACTION_OPEN_DOCUMENT allowing several images.
     */
    private void launch(int request) {
        readText();
        if (!onOriginalSheet() || !main.persist()) return;
        try {
            Intent intent;
            if (request == TAKE_PHOTO) {
                draft.cameraFile = PhotoProvider.newName();
                // createNewFile returns false when the name already exists, and that is handled
                // like an I/O failure.
                if (!new File(main.getFilesDir(), draft.cameraFile).createNewFile()) throw new IOException();
                Uri uri = PhotoProvider.uri(main.getPackageName(), draft.cameraFile);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The ClipData carries the same URI so the grant flags apply to it as well as to
                // the extra.
                intent.setClipData(ClipData.newRawUri("Field photo", uri));
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // request is recorded before the form closes so that saveState, if the Activity is
            // recreated while the camera is open, stores which result to expect.
            draft.request = request;
            main.startActivityForResult(intent, request);
            closeEditor();
        } catch (ActivityNotFoundException | SecurityException | IOException e) {
            // On failure the pending request and camera file are rolled back while the draft
            // itself is kept.
            draft.request = 0;
            releaseCamera(draft.cameraFile);
            if (draft.cameraFile != null) new File(main.getFilesDir(), draft.cameraFile).delete();
            delete(draft.cameraFile);
            draft.cameraFile = null;
            main.say(request == TAKE_PHOTO ? "Could not open the camera." : "Could not open the photo picker.");
        }
    }

    /**
     * Results are dropped without a draft or when the code differs from draft.request. request is
     * reset before anything else so a repeated delivery with the same code is not taken twice.
     */
    void receive(int request, int result, Intent data) {
        if (draft == null || draft.request != request) return;
        draft.request = 0;
        if (!onOriginalSheet()) {
            discard();
            main.say("The sheet changed before the photo was added.");
            return;
        }
        if (request == TAKE_PHOTO) {
            String name = draft.cameraFile;
            draft.cameraFile = null;
            releaseCamera(name);
            File written = name == null ? null : new File(main.getFilesDir(), name);
            // A camera photo is kept only on RESULT_OK with a file that decodes as an image, and,
            // when main.pilot is set, only if it moves into the asset directory. Otherwise the
            // file is removed from both places, and the user is told only when the camera reported
            // success.
            if (result == Activity.RESULT_OK && written != null && isImage(written)
                    && (main.pilot == null || written.renameTo(file(name)))) {
                draft.photos.add(name);
            } else {
                if (written != null) written.delete();
                delete(name);
                if (result == Activity.RESULT_OK) main.say("The camera did not return a photo.");
            }
        } else if (result == Activity.RESULT_OK && data != null) {
            copySelected(data);
            return;
        }
        edit();
    }

    /**
     * Gathers the single data URI and every ClipData URI into an insertion-ordered set, so a URI
     * reported both ways is copied once and photos keep the picker's order.
     */
    private void copySelected(Intent data) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (data.getData() != null) uris.add(data.getData());
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri != null) uris.add(uri);
        }
        if (uris.isEmpty()) {
            edit();
            return;
        }
        // The draft reference is captured so the UI-thread callback can tell whether this same
        // draft is still active once copying ends.
        Draft expected = draft;
        AlertDialog wait = new AlertDialog.Builder(main)
                .setMessage("Adding photos…").setCancelable(false).show();
        // Copying runs off the UI thread behind a progress dialog that cannot be cancelled.
        new Thread(() -> {
            ArrayList<String> added = new ArrayList<>();
            for (Uri uri : uris) {
                String name = copyOne(uri);
                if (name != null) added.add(name);
            }
            main.runOnUiThread(() -> {
                // If the Activity is finishing or destroyed, the copied files are deleted and the
                // form is not reopened.
                if (main.isFinishing() || main.isDestroyed()) { deleteAll(added); return; }
                wait.dismiss();
                // If another draft replaced this one, only the new copies are deleted; if the same
                // draft lost its context, the whole draft is discarded as well.
                if (expected != draft || !onOriginalSheet()) {
                    deleteAll(added);
                    if (expected == draft) discard();
                    main.say("The sheet changed before the photos were added.");
                    return;
                }
                draft.photos.addAll(added);
                // Partial success is detected by count: three selected URIs with two successful
                // copies attach two photos and show the warning.
                if (added.size() != uris.size()) main.say("Some selected photos could not be opened.");
                edit();
            });
        }).start();
    }

    /**
     * Copies one picked URI into a randomly named file in the asset directory and returns the name
     * only if the result decodes as an image; a null stream, an exception or a non-image deletes
     * the file and returns null.
     */
    private String copyOne(Uri uri) {
        String name = "imported-photo-" + UUID.randomUUID() + ".img";
        File target = file(name);
        try (InputStream input = main.getContentResolver().openInputStream(uri)) {
            if (input != null) {
                Files.copy(input, target.toPath());
                if (isImage(target)) return name;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        delete(name);
        return null;
    }

    /**
     * Shows an existing mark in an ordinary dialog, without the bottom-sheet mode.
     */
    void show(Review.Mark mark, int version, boolean removed) {
        show(mark, version, removed, null);
    }

    /** @param onClose run when the dialog is dismissed; null shows an ordinary dialog */
    void show(Review.Mark mark, int version, boolean removed, Runnable onClose) {
        // Note and edit list are read as of the given version; a null base means no note at that
        // version, which also hides the Edit button.
        String base = mark.noteAt(version);
        List<Review.NoteEdit> edits = mark.editsThrough(version);
        String title = label(mark.kind());
        AlertDialog.Builder box = new AlertDialog.Builder(main);
        // Removed marks are titled "Closed" in the bottom-sheet mode, where onClose is set, and
        // "Removed" otherwise.
        if (removed) title = (onClose != null ? "Closed " : "Removed ")
                + title.toLowerCase(Locale.ROOT);
        List<String> photos = mark.photos();
        boolean editable = !removed && main.canChangePin(mark);
        // A read-only single-photo pin whose file exists, is non-empty and has no pending status
        // opens straight into the image preview instead of a details dialog.
        if (mark.kind() == Review.PinKind.PHOTO && photos.size() == 1 && !editable && !removed
                && onClose == null && file(photos.get(0)).length() > 0
                && photoStatus(photos.get(0), true).isEmpty()) {
            preview(photos.get(0), photoTitle(mark, photos.get(0), title));
            return;
        }
        box.setTitle(title).setPositiveButton("Close", null);
        if (editable) {
            box.setNegativeButton("Remove", (d, w) -> remove(mark));
            if (base != null) box.setNeutralButton("Edit", (d, w) -> editNote(mark, base));
        }
        // The work date heads the body only when there are no edits, because with edits it moves
        // onto the "Original" row instead.
        String current = (edits.isEmpty() && !mark.dated().isEmpty()
                ? "Work date " + mark.dated() + "\n\n" : "")
                + (base == null ? "" : base);
        // For removed marks the reason comes first, with "No reason recorded." standing in for
        // null, and any note text follows under its own heading.
        if (removed) current = "Removal reason\n"
                + (mark.removalReason == null ? "No reason recorded." : mark.removalReason)
                + (current.isEmpty() ? "" : "\n\nNote\n" + current);
        // With no photos, no edits and no onClose, the body text goes straight into a plain
        // message dialog.
        if (photos.isEmpty() && edits.isEmpty() && onClose == null) {
            box.setMessage(current).show();
            return;
        }
        LinearLayout rows = column();
        // Rows then read: original-note button, heading dated by the newest edit, current text,
        // older revisions newest first. With edits [a, b, c] the heading uses c's date and buttons
        // follow for b, then a.
        if (!edits.isEmpty()) {
            addNoteVersion(rows, mark.dated().isEmpty() ? "Original note" : "Original • " + mark.dated(),
                    mark.note);
            TextView heading = new TextView(main);
            heading.setText(editDate(edits.get(edits.size() - 1)));
            heading.setPadding(0, main.dp(6), 0, main.dp(6));
            rows.addView(heading);
        }
        if (!current.isEmpty()) {
            TextView body = new TextView(main);
            body.setTextSize(16);
            body.setText(current);
            body.setTextIsSelectable(true);
            rows.addView(body);
        }
        for (int i = edits.size() - 2; i >= 0; i--) {
            Review.NoteEdit revision = edits.get(i);
            addNoteVersion(rows, editDate(revision), revision.text);
        }
        for (int i = 0; i < photos.size(); i++) {
            String name = photos.get(i);
            int number = i + 1;
            addPhotoRow(rows, mark, name, number);
        }
        if (onClose == null) {
            box.setView(scroll(rows)).show();
            return;
        }
        // In bottom-sheet mode the list is capped at a quarter of the screen height: an
        // unspecified height spec gets the quarter, otherwise the smaller of the quarter and the
        // offered size, so a 2400 px tall screen allows at most 600 px.
        ScrollView scroll = new ScrollView(main) {
            @Override protected void onMeasure(int width, int height) {
                int quarter = main.getResources().getDisplayMetrics().heightPixels / 4;
                int limit = MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED
                        ? quarter : Math.min(quarter, MeasureSpec.getSize(height));
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(rows);
        AlertDialog dialog = box.setView(scroll).create();
        // onClose runs on every dismissal, whether from Close, back or an outside touch.
        dialog.setOnDismissListener(d -> onClose.run());
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The dialog sits at the bottom without dimming, so the sheet behind stays visible.
            window.setGravity(Gravity.BOTTOM);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Defers to the pilot client when both it and main.job exist; otherwise an empty string means
     * present and "Photo unavailable" means missing.
     */
    private String photoStatus(String name, boolean present) {
        return main.pilot != null && main.job != null
                ? main.pilot.photoStatus(main.job.id, name, present)
                : present ? "" : "Photo unavailable";
    }

    /**
     * Client and job id are captured once, so the row keeps polling the same job even if main's
     * fields change later. Clicking while the file is empty or missing schedules a sync instead of
     * previewing.
     */
    private void addPhotoRow(LinearLayout rows, Review.Mark mark, String name, int number) {
        File image = file(name);
        PilotClient client = main.pilot;
        int pilotJob = main.job == null ? 0 : main.job.id;
        Button row = button("View photo " + number, () -> {
            if (image.length() > 0) preview(name, photoTitle(mark, name, "Photo " + number));
            else if (client != null) PilotSyncService.schedule(main);
        });
        rows.addView(row);
        // Each tick relabels the button from the file size and status; it stays enabled when a
        // client exists so the user can still request a sync.
        Runnable tick = new Runnable() {
            @Override public void run() {
                boolean present = image.length() > 0;
                String status = client == null ? (present ? "" : "Photo unavailable")
                        : client.photoStatus(pilotJob, name, present);
                String label = (present ? "View photo " : "Photo ") + number;
                row.setText(status.isEmpty() ? label : label + " • " + status);
                row.setEnabled(present || client != null);
                // Keep polling while a sync status is shown.
                if (client != null && !status.isEmpty()) row.postDelayed(this, 2_000);
            }
        };
        // Polling starts when the row is attached and the pending callback is removed on detach,
        // so a closed dialog ends the two-second loop.
        row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { tick.run(); }
            @Override public void onViewDetachedFromWindow(View view) {
                row.removeCallbacks(tick);
            }
        });
    }

    /**
     * A recorded value of 0 means no timestamp; any other value is treated as epoch milliseconds
     * and formatted in the device locale.
     */
    private String editDate(Review.NoteEdit edit) {
        return edit.recorded == 0 ? "Edit date unavailable"
                : "Edited on " + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(edit.recorded));
    }

    /**
     * Each older note version sits behind a button that opens its full text in a separate dialog.
     */
    private void addNoteVersion(LinearLayout rows, String date, String text) {
        rows.addView(button(date, () -> new AlertDialog.Builder(main)
                .setTitle(date).setMessage(text)
                .setPositiveButton("Close", null).show()));
    }

    /**
     * Appends the work date after a bullet and, on a new line, the capture text stored under this
     * photo name in photoCaptured, each only when present.
     */
    private String photoTitle(Review.Mark mark, String name, String prefix) {
        String captured = mark.photoCaptured == null ? null : mark.photoCaptured.get(name);
        return prefix + (mark.dated().isEmpty() ? "" : " • " + mark.dated())
                + (captured == null ? "" : "\nCaptured " + captured);
    }

    /**
     * Asks for a non-empty removal reason; main.removePin's result decides whether the prompt
     * closes.
     */
    void remove(Review.Mark mark) {
        promptForText(mark, "Remove " + label(mark.kind()).toLowerCase(Locale.ROOT),
                "Why are you removing it?", "", "Enter a removal reason",
                reason -> main.removePin(mark, reason));
    }

    /**
     * Prefills the prompt with the current note; main.data.editNote is given main::persist to
     * store the change.
     */
    private void editNote(Review.Mark mark, String note) {
        promptForText(mark, "Edit " + label(mark.kind()).toLowerCase(Locale.ROOT), "Note",
                note, "Enter a note", text -> main.data.editNote(mark, text, main::persist));
    }

    /**
     * Shared text prompt: input is trimmed, empty text shows emptyError, canChangePin is rechecked
     * at save time, and the dialog closes only after the predicate returns true and main.update()
     * refreshes the screen.
     */
    private void promptForText(Review.Mark mark, String title, String labelText, String original,
            String emptyError, Predicate<String> persist) {
        EditText field = new EditText(main);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setText(original);
        field.setHint(labelText);
        LinearLayout layout = column();
        layout.addView(field);
        AlertDialog dialog = new AlertDialog.Builder(main)
                .setTitle(title).setView(scroll(layout))
                .setNegativeButton("Cancel", null).setPositiveButton("Save", null).show();
        // editingPin stays true while the prompt is open and is reset by the dismiss listener,
        // which runs however the dialog closes.
        main.editingPin = true;
        dialog.setOnDismissListener(closed -> main.editingPin = false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save -> {
            String text = field.getText().toString().trim();
            if (text.isEmpty()) { field.setError(emptyError); return; }
            if (!main.canChangePin(mark)) {
                main.say("This pin is no longer available to change.");
                dialog.dismiss();
            } else if (persist.test(text)) {
                main.update();
                dialog.dismiss();
            }
            // A failed save keeps the dialog open with the entered text.
        });
    }

    /**
     * Shows a spinner in a box at least half the screen tall while loadPhoto decodes on a
     * background thread; the result is dropped if the Activity was destroyed or the viewer closed
     * in the meantime.
     */
    private void preview(String name, String title) {
        FrameLayout box = new FrameLayout(main);
        box.addView(new ProgressBar(main), new FrameLayout.LayoutParams(
                main.dp(40), main.dp(40), Gravity.CENTER));
        AlertDialog viewer = new AlertDialog.Builder(main)
                .setTitle(title).setView(box).setPositiveButton("Close", null).show();
        box.setMinimumHeight(main.getResources().getDisplayMetrics().heightPixels / 2);
        new Thread(() -> {
            Bitmap image = loadPhoto(file(name));
            main.runOnUiThread(() -> {
                if (main.isDestroyed() || !viewer.isShowing()) return;
                box.removeAllViews();
                if (image == null) {
                    TextView error = new TextView(main);
                    error.setText("This photo could not be opened.");
                    error.setGravity(Gravity.CENTER);
                    box.addView(error, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                } else {
                    ImageView view = new ImageView(main);
                    view.setImageBitmap(image);
                    view.setContentDescription(title);
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    box.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                }
            });
        }).start();
    }

    /**
     * Decodes only the header; a missing, empty or non-image file leaves both dimensions at zero
     * or below, giving false.
     */
    private static boolean isImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Returns null on any decode failure, including running out of memory, so callers show an
     * error message instead.
     */
    private static Bitmap loadPhoto(File file) {
        try {
            final Bitmap image;
            // Sample size is the longest side divided by 1600, rounded down and at least 1: a 4000
            // px side gives 2, a 1200 px side gives 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Let the platform downsample at decode time to limit memory use.
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(file),
                        (decoder, info, source) -> {
                            final int target = 1600;
                            int largest = Math.max(info.getSize().getWidth(),
                                    info.getSize().getHeight());
                            decoder.setTargetSampleSize(Math.max(1, largest / target));
                        });
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            final int target = 1600;
            // inSampleSize doubles until the longest side fits within 1600: for 4000 px, 4000 and
            // then 2000 are too large, so it stops at 4, giving 1000.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > target) {
                options.inSampleSize *= 2;
            }
            image = BitmapFactory.decodeFile(file.getPath(), options);
            if (image == null) return null;
            int turn;
            try {
                // On this path orientation is applied by hand; unreadable EXIF returns the decoded
                // bitmap unrotated.
                turn = new ExifInterface(file.getPath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) { return image; }
            Matrix matrix = new Matrix();
            switch (turn) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose and transverse are built as a horizontal mirror followed by a 270 or
                // 90 degree rotation.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setScale(-1, 1); matrix.postRotate(270); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setScale(-1, 1); matrix.postRotate(90); break;
                // Normal or unrecognised orientations need no transform, so the decoded bitmap is
                // returned as is.
                default: return image;
            }
            return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        } catch (IOException ignored) { return null; }
    }

    /**
     * Any kind other than warning, critical or photo is labelled "Note".
     */
    static String label(Review.PinKind kind) {
        switch (kind) {
            case WARNING: return "Warning";
            case CRITICAL: return "Critical";
            case PHOTO: return "Photo";
            default: return "Note";
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = main.dp(16);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    private ScrollView scroll(LinearLayout layout) {
        ScrollView scroll = new ScrollView(main);
        scroll.addView(layout);
        return scroll;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(main);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Zero width with weight 1 lets weighted children share a row equally.
     */
    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /**
     * Deletes each named file from the asset directory; null names are skipped.
     */
    void deleteAll(List<String> names) {
        for (String name : names) delete(name);
    }

    private File file(String name) { return new File(main.assetDirectory(), name); }

    private void delete(String name) {
        if (name != null) file(name).delete();
    }

    /**
     * Revokes the read and write grants given out for this file's provider URI; a null name means
     * no camera file is pending.
     */
    private void releaseCamera(String name) {
        if (name != null) main.revokeUriPermission(PhotoProvider.uri(main.getPackageName(), name),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Holder for everything saveState writes; note and photos start empty rather than null.
     */
    private static final class Draft {
        Review.PinKind kind;
        float[] point;
        String job;
        String sheet;
        int person;
        boolean held;
        String note = "";
        ArrayList<String> photos = new ArrayList<>();
        /**
         * Name of the file the camera writes to, set only between launch and the matching receive.
         */
        String cameraFile;
        /**
         * 0 when nothing is pending, otherwise TAKE_PHOTO or PICK_PHOTOS.
         */
        int request;
    }
}
