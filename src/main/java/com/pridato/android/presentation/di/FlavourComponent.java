/*
 * Lists the injection entry points for the three activities. ApplicationComponent inherits them,
 * and the component implementation fills each activity's fields from its providers.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.drawingScreen.DrawingScreenActivity;
import com.pridato.android.presentation.editScreen.EditImageActivity;
import com.pridato.android.presentation.fileManager.FileManagerActivity;

public interface FlavourComponent {

    void inject(DrawingScreenActivity drawingScreenActivity);

    void inject(FileManagerActivity fileManagerActivity);

    void inject(EditImageActivity editImageActivity);

}
