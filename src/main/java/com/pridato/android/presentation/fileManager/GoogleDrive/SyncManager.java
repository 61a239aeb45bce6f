/*
 * Runs Google Drive sync operations one at a time from a first-in, first-out queue. addTask
 * enqueues a SyncTask. If nothing is running, processNextTask polls it and executeTask dispatches
 * on its type to one method, which starts an asynchronous call on the shared
 * AuthActivity.mDriveServiceHelper. The isTaskRunning flag is the only gate. Each dispatched
 * method must therefore end every success, failure and missing-helper path with taskCompleted,
 * which clears the flag and starts the next task; a path that skips it leaves later tasks queued
 * forever. The callback is checked only when each result arrives, so results that arrive while it
 * is unset are dropped, but the queue still advances.
 */
package com.pridato.android.presentation.fileManager.GoogleDrive;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pridato.android.presentation.Auth.AuthActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SyncManager {

    /**
     * Null until setCallback is called; every use checks for null, so with no callback, results
     * and failure messages are dropped while tasks still complete.
     */
    private SyncManagerCallback callback;
    /**
     * Exact Drive file name that queryAllFilesInFolder treats as the database backup instead of a
     * regular file.
     */
    private final String databaseName = "SnapTypeDb";
    private final String TAG = "GoogleDrive - SyncManager";

    // Queue for tasks and a handler thread
    //-----------------------------------------------------------------------------------------------------------------
    private final ConcurrentLinkedQueue<SyncTask> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Started in the constructor and ended only by stop(); handler is bound to its looper.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * True from the moment processNextTask polls a task until taskCompleted runs; while it is
     * true, addTask only enqueues.
     */
    private boolean isTaskRunning;
    //-----------------------------------------------------------------------------------------------------------------

    public SyncManager() {
        handlerThread = new HandlerThread("SyncManagerThread");
        // The thread must be started before getLooper, which has no looper to return for a thread
        // that is not yet running.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        isTaskRunning = false;
    }

    /**
     * quitSafely lets messages already due on the handler thread run, then ends its looper;
     * taskQueue is left as is.
     */
    public void stop() {

        handlerThread.quitSafely();
    }

    public void setCallback(SyncManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Appends at the tail and tries to start work at once, so tasks run in the order added. When
     * the manager is idle, executeTask runs on the caller's thread before this returns, while the
     * Drive results come later through listeners.
     */
    public void addTask(SyncTask task) {
        taskQueue.add(task);
        Log.d(TAG, "Task added to queue: " + task.getType() + ". Queue size after adding task: " + taskQueue.size());
        processNextTask();
    }

    /**
     * Starts at most one task; called from addTask and from taskCompleted. With a task running and
     * items waiting, it does nothing and leaves them for the next taskCompleted.
     */
    private void processNextTask() {
        if (!isTaskRunning && !taskQueue.isEmpty()) {
            // Set before executeTask so that a task added while this one's Drive call is pending
            // is queued, not started in parallel.
            isTaskRunning = true;
            Log.d(TAG, "Processing next task in queue. Queue size before poll: " + taskQueue.size());
            SyncTask task = taskQueue.poll();

            if (task != null) {
                Log.d(TAG, "Executing task: " + task.getType() + " | Remaining tasks in queue: " + taskQueue.size());
                executeTask(task);
            }

        } else if (taskQueue.isEmpty()) {
            Log.d(TAG, "Queue is empty. No tasks to process.");
        }
    }

    /**
     * The flag must be cleared before processNextTask; otherwise its check would still see a
     * running task and the queue would stop for good.
     */
    private void taskCompleted() {
        isTaskRunning = false;
        processNextTask();
    }

    /**
     * Each case reads only the SyncTask fields its method needs; for example, UPLOAD_FILE reads
     * file and folderId, and QUERY_FOLDER reads none. There is no default branch, so a TaskType
     * without a case here would never reach taskCompleted and would block every later task.
     */
    private void executeTask(SyncTask task) {
        switch (task.getType()) {
            case QUERY_FILES:
                queryAllFilesInFolder(task.getFolderId());
                break;
            case UPLOAD_FILE:
                uploadSingleFileToDrive(task.getFile(), task.getFolderId());
                break;
            case DOWNLOAD_FILE:
                downloadSingleFileFromDrive(task.getDriveFile(), task.getDownloadPath());
                break;
            case DELETE_FILE:
                deleteSingleFileFromDrive(task.getLocalFileID(), task.getDriveFile());
                break;
            case DOWNLOAD_DATABASE:
                downloadDatabaseFromDrive(task.getDriveFile(), task.getDownloadPath());
                break;
            case UPLOAD_DATABASE:
                uploadDatabaseToDrive(task.getFile(), task.getFolderId());
                break;
            case DELETE_DATABASE:
                deleteDatabaseFromDrive(task.getDriveFile());
                break;
            case DOWNLOAD_TXT:
                downloadTxtBackupFileFromDrive(task.getDriveFile(), task.getDownloadPath());
                break;
            case EDIT_TXT:
                editTxtBackupDriveFile(task.getDriveFile(), task.getDate());
                break;
            case CREATE_TXT:
                createDriveTxtFile(task.getDate(), task.getFolderId());
                break;
            case QUERY_FOLDER:
                queryFolderInDrive();
                break;
            case CREATE_FOLDER:
                createSingleFolderInDrive();
                break;
        }
    }

    /**
     * Lists folderId's contents and keeps one file per name. It sorts the survivors into the
     * database file, the backup_date text file and the regular files, all handed to
     * onFilesQueried; the first two are null there when absent.
     */
    private void queryAllFilesInFolder(String folderId) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "queryAllFilesInFolder failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.queryFiles(folderId)
                .addOnSuccessListener(fileList -> {
                    List<com.google.api.services.drive.model.File> driveFolderFiles = fileList.getFiles();
                    List<com.google.api.services.drive.model.File> driveFiles = new ArrayList<>();
                    com.google.api.services.drive.model.File driveDatabaseFile = null;
                    com.google.api.services.drive.model.File backupTxtFile = null;

                    // An empty folder still reaches onFilesQueried, with an empty list and two
                    // nulls.
                    if (driveFolderFiles.isEmpty()) {
                        Log.d(TAG, "Query all files succeeded but no files in Drive SnapType folder");

                    } else {
                        Log.d(TAG, "Query all files succeeded, total files in folder: " + driveFolderFiles.size());
                        // Group files by name, handling duplicates
                        Map<String, List<com.google.api.services.drive.model.File>> driveFilesByName = new HashMap<>();

                        // Add each file to the list for its name
                        for (com.google.api.services.drive.model.File driveFile : driveFolderFiles) {
                            // Groups by exact name; for example, three files named 'a.jpg' with
                            // ids x, y and z end up in one list of three.
                            driveFilesByName.computeIfAbsent(driveFile.getName(), name -> new ArrayList<>()).add(driveFile);
                        }

                        // Keep only the most recent file of each name
                        for (Map.Entry<String, List<com.google.api.services.drive.model.File>> entry : driveFilesByName.entrySet()) {

                            String fileName = entry.getKey();
                            List<com.google.api.services.drive.model.File> sameNameFiles = entry.getValue();

                            // DriveServiceHelper.getMostRecentFile picks the survivor; a null
                            // result skips the name entirely, so none of its files are reported or
                            // deleted.
                            com.google.api.services.drive.model.File mostRecentFile = DriveServiceHelper.getMostRecentFile(sameNameFiles);

                            if (mostRecentFile != null) {

                                // Only the exact names 'SnapTypeDb' and 'backup_date' are pulled
                                // out; every other name lands in driveFiles.
                                if (fileName.equals(databaseName)) {
                                    driveDatabaseFile = mostRecentFile;

                                } else {
                                    if (fileName.equals("backup_date")) {
                                        backupTxtFile = mostRecentFile;

                                    } else {
                                        driveFiles.add(mostRecentFile);
                                    }
                                }

                                // Remove duplicates from Drive
                                for (com.google.api.services.drive.model.File eachFile : sameNameFiles) {
                                    // Compares by Drive id, not name. Continuing the example, if y
                                    // is most recent, x and z are deleted and only y is reported.
                                    // These deletes are not awaited, so onFilesQueried can fire
                                    // while they are still running, and their outcome is never
                                    // reported.
                                    if (!eachFile.getId().equals(mostRecentFile.getId())) {
                                        Log.d(TAG, "Deleting duplicate file: " + eachFile.getName() + ", ID: " + eachFile.getId());
                                        // Deleted straight by Drive id, outside the task queue:
                                        // this query is the running task and completes below.
                                        AuthActivity.mDriveServiceHelper.deleteFolderOrFile(eachFile.getId());
                                    }
                                }
                            }
                        }
                    }

                    // With no callback the query result is discarded, but the duplicate deletes
                    // above have already been issued.
                    if (callback != null) {
                        callback.onFilesQueried(driveFiles, driveDatabaseFile, backupTxtFile);
                        Log.d(TAG, "queryAndCleanFilesInFolder finished. driveFiles, driveDatabaseFile, and backupTxtFile cleaned and updated.");
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        // A failed listing is non-critical: no duplicates are deleted, nothing is
                        // reported as queried, and the queue moves on.
                        callback.onTaskFailed("Failed to query files in updateDriveFilesAndDriveDatabaseFile: " + e.getMessage(), false);
                    }
                    taskCompleted();
                });
    }

    /**
     * Uploads localFile into stFolderId with the MIME type that DriveServiceHelper.getMimeType
     * derives from the file. With a callback set, subtractAsyncCount runs once on success and once
     * on failure, so each UPLOAD_FILE task lowers the caller's counter by exactly one. A missing
     * helper ends the task with no callback at all.
     */
    private void uploadSingleFileToDrive(File localFile, String stFolderId) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "uploadSingleFileToDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.uploadFile(localFile, DriveServiceHelper.getMimeType(localFile), stFolderId)
                .addOnSuccessListener(driveFile -> {
                    Log.d(TAG, "File uploaded: " + localFile.getName());

                    if (callback != null) {
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Upload failed: " + localFile.getName() + ", error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Picks how to find the Drive file. A known driveFile is deleted by its id alone. Otherwise
     * localFileID is used as a name to search, which also removes the matching '_share' copy. With
     * neither, the task fails at once. Every path calls subtractAsyncCount once when a callback is
     * set.
     */
    private void deleteSingleFileFromDrive(String localFileID, com.google.api.services.drive.model.File driveFile) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "deleteSingleFileFromDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        if (driveFile != null) {
            AuthActivity.mDriveServiceHelper.deleteFolderOrFile(driveFile.getId())
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "File deleted with ID: " + driveFile.getName());

                        if (callback != null) {
                            callback.subtractAsyncCount();
                        }
                        taskCompleted();
                    }).addOnFailureListener(e -> {

                        if (callback != null) {
                            callback.onTaskFailed("Delete failed with ID: " + driveFile.getName() + ", error: " + e.getMessage(), false);
                            callback.subtractAsyncCount();
                        }
                        taskCompleted();
                    });

        } else if (localFileID != null) {
            // findDriveFileByNameAndDelete takes over the task from here and calls taskCompleted
            // itself once its search returns.
            findDriveFileByNameAndDelete(localFileID, false);

        } else {

            if (callback != null) {
                callback.onTaskFailed("Attempt to delete file failed because drive file could not been found and local file was not sent to search by name.", false);
                callback.subtractAsyncCount();
            }
            taskCompleted();
        }
    }

    /**
     * Searches Drive by name, deletes the match, then calls itself once with isShareCopy true for
     * that name plus '_share'. Example: localFileID 'note1' deletes 'note1', then searches
     * 'note1_share'. The task ends, with a single subtractAsyncCount, only after that second step.
     * If the share copy is missing, onTaskFailed is reported even though the main file was already
     * deleted.
     */
    private void findDriveFileByNameAndDelete(String localFileID, boolean isShareCopy) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "findDriveFileByNameAndDelete failed: DriveServiceHelper is not initialized");
            return;
        }

        AuthActivity.mDriveServiceHelper.searchFileOrFolderByName(localFileID)
                .addOnSuccessListener(driveFile -> {

                    if (driveFile != null) {
                        Log.d(TAG, "Success file to delete found with name: " + driveFile.getName());
                        AuthActivity.mDriveServiceHelper.deleteFolderOrFile(driveFile.getId())
                                .addOnSuccessListener(aVoid -> {

                                    if (isShareCopy) {
                                        Log.d(TAG, "File deleted with name: " + driveFile.getName());

                                        if (callback != null) {
                                            callback.subtractAsyncCount();
                                        }
                                        taskCompleted();

                                    } else {
                                        // Also delete the shared copy of this file
                                        findDriveFileByNameAndDelete(driveFile.getName() + "_share", true);
                                    }

                                }).addOnFailureListener(e -> {

                                    if (callback != null) {
                                        callback.onTaskFailed("Delete failed with name: " + driveFile.getName() + ", error: " + e.getMessage(), false);
                                        callback.subtractAsyncCount();
                                    }
                                    taskCompleted();
                                });

                    } else {

                        if (callback != null) {
                            callback.onTaskFailed("Finding file by name to delete returned NULL for: " + localFileID, false);
                            callback.subtractAsyncCount();
                        }
                        taskCompleted();
                    }
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Failed to find file to delete with name: " + localFileID + ", error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Writes to downloadPath + '/' + the Drive name; for example, '/data/files' and 'a.jpg' give
     * '/data/files/a.jpg', so downloadPath should have no trailing slash. driveFile must be
     * non-null, because its id is read without a check.
     */
    private void downloadSingleFileFromDrive(com.google.api.services.drive.model.File driveFile, String downloadPath) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "downloadSingleFileFromDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.downloadFile(driveFile.getId(), downloadPath + "/" + driveFile.getName())
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "File downloaded: " + driveFile.getName());

                    if (callback != null) {
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Download failed: " + driveFile.getName() + ", error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Uses the same path rule as downloadSingleFileFromDrive. On success, onDownloadedDatabase
     * runs before subtractAsyncCount, so the caller learns the database is in place before its
     * counter drops.
     */
    private void downloadDatabaseFromDrive(com.google.api.services.drive.model.File driveDatabaseFile, String downloadPath) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "downloadDatabaseFromDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.downloadFile(driveDatabaseFile.getId(), downloadPath + "/" + driveDatabaseFile.getName())
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Database downloaded: " + driveDatabaseFile.getName());

                    if (callback != null) {
                        callback.onDownloadedDatabase();
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Download Database failed: " + driveDatabaseFile.getName() + ", error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Does the same upload as uploadSingleFileToDrive, but on success calls onUploadedDatabase
     * before subtractAsyncCount.
     */
    private void uploadDatabaseToDrive(File localDatabaseFile, String stFolderId) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "uploadDatabaseToDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.uploadFile(localDatabaseFile, DriveServiceHelper.getMimeType(localDatabaseFile), stFolderId)
                .addOnSuccessListener(driveFile -> {
                    Log.d(TAG, "Database uploaded: " + localDatabaseFile.getName());

                    if (callback != null) {
                        callback.onUploadedDatabase();
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Upload Database failed: " + localDatabaseFile.getName() + ", error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Deletes only by the given file's id, with no name search or share copy as in DELETE_FILE, so
     * driveDatabaseFile must be non-null.
     */
    private void deleteDatabaseFromDrive(com.google.api.services.drive.model.File driveDatabaseFile) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "deleteDatabaseFromDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.deleteFolderOrFile(driveDatabaseFile.getId())
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "File deleted with ID: " + driveDatabaseFile.getName());

                    if (callback != null) {
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Delete failed with ID: " + driveDatabaseFile.getName() + ", error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Creates a text file named backup_date holding date in stFolderId; queryAllFilesInFolder
     * later picks out this name as the backup file. Neither outcome calls subtractAsyncCount,
     * unlike the tasks that edit or download this file, so a caller counting pending work should
     * not include CREATE_TXT tasks.
     */
    private void createDriveTxtFile(String date, String stFolderId) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "createDriveTxtFile failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.createTextFile("backup_date", date, stFolderId)
                .addOnSuccessListener(textFile -> {
                    Log.d(TAG, "Drive text file created: " + textFile.getName());
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Failed to create Drive text file: " + e.getMessage(), false);
                    }
                    taskCompleted();
                });
    }

    /**
     * Rewrites the content of an existing backup_date file, located by its Drive id, to
     * backupDate; when the query found no such file, CREATE_TXT is the task that makes one.
     */
    private void editTxtBackupDriveFile(com.google.api.services.drive.model.File driveTxtFile, String backupDate) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "editTxtBackupDriveFile failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.editTxtFileById(driveTxtFile.getId(), backupDate)
                .addOnSuccessListener(remoteUpdatedDateFile -> {
                    Log.d(TAG, "Successfully backup text file updated in Drive with name: " + remoteUpdatedDateFile.getName() + ", and ID: " + remoteUpdatedDateFile.getId());

                    if (callback != null) {
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Failed to update backup_date.txt file in Drive, error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Uses the same path rule as downloadSingleFileFromDrive; on success, onDownloadedTxtFile
     * fires before subtractAsyncCount.
     */
    private void downloadTxtBackupFileFromDrive(com.google.api.services.drive.model.File driveTxtFile, String downloadPath) {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "downloadTxtBackupFileFromDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.downloadFile(driveTxtFile.getId(), downloadPath + "/" + driveTxtFile.getName())
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Txt backup File downloaded: " + driveTxtFile.getName());

                    if (callback != null) {
                        callback.onDownloadedTxtFile();
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Download Txt backup failed: " + driveTxtFile.getName() + ", error: " + e.getMessage(), false);
                        callback.subtractAsyncCount();
                    }
                    taskCompleted();
                });
    }

    /**
     * Looks for a folder, not a file, named 'SnapType EDU'. Both found and not found count as
     * success and go to onSTFolderFound with the id or null, leaving the caller to decide whether
     * to queue CREATE_FOLDER. Only a failed search reaches onTaskFailed.
     */
    private void queryFolderInDrive() {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "queryFolderInDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.searchFileOrFolderByName("SnapType EDU", DriveServiceHelper.TYPE_GOOGLE_DRIVE_FOLDER)
                .addOnSuccessListener(foundFolder -> {

                    if (foundFolder != null) {
                        Log.d(TAG, "Successfully founded main folder 'SnapType EDU', with ID: " + foundFolder.getId());

                        if (callback != null) {
                            callback.onSTFolderFound(foundFolder.getId());
                        }
                    } else {
                        Log.d(TAG, "Main folder 'SnapType EDU' NOT founded.");

                        if (callback != null) {
                            callback.onSTFolderFound(null);
                        }
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Failed to find the Main folder 'SnapType EDU': " + e.getMessage(), false);
                    }
                    taskCompleted();
                });
    }

    /**
     * Creates 'SnapType EDU', passing a null parent to createFolder. Its failure is the only one
     * in this class reported with isCritical true.
     */
    private void createSingleFolderInDrive() {

        if (AuthActivity.mDriveServiceHelper == null) {
            Log.e(TAG, "createSingleFolderInDrive failed: DriveServiceHelper is not initialized");
            taskCompleted();
            return;
        }

        AuthActivity.mDriveServiceHelper.createFolder("SnapType EDU", null)
                .addOnSuccessListener(folder -> {
                    Log.d(TAG, "Successfully created main folder 'SnapType EDU', with ID: " + folder.getId());

                    if (callback != null) {
                        callback.onSTFolderCreated(folder.getId());
                    }
                    taskCompleted();
                }).addOnFailureListener(e -> {

                    if (callback != null) {
                        callback.onTaskFailed("Failed to create main folder 'SnapType EDU': " + e.getMessage(), true);
                    }
                    taskCompleted();
                });
    }

}
