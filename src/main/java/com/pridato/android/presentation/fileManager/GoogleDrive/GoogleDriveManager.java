/*
 * Keeps the app's internal files and its SnapTypeDb database mirrored in a Google Drive folder.
 * Public entry points decide what has to change and queue SyncTask jobs on a SyncManager. This
 * class registers itself as that manager's callback, so each result re-enters here and starts the
 * next step: folder found or created, files queried, database or date file downloaded, database
 * uploaded, or task failed. The steps share mutable state: cached local and Drive file lists, the
 * folder id, force flags and a pending local backup date. A "last_backup" date string decides
 * which side wins when both sides hold files, and a GoogleDriveManagerCallback receives UI prompts
 * and pending-task count changes.
 */
package com.pridato.android.presentation.fileManager.GoogleDrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.services.drive.model.File;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridato.android.presentation.Auth.AuthActivity;
import com.pridato.android.presentation.di.DatabaseUpgradeHelper;
import com.pridato.android.presentation.domain.DaoMaster;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//TODO REFACTOR THIS CODE, USE IT AS BOILERPLATE
public class GoogleDriveManager implements SyncManagerCallback {
    private final String TAG = "GoogleDrive - GoogleDriveManager";
    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;
    /**
     * Name matched both in the database directory and among downloaded internal files when a Drive
     * copy replaces the local database.
     */
    private final String databaseName = "SnapTypeDb";
    private java.io.File internalStorageDir;
    /**
     * Filtered listing of the files directory, rebuilt by
     * updateInternalStorageFilesAndInternalDatabaseFile; it keeps its previous value when a
     * listing returns null.
     */
    private java.io.File[] internalStorageFiles;
    private java.io.File internalDatabaseFile;
    private java.io.File internalDatabaseDir;
    /**
     * Set once an automatic local/Drive sync decision has run. It is reset when backup goes from
     * enabled to disabled, so turning backup on again triggers a fresh sync.
     */
    private boolean syncFirstTime;
    /**
     * Last result of a QUERY_FILES task. It stays null until the first query completes, so several
     * paths guard on it.
     */
    private List<File> driveFiles;
    private File driveDatabaseFile;
    private File driveBackupTxtFile;
    /**
     * An empty string means the Drive folder is not known yet; shouldProceedWithDriveUpdate
     * refuses Drive work until it is filled by onSTFolderFound or onSTFolderCreated.
     */
    private String snapTypeEduDriveFolderID;
    private GoogleDriveManagerCallback callback;
    private final SyncManager syncManager;
    public static SharedPreferences settingsPreferences;
    private boolean driveBackupEnabled;
    /**
     * Hand-off from getDriveBackupDate to onDownloadedTxtFile. Null means the Drive date should be
     * adopted as the local date instead of compared.
     */
    private String lastLocalBackup;
    /**
     * One-shot overrides that syncLocalAndDrive reads after the next file query and then clears.
     */
    private boolean forceUseLocal;
    private boolean forceUseDrive;
    /**
     * Ensures the folder lookup on the non-syncing path in setupGoogleDrive runs only once per
     * instance.
     */
    private boolean hasLoaded;

    public GoogleDriveManager(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        editor = sharedPreferences.edit();
        syncManager = new SyncManager();
        // The SyncManager reports every task result back through the SyncManagerCallback methods
        // at the end of this class.
        syncManager.setCallback(this);
        syncFirstTime = false;
        // Starts empty rather than null so the isEmpty checks in setupGoogleDrive and
        // shouldProceedWithDriveUpdate work before any folder query.
        snapTypeEduDriveFolderID = "";
        hasLoaded = false;
    }

    public void setCallback(GoogleDriveManagerCallback callback) {
        this.callback = callback;
    }

    public void setupGoogleDrive() {
        // The previous cached value is kept so the enabled-to-disabled transition can be detected
        // after the preference is re-read.
        boolean oldDriveBackupEnabled = driveBackupEnabled;
        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        driveBackupEnabled = settingsPreferences.getBoolean("pref_key_cloud_backup", false);
        boolean backupDenied = sharedPreferences.getBoolean("backup_denied", false);

        if (oldDriveBackupEnabled && !driveBackupEnabled) syncFirstTime = false;

        if (backupDenied) {
            if (driveBackupEnabled) {
                updateInternalStorageFilesAndInternalDatabaseFile();
                // When the user had denied backup but has now enabled it, an empty device means
                // nothing can be lost. The flag is cleared and the next file query is forced to
                // download from Drive; otherwise the user picks which backup to keep.
                if (internalStorageFiles.length == 0) {
                    editor.putBoolean("backup_denied", false);
                    editor.apply();
                    updateDriveFilesAndDriveDatabaseFile(false, true);
                } else {
                    callback.showPickBackupDialog();
                }
            }
        } else {
            //Do not check Drive-Local sync if user is not logged in with correct Google account
            if (AuthActivity.mDriveServiceHelper != null) {
                //Create or get folder in Drive if it's needed, also update everything
                if (oldDriveBackupEnabled || (driveBackupEnabled && !syncFirstTime)) {
                    // TODO In case an error occurred during SnapType Edu Drive folder creation or id retrieval we should handle it here
                    if (snapTypeEduDriveFolderID.isEmpty()) {
                        // The folder id is needed by every file task. onSTFolderFound queries the
                        // files once the id arrives, so returning here avoids queueing a file
                        // query with an empty folder id.
                        queryFolderInDrive();
                        return;
                    }
                    // Runs only before the first sync decision. Later calls with backup still
                    // enabled do no Drive work here.
                    if (!syncFirstTime) {
                        updateInternalStorageFilesAndInternalDatabaseFile();
                        updateDriveFilesAndDriveDatabaseFile(false, false);
                    }
                } else if (!hasLoaded) {
                    if (snapTypeEduDriveFolderID.isEmpty()) {
                        // Backup is off and nothing has loaded yet, so only the folder is located.
                        // onSTFolderFound then queries the files, and onFilesQueried can show the
                        // "files found" dialog.
                        queryFolderInDrive();
                    }
                    hasLoaded = true;
                }
            }
        }
    }

    /**
     * Only stores the flags and queues a query. The flags take effect later in syncLocalAndDrive,
     * reached through onFilesQueried.
     */
    public void updateDriveFilesAndDriveDatabaseFile(boolean forceUseLocal, boolean forceUseDrive) {
        this.forceUseLocal = forceUseLocal;
        this.forceUseDrive = forceUseDrive;
        queryAllFilesInFolder();
    }

    private void syncLocalAndDrive() {
        // Re-read because the user may have toggled the setting between the query being queued and
        // its result arriving.
        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        driveBackupEnabled = settingsPreferences.getBoolean("pref_key_cloud_backup", false);
        //TODO: Do we really need this "syncFirstTime"?
        if (!syncFirstTime && driveBackupEnabled) {
            syncFirstTime = true;
            if (driveFiles != null && internalStorageFiles != null) {
                // Because && binds tighter than ||, a force flag wins regardless of contents. For
                // example, forceUseDrive with 5 local files still downloads, and forceUseLocal
                // with 3 Drive files still uploads. With both sides empty and no flag, none of the
                // branches run.
                if (!driveFiles.isEmpty() && internalStorageFiles.length == 0 || forceUseDrive) {
                    Log.d(TAG, "Cloud has files and Device is empty -> Download everything from Drive to Device");
                    driveUpdateLocal();
                } else if (driveFiles.isEmpty() && internalStorageFiles.length != 0 || forceUseLocal) {
                    Log.d(TAG, "Device has files and Cloud is empty -> Upload everything from Device to Drive");
                    localUpdateDrive();
                } else if (!driveFiles.isEmpty()) {
                    Log.d(TAG, "Cloud has files and Device has files -> get the last updated date, compare and use the newest");
                    String lastLocalBackup = sharedPreferences.getString("last_backup", "");
                    // Date comparison is only possible when a local date was stored. Without one,
                    // both sides keep their files until a later change pushes an update.
                    if (!lastLocalBackup.isEmpty()) getDriveBackupDate(lastLocalBackup);
                }
            }
        }
        // Cleared even when the sync block was skipped, so a forced choice never leaks into a
        // later, unrelated query.
        forceUseLocal = false;
        forceUseDrive = false;
    }

    public void localUpdateDrive() {
        // The local date is stamped before the gate check, so "last_backup" advances even when no
        // Drive work is queued.
        String lastLocalBackup = getCurrentDateAsString();
        updateLastBackupDate(lastLocalBackup);

        if (shouldProceedWithDriveUpdate()) {
            Log.d(TAG, "--- localUpdateDrive in progress");
            updateInternalStorageFilesAndInternalDatabaseFile();
            // Drive is emptied and then refilled from the freshly rescanned local files. The
            // database and date file are replaced last through updateDatabaseInDrive.
            deleteAllFilesFromDrive();
            uploadAllFilesToDrive();
            updateDatabaseInDrive(lastLocalBackup);
        }
    }

    public void driveUpdateLocal() {
        if (shouldProceedWithDriveUpdate()) {
            Log.d(TAG, "--- driveUpdateLocal in progress");
            // Local files are removed before the downloads are queued into the same directory.
            // getDriveBackupDate(null) then makes onDownloadedTxtFile adopt the Drive date as
            // "last_backup".
            deleteAllLocalFiles();
            callback.showLoader();
            downloadAllFilesFromDrive();
            downloadDatabaseFromDrive();
            getDriveBackupDate(null);
        }
    }

    private void deleteAllFilesFromDrive() {
        if (driveFiles != null) {
            // The callback's pending count is raised by the number of queued tasks, and
            // subtractAsyncCount lowers it as results come back.
            callback.addAsyncCount(driveFiles.size());
            for (File file : driveFiles) deleteSingleFileFromDrive(null, file);
        }
    }

    private void uploadAllFilesToDrive() {
        if (internalStorageFiles != null) {
            callback.addAsyncCount(internalStorageFiles.length);
            for (java.io.File file : internalStorageFiles) uploadSingleFileToDrive(file, snapTypeEduDriveFolderID);
        }
    }

    private void downloadAllFilesFromDrive() {
        // Reached only after a query, so driveFiles is non-null here; the downloads target
        // internalStorageDir, which the same rescan sets.
        if (driveFiles.isEmpty()) {
            Log.d(TAG, "No files in Drive SnapType folder to download");
        } else {
            if (internalStorageFiles != null) {
                callback.addAsyncCount(driveFiles.size());
                for (File file : driveFiles) downloadSingleFileFromDrive(file);
            }
        }
    }

    private void uploadDatabaseToDrive() {
        if (internalDatabaseFile != null) {
            callback.addAsyncCount(1);
            uploadDatabaseToDrive(internalDatabaseFile, snapTypeEduDriveFolderID);
        }
    }

    private void downloadDatabaseFromDrive() {
        if (driveDatabaseFile != null) downloadDatabaseFromDrive(driveDatabaseFile);
    }

    private void deleteDatabaseFromDrive() {
        if (driveDatabaseFile != null) {
            callback.addAsyncCount(1);
            deleteDatabaseFromDrive(driveDatabaseFile);
        }
    }

    /**
     * Order: remove the old Drive database, upload the current one, then write the new date into
     * the Drive date file. The date edit is skipped when no date file is known yet.
     */
    private void updateDatabaseInDrive(String lastLocalBackup) {
        deleteDatabaseFromDrive();
        uploadDatabaseToDrive();
        editTxtBackupDriveFile(lastLocalBackup);
    }

    /**
     * Pushes only the database and date, leaving the Drive copies of other files untouched.
     */
    public void updateDatabaseAndBackupFilesFromDrive() {
        String lastLocalBackup = getCurrentDateAsString();
        updateLastBackupDate(lastLocalBackup);

        if (shouldProceedWithDriveUpdate()) {
            updateInternalStorageFilesAndInternalDatabaseFile();
            updateDatabaseInDrive(lastLocalBackup);
        }
    }

    /**
     * The downloaded database arrives in the files directory. Its name contains no dot, so it
     * appears in internalStorageFiles and is found there by databaseName.
     */
    private void replaceInternalDBWithDriveDB() {
        // Find the downloaded database file in local storage
        // If the downloaded file is found:
        //   - Overwrite local database file
        //   - Remove the downloaded database file from local storage to prevent duplicate file in local storage
        //   - Update internal storage files and internal database file
        //   - Upgrade database if needed
        if (internalStorageFiles == null) return;

        java.io.File downloadedDatabaseFile = AuthActivity.mDriveServiceHelper.findInternalStorageFileById(databaseName, Arrays.asList(internalStorageFiles));
        if (downloadedDatabaseFile != null) {
            try {
                // copyFile writes through FileOutputStream, which truncates the live database file
                // before the bytes are transferred.
                copyFile(downloadedDatabaseFile, internalDatabaseFile);
                Log.d(TAG, "Successfully replaced local Database file with the newer one from Google Drive.");

                // The upgrade check runs only after the duplicate is removed. If deletion fails,
                // the copied database is left as is and the schema is not checked.
                if (downloadedDatabaseFile.delete()) {
                    Log.d(TAG, "Successfully deleted Drive database file to avoid duplicates in local storage");
                    updateInternalStorageFilesAndInternalDatabaseFile();
                    upgradeDatabaseIfNeeded();
                } else {
                    Log.e(TAG, "Failed to delete Drive database file to avoid duplicates in local storage");
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to replace local Database file with the newer one from Google Drive: " + e.getMessage());
            }
        }
    }

    /**
     * Compares the restored database's version with DaoMaster.SCHEMA_VERSION. For example, a
     * version of 6 against a schema of 5 flags "database_downgrade_detected" and asks the callback
     * to handle it, while 4 against 5 or 5 against 5 opens the database for writing through the
     * helper.
     */
    private void upgradeDatabaseIfNeeded() {
        DatabaseUpgradeHelper dbHelper = new DatabaseUpgradeHelper(context, databaseName);
        int currentVersion = dbHelper.getDatabaseVersion(context);
        int latestVersion = DaoMaster.SCHEMA_VERSION;// Latest version in code

        Log.d(TAG, "Current DB Version: " + currentVersion + ", Expected: " + latestVersion);

        if (currentVersion > latestVersion) {
            Log.e(TAG, "Detected a database version (" + currentVersion + ") higher than expected (" + latestVersion + ").");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("database_downgrade_detected", true).apply();
            callback.checkDatabaseDownGrade();
        } else {
            dbHelper.getWritableDb();
        }
    }

    /**
     * The gate checks the cached file array before the rescan, so this does nothing until some
     * earlier scan has filled it. Names with no matching local file are skipped silently.
     */
    public void uploadFilesToDrive(List<String> filesToUploadNames) {
        String lastLocalBackup = getCurrentDateAsString();
        updateLastBackupDate(lastLocalBackup);

        if (shouldProceedWithDriveUpdate() && internalStorageFiles != null) {
            updateInternalStorageFilesAndInternalDatabaseFile();
            for (String itemName : filesToUploadNames) {
                java.io.File fileToUpload = AuthActivity.mDriveServiceHelper.findInternalStorageFileById(itemName, Arrays.asList(internalStorageFiles));
                if (fileToUpload != null) uploadSingleFileToDrive(fileToUpload, snapTypeEduDriveFolderID);
            }
            updateDatabaseInDrive(lastLocalBackup);
        }
    }

    public void deleteFilesFromDrive(List<String> filesToDeleteNames) {
        String lastLocalBackup = getCurrentDateAsString();
        updateLastBackupDate(lastLocalBackup);

        if (shouldProceedWithDriveUpdate()) {
            updateInternalStorageFilesAndInternalDatabaseFile();
            // Delete tasks carry only the name, with a null Drive file, so the SyncManager task
            // resolves which Drive file to remove.
            for (String itemName : filesToDeleteNames) deleteSingleFileFromDrive(itemName, null);
            updateDatabaseInDrive(lastLocalBackup);
        }
    }

    public void replaceFileFromDrive(String itemName){
        String lastLocalBackup = getCurrentDateAsString();
        updateLastBackupDate(lastLocalBackup);

        if (shouldProceedWithDriveUpdate()) {
            updateInternalStorageFilesAndInternalDatabaseFile();
            deleteDriveFileAndUploadLocalFile(itemName, lastLocalBackup,true);
        }
    }

    /**
     * The Drive copy is removed before the local one is uploaded, so the folder does not end up
     * with two files of the same name. Nothing is uploaded when the local file is missing, and the
     * database is then not pushed either.
     */
    private void deleteDriveFileAndUploadLocalFile(String itemName, String lastLocalBackup, boolean updateDatabase) {
        deleteSingleFileFromDrive(itemName, null);
        java.io.File localFileToUpload = AuthActivity.mDriveServiceHelper.findInternalStorageFileById(itemName, Arrays.asList(internalStorageFiles));
        if (localFileToUpload != null) {
            uploadSingleFileToDrive(localFileToUpload, snapTypeEduDriveFolderID);
            if (updateDatabase) updateDatabaseInDrive(lastLocalBackup);
        }
    }

    private void uploadSingleFileToDrive(java.io.File localFile, String snapTypeEduDriveFolderID) {
        SyncTask task = new SyncTask(SyncTask.TaskType.UPLOAD_FILE, localFile, null, snapTypeEduDriveFolderID, null, null, null);
        syncManager.addTask(task);
    }

    private void deleteSingleFileFromDrive(String itemName, File driveFile) {
        SyncTask task = new SyncTask(SyncTask.TaskType.DELETE_FILE, null, driveFile, null, null, null, itemName);
        syncManager.addTask(task);
    }

    private void downloadSingleFileFromDrive(File driveFile) {
        SyncTask task = new SyncTask(SyncTask.TaskType.DOWNLOAD_FILE, null, driveFile, null, null, internalStorageDir.getAbsolutePath(), null);
        syncManager.addTask(task);
    }

    private void queryAllFilesInFolder() {
        SyncTask task = new SyncTask(SyncTask.TaskType.QUERY_FILES, null, null, snapTypeEduDriveFolderID, null, null, null);
        syncManager.addTask(task);
    }

    private void downloadDatabaseFromDrive(File driveDatabaseFile) {
        SyncTask task = new SyncTask(SyncTask.TaskType.DOWNLOAD_DATABASE, null, driveDatabaseFile, null, null, internalStorageDir.getAbsolutePath(), null);
        syncManager.addTask(task);
    }

    private void uploadDatabaseToDrive(java.io.File internalDatabaseFile, String snapTypeEduDriveFolderID) {
        SyncTask task = new SyncTask(SyncTask.TaskType.UPLOAD_DATABASE, internalDatabaseFile, null, snapTypeEduDriveFolderID, null, null, null);
        syncManager.addTask(task);
    }

    private void deleteDatabaseFromDrive(File driveDatabaseFile) {
        SyncTask task = new SyncTask(SyncTask.TaskType.DELETE_DATABASE, null, driveDatabaseFile, null, null, null, null);
        syncManager.addTask(task);
    }

    private void createDriveBackupTxtFile() {
        SyncTask task = new SyncTask(SyncTask.TaskType.CREATE_TXT, null, null, snapTypeEduDriveFolderID, getCurrentDateAsString(), null, null);
        syncManager.addTask(task);
    }

    private void editTxtBackupDriveFile(String lastLocalBackup) {
        if (driveBackupTxtFile != null) {
            callback.addAsyncCount(1);
            SyncTask task = new SyncTask(SyncTask.TaskType.EDIT_TXT, null, driveBackupTxtFile, null, lastLocalBackup, null, null);
            syncManager.addTask(task);
        }
    }

    private void downloadTxtBackupFileFromDrive(File driveBackupTxtFile) {
        SyncTask task = new SyncTask(SyncTask.TaskType.DOWNLOAD_TXT, null, driveBackupTxtFile, null, null, internalStorageDir.getAbsolutePath(), null);
        syncManager.addTask(task);
    }

    private void queryFolderInDrive() {
        SyncTask task = new SyncTask(SyncTask.TaskType.QUERY_FOLDER, null, null, null, null, null, null);
        syncManager.addTask(task);
    }

    private void createSingleFolderInDrive() {
        SyncTask task = new SyncTask(SyncTask.TaskType.CREATE_FOLDER, null, null, null, null, null, null);
        syncManager.addTask(task);
    }

    /**
     * Batches the changes from one editing session: deletions first, then uploads, then a single
     * database push. For example, 2 uploads and 1 delete give a count of 3, so the local listing
     * is rescanned and the batch runs.
     */
    public void updateDriveAfterDrawingScreenFinish(List<String> filesToUploadNames, List<String> filesToDeleteNames, boolean pagesReordered) {
        String lastLocalBackup = getCurrentDateAsString();
        updateLastBackupDate(lastLocalBackup);
        if (!shouldProceedWithDriveUpdate()) return;

        Log.d(TAG, "--- updateDriveAfterDrawingScreenFinish in progress");
        int allNumberOfFiles;
        if (filesToUploadNames != null) allNumberOfFiles = filesToUploadNames.size();
        else allNumberOfFiles = 0;

        if (filesToDeleteNames != null) allNumberOfFiles += filesToDeleteNames.size();

        if (allNumberOfFiles > 0) {
            updateInternalStorageFilesAndInternalDatabaseFile();

            // Deletions are skipped when no Drive query has completed yet, because driveFiles is
            // still null.
            if (filesToDeleteNames != null && driveFiles != null) {
                for (String itemName : filesToDeleteNames) {
                    deleteSingleFileFromDrive(itemName, null);
                }
            }

            if (filesToUploadNames != null && internalStorageFiles != null) {
                for (String itemName : filesToUploadNames) {
                    java.io.File fileToUpload = AuthActivity.mDriveServiceHelper.findInternalStorageFileById(itemName, Arrays.asList(internalStorageFiles));

                    if (fileToUpload != null && driveFiles != null) {
                        // Each upload replaces its Drive counterpart. Passing false defers the
                        // database push to the single call after the loop.
                        deleteDriveFileAndUploadLocalFile(itemName, null, false);
                    }
                }
            }

            updateDatabaseInDrive(lastLocalBackup);
        } else {
            // With no changed files but reordered pages, the database and date are still
            // pushed.
            if (pagesReordered) {
                updateDatabaseInDrive(lastLocalBackup);
            } else {
                Log.d(TAG, "updateDriveAfterDrawingScreenFinish NO files to update");
            }
        }
    }

    /**
     * Stores the local date for onDownloadedTxtFile and raises the pending count by one for the
     * date-file download, which lands in the files directory.
     */
    private void getDriveBackupDate(String lastLocalBackup) {
        this.lastLocalBackup = lastLocalBackup;
        callback.addAsyncCount(1);
        downloadTxtBackupFileFromDrive(driveBackupTxtFile);
    }

    private void compareDatesForBackup(String localDateStr, String driveDateStr) {
        Log.d(TAG, "Comparing backup dates...");

        // Define format to parse string into Date
        // Specify the format of the date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Parse the date strings into Date objects
        Date localDate = null;
        Date driveDate = null;
        try {
            localDate = sdf.parse(localDateStr);
            driveDate = sdf.parse(driveDateStr);
        } catch (ParseException e) {
            Log.e(TAG, "Error comparing dates: " + e.getMessage());
        }

        // Compare the Date objects
        if (localDate == null || driveDate == null) {
            Log.d(TAG, "Failed to parse backup dates.");
        } else if (localDate.after(driveDate)) {
            // Local date is after the drive date (local is newer)
            Log.d(TAG, "Local backup is newer, update Drive");
            // localUpdateDrive stamps a new current date, so after the upload both sides carry a
            // date later than the Drive date just read.
            localUpdateDrive();
        } else if (driveDate.after(localDate)) {
            // Drive date is after the local date (drive is newer)
            Log.d(TAG, "Drive backup is newer, update Local");
            // Equal timestamps down to the second count as already in sync, and nothing is queued.
            driveUpdateLocal();
        } else {
            // Dates are equal
            Log.d(TAG, "Drive and Local are sync");
        }
    }

    /**
     * Static so other classes can produce dates in the same format that compareDatesForBackup
     * parses.
     */
    public static String getCurrentDateAsString() {
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(currentDate);
    }

    private void updateLastBackupDate(String lastLocalBackup) {
        // apply() writes asynchronously; the editor is shared, and every date stamp goes through
        // "last_backup".
        editor.putString("last_backup", lastLocalBackup);
        editor.apply();
    }

    private boolean isEduFlavor() {
        return "free".equals("edu");
    }

    private boolean shouldProceedWithDriveUpdate() {
        // Every public method that changes Drive checks this gate; when it is false they only
        // update the local date. An empty folder id means onSTFolderFound or onSTFolderCreated has
        // not delivered one yet.
        return isEduFlavor() && AuthActivity.mDriveServiceHelper != null && driveBackupEnabled && !snapTypeEduDriveFolderID.isEmpty();
    }

    public void updateInternalStorageFilesAndInternalDatabaseFile() {
        //Internal storage files
        internalStorageDir = context.getFilesDir();
        java.io.File[] storageFiles = internalStorageDir.listFiles();
        if (storageFiles != null) {
            // Excludes any name containing a dot, such as "notes.txt", and the two fixed names;
            // only the remaining files are synced.
            internalStorageFiles = Arrays.stream(storageFiles).filter(file -> {
                        // Include item only if it does NOT contain a "." and is neither "rList" nor "profileInstalled"
                        boolean shouldInclude = !file.getName().contains(".")
                                && !file.getName().equals("rList")
                                && !file.getName().equals("profileInstalled");

                        Log.d(TAG, "→ Internal File: " + file.getName() + " → " + (shouldInclude ? "included" : "excluded"));

                        return shouldInclude;
                    })
                    .toArray(java.io.File[]::new);
        }

        //Local storage database file
        // Get private internal app folder for dummy file
        internalDatabaseDir = context.getDatabasePath("dummy").getParentFile();
        // The databases directory is found through the parent of a placeholder path. If SnapTypeDb
        // is absent, internalDatabaseFile keeps its previous value, possibly null.
        java.io.File[] databaseFiles = internalDatabaseDir.listFiles();
        if (databaseFiles != null) {
            for (java.io.File file : databaseFiles) {
                if (file.getName().equals(databaseName))
                    internalDatabaseFile = file;
            }
        }
    }

    private void deleteAllLocalFiles() {
        // Deletes only the filtered files. Dotted names and the excluded fixed names survive a
        // Drive restore.
        for (java.io.File file : internalStorageFiles) {
            if (file.delete()) {
                Log.d(TAG, "Successfully file deleted from Local Storage with name: " + file.getName());
            } else {
                Log.d(TAG, "Failed to delete file from Local Storage with name: " + file.getName());
            }
        }
    }

    /**
     * A missing source returns without error, so callers treat it as a success. The whole source
     * is transferred starting at position 0 of the destination.
     */
    private void copyFile(java.io.File sourceFile, java.io.File destFile) throws IOException {
        if (sourceFile.exists()) {
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(sourceFile).getChannel();
                dst = new FileOutputStream(destFile).getChannel();
                dst.transferFrom(src, 0, src.size());
            } finally {
                if (src != null) src.close();
                if (dst != null) dst.close();
            }
        }
    }


    // ---- Interface implementations ----

    @Override
    public void onFilesQueried(List<File> driveFiles, File driveDatabaseFile, File driveBackupTxtFile) {
        // Replaces all three cached Drive references. Each query result supersedes the last,
        // including after onUploadedDatabase re-queries.
        this.driveFiles = driveFiles;
        this.driveDatabaseFile = driveDatabaseFile;
        this.driveBackupTxtFile = driveBackupTxtFile;

        if (this.driveBackupTxtFile == null) {
            Log.d(TAG, "onFilesQueried this.driveBackupTxtFile is null. Creating driveBackupTxtFile");
            // The date file is created, stamped with the current date, when Drive lacks one. The
            // sync decision below still runs with the null reference for this round.
            createDriveBackupTxtFile();
        }

        // With backup disabled, a non-empty Drive folder and no force flag, the user is alerted
        // instead of syncing. Any other case goes to syncLocalAndDrive, which does nothing once
        // syncFirstTime is set.
        if (driveBackupEnabled || driveFiles.isEmpty() || forceUseDrive || forceUseLocal) {
            syncLocalAndDrive();
        } else {
            //This is for showing alerter when drawings already exist in Drive
            callback.showFilesFoundAlertDialog();
        }
    }

    @Override
    public void onDownloadedDatabase() {
        // The rescan makes the just-downloaded database visible in internalStorageFiles before
        // replaceInternalDBWithDriveDB searches it.
        updateInternalStorageFilesAndInternalDatabaseFile();
        replaceInternalDBWithDriveDB();
    }

    @Override
    public void onUploadedDatabase() {
        // Re-queries Drive so driveDatabaseFile points at the newly uploaded copy for the next
        // delete.
        updateDriveFilesAndDriveDatabaseFile(false, false);
    }

    @Override
    public void onDownloadedTxtFile() {
        Log.d(TAG, "Successfully downloaded driveBackupTxtFile.txt file from Drive for comparison");

        // The downloaded date file is found only after a rescan picks it up among the internal
        // files.
        updateInternalStorageFilesAndInternalDatabaseFile();

        if (internalStorageFiles != null) {
            java.io.File internalDriveBackupTxtFile = AuthActivity.mDriveServiceHelper.findInternalStorageFileById("backup_date", Arrays.asList(internalStorageFiles));

            if (internalDriveBackupTxtFile != null) {
                try {
                    // Create a FileReader to read the file
                    BufferedReader reader = new BufferedReader(new FileReader(internalDriveBackupTxtFile));

                    // Read the content of the file
                    String driveBackupDate = reader.readLine();

                    // Check if the file is not empty
                    if (driveBackupDate == null) driveBackupDate = "";

                    // Close the reader
                    reader.close();

                    // The local copy is deleted so that the next rescan does not count it as a
                    // user file to upload.
                    if (internalDriveBackupTxtFile.delete()) {
                        Log.d(TAG, "Successfully backup_date.txt file deleted from Local Storage to avoid duplicates");
                        updateInternalStorageFilesAndInternalDatabaseFile();
                    } else {
                        Log.e(TAG, "Failed to delete backup_date.txt file from Local Storage to avoid duplicates");
                    }

                    if (lastLocalBackup != null)
                        compareDatesForBackup(lastLocalBackup, driveBackupDate);
                    else {// Set the date from txt to the last_backup, so it become the latest drive date
                        editor.putString("last_backup", driveBackupDate);
                        editor.apply();
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Error reading backup txt file: " + e.getMessage());
                }
            }
        }
        // Cleared on every path, including read failures, so a stale local date never feeds a
        // later download.
        lastLocalBackup = null;
    }

    @Override
    public void onSTFolderFound(String snapTypeEduDriveFolderID) {
        this.snapTypeEduDriveFolderID = snapTypeEduDriveFolderID;
        // A null id means the lookup found no folder, so one is created, and onSTFolderCreated
        // then queries the files.
        if (this.snapTypeEduDriveFolderID != null) {
            updateInternalStorageFilesAndInternalDatabaseFile();
            updateDriveFilesAndDriveDatabaseFile(false, false);
        } else {
            createSingleFolderInDrive();
        }
    }

    @Override
    public void onSTFolderCreated(String snapTypeEduDriveFolderID) {
        this.snapTypeEduDriveFolderID = snapTypeEduDriveFolderID;
        // When folder creation yields no id, nothing further is queued and sync stays stalled.
        if (this.snapTypeEduDriveFolderID != null) {
            updateInternalStorageFilesAndInternalDatabaseFile();
            updateDriveFilesAndDriveDatabaseFile(false, false);
        }
    }

    @Override
    public void onTaskFailed(String errorMessage, boolean isCritical) {
        Log.e(TAG, errorMessage);
        String message = "GoogleDriveManager onTaskFailed: "+errorMessage;
        // Every failure is reported to Crashlytics; only critical ones reach the user through
        // showError.
        FirebaseCrashlytics.getInstance().recordException(new Exception(message));
        if (isCritical) callback.showError(errorMessage);
    }

    @Override
    public void subtractAsyncCount() {
        // Forwards completion of one queued task to the callback, balancing the addAsyncCount
        // calls made when tasks were queued.
        callback.subtractAsyncCount();
    }
}
