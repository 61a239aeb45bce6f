/*
 * Tests the app's on-disk database through its real screens and its injected FileMetadataService.
 * Each test first shapes the file: through the app itself, by writing an older schema by hand, or
 * by stamping a newer version. It then restarts the application component and launches the file
 * manager through Launch. Results are read back from the list's row views, from the service and
 * from the file's stored version.
 */
package com.pridato.android.presentation.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridato.android.Launch;
import com.pridato.android.R;
import com.pridato.android.presentation.SnapTypeApplication;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.editScreen.EditImageActivity;
import com.pridato.android.presentation.editScreen.EditImagePresenter;
import com.pridato.android.presentation.fileManager.FileManagerActivity;
import com.pridato.android.presentation.fileManager.FileMetadataService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 29: the "SnapTypeDb" file across restarts, upgrades from schemas 1-4, and a newer file.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Calling this application's onCreate again is how the tests simulate a restart.
     */
    private final SnapTypeApplication app = (SnapTypeApplication) RuntimeEnvironment.getApplication();

    @Test
    public void worksheetsAndFoldersKeptAcrossRestart() {
        ActivityController<FileManagerActivity> first = Launch.fileManager();
        FileMetadataService service = service();
        // toBlocking().single() waits for the write to finish and fails unless exactly one item is
        // emitted.
        service.createFolder("Maths", "/").toBlocking().single();
        service.createDocumentWithPages("w1", "Fractions", List.of("img1"), "/").toBlocking().single();

        // Restart: the screen goes, the application starts again with a new component.
        first.pause().stop().destroy();
        ApplicationComponent before = app.getApplicationComponent();
        app.onCreate();
        // A different component shows that onCreate rebuilt the graph, so the reads below go
        // through new objects, not the ones that did the writes.
        assertNotEquals(before, app.getApplicationComponent());

        FileManagerActivity fm = Launch.fileManager().get();
        assertEquals(List.of("Maths", "Fractions"), rowNames(fm));
        assertEquals(List.of("img1"), pageImages(service().getDocumentById("w1").toBlocking().single()));
        // Opening and using the file at schema 5 must leave its version at 5.
        assertEquals(5, version());
    }

    @Test
    public void olderSchemasAreUpgradedAndListed() {
        for (int v = 1; v <= 4; v++) {
            // Each round starts with no file, so the database upgraded in the previous round can't
            // hide a failed upgrade.
            app.deleteDatabase("SnapTypeDb");
            app.onCreate();
            writeOldDatabase(v);
            FileManagerActivity fm = Launch.fileManager().get();
            assertEquals("schema " + v, List.of("Old folder", "Old sheet"), rowNames(fm));
            assertEquals("schema " + v, 5, version());
            FileMetadata sheet = service().getDocumentById("w1").toBlocking().single();
            // The hand-written FILE_METADATA has no worksheet-count column, so the upgraded row is
            // expected to read 0.
            assertEquals(0, sheet.getNumberOfWorksheets());
            // Before schema 3 a worksheet had one drawing, its image named after the worksheet.
            assertEquals("schema " + v, List.of(v < 3 ? "w1" : "img1"), pageImages(sheet));
            fm.finish();
        }
    }

    @Test
    public void newerFileFallsBackToMemoryAndShowsDowngradeDialog() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile(), null);
        db.execSQL("CREATE TABLE FILE_METADATA (ID TEXT PRIMARY KEY NOT NULL, NAME TEXT NOT NULL)");
        // 6 is above SCHEMA_VERSION 5, so the app must treat this as a file from a newer build.
        db.setVersion(6);
        db.close();

        FileManagerActivity fm = Launch.fileManager().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(fm.getString(R.string.db_downgrade_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The flag is used once; the app works on an empty in-memory database, the file untouched.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("database_downgrade_detected"));
        assertTrue(rowNames(fm).isEmpty());
        // The stored version stays 6, so the app did not downgrade the file.
        assertEquals(6, version());
    }

    /** The tables as DatabaseUpgradeHelper's steps show them at schema v, with a folder and a worksheet. */
    private void writeOldDatabase(int v) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile(), null);
        db.execSQL("CREATE TABLE FILE_METADATA (ID TEXT PRIMARY KEY NOT NULL, NAME TEXT NOT NULL,"
                + " PARENT_DIR TEXT NOT NULL, CREATION_DATE INTEGER, MODIFIED_DATE INTEGER, IS_DIR INTEGER NOT NULL)");
        db.execSQL("INSERT INTO FILE_METADATA VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"f1", "Old folder", "/", 1000L, 1000L, 1});
        db.execSQL("INSERT INTO FILE_METADATA VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"w1", "Old sheet", "/", 2000L, 2000L, 0});
        // The columns grow with v, and values mirrors them index by index: v=1 gives ID,
        // TEXT_BOXES_METADATA_IN_JSON and FILE_METADATA_ID, and v=4 gives seven columns ending in
        // SHARE_IMAGE_UP_TO_DATE.
        List<String> columns = new ArrayList<>(List.of("ID", "TEXT_BOXES_METADATA_IN_JSON"));
        List<Object> values = new ArrayList<>(List.of("d1", "[]"));
        if (v >= 2) {
            columns.add("PATHS_METADATA_IN_JSON");
            values.add("[]");
        }
        columns.add("FILE_METADATA_ID");
        values.add("w1");
        if (v >= 3) {
            columns.addAll(List.of("IMAGE_NAME", "PAGE_NUMBER"));
            values.addAll(List.of("img1", "1"));
        }
        if (v >= 4) {
            columns.add("SHARE_IMAGE_UP_TO_DATE");
            values.add(1);
        }
        // Every column is declared TEXT: joining with " TEXT, " and appending " TEXT" turns ID and
        // FILE_METADATA_ID into "ID TEXT, FILE_METADATA_ID TEXT".
        db.execSQL("CREATE TABLE DRAWING_SCREEN_METADATA (" + String.join(" TEXT, ", columns) + " TEXT)");
        db.execSQL("INSERT INTO DRAWING_SCREEN_METADATA (" + String.join(", ", columns) + ") VALUES ("
                + "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
        // The app's open helper compares this stored user version with 5 to choose between
        // creating and upgrading.
        db.setVersion(v);
        db.close();
    }

    private File dbFile() {
        File file = app.getDatabasePath("SnapTypeDb");
        // The databases directory may not exist before the app first opens a database, so it is
        // created here.
        file.getParentFile().mkdirs();
        return file;
    }

    private int version() {
        // The file is opened read-only so the check can't change it, and try-with-resources closes
        // it before returning.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return db.getVersion();
        }
    }

    /** The app's own injected service, on the current component's database. */
    private FileMetadataService service() {
        // The activity is never started; it only serves as an injection target, and its presenter
        // field is read by reflection to reach the same service the app uses.
        EditImageActivity probe = new EditImageActivity();
        app.getApplicationComponent().inject(probe);
        return ReflectionHelpers.<EditImagePresenter>getField(probe, "presenter").getFileMetadataService();
    }

    private static List<String> pageImages(FileMetadata doc) {
        List<String> names = new ArrayList<>();
        // The page list is queried through the entity's session on first access, so a detached
        // FileMetadata throws DaoException here.
        for (DrawingScreenMetadata page : doc.getDrawingScreenMetadataList()) {
            names.add(page.getImageName());
        }
        return names;
    }

    private static List<String> rowNames(FileManagerActivity fm) {
        // Runs the pending main-thread work so the adapter has its data before the rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = fm.findViewById(R.id.files_view);
        // Measuring and laying out creates the view holders; without this,
        // findViewHolderForAdapterPosition returns null and the loop fails. The 480x800 area must
        // be big enough to hold every row.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_name)).getText().toString());
        }
        return names;
    }
}
