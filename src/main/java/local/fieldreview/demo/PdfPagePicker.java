/*
 * Lets the user pick pages from a PDF behind a content URI and passes the chosen zero-based page
 * indices to main.importPlans. show builds the dialog and queues open on a single worker thread.
 * open copies the URI into a temp file in the cache dir, opens a PdfRenderer on that copy and then
 * fills a thumbnail grid on the UI thread. All rendering (420 px grid thumbnails, 2000 px
 * previews) and the final renderer close run on that one worker, so the renderer is touched by
 * only one thread at a time, while the selection, cache and queue sets change only on the UI
 * thread. close sets the shared closed flag that every pending task checks, and deletes the temp
 * copy unless importPlans accepted it.
 */
package local.fieldreview.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance drives a single dialog: close shuts down its worker, and after that no further
 * task can be queued.
 */
final class PdfPagePicker {
    private final Main main;
    private final Uri uri;
    private final int jobId;
    /**
     * Runs the copy, the page renders and the renderer close one after another in submission
     * order, as PdfRenderer allows only one open page at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Zero-based page indices the user chose; the TreeSet keeps them ascending, so the list given
     * to importPlans is in page order without sorting.
     */
    private final TreeSet<Integer> selection = new TreeSet<>();
    /**
     * Pages whose render task has been submitted but not yet reported back on the UI thread; add
     * returning false is what stops repeated scroll callbacks from queuing a page twice.
     */
    private final HashSet<Integer> queued = new HashSet<>();
    /**
     * Pages whose render threw; they are never requested again, and their cells keep an empty
     * image with a "Preview unavailable" description.
     */
    private final HashSet<Integer> unavailable = new HashSet<>();
    /**
     * Sized by bitmap bytes rather than entry count: a square page at 420 px needs 420×420×4 =
     * 705,600 bytes, so at least 17 thumbnails fit, and more for narrower pages.
     */
    private final LruCache<Integer, Bitmap> thumbnails =
            new LruCache<Integer, Bitmap>(12 * 1024 * 1024) { // ≤12 MiB of actual pixels
                @Override protected int sizeOf(Integer page, Bitmap bitmap) {
                    return bitmap.getAllocationByteCount();
                }
            };

    private AlertDialog dialog;
    /**
     * Preview dialog currently open, or null; the detailed-render callback compares against it so
     * that a late result for an older preview is dropped.
     */
    private AlertDialog preview;
    private TextView status;
    private GridView grid;
    /**
     * Assigned on the worker in open and afterwards used only by tasks on that same worker,
     * including the close task.
     */
    private PdfRenderer pdf;
    /**
     * Temp copy of the PDF; ownership passes to importPlans when it returns true, otherwise close
     * deletes it.
     */
    private File source;
    private String title;
    /**
     * Page count; stays 0 until open succeeds, which keeps the adapter empty and makes
     * requestThumbnail reject every page.
     */
    private int count;
    /**
     * Visible range written by the UI scroll listener and read by worker tasks, so a page scrolled
     * away before its turn is skipped; lastVisible starts at -1 so the range is empty before the
     * first scroll.
     */
    private volatile int firstVisible;
    private volatile int lastVisible = -1;
    /**
     * Set once by close; volatile so the worker sees it, which stops the copy loop and turns
     * pending tasks into no-ops.
     */
    private volatile boolean closed;
    /**
     * True once importPlans accepted the source file; close then leaves the file in place.
     */
    private boolean handedOff;

    PdfPagePicker(Main main, Uri uri, int jobId) {
        this.main = main;
        this.uri = uri;
        this.jobId = jobId;
    }

    /**
     * Builds the status line and a hidden grid and shows the dialog. It then sets the neutral and
     * positive button listeners after show, so those buttons no longer dismiss the dialog on their
     * own. Opening the PDF happens on the worker afterwards.
     */
    void show() {
        LinearLayout root = column();
        final int sidePadding = main.dp(16);
        root.setPadding(sidePadding, 0, sidePadding, 0);
        status = new TextView(main);
        status.setText("Opening PDF…");
        status.setPadding(0, 0, 0, main.dp(8));
        root.addView(status);

        grid = new GridView(main);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(main.dp(140));
        grid.setHorizontalSpacing(main.dp(8));
        grid.setVerticalSpacing(main.dp(8));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVisibility(View.GONE);
        // The grid gets a fixed height of 52% of the screen, e.g. 1040 px on a 2000 px display, so
        // it scrolls inside the dialog.
        root.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                main.getResources().getDisplayMetrics().heightPixels * 52 / 100));
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
            // Records the visible range and requests every visible page; with first 4 and 6
            // visible, pages 4 to 9 are requested, and already cached or queued ones are skipped
            // cheaply.
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                firstVisible = first;
                lastVisible = first + visible - 1;
                for (int page = firstVisible; page <= lastVisible; page++)
                    requestThumbnail(page);
            }
        });

        dialog = new AlertDialog.Builder(main)
                .setTitle("Choose PDF pages")
                .setView(root)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Go to page", null)
                .setPositiveButton("Import selected", null)
                .create();
        // Cancel, back, outside taps and the import path's dismiss all end here, so close is the
        // single teardown route.
        dialog.setOnDismissListener(closed -> close());
        dialog.show();
        // Import starts disabled; updateSelection enables it only while at least one page is
        // selected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        Button goToPage = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        goToPage.setEnabled(false);
        goToPage.setOnClickListener(v -> jump());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (selection.isEmpty()) return;
            // Passes a copy of the selection in ascending order; only a true result dismisses the
            // dialog and keeps the temp file, otherwise the picker stays open for another try.
            handedOff = main.importPlans(uri, source, new ArrayList<>(selection), jobId, title);
            if (handedOff) dialog.dismiss();
        });
        worker.execute(this::open);
    }

    /**
     * Runs on the worker. It copies the stream in 64 KiB chunks and checks closed before each
     * read, so cancelling stops a long copy early. It then opens the renderer from the local copy.
     */
    private void open() {
        try {
            title = main.planName(uri, "PDF");
            source = File.createTempFile("plan-source-", ".pdf", main.getCacheDir());
            try (InputStream in = main.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(source)) {
                if (in == null) throw new IOException("PDF could not be opened");
                byte[] buffer = new byte[64 * 1024];
                for (int n; !closed && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // If the dialog closed during the copy, the partial file is left for the close task,
            // which is queued behind this one and sees source already assigned.
            if (closed) return;
            pdf = openPdf(source);
            int pages = pdf.getPageCount();
            // A document with zero pages is treated like any other open failure.
            if (pages < 1) throw new IOException("No pages");
            // Applied on the UI thread; the closed check drops the result if the dialog went away
            // in the meantime.
            main.runOnUiThread(() -> {
                if (closed) return;
                count = pages;
                // A one-page PDF is preselected, so Import is enabled at once while Go to page
                // stays disabled.
                if (count == 1) selection.add(0);
                grid.setAdapter(new PageAdapter());
                grid.setVisibility(View.VISIBLE);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(count > 1);
                updateSelection();
            });
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            main.runOnUiThread(() -> { if (!closed)
                status.setText("Could not open this PDF. Try an unlocked copy saved on the phone."); });
        }
    }

    /**
     * If the PdfRenderer constructor fails, the descriptor is closed here, with any close failure
     * attached as suppressed, because the caller never receives it; on success the renderer owns
     * the descriptor.
     */
    static PdfRenderer openPdf(File file) throws IOException {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try { return new PdfRenderer(descriptor); }
        catch (IOException | RuntimeException | Error e) {
            try { descriptor.close(); } catch (IOException suppressed) { e.addSuppressed(suppressed); }
            throw e;
        }
    }

    /**
     * Renders one page with its longer side at size pixels, keeping the aspect ratio: a 612×792
     * page at size 420 gives scale 420/792 ≈ 0.53 and a 325×420 bitmap, and each side is at least
     * 1 px. try-with-resources closes the page so the next render can open one.
     */
    static Bitmap render(PdfRenderer pdf, int index, int size) {
        try (PdfRenderer.Page page = pdf.openPage(index)) {
            float scale = size / (float) Math.max(page.getWidth(), page.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(
                    Math.max(1, Math.round(page.getWidth() * scale)),
                    Math.max(1, Math.round(page.getHeight() * scale)),
                    Bitmap.Config.ARGB_8888);
            try {
                // Filled white first, so areas the page leaves unpainted show white rather than
                // transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } catch (RuntimeException | Error e) {
                bitmap.recycle();
                throw e;
            }
        }
    }

    /**
     * UI thread only. It skips pages that are out of range, cached, marked unavailable or already
     * queued. The worker task renders only if the page is still in the visible range when its turn
     * comes; otherwise it reports back with neither a bitmap nor a failure.
     */
    private void requestThumbnail(int page) {
        if (closed || page < 0 || page >= count || thumbnails.get(page) != null
                || unavailable.contains(page) || !queued.add(page)) return;
        worker.execute(() -> {
            if (closed) return;
            Bitmap bitmap = null;
            boolean failed = false;
            if (page >= firstVisible && page <= lastVisible) {
                try { bitmap = render(pdf, page, 420); }
                catch (RuntimeException | OutOfMemoryError e) { failed = true; }
            }
            Bitmap result = bitmap;
            boolean couldNotRender = failed;
            // Results are applied on the UI thread, the only place where queued, the cache and
            // unavailable change.
            main.runOnUiThread(() -> {
                if (closed) return;
                queued.remove(page);
                if (result != null) thumbnails.put(page, result);
                if (couldNotRender) unavailable.add(page);
                Cell cell = visibleCell(page);
                if (cell != null) {
                    cell.showImage(result, couldNotRender);
                    // A page skipped by the worker but visible again by now is requested anew;
                    // queued.remove has already run, so the new request is accepted.
                    if (result == null && !couldNotRender) requestThumbnail(page);
                }
            });
        });
    }

    /**
     * Finds the page's child by its offset from the first visible position. Returns null when
     * there is no such child or a recycled cell now shows another page, so a stale result never
     * paints the wrong cell.
     */
    private Cell visibleCell(int page) {
        View view = grid.getChildAt(page - grid.getFirstVisiblePosition());
        return view instanceof Cell && ((Cell) view).page == page ? (Cell) view : null;
    }

    /**
     * Items are plain page indices; cells are reused through convertView and rebound, so the image
     * comes from the cache or stays empty until requestThumbnail delivers it.
     */
    private final class PageAdapter extends BaseAdapter {
        @Override public int getCount() { return count; }
        @Override public Object getItem(int position) { return position; }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = convertView instanceof Cell ? (Cell) convertView : new Cell();
            cell.bind(position);
            return cell;
        }
    }

    /**
     * Grid item: a 102 dp image area with a 48 dp zoom button in its top right corner, above a 34
     * dp label. bind rewrites page on reuse, and the listeners read that field at click time
     * instead of keeping a fixed page.
     */
    private final class Cell extends LinearLayout {
        int page;
        final ImageView image;
        final ImageButton expand;
        final TextView label;

        Cell() {
            super(main);
            setOrientation(VERTICAL);
            setPadding(main.dp(4), main.dp(4), main.dp(4), 0);
            image = new ImageView(main);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(Color.WHITE);
            FrameLayout imageFrame = new FrameLayout(main);
            imageFrame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            expand = new ImageButton(main);
            expand.setImageResource(android.R.drawable.ic_menu_zoom);
            expand.setScaleType(ImageView.ScaleType.FIT_CENTER);
            expand.setColorFilter(Main.NAVY);
            expand.setPadding(main.dp(12), main.dp(12), main.dp(12), main.dp(12));
            GradientDrawable circle = new GradientDrawable();
            circle.setColor(0xF5FFFFFF);
            circle.setCornerRadius(main.dp(12));
            expand.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33142C40), circle, null));
            FrameLayout.LayoutParams expandLp = new FrameLayout.LayoutParams(
                    main.dp(48), main.dp(48), Gravity.TOP | Gravity.RIGHT);
            imageFrame.addView(expand, expandLp);
            addView(imageFrame, new LayoutParams(MATCH_PARENT, main.dp(102)));

            label = new TextView(main);
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(MATCH_PARENT, main.dp(34)));

            // Tap toggles selection; long-press or the corner button opens the zoomable preview.
            setOnClickListener(v -> toggle(page));
            setOnLongClickListener(v -> { showPreview(page); return true; });
            expand.setOnClickListener(v -> showPreview(page));
        }

        void bind(int page) {
            this.page = page;
            expand.setContentDescription("Expand PDF page " + (this.page + 1));
            showImage(thumbnails.get(page), unavailable.contains(page));
            showSelection();
        }

        /**
         * A null bitmap clears the image; failed changes only the accessibility description.
         */
        void showImage(Bitmap bitmap, boolean failed) {
            image.setImageBitmap(bitmap);
            image.setContentDescription(failed ? "Preview unavailable" : null);
        }

        /**
         * Background, label colour, check mark and content description all follow the cell page's
         * current membership in selection.
         */
        void showSelection() {
            boolean checked = selection.contains(page);
            setBackgroundColor(checked ? Main.TEAL : 0xFFE8EEF2);
            label.setText((checked ? "✓ " : "") + "Page " + (page + 1));
            label.setTextColor(checked ? Color.WHITE : Main.NAVY);
            setContentDescription("Page " + (page + 1) + (checked ? ", selected" : ""));
        }
    }

    /**
     * Pinch-zoom and pan view for the preview dialog. zoom multiplies the fit-to-view scale and
     * stays between 1 and 5. offsetX and offsetY move the image centre away from the view centre,
     * and onDraw clamps them.
     */
    private final class PagePreview extends View {
        private Bitmap bitmap;
        private float zoom = 1, offsetX, offsetY, lastX, lastY;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector scale = new ScaleGestureDetector(main,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // Keeps the pinch focus fixed on screen: the offset's distance from the focus
                    // (both measured from the view centre) scales by the zoom ratio. Zooming 1 to
                    // 2 with the focus 100 px right of centre and offset 0 gives offsetX = 100 +
                    // (0 − 100) × 2 = −100.
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // At a zoom limit next equals zoom, so change is 1 and the offsets stay
                        // put.
                        float next = Math.max(1, Math.min(5, zoom * detector.getScaleFactor()));
                        float change = next / zoom;
                        float startX = detector.getFocusX() - getWidth() / 2f;
                        float startY = detector.getFocusY() - getHeight() / 2f;
                        offsetX = startX + (offsetX - startX) * change;
                        offsetY = startY + (offsetY - startY) * change;
                        zoom = next;
                        invalidate();
                        return true;
                    }
                });

        PagePreview() { super(main); }

        void show(Bitmap bitmap) {
            this.bitmap = bitmap;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            if (bitmap == null) return;
            // base fits the whole bitmap inside the view and then applies zoom: a 325×420 bitmap
            // in a 1000×1200 view takes min(3.08, 2.86) = 2.86.
            float base = Math.min((float) getWidth() / bitmap.getWidth(),
                    (float) getHeight() / bitmap.getHeight()) * zoom;
            float width = bitmap.getWidth() * base, height = bitmap.getHeight() * base;
            // Each offset may reach half the overflow on its axis, so no gap opens at an edge;
            // when the scaled image is no larger than the view, clamp forces 0 and centres it.
            offsetX = clamp(offsetX, (width - getWidth()) / 2);
            offsetY = clamp(offsetY, (height - getHeight()) / 2);
            float left = (getWidth() - width) / 2 + offsetX;
            float top = (getHeight() - height) / 2 + offsetY;
            bounds.set(left, top, left + width, top + height);
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }

        private float clamp(float value, float limit) {
            return limit > 0 ? Math.max(-limit, Math.min(limit, value)) : 0;
        }

        /**
         * Every event goes to the scale detector first; panning uses one finger only while no
         * pinch is in progress.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) return false;
            scale.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                // When a finger lifts, the remaining pointer becomes the pan anchor, using index 1
                // if pointer 0 left, so the next move does not jump.
                case MotionEvent.ACTION_POINTER_UP:
                    int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP &&
                            event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(index); lastY = event.getY(index); break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1 && !scale.isInProgress()) {
                        offsetX += event.getX() - lastX; offsetY += event.getY() - lastY;
                        lastX = event.getX(); lastY = event.getY(); invalidate();
                    }
                    break;
            }
            // Returning true keeps the later events of the gesture coming to this view.
            return true;
        }
    }

    /**
     * Cell taps and the preview's select button both use this; it flips the page's membership,
     * repaints the cell if visible and refreshes the status text and the Import button.
     */
    private void toggle(int page) {
        if (!selection.remove(page)) selection.add(page);
        Cell cell = visibleCell(page);
        if (cell != null) cell.showSelection();
        updateSelection();
    }

    private void updateSelection() {
        status.setText(selection.size() + " selected of " + count
                + "\nTap a page to select it. Use the corner button to expand it.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!selection.isEmpty());
    }

    /**
     * Asks for a 1-based page number. The Go listener is set after show, so invalid input keeps
     * the dialog open with an error. Empty or unparsable text becomes 0 and is rejected like
     * out-of-range numbers. A valid entry scrolls to the zero-based position, e.g. 12 goes to 11.
     */
    private void jump() {
        EditText input = new EditText(main);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Page 1–" + count);
        AlertDialog jump = new AlertDialog.Builder(main).setTitle("Go to page").setView(input)
                .setNegativeButton("Cancel", null).setPositiveButton("Go", null).show();
        jump.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int page;
            try { page = Integer.parseInt(input.getText().toString()); }
            catch (NumberFormatException e) { page = 0; }
            if (page < 1 || page > count) {
                input.setError("Enter a page from 1 to " + count);
            } else {
                grid.setSelection(page - 1);
                jump.dismiss();
            }
        });
    }

    /**
     * Shows the cached thumbnail at once (drawing nothing if none is cached) and queues a 2000 px
     * render behind any pending thumbnail tasks. The button label reflects the selection when the
     * preview opens; tapping it toggles the page and closes the preview.
     */
    private void showPreview(int page) {
        LinearLayout root = column();
        PagePreview image = new PagePreview();
        image.setContentDescription("PDF page " + (page + 1));
        image.setBackgroundColor(0xFFEEF2F4);
        image.show(thumbnails.get(page));
        root.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT,
                main.getResources().getDisplayMetrics().heightPixels * 60 / 100));
        TextView help = new TextView(main);
        help.setText("Pinch to zoom");
        help.setGravity(Gravity.CENTER);
        root.addView(help);
        AlertDialog preview = new AlertDialog.Builder(main)
                .setTitle("Page " + (page + 1) + " of " + count).setView(root)
                .setNegativeButton("Back", null)
                .setPositiveButton(selection.contains(page) ? "Deselect page" : "Select page",
                        (previewDialog, button) -> toggle(page))
                .show();
        Window window = preview.getWindow();
        // Widens the preview window to full width, with its height wrapping the content.
        if (window != null) window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        this.preview = preview;
        // Clears the field only if it still points at this dialog, so dismissing an older preview
        // does not forget a newer one.
        preview.setOnDismissListener(dismissed -> { if (this.preview == preview) this.preview = null; });
        worker.execute(() -> {
            if (closed) return;
            Bitmap detailed = null;
            // A square page at 2000 px needs 2000×2000×4 = 16,000,000 bytes, so OutOfMemoryError
            // is caught here; the thumbnail then stays and the help text says so.
            try { detailed = render(pdf, page, 2000); }
            catch (RuntimeException | OutOfMemoryError failed) { detailed = null; }
            Bitmap result = detailed;
            main.runOnUiThread(() -> {
                // Applied only while this same preview is still the open one; a closed picker or a
                // newer preview discards the result.
                if (!closed && this.preview == preview) {
                    if (result != null) image.show(result);
                    else help.setText("Larger preview unavailable.");
                }
            });
        });
    }

    /**
     * Runs once; later calls return at once. closed is set first so pending tasks become no-ops.
     * Renderer close and file deletion are queued rather than done here because the worker may
     * still be rendering with pdf. shutdown lets queued tasks finish but accepts no new ones.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (main.pdfPicker == this) main.pdfPicker = null;
        if (preview != null) preview.dismiss();
        // The isShowing check avoids dismissing again when close was itself reached through the
        // dismiss listener.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        thumbnails.evictAll();
        worker.execute(() -> {
            try { if (pdf != null) pdf.close(); }
            finally { if (!handedOff && source != null) source.delete(); }
        });
        worker.shutdown();
    }

    /**
     * Vertical LinearLayout used as the root view of both the picker and the preview dialogs.
     */
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
}
