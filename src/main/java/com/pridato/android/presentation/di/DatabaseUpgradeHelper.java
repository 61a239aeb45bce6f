/*
 * Upgrades the greenDAO-managed SQLite schema in place, and can also read the stored schema
 * version straight from the database file. onUpgrade first stores the raw SQLiteDatabase in
 * sqliteDb, which the column helpers read, so those helpers only work once onUpgrade has set it.
 * An upgrade then pads FILE_METADATA with any missing mandatory columns, runs the fall-through
 * version steps, and logs every table's layout and rows before and after. On the version 2 path,
 * both metadata tables are copied to backup tables, the schema is recreated through DaoMaster,
 * rows are copied back, and the backups are dropped.
 */
package com.pridato.android.presentation.di;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.pridato.android.presentation.domain.DaoMaster;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    private SQLiteDatabase sqliteDb;

    public DatabaseUpgradeHelper(Context context, String name) {
        super(context, name);
    }

    private static final String TAG = "DatabaseUtils";
    /**
     * These are exactly the columns migrateData reads from the FILE_METADATA backup; adding any
     * absent one first keeps that SELECT from failing.
     */
    private static final String[] MANDATORY_COLUMNS = {"ID", "NAME", "PARENT_DIR", "CREATION_DATE", "MODIFIED_DATE", "IS_DIR"};

    /**
     * Opens the file read-only, returns its stored user version, and closes it in finally on both
     * paths. Any failure, such as a missing file, is logged and returns -1, so callers must treat
     * -1 as unknown.
     */
    public int getDatabaseVersion(Context context) {
        SQLiteDatabase db = null;
        try {
            String databasePath = context.getDatabasePath("SnapTypeDb").getAbsolutePath();
            db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            return db.getVersion();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read database version: " + e.getMessage());
            return -1;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Requires a StandardDatabase; any other Database implementation makes this cast throw
        // ClassCastException. It must run before ensureMandatoryColumns, which reads sqliteDb.
        sqliteDb = ((StandardDatabase) db).getSQLiteDatabase();

        Log.d(TAG, "---- Before update: ");
        listTablesAndColumns(sqliteDb);

        // Runs on every upgrade, before the version steps, so FILE_METADATA has the columns that
        // the version 2 copy selects. Missing columns are added as TEXT.
        ensureMandatoryColumns(db, "FILE_METADATA", MANDATORY_COLUMNS);

        Log.d(TAG, "++++ oldVersion: " + oldVersion +  " newVersion: " + newVersion);

        // Steps fall through; the version 2 step recreates the tables at schema 5 and ends there.
        switch (oldVersion) {
            // The version 2 copy selects PATHS_METADATA_IN_JSON from the drawing backup, so a
            // version 1 table must gain that column before falling into the rebuild.
            case 1:
                db.execSQL("ALTER TABLE DRAWING_SCREEN_METADATA ADD COLUMN PATHS_METADATA_IN_JSON " );
            case 2:
                // Order matters: the backups must exist before dropAllTables removes the
                // originals, and migrateData must read them before dropBackupTables removes them.
                backupOldData(db);
                DaoMaster.dropAllTables(db, true);
                DaoMaster.createAllTables(db, true);
                migrateData(db);
                dropBackupTables(db);
                break;
            // Version 3 adds the share flag and marks every existing page as up to date, then
            // falls into the version 4 step. An oldVersion outside 1 to 4 matches no case, so only
            // the mandatory columns change.
            case 3:
                db.execSQL("ALTER TABLE DRAWING_SCREEN_METADATA ADD COLUMN SHARE_IMAGE_UP_TO_DATE BOOLEAN" );
                db.execSQL("UPDATE DRAWING_SCREEN_METADATA SET SHARE_IMAGE_UP_TO_DATE = 1" );
            case 4:
                Log.d(TAG, "++++ UPGRADING TO 5 ++++");
                // Existing files start with a worksheet count of 0, the same value migrateData
                // writes on the version 2 path.
                db.execSQL("ALTER TABLE FILE_METADATA ADD COLUMN NUMBER_OF_WORKSHEETS INTEGER" );
                db.execSQL("UPDATE FILE_METADATA SET NUMBER_OF_WORKSHEETS = 0" );
                break;
        }

        Log.d(TAG, "++++ After update: ");
        listTablesAndColumns(sqliteDb);
    }

    /**
     * Matching is case-sensitive through ArrayList.contains. For example, if FILE_METADATA lacks
     * IS_DIR, one ALTER adds IS_DIR as TEXT, and existing rows hold NULL there.
     */
    private void ensureMandatoryColumns(Database db, String tableName, String... mandatoryColumns) {
        ArrayList<String> existingColumns = getColumnNames(sqliteDb, tableName);
        for (String column : mandatoryColumns) {
            if (!existingColumns.contains(column)) {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " TEXT");
            }
        }
    }

    private void backupOldData(Database db) {
        // IF NOT EXISTS leaves an existing backup table as it is, and CREATE TABLE AS SELECT
        // copies rows and column names but not keys or constraints.
        db.execSQL("CREATE TABLE IF NOT EXISTS FileMetadata_backup AS SELECT * FROM FILE_METADATA");
        db.execSQL("CREATE TABLE IF NOT EXISTS DrawingScreenMetadata_backup AS SELECT * FROM DRAWING_SCREEN_METADATA");

        addMissingColumnsToBackup(db, "FileMetadata_backup", "FILE_METADATA");
        addMissingColumnsToBackup(db, "DrawingScreenMetadata_backup", "DRAWING_SCREEN_METADATA");
    }

    /**
     * Adds to the backup, as TEXT, each column that the original has and the backup lacks. A
     * freshly created backup already matches, so only a backup that existed beforehand changes.
     */
    private void addMissingColumnsToBackup(Database db, String backupTable, String originalTable) {
        ArrayList<String> originalColumns = getColumnNames(sqliteDb, originalTable);
        ArrayList<String> backupColumns = getColumnNames(sqliteDb, backupTable);

        for (String column : originalColumns) {
            if (!backupColumns.contains(column)) {
                db.execSQL("ALTER TABLE " + backupTable + " ADD COLUMN " + column + " TEXT");
            }
        }
    }

    private ArrayList<String> getColumnNames(SQLiteDatabase db, String tableName) {
        ArrayList<String> columnNames = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

        if (cursor.moveToFirst()) {
            do {
                columnNames.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return columnNames;
    }

    private void migrateData(Database db) {
        // Worksheet counts restart at 0 for every restored file.
        db.execSQL("INSERT INTO FILE_METADATA " +
              "(ID, NAME, PARENT_DIR, CREATION_DATE, MODIFIED_DATE, IS_DIR, NUMBER_OF_WORKSHEETS) SELECT ID, NAME, PARENT_DIR, CREATION_DATE, MODIFIED_DATE, IS_DIR, 0 FROM FileMetadata_backup");

        // Each restored drawing row takes its file's ID as its own ID, image name and file link,
        // with page 1. For example, a backup row with FILE_METADATA_ID 7 becomes drawing row 7 for
        // file 7 on page 1.
        db.execSQL("INSERT INTO DRAWING_SCREEN_METADATA " +
              "(ID, TEXT_BOXES_METADATA_IN_JSON, PATHS_METADATA_IN_JSON, IMAGE_NAME, FILE_METADATA_ID, PAGE_NUMBER) " +
              "SELECT FILE_METADATA_ID, TEXT_BOXES_METADATA_IN_JSON, PATHS_METADATA_IN_JSON, " +
              "FILE_METADATA_ID, FILE_METADATA_ID, 1 FROM DrawingScreenMetadata_backup");

        // Gson serialises the empty list as an empty JSON array, which is used below as the
        // text-box and path data.
        String emptyJsonString = new Gson().toJson(new ArrayList<>());

        // This runs after the backup copy so the NOT IN check sees the restored rows. For example,
        // with files 1, 2 and 3 and a backup drawing row only for file 2, it adds empty rows for
        // files 1 and 3.
        db.execSQL("INSERT INTO DRAWING_SCREEN_METADATA " +
              "(ID, TEXT_BOXES_METADATA_IN_JSON, PATHS_METADATA_IN_JSON, IMAGE_NAME, FILE_METADATA_ID, PAGE_NUMBER) " +
              "SELECT ID, '" + emptyJsonString + "', '" + emptyJsonString + "', ID, ID, 1 " +
              "FROM FILE_METADATA WHERE ID NOT IN (SELECT FILE_METADATA_ID FROM DRAWING_SCREEN_METADATA)");
    }

    private void dropBackupTables(Database db) {
        db.execSQL("DROP TABLE IF EXISTS FileMetadata_backup");
        db.execSQL("DROP TABLE IF EXISTS DrawingScreenMetadata_backup");
    }

    public static void listTablesAndColumns(SQLiteDatabase db) {
        Log.d(TAG, "======= DATABASE STRUCTURE =======");

        Cursor tableCursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' " +
                        "AND name != 'android_metadata' AND name != 'sqlite_sequence'", null);

        if (tableCursor.moveToFirst()) {
            do {
                String tableName = tableCursor.getString(0);
                Log.d(TAG, "\nTable: " + tableName);

                Cursor columnCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
                List<String> columns = new ArrayList<>();
                List<Integer> maxColumnWidths = new ArrayList<>();

                while (columnCursor.moveToNext()) {
                    String columnName = columnCursor.getString(1);
                    columns.add(columnName);

                    if ("TEXT_BOXES_METADATA_IN_JSON".equalsIgnoreCase(columnName) ||
                          "PATHS_METADATA_IN_JSON".equalsIgnoreCase(columnName)) {
                        // JSON columns keep their name length as width and are skipped when
                        // sizing, because their values print only as NULL, EMPTY or VALUES.
                        maxColumnWidths.add(columnName.length());
                    } else {
                        maxColumnWidths.add(columnName.length());
                    }
                }
                columnCursor.close();

                Cursor dataCursor = db.rawQuery("SELECT * FROM " + tableName, null);
                while (dataCursor.moveToNext()) {
                    for (int i = 0; i < dataCursor.getColumnCount(); i++) {
                        String columnName = columns.get(i);
                        if ("TEXT_BOXES_METADATA_IN_JSON".equalsIgnoreCase(columnName) ||
                              "PATHS_METADATA_IN_JSON".equalsIgnoreCase(columnName)) {
                            continue;
                        }
                        String value = dataCursor.getString(i);
                        if (value != null) {
                            // Example: NAME has a header length of 4, so a longest value of 10
                            // characters makes its width 10.
                            maxColumnWidths.set(i, Math.max(maxColumnWidths.get(i), value.length()));
                        }
                    }
                }
                dataCursor.close();

                StringBuilder headerRow = new StringBuilder("| ");
                StringBuilder separatorLine = new StringBuilder("+");

                for (int i = 0; i < columns.size(); i++) {
                    String column = columns.get(i);
                    int width = maxColumnWidths.get(i);
                    headerRow.append(String.format("%-" + width + "s | ", column));
                    // Each cell is the padded value plus one space on each side, hence width + 2
                    // dashes; width 4 gives +------+.
                    separatorLine.append("-".repeat(width + 2)).append("+");
                }

                Log.d(TAG, separatorLine.toString());
                Log.d(TAG, headerRow.toString());
                Log.d(TAG, separatorLine.toString());

                Cursor printCursor = db.rawQuery("SELECT * FROM " + tableName, null);
                if (printCursor.getCount() > 0) {
                    while (printCursor.moveToNext()) {
                        StringBuilder row = new StringBuilder("| ");
                        for (int i = 0; i < printCursor.getColumnCount(); i++) {
                            String columnName = columns.get(i);
                            String printValue;

                            if ("SHARE_IMAGE_UP_TO_DATE".equalsIgnoreCase(columnName) ||
                                  "IS_DIR".equalsIgnoreCase(columnName)) {
                                // Only a stored 1 prints TRUE; any other value prints FALSE.
                                printValue = printCursor.getInt(i) == 1 ? "TRUE" : "FALSE";
                            } else if ("TEXT_BOXES_METADATA_IN_JSON".equalsIgnoreCase(columnName) ||
                                  "PATHS_METADATA_IN_JSON".equalsIgnoreCase(columnName)) {
                                String jsonString = printCursor.getString(i);
                                // Only whether JSON data is present is shown: NULL, EMPTY for
                                // blank text, and VALUES otherwise.
                                printValue = jsonString == null ? "NULL" :
                                      (jsonString.trim().isEmpty() ? "EMPTY" : "VALUES");
                            } else {
                                printValue = printCursor.getString(i) != null ?
                                      printCursor.getString(i) : "NULL";
                            }

                            row.append(String.format("%-" + maxColumnWidths.get(i) + "s | ", printValue));
                        }
                        Log.d(TAG, row.toString());
                    }
                } else {
                    // A table with no rows gets a single padded placeholder row, so the closing
                    // separator still frames it.
                    StringBuilder emptyRow = new StringBuilder("| No data available ");
                    emptyRow.append(" ".repeat(separatorLine.length() - 20));
                    emptyRow.append("|");
                    Log.d(TAG, emptyRow.toString());
                }
                printCursor.close();

                Log.d(TAG, separatorLine.toString());
            } while (tableCursor.moveToNext());
        }
        tableCursor.close();

        Log.d(TAG, "==================================\n\n");
    }
}
