package com.pridato.android.presentation.drawingScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridato.android.R;
import com.pridato.android.presentation.domain.CustomEditText;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.TextBoxMetadata;
import com.pridato.android.presentation.drawingScreen.multipageSideMenu.SideMenuPageAdapter;
import com.pridato.android.presentation.drawingScreen.multipageSideMenu.SideMenuPageAdapterListener;
import com.pridato.android.presentation.fileManager.FileManagerActivity;
import com.pridato.android.presentation.fileManager.FileMetadataService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The rules the drawing screen's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingScreenRulesTest {

    /** Text boxes round-trip through their JSON; old records with other key names are renamed by
     * position, and unreadable JSON loads no boxes. */
    @Test
    public void textBoxJson() throws Exception {
        Type listType = new TypeToken<ArrayList<TextBoxMetadata>>() {}.getType();
        TextBoxMetadata box = new TextBoxMetadata(12.5f, 30f, Color.RED, "Hi", 22f, 28, 2, 366, 275);
        List<TextBoxMetadata> back = new Gson().fromJson(new Gson().toJson(List.of(box)), listType);
        assertEquals(box, back.get(0));
        assertEquals(2, back.get(0).getOrientation());
        assertEquals(366, back.get(0).getPreviousHeight());
        assertEquals(275, back.get(0).getPreviousWidth());

        FileManagerActivity fileManager = Worksheets.createWorksheet("Sheet");
        DrawingScreenActivity first = Worksheets.open(fileManager).get();
        DrawingScreenPresenter presenter = first.mDrawingScreenPresenter;
        String old = "[{\"a\":40,\"b\":50,\"c\":" + Color.BLUE + ",\"d\":\"Old\",\"e\":20,\"f\":24}]";
        List<TextBoxMetadata> renamed = new Gson().fromJson(presenter.jsonParser(old), listType);
        assertEquals(new TextBoxMetadata(40, 50, Color.BLUE, "Old", 20, 24, 0, 0, 0), renamed.get(0));
        assertEquals("[]", presenter.jsonParser("{not json"));

        presenter.getFileMetadataService().updatePageTextBoxes(Worksheets.pages(first).get(0), old);
        Worksheets.saveAndClose(first);
        DrawingScreenActivity drawing = Worksheets.open(fileManager).get();
        List<CustomEditText> boxes = Worksheets.boxes(drawing);
        assertEquals(1, boxes.size());
        assertEquals("Old", boxes.get(0).getText().toString());
        assertEquals(Color.BLUE, boxes.get(0).getCurrentTextColor());
    }

    /** After a drag the pages are renumbered from 1 in list order and saved, and the page on show
     * keeps being the current one; each adapter keeps its own listener. */
    @Test
    public void reorderRenumbersPages() throws Exception {
        DrawingScreenActivity drawing = Worksheets.open(Worksheets.createWorksheet("Sheet")).get();
        // The screen's own page list first; the adapter below has a listener of its own.
        drawing.findViewById(R.id.btn_current_page).performClick();
        RecyclerView own = drawing.findViewById(R.id.recycler_view);
        Worksheets.waitFor(() -> own.findViewHolderForAdapterPosition(0) != null);
        FileMetadataService service = drawing.mDrawingScreenPresenter.getFileMetadataService();
        List<DrawingScreenMetadata> pages = new ArrayList<>();
        List<Bitmap> thumbnails = new ArrayList<>();
        for (String id : new String[]{"a", "b", "c", "d"}) {
            pages.add(service.createSinglePage(id, "sheet", "[]", "[]", id, "9"));
            thumbnails.add(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        }
        SideMenuPageAdapter adapter = new SideMenuPageAdapter(pages, thumbnails, service);
        RecyclerView list = new RecyclerView(drawing);
        list.setLayoutManager(new LinearLayoutManager(drawing));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 2000);
        int[] current = {-1};
        adapter.setListener(new SideMenuPageAdapterListener() {
            @Override
            public void onPageClick(int pageIndex) {
            }

            @Override
            public void onPagesReordered(int pageIndex) {
                current[0] = pageIndex;
            }
        });
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        // "a" dragged from the top to the bottom, one row at a time as the drag passes each row.
        adapter.onRowMoved(0, 1);
        adapter.onRowMoved(1, 2);
        adapter.onRowMoved(2, 3);
        adapter.onDragComplete();
        assertEquals(1, current[0]);
        // "d" dragged straight to the top.
        adapter.onRowMoved(2, 0);
        adapter.onDragComplete();
        assertEquals(2, current[0]);
        StringBuilder order = new StringBuilder();
        for (DrawingScreenMetadata page : pages) {
            order.append(page.getId()).append(Worksheets.savedColumn(drawing, "PAGE_NUMBER", "ID", page.getId()));
        }
        assertEquals("d1b2c3a4", order.toString());

        // The screen's own list kept its own listener: its current page opens the page options.
        own.findViewHolderForAdapterPosition(0).itemView.performClick();
        Worksheets.idle();
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.delete_page));
    }

    /** Undo never goes past the first snapshot, redo never past the last; a new snapshot after
     * an undo drops the ones that could have been redone. */
    @Test
    public void undoManagerBounds() {
        UndoElement a = new UndoElement();
        UndoElement b = new UndoElement();
        UndoElement c = new UndoElement();
        UndoManager undo = new UndoManager();
        assertFalse(undo.canUndo() || undo.canRedo());
        assertEquals(List.of(), undo.getElements());
        undo.registerUndoAction(List.of());
        assertFalse(undo.canUndo());
        undo.registerUndoAction(List.of(a));
        undo.registerUndoAction(List.of(a, b));
        undo.undo();
        assertEquals(List.of(a), undo.getElements());
        assertTrue(undo.canRedo());
        undo.registerUndoAction(List.of(a, c));
        assertFalse(undo.canRedo());
        undo.undo();
        undo.undo();
        undo.undo();
        assertEquals(List.of(), undo.getElements());
        assertFalse(undo.canUndo());
        undo.redo();
        undo.redo();
        undo.redo();
        assertEquals(List.of(a, c), undo.getElements());
        undo.resetUndoManager();
        assertFalse(undo.canUndo() || undo.canRedo() || undo.isInitialActionAdded());
    }
}
