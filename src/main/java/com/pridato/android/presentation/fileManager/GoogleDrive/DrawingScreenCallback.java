/*
 * Single callback that receives created and deleted image lists, reorder and thumbnail flags, and
 * a file id.
 */
package com.pridato.android.presentation.fileManager.GoogleDrive;

import java.util.ArrayList;

public interface DrawingScreenCallback {
    void updateDriveAfterDrawingScreenFinish(ArrayList<String> createdImages, ArrayList<String> deletedImages, boolean pagesReordered,boolean updateThumbnail,String fileMetadataId);
}
