package com.pridato.android.presentation.fileManager;

import android.graphics.Bitmap;

import com.pridato.android.presentation.domain.FileMetadata;

import java.util.List;

import rx.Observable;

/**
 * Contract the presenter drives. List content arrives either as a stream for the whole current
 * path or as single rows. The Drive methods take file paths, not ids.
 */
public interface FileManagerView {

    //show all the files and folder in the current path
    void addToList(Observable<FileMetadata> fileObservable);

    //add a single file or a folder
    void addToList(FileMetadata file, FileMetadata folder);

    //update the thumb of the child's id
    void updateThumb(FileMetadata newFile, Bitmap bitmap, boolean isDocumentNameUpToDate);

    void updateCurrentPath(String currentPath);

    void clearList();

    void showToast(String message);

    void goToDrawingScreen(FileMetadata newFile, Boolean shouldCreate);

    //handle cloud backup
    void updateDatabaseAndBackupFilesFromDrive();
    void uploadFilesToDrive(List<String> filePaths);
    void deleteFilesFromDrive(List<String> filePaths);
    void checkDatabaseDownGrade();
}
