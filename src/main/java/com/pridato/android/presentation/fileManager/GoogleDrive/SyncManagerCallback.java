/*
 * Receives the outcomes of SyncManager's Drive tasks from its result listeners. subtractAsyncCount
 * is called once per finished upload, download, delete or text-edit task. isCritical is true only
 * when folder creation fails.
 */
package com.pridato.android.presentation.fileManager.GoogleDrive;

import com.google.api.services.drive.model.File;

import java.util.List;

public interface SyncManagerCallback {

    void onTaskFailed(String message, boolean isCritical);

    void subtractAsyncCount();

    void onSTFolderFound(String folderId);

    void onSTFolderCreated(String folderId);

    void onUploadedDatabase();

    void onDownloadedDatabase();

    void onDownloadedTxtFile();

    void onFilesQueried(List<File> driveFiles, File driveDatabaseFile, File backupTxtFile);
}
