/*
 * Callbacks the file list adapter uses to report row choices, option clicks, thumbnail requests
 * and files dragged onto folders to its owner.
 */
package com.pridato.android.presentation.fileManager;

import android.view.View;

import com.pridato.android.presentation.domain.FileMetadata;

interface Listener {
    void onRequestThumbFor(FileMetadata fileMetadata);

    void onChooseDir(FileMetadata fileMetadata);

    void onChooseDocument(FileMetadata fileMetadata);

    void onChooseMoreOptions(FileMetadata fileMetadata, View view);

    void onChangeParentDir(FileMetadata fileMetadata, FileMetadata newParent);

}
