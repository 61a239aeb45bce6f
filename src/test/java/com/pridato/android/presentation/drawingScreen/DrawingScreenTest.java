/*
 * Each test makes a fresh worksheet through the Worksheets helpers, which drive the file manager
 * from its start, then opens a DrawingScreenActivity from the intent its first row starts. The
 * tests act as a person would, with touches, clicks and toolbar menu items, and check the views as
 * well as values read straight from the database file. Saving is checked by closing the screen and
 * opening it again from the same file manager, so the second screen shows only what was stored. In
 * the free build, the pencil, highlighter and page actions are expected to show the upgrade sheet
 * or the EDU alert.
 */
package com.pridato.android.presentation.drawingScreen;

import static com.pridato.android.presentation.drawingScreen.Worksheets.idle;
import static com.pridato.android.presentation.drawingScreen.Worksheets.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.pridato.android.R;
import com.pridato.android.presentation.domain.CustomEditText;
import com.pridato.android.presentation.domain.CustomPath;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.TextBoxMetadata;
import com.pridato.android.presentation.fileManager.FileManagerActivity;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.rey.material.widget.Slider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The drawing screen's jobs, each on a worksheet made and opened through the file manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingScreenTest {

    /** Job 19: the page image, its saved text boxes and strokes, "1 of 1". */
    @Test
    public void opensAWorksheetWithItsSavedBoxesAndStrokes() throws Exception {
        // createWorksheet builds the page from a 600 by 800 JPEG, white with a black bar, so this
        // page is portrait.
        FileManagerActivity fileManager = Worksheets.createWorksheet("Sheet");
        DrawingScreenActivity first = Worksheets.open(fileManager).get();
        // A worksheet made in a build that draws carries a stroke and a text box on its page.
        FileMetadataService service = first.mDrawingScreenPresenter.getFileMetadataService();
        // pages() asks the service for the pages of the file id held in the intent; a one-page
        // worksheet has its only page at index 0.
        DrawingScreenMetadata page = Worksheets.pages(first).get(0);
        ArrayList<Point> points = new ArrayList<>(List.of(new Point(60, 60), new Point(120, 90)));
        // The red stroke is stored through the service rather than drawn, so the checks after
        // reopening show only what loading restores.
        CustomPath stroke = new CustomPath(new PaintOptions(Color.RED, 5f), points, 1, 275, 366, 37, 60);
        // Paths and text boxes are each stored as a JSON list with one element.
        service.updatePagePaths(page, new Gson().toJson(Collections.singletonList(stroke)));
        service.updatePageTextBoxes(page, new Gson().toJson(Collections.singletonList(
                new TextBoxMetadata(40, 50, Color.BLUE, "Name: Ada", 20f, 24, 1, 366, 275))));
        // Closing and reopening makes the screen rebuild the page from the database instead of
        // from objects still held in memory.
        Worksheets.saveAndClose(first);

        DrawingScreenActivity drawing = Worksheets.open(fileManager).get();
        assertEquals("1 of 1", ((TextView) drawing.findViewById(R.id.tv_current_page)).getText().toString());
        // The photo: its dark bar near the top left, white below; fitted into the view.
        Bitmap shown = ((BitmapDrawable) drawing.mCurrentPhotoView.getDrawable()).getBitmap();
        // The shown bitmap is the fitted one, 275 pixels wide here, not the 600-pixel source.
        assertEquals(275, shown.getWidth());
        // The bar covers x 60 to 300 and y 80 to 160 in the source; scaled by 275/600 that is
        // about x 27 to 137 and y 37 to 73, so (60, 50) is dark and (150, 250) is white. The loose
        // thresholds leave room for JPEG blur.
        assertTrue(Color.red(shown.getPixel(60, 50)) < 60);
        assertTrue(Color.red(shown.getPixel(150, 250)) > 200);
        List<CustomEditText> boxes = Worksheets.boxes(drawing);
        assertEquals(1, boxes.size());
        assertEquals("Name: Ada", boxes.get(0).getText().toString());
        assertEquals(Color.BLUE, boxes.get(0).getCurrentTextColor());
        // One path with a red paint shows that the stroke and its paint survive loading.
        assertEquals(1, drawing.mCurrentPhotoView.getPaths().size());
        assertEquals(Color.RED, drawing.mCurrentPhotoView.getPaths().get(0).getPaint().getColor());
    }

    /** Job 20: a tap with the text tool adds a box; typed text is saved and is there on reopening. */
    @Test
    public void addsATextBoxThatIsSavedAndReopened() throws Exception {
        FileManagerActivity fileManager = Worksheets.createWorksheet("Sheet");
        DrawingScreenActivity drawing = Worksheets.open(fileManager).get();
        // addBox taps at (100, 100), types into the new focused box, then taps (150, 340) to
        // commit it and returns the box.
        CustomEditText box = Worksheets.addBox(drawing, 100, 100, "Hello");
        // The box's JSON is already in the database file before any save, so committing a box
        // writes it.
        assertTrue(Worksheets.savedTextBoxes(drawing).contains("\"content\":\"Hello\""));
        assertEquals(1, Worksheets.boxes(drawing).size());
        Worksheets.saveAndClose(drawing);

        DrawingScreenActivity again = Worksheets.open(fileManager).get();
        List<CustomEditText> boxes = Worksheets.boxes(again);
        assertEquals(1, boxes.size());
        assertEquals("Hello", boxes.get(0).getText().toString());
        // Text size is compared within half a pixel because it is rebuilt from the stored value.
        assertEquals(box.getTextSize(), boxes.get(0).getTextSize(), 0.5f);
    }

    /** Job 27: the save icon and Home each save and close the screen, back to the file manager. */
    @Test
    public void saveIconAndHomeSaveAndClose() throws Exception {
        FileManagerActivity fileManager = Worksheets.createWorksheet("Sheet");
        DrawingScreenActivity drawing = Worksheets.open(fileManager).get();
        CustomEditText box = Worksheets.addBox(drawing, 100, 100, "One");
        // The tap focuses the box, so the text set next edits the box that is active.
        Worksheets.tapBox(drawing, box);
        box.setText("Two");
        drawing.findViewById(R.id.save_icon).performClick();
        idle();
        assertTrue(drawing.isFinishing());
        // "Two" reaches the database with no tap to commit, so the save icon stores the focused
        // box's text.
        assertTrue(Worksheets.savedTextBoxes(drawing).contains("\"content\":\"Two\""));

        DrawingScreenActivity again = Worksheets.open(fileManager).get();
        Worksheets.tapBox(again, Worksheets.boxes(again).get(0));
        Worksheets.boxes(again).get(0).setText("Three");
        // Home is sent as the toolbar's android.R.id.home item.
        shadowOf(again).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(again.isFinishing());
        assertTrue(Worksheets.savedTextBoxes(again).contains("\"content\":\"Three\""));
        // Still one row: saving an existing worksheet does not add a file.
        assertEquals(1, Worksheets.rows(fileManager).getAdapter().getItemCount());
    }

    /** Job 27: the system Back key saves as Home does: a moved box stays where it was left. */
    @Test
    public void backSavesAMovedBox() throws Exception {
        FileManagerActivity fileManager = Worksheets.createWorksheet("Sheet");
        // The controller is kept so the finishing activity can be paused and stopped below.
        ActivityController<DrawingScreenActivity> controller = Worksheets.open(fileManager);
        DrawingScreenActivity drawing = controller.get();
        CustomEditText box = Worksheets.addBox(drawing, 100, 100, "Cat");
        // Pressing 10 and 5 pixels inside the box's top-left corner grabs the box instead of
        // adding a new one.
        float x = box.getLeft() + 10;
        float y = box.getTop() + 5;
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_DOWN, x, y);
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_MOVE, x + 40, y + 60);
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_UP, x + 40, y + 60);
        // The position after the move is what the reopened box must match.
        int left = box.getLeft();
        int top = box.getTop();
        // Back is sent as a key down then up, the pair a real key press gives.
        drawing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        drawing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(drawing.isFinishing());
        // Pausing and stopping run the lifecycle callbacks of the finishing screen before the
        // worksheet is opened again.
        controller.pause().stop();
        idle();

        CustomEditText again = Worksheets.boxes(Worksheets.open(fileManager).get()).get(0);
        // Offsets are stored as floats, so a pixel of rounding is allowed; the move was 40 and 60.
        assertEquals(left, again.getLeft(), 1);
        assertEquals(top, again.getTop(), 1);
    }

    /** Job 21: move a box, edit it, size slider and colour picker, then delete it by long press. */
    @Test
    public void movesEditsResizesRecoloursAndDeletesABox() throws Exception {
        DrawingScreenActivity drawing = Worksheets.open(Worksheets.createWorksheet("Sheet")).get();
        CustomEditText box = Worksheets.addBox(drawing, 100, 100, "Cat");
        int left = box.getLeft();
        int top = box.getTop();
        float x = left + 10;
        float y = top + 5;
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_DOWN, x, y);
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_MOVE, x + 40, y + 60);
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_UP, x + 40, y + 60);
        // The box moves by exactly the finger's offsets, 40 and 60.
        assertEquals(left + 40, box.getLeft());
        assertEquals(top + 60, box.getTop());

        Worksheets.tapBox(drawing, box);
        assertTrue(box.hasFocus());
        box.setText("Cats");
        float size = box.getTextSize();
        Slider slider = drawing.findViewById(R.id.drawing_screen_font_size_slider);
        // A press at x = 1 is at the slider's left end, its minimum value, and the focused box's
        // text size follows it.
        Worksheets.touch(slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 2f);
        Worksheets.touch(slider, MotionEvent.ACTION_UP, 1, slider.getHeight() / 2f);
        assertEquals(slider.getMinValue(), box.getTextSize(), 0.5f);
        assertTrue(box.getTextSize() < size);
        // The colour picker button is only reachable once the full toolbar is slid in.
        Worksheets.openToolbar(drawing);
        drawing.findViewById(R.id.action_text_color_picker).performClick();
        idle();
        drawing.findViewById(R.id.color_red).performClick();
        idle();
        int red = drawing.getResources().getColor(R.color.toolPickerRed);
        assertEquals(red, box.getCurrentTextColor());
        // A tap on the empty spot at (150, 340) unfocuses the box; the count of 1 shows that this
        // tap committed the box rather than adding a second one.
        Worksheets.tap(drawing, 150, 340);
        assertEquals(1, Worksheets.boxes(drawing).size());
        String saved = Worksheets.savedTextBoxes(drawing);
        // The saved JSON is passed as the message, so a failure shows what was actually stored.
        assertTrue(saved, saved.contains("\"content\":\"Cats\"") && saved.contains("\"textColor\":" + red));

        // Long press: the delete indicator runs round, then the box goes.
        Worksheets.longPressDelete(drawing, box);
        assertTrue(Worksheets.boxes(drawing).isEmpty());
        Worksheets.saveAndClose(drawing);
        // After saving, the first page's stored list is empty.
        assertEquals("[]", Worksheets.savedTextBoxes(drawing));
    }

    /** Job 22: undo removes the last box, redo brings it back; the buttons follow. */
    @Test
    public void undoAndRedo() throws Exception {
        DrawingScreenActivity drawing = Worksheets.open(Worksheets.createWorksheet("Sheet")).get();
        // The Menu is read once; isEnabled reflects the items' state whenever it is checked later.
        Menu menu = Worksheets.menu(drawing);
        // A fresh screen has nothing to undo.
        assertFalse(menu.findItem(R.id.action_undo).isEnabled());
        Worksheets.addBox(drawing, 100, 100, "One");
        Worksheets.addBox(drawing, 100, 200, "Two");
        assertTrue(menu.findItem(R.id.action_undo).isEnabled());
        assertFalse(menu.findItem(R.id.action_redo).isEnabled());

        // Undo removes the box added last, "Two".
        shadowOf(drawing).clickMenuItem(R.id.action_undo);
        assertEquals(List.of("One"), Worksheets.texts(drawing));
        assertTrue(menu.findItem(R.id.action_redo).isEnabled());
        shadowOf(drawing).clickMenuItem(R.id.action_undo);
        assertEquals(List.of(), Worksheets.texts(drawing));
        // After the second undo the screen is back at its first snapshot, so undo is disabled.
        assertFalse(menu.findItem(R.id.action_undo).isEnabled());
        shadowOf(drawing).clickMenuItem(R.id.action_redo);
        // Two redos restore both boxes in their order, and redo then stops at the last snapshot.
        shadowOf(drawing).clickMenuItem(R.id.action_redo);
        assertEquals(List.of("One", "Two"), Worksheets.texts(drawing));
        assertFalse(menu.findItem(R.id.action_redo).isEnabled());
    }

    /** Job 23: a pinch zooms the page; a drag then pans it, without adding a box. */
    @Test
    public void pinchZoomsAndDragPans() throws Exception {
        DrawingScreenActivity drawing = Worksheets.open(Worksheets.createWorksheet("Sheet")).get();
        DrawingScreenContentView content = drawing.mContentView;
        // The fingers start 60 apart (130 and 190) and end 120 apart (100 and 220), both centred
        // on x = 160, so the spread is 120 / 60 = 2, which is the scale expected.
        Worksheets.pinch(content, new float[]{130, 180}, new float[]{190, 180}, new float[]{100, 180}, new float[]{220, 180});
        float[] values = new float[9];
        content.getMatrix().getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0.01f);
        // The translation after the zoom is the baseline for the pan check.
        float panX = values[Matrix.MTRANS_X];
        float panY = values[Matrix.MTRANS_Y];

        // One finger moves from (150, 150) to (120, 120), 30 pixels up and left, and both
        // translations are expected to drop.
        Worksheets.touch(content, MotionEvent.ACTION_DOWN, 150, 150);
        Worksheets.touch(content, MotionEvent.ACTION_MOVE, 120, 120);
        Worksheets.touch(content, MotionEvent.ACTION_UP, 120, 120);
        content.getMatrix().getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0.01f);
        assertTrue(values[Matrix.MTRANS_X] < panX && values[Matrix.MTRANS_Y] < panY);
        // A one-finger press on the page can add a box, so this shows that the drag after a zoom
        // only pans.
        assertTrue(Worksheets.boxes(drawing).isEmpty());
    }

    /** Job 24: the tool picker; in the free build the pencil opens the upgrade sheet and the
     * highlighter the EDU alert, and the text tool stays. */
    @Test
    public void toolPickerGatesPencilAndHighlighter() throws Exception {
        DrawingScreenActivity drawing = Worksheets.open(Worksheets.createWorksheet("Sheet")).get();
        Worksheets.openToolbar(drawing);
        // The upgrade sheet starts hidden, so the expanded state below comes from the pencil.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, Worksheets.sheetState(drawing));
        // The change-mode button shows the tool picker.
        drawing.findViewById(R.id.action_change_mode).performClick();
        idle();
        assertEquals(View.VISIBLE, drawing.findViewById(R.id.tool_picker).getVisibility());
        drawing.findViewById(R.id.tool_pencil).performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, Worksheets.sheetState(drawing));
        // The tool stays TEXT: the pencil is not selected in the free build.
        assertEquals(ToolType.TEXT, DrawingScreenActivity.currentTool);

        drawing.findViewById(R.id.action_change_mode).performClick();
        idle();
        drawing.findViewById(R.id.tool_highlighter).performClick();
        idle();
        // takeAlert returns the alert's message and dismisses it, so the next check begins with no
        // alert on top.
        assertEquals(drawing.getString(R.string.edu_feature_alert_title), Worksheets.takeAlert());
        assertEquals(ToolType.TEXT, DrawingScreenActivity.currentTool);
        // Picking a tool closes the picker even when the tool is refused.
        assertEquals(View.GONE, drawing.findViewById(R.id.tool_picker).getVisibility());
    }

    /** Job 26: the page drawer shows thumbnails, switches pages and saves a reorder; adding,
     * duplicating and deleting a page show the EDU alert in the free build. */
    @Test
    public void pageDrawerSwitchesAndReordersPages() throws Exception {
        FileManagerActivity fileManager = Worksheets.createWorksheet("Sheet");
        DrawingScreenActivity first = Worksheets.open(fileManager).get();
        // The free build makes one-page worksheets only, so the second (landscape) page is added
        // by the presenter's own addPages, the add-page path of the edu build.
        first.mDrawingScreenPresenter.addPages(List.of(URI.create(Worksheets.jpeg("second.jpg", 800, 600).toString())));
        // The page count is polled until it reaches two.
        waitFor(() -> Worksheets.pages(first).size() == 2);
        // Image names identify each page after the reorder, when page numbers change.
        String firstImage = Worksheets.savedColumn(first, "IMAGE_NAME", "1");
        String secondImage = Worksheets.savedColumn(first, "IMAGE_NAME", "2");
        Worksheets.saveAndClose(first);

        DrawingScreenActivity drawing = Worksheets.open(fileManager).get();
        TextView pageButton = drawing.findViewById(R.id.tv_current_page);
        assertEquals("1 of 2", pageButton.getText().toString());
        // A box moved on page 1 is saved when page 2 is picked.
        CustomEditText box = Worksheets.addBox(drawing, 100, 100, "Cat");
        // The JSON stored when the box was first committed, before it is moved.
        String placed = Worksheets.savedTextBoxes(drawing);
        float x = box.getLeft() + 10;
        float y = box.getTop() + 5;
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_DOWN, x, y);
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_MOVE, x + 40, y + 60);
        Worksheets.touch(drawing.mContentView, MotionEvent.ACTION_UP, x + 40, y + 60);
        drawing.findViewById(R.id.btn_current_page).performClick();
        DrawerLayout drawer = drawing.findViewById(R.id.drawer_layout_sidemenu);
        // The drawer is polled until it is open before its rows are read.
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView list = drawing.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            View cell = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows show their page numbers from 1 and each has a thumbnail drawable.
            assertEquals(String.valueOf(i + 1), ((TextView) cell.findViewById(R.id.tv_page_number)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.iv_page_icon)).getDrawable());
        }
        // The second row, for the landscape page, is expected to have item view type 1.
        assertEquals(1, list.getAdapter().getItemViewType(1));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The shown image is wider than tall only once the 800 by 600 page is loaded.
        waitFor(() -> drawing.mCurrentPhotoView.getImageContentWidth() > drawing.mCurrentPhotoView.getImageContentHeight());
        Worksheets.waitForPage(drawing);
        assertEquals("2 of 2", pageButton.getText().toString());
        // The first page's stored JSON no longer matches the placed box, so switching pages saved
        // the move.
        assertNotEquals(placed, Worksheets.savedColumn(drawing, "TEXT_BOXES_METADATA_IN_JSON", "IMAGE_NAME", firstImage));

        drawing.findViewById(R.id.btn_current_page).performClick();
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
        // The first page dragged below the second: the page on show becomes page 1.
        Worksheets.dragDown(list, 0, 1);
        assertEquals("1 of 2", pageButton.getText().toString());
        // PAGE_NUMBER 1 in the database now holds the second image, so the reorder was saved.
        assertEquals(secondImage, Worksheets.savedColumn(drawing, "IMAGE_NAME", "1"));

        // The current page's options, and the add-page menu, in the free build.
        for (int option : new int[]{R.id.duplicate_with_text, R.id.duplicate_without_text, R.id.delete_page}) {
            // A click on the current page's row opens its options popup.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            idle();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The popup's listener is called directly with the option, as a tap on that item
            // would.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(option));
            idle();
            assertEquals(drawing.getString(R.string.edu_feature_alert_title), Worksheets.takeAlert());
        }
        drawing.findViewById(R.id.btn_add_page).performClick();
        PopupMenu add = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(add.getMenu().findItem(R.id.menu_from_photos));
        idle();
        assertEquals(drawing.getString(R.string.edu_feature_alert_title), Worksheets.takeAlert());
        // Still two pages: none of the refused actions added, copied or deleted a page.
        assertEquals(2, Worksheets.pages(drawing).size());
    }
}
