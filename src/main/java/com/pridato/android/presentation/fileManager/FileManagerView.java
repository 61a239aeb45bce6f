package com.pridato.android.presentation.fileManager;

import android.graphics.Bitmap;

import com.pridato.android.presentation.domain.FileMetadata;

import java.util.List;

import rx.Observable;

/**
 * Contract the presenter drives. List content arrives either as a stream for the whole current
 * path or as single rows. The Drive methods take ids that are also the names of the local image
 * files.
 */
public interface FileManagerView {

    //show all the files and folder in the current path
    void addToList(Observable<FileMetadata> fileObservable);

    //add a single file or a folder
    void addToList(FileMetadata file, FileMetadata folder);

    //update the thumb of the child's id
    void updateThumb(FileMetadata fileMetadata, Bitmap bitmap, boolean localUpdateDrive);

    void updateCurrentPath(String currentPath);

    void clearList();

    void showToast(String message);

    void goToDrawingScreen(FileMetadata fileMetadata, Boolean share);

    //handle cloud backup
    void updateDatabaseAndBackupFilesFromDrive();
    void uploadFilesToDrive(List<String> fileIDs);
    void deleteFilesFromDrive(List<String> fileIDs);
    void checkDatabaseDownGrade();
}
