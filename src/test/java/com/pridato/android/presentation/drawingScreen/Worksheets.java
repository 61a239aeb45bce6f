package com.pridato.android.presentation.drawingScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pridato.android.Launch;
import com.pridato.android.R;
import com.pridato.android.presentation.domain.CustomEditText;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.fileManager.FileManagerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * A worksheet made and opened as a person does: file manager FAB, "Worksheet from Photos", the
 * picker's image, the name dialog, then a tap on its row.
 */
final class Worksheets {
    private Worksheets() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drawFrame();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawing screen on show; idle() draws its frames, which Robolectric does not. */
    private static DrawingScreenActivity shown;
    private static Bitmap frame;

    /** Runs the main looper for 300 ms (layout, short animations) and draws a frame. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        drawFrame();
    }

    private static void drawFrame() {
        View root = shown == null || shown.isFinishing() ? null : shown.getWindow().getDecorView();
        if (root != null && root.getWidth() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** A white page with a black bar, as a JPEG in the app's cache. */
    static Uri jpeg(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(width / 10f, height / 10f, width / 2f, height / 5f, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The app from its start with one worksheet made from a photo; returns the file manager. */
    static FileManagerActivity createWorksheet(String name) throws Exception {
        shown = null;
        frame = null;
        ActivityController<FileManagerActivity> controller = Launch.fileManager();
        FileManagerActivity fileManager = controller.get();
        ComponentName picker = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(fileManager.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(fileManager.getPackageManager()).addIntentFilterForActivity(picker, filter);

        fileManager.findViewById(R.id.add_document_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.photos));
        Intent pick = shadowOf(fileManager).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(fileManager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg("photo.jpg", 600, 800)));
        shadowOf(fileManager).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText(name);
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> rows(fileManager).getAdapter().getItemCount() == 1);
        return fileManager;
    }

    static RecyclerView rows(FileManagerActivity fileManager) {
        return fileManager.findViewById(R.id.files_view);
    }

    /** Taps the file manager's first row and builds the drawing screen from the intent it starts. */
    static ActivityController<DrawingScreenActivity> open(FileManagerActivity fileManager) {
        shadowOf(Looper.getMainLooper()).idle();
        rows(fileManager).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(fileManager).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(DrawingScreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DrawingScreenActivity> controller = Robolectric.buildActivity(DrawingScreenActivity.class, intent).setup();
        DrawingScreenActivity drawing = controller.get();
        shown = drawing;
        // Robolectric lays out but never draws; each layout pass draws the page view, whose
        // onDraw runs the long-press delete, as a display frame would.
        Canvas pixel = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        drawing.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
            drawing.mCurrentPhotoView.draw(pixel);
            return true;
        });
        waitForPage(drawing);
        return controller;
    }

    /** Waits until a page image is shown and its loading dialog is gone. */
    static void waitForPage(DrawingScreenActivity drawing) {
        waitFor(() -> drawing.mCurrentPhotoView.getDrawable() != null && !loadingShown());
    }

    static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getTitleView() != null
                    && "Image is loading".contentEquals(((MaterialDialog) dialog).getTitleView().getText())) {
                return true;
            }
        }
        return false;
    }

    static List<DrawingScreenMetadata> pages(DrawingScreenActivity drawing) {
        String fileId = (String) drawing.getIntent().getSerializableExtra(DrawingScreenActivity.FILE_METADATA_KEY);
        return drawing.mDrawingScreenPresenter.getFileMetadataService().getPagesFromDocumentId(fileId).toBlocking().single();
    }

    /** The text boxes JSON of the first page, read from the database file. */
    static String savedTextBoxes(Activity activity) {
        return savedColumn(activity, "TEXT_BOXES_METADATA_IN_JSON", "1");
    }

    /** A column of the page with the given number, read from the database file. */
    static String savedColumn(Activity activity, String column, String pageNumber) {
        return savedColumn(activity, column, "PAGE_NUMBER", pageNumber);
    }

    static String savedColumn(Activity activity, String column, String whereColumn, String value) {
        String path = activity.getDatabasePath("SnapTypeDb").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT " + column + " FROM DRAWING_SCREEN_METADATA WHERE " + whereColumn + " = ?", new String[]{value})) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    static List<CustomEditText> boxes(DrawingScreenActivity drawing) {
        List<CustomEditText> boxes = new ArrayList<>();
        for (int i = 0; i < drawing.mContentView.getChildCount(); i++) {
            if (drawing.mContentView.getChildAt(i) instanceof CustomEditText) {
                boxes.add((CustomEditText) drawing.mContentView.getChildAt(i));
            }
        }
        return boxes;
    }

    static List<String> texts(DrawingScreenActivity drawing) {
        List<String> texts = new ArrayList<>();
        for (CustomEditText box : boxes(drawing)) {
            texts.add(box.getText().toString());
        }
        return texts;
    }

    /** One finger on the view at (x, y) in its own coordinates. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    static void tap(DrawingScreenActivity drawing, float x, float y) {
        touch(drawing.mContentView, MotionEvent.ACTION_DOWN, x, y);
        touch(drawing.mContentView, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps a box's middle, which focuses it. */
    static void tapBox(DrawingScreenActivity drawing, CustomEditText box) {
        tap(drawing, box.getLeft() + box.getWidth() / 2f, box.getTop() + box.getHeight() / 2f);
    }

    /** Taps the page, types, and taps an empty spot to commit the box. */
    static CustomEditText addBox(DrawingScreenActivity drawing, float x, float y, String text) {
        int before = boxes(drawing).size();
        tap(drawing, x, y);
        List<CustomEditText> boxes = boxes(drawing);
        assertEquals(before + 1, boxes.size());
        CustomEditText box = boxes.get(boxes.size() - 1);
        assertTrue(box.hasFocus());
        box.getText().append(text);
        tap(drawing, 150, 340);
        assertFalse(box.hasFocus());
        return box;
    }

    static void saveAndClose(DrawingScreenActivity drawing) {
        drawing.findViewById(R.id.save_icon).performClick();
        idle();
        assertTrue(drawing.isFinishing());
    }

    /** Two fingers: down at a1/b1, spread or pinch to a2/b2, up. Points are {x, y}. */
    static void pinch(View view, float[] a1, float[] b1, float[] a2, float[] b2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_DOWN, a1));
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a1, b1));
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_MOVE, a2, b2));
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a2, b2));
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_UP, a2));
        idle();
    }

    private static MotionEvent event(long downTime, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static Menu menu(DrawingScreenActivity drawing) {
        return ((Toolbar) drawing.findViewById(R.id.toolbar)).getMenu();
    }

    /** The tune icon slides in the full toolbar, which wires up the tool and colour pickers. */
    static void openToolbar(DrawingScreenActivity drawing) {
        drawing.findViewById(R.id.tune_icon).performClick();
        idle();
    }

    static int sheetState(DrawingScreenActivity drawing) {
        return BottomSheetBehavior.from(drawing.findViewById(R.id.pro_slide_layout)).getState();
    }

    /** The message of the dialog on top, or null; the dialog is dismissed. */
    static String takeAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /**
     * Holds a finger on the box until it is gone, lets go, and presses again if it is not. The delete fires in the page view's onDraw in the ~24 ms
     * between the indicator closing and its thread ending; a test frame can miss that window on
     * a busy machine, where a person would simply press again.
     */
    static void longPressDelete(DrawingScreenActivity drawing, CustomEditText box) {
        float x = box.getLeft() + 10;
        float y = box.getTop() + 5;
        for (int attempt = 0; attempt < 5 && boxes(drawing).contains(box); attempt++) {
            touch(drawing.mContentView, MotionEvent.ACTION_DOWN, x, y);
            long end = System.currentTimeMillis() + 3500;
            while (boxes(drawing).contains(box) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            }
            touch(drawing.mContentView, MotionEvent.ACTION_UP, x, y);
        }
    }

    /** Long press on a row of the list, move it down past a lower row, let go. */
    static void dragDown(RecyclerView list, int from, int to) {
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View target = list.findViewHolderForAdapterPosition(to).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The row takes the lower row's place once its bottom passes that row's bottom.
        float targetY = y + target.getBottom() - row.getBottom() + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + (targetY - y) * step / 10f);
        }
        touch(list, MotionEvent.ACTION_UP, x, targetY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
