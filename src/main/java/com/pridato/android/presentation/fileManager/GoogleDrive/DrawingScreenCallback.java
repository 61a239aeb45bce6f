package com.pridato.android.presentation.fileManager.GoogleDrive;

import java.util.ArrayList;

/**
 * The manager singleton holds a single implementation of this at a time.
 */
public interface DrawingScreenCallback {
    void updateDriveAfterDrawingScreenFinish(ArrayList<String> excelFileIds, ArrayList<String> excelFilePaths, boolean isEdited,boolean isOpen,String callingScreen);
}
