/*
 * Immutable description of one Drive operation for SyncManager's queue: a TaskType plus every
 * argument any type might need. Each type reads only some fields. UPLOAD_FILE uses file and
 * folderId, EDIT_TXT uses driveFile and date, and QUERY_FOLDER and CREATE_FOLDER use none. The
 * rest may be null.
 */
package com.pridato.android.presentation.fileManager.GoogleDrive;

import java.io.File;

public class SyncTask {
    public enum TaskType {
        UPLOAD_FILE, DELETE_FILE,
        DOWNLOAD_FILE, QUERY_FILES,
        DOWNLOAD_DATABASE, UPLOAD_DATABASE,
        DELETE_DATABASE, DOWNLOAD_TXT,
        EDIT_TXT, CREATE_TXT,
        QUERY_FOLDER, CREATE_FOLDER
    }

    private final TaskType type;
    private final File file;
    private final com.google.api.services.drive.model.File driveFile;
    private final String folderId;
    private final String date;
    private final String downloadPath;
    private final String localFileID;

    /**
     * Stores the arguments as given, with no checks; any field the matching SyncManager method
     * reads, such as driveFile for a download, must be non-null.
     */
    public SyncTask(TaskType type, File file, com.google.api.services.drive.model.File driveFile, String folderId, String date, String downloadPath, String localFileID) {
        this.type = type;
        this.file = file;
        this.driveFile = driveFile;
        this.folderId = folderId;
        this.date = date;
        this.downloadPath = downloadPath;
        this.localFileID = localFileID;
    }

    public TaskType getType() {
        return type;
    }
    public File getFile() {
        return file;
    }
    public com.google.api.services.drive.model.File getDriveFile() {
        return driveFile;
    }
    public String getFolderId() {
        return folderId;
    }
    public String getDate() {
        return date;
    }
    public String getDownloadPath() {
        return downloadPath;
    }
    public String getLocalFileID() {
        return localFileID;
    }
}
