package com.pridato.android.presentation.fileManager.GoogleDrive;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via the REST API.
 */
public class DriveServiceHelper {
    private static final String TAG = "GoogleDrive - DriveServiceHelper";
    public static String TYPE_DEFAULT = "application/octet-stream";
    public static String TYPE_GOOGLE_DRIVE_FOLDER = "application/vnd.google-apps.folder";
    private static DriveServiceHelper instance;
    /**
     * One thread runs all Drive requests from this helper, one at a time in submission order and
     * off the caller's thread.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    private DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * The first non-null service wins and later arguments are ignored. Until a non-null service is
     * given, this returns null.
     */
    public static DriveServiceHelper getInstance(Drive driveService) {
        if (instance == null && driveService != null) {
            instance = new DriveServiceHelper(driveService);
        }
        return instance;
    }

    /**
     * Returns null for a null or empty list. A file whose modifiedTime is missing or unreadable
     * counts as 0 ms, so any dated file beats it.
     */
    public static File getMostRecentFile(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        // Get the most recent file by comparing the modifiedTime values.
        return files.stream()
                .max(Comparator.comparing(file -> {
                    try {
                        return file.getModifiedTime().getValue();
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting modifiedTime for file: " + file.getName(), e);
                        return 0L; // Set to a default value
                    }
                }))
                .orElse(null);
    }

    /**
     * Escapes backslashes and single quotes so a value can be placed inside a quoted Drive query term.
     */
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the ones added before quotes are not doubled
        // again. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    /**
     * Creates a folder in Google Drive
     *
     * @param folderName name of the folder
     * @param parentId   id of the parent folder
     * @return file object that is created
     */
    public Task<com.google.api.services.drive.model.File> createFolder(String folderName, @Nullable String parentId) {
        return Tasks.call(mExecutor, () -> {
            List<String> root;
            // A null parent places the folder under the Drive "root" alias.
            if (parentId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(parentId);
            }
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setParents(root)
                    .setMimeType(TYPE_GOOGLE_DRIVE_FOLDER)
                    .setName(folderName);
            // Only the id is requested, so the returned File carries no other fields.
            return mDriveService.files().create(metadata).setFields("id").execute();
        });
    }

    /**
     * Upload a file to Google Drive
     *
     * @param localFile file path
     * @param mimeType  the type of file
     * @param folderId  id of the destination folder
     * @return task object that is created during the file upload
     */
    public Task<com.google.api.services.drive.model.File> uploadFile(java.io.File localFile, String mimeType, @Nullable String folderId) {
        return Tasks.call(mExecutor, new Callable<com.google.api.services.drive.model.File>() {
            @Override
            public com.google.api.services.drive.model.File call() throws Exception {
                List<String> root;
                if (folderId == null) {
                    root = Collections.singletonList("root");
                } else {
                    root = Collections.singletonList(folderId);
                }
                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                        .setParents(root)
                        .setMimeType(mimeType)
                        .setName(localFile.getName());

                FileContent fileContent = new FileContent(mimeType, localFile);
                return mDriveService.files().create(metadata, fileContent).setFields("id").execute();
            }
        });
    }

    /**
     * Returns a {@link FileList} with the non-trashed files in the given folder, or in the root
     * folder when {@code folderId} is null.
     */
    public Task<FileList> queryFiles(String folderId) {
        return Tasks.call(mExecutor, new Callable<FileList>() {
            @Override
            public FileList call() throws Exception {
                // A null folderId lists the "root" alias.
                String query = folderId == null ? "root" : folderId;
                return mDriveService.files().list()
                        .setQ("'" + query + "' in parents and trashed=false")
                        .setFields("files(id, name,size,createdTime,modifiedTime,starred)")
                        .setSpaces("drive")
                        .execute();
            }
        });
    }

    /**
     * Returns a {@link File} that represents a folder or file if the name matches that is being searched
     */
    public Task<File> searchFileOrFolderByName(String name, String mimeType) {
        return Tasks.call(mExecutor, () -> {
            FileList fileList = mDriveService.files().list()
                    .setQ("name='" + escapeQueryValue(name) + "' and mimeType='" + escapeQueryValue(mimeType) + "' and trashed=false")
                    .setSpaces("drive")
                    .setFields("files(id, name,size,createdTime,modifiedTime,starred)")
                    .execute();
            List<File> files = fileList.getFiles();
            if (files != null && !files.isEmpty()) {
                // Only the first match is returned, and null is returned when nothing matches.
                return files.get(0);
            } else {
                return null;
            }
        });
    }

    public Task<File> searchFileOrFolderByName(String name) {
        return Tasks.call(mExecutor, () -> {
            FileList fileList = mDriveService.files().list()
                    .setQ("name='" + escapeQueryValue(name) + "' and trashed=false")
                    .setSpaces("drive")
                    .setFields("files(id, name,size,createdTime,modifiedTime,starred)")
                    .execute();
            List<File> files = fileList.getFiles();
            if (files != null && !files.isEmpty()) {
                return files.get(0);
            } else {
                return null;
            }
        });
    }

    /**
     * Download a file from Google Drive
     *
     * @param fileId   id of the file that is supposed to be downloaded
     * @param destPath destination of the file to download
     * @return Task object that is created during the file download
     */
    public Task<Void> downloadFile(String fileId, String destPath) {
        return Tasks.call(mExecutor, () -> {
            // FileOutputStream truncates any existing file at destPath. The try-with-resources
            // closes the stream even when the download throws.
            try (OutputStream outputStream = new FileOutputStream(destPath)) {
                mDriveService.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
            }
            return null;
        });
    }

    /**
     * Delete a file or a folder from Google Drive
     *
     * @param fileId id of the file or folder to be deleted
     */
    public Task<Void> deleteFolderOrFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // A null id completes with null without sending any request.
            if (fileId != null) {
                mDriveService.files().delete(fileId).execute();
            }
            return null;
        });
    }


    /**
     * Creates a text file in Drive.
     */
    public Task<File> createTextFile(String name, String content, @Nullable String folderId) {
        return Tasks.call(mExecutor, () -> {
            List<String> root;
            if (folderId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(folderId);
            }
            File metadata = new File()
                    .setParents(root)
                    .setMimeType("text/plain")
                    .setName(name);

            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);
            File googleFile = mDriveService.files().create(metadata, contentStream).setFields("id").execute();
            // Throwing here makes the task fail instead of succeeding with null.
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile;
        });
    }


    /**
     * Updates the content of a text file in Drive.
     */
    public Task<File> editTxtFileById(String fileId, String content) {
        return Tasks.call(mExecutor, () -> {
            // A null id or null content completes with null without sending anything.
            if (fileId == null || content == null) {
                return null;
            }
            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);
            // Null metadata means only the content is replaced.
            return mDriveService.files().update(fileId, null, contentStream).execute();
        });
    }


    public static String getMimeType(java.io.File file) {
        String fallbackMimeType = TYPE_DEFAULT;

        try {
            // A null from probeContentType is returned unchanged, because the fallback applies
            // only when it throws IOException.
            return Files.probeContentType(file.toPath());
        } catch (IOException e) {
            Log.d("DriveServiceHelper", "Unable to determine MIME type of file: " + e.getMessage());
        }

        return fallbackMimeType;
    }

    /**
     * Matches when a local file's name equals the id. The first match is returned, or null when
     * none matches.
     */
    public java.io.File findInternalStorageFileById(String fileId,List<java.io.File> internalStorageFilesList){
        for (java.io.File file : internalStorageFilesList) {
            if (fileId.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }
}
