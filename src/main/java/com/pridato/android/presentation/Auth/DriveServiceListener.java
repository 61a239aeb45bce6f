/*
 * A one-method callback that hands a DriveServiceHelper to whoever implements it.
 */
package com.pridato.android.presentation.Auth;

import com.pridato.android.presentation.fileManager.GoogleDrive.DriveServiceHelper;

public interface DriveServiceListener {
    public void onDriveServiceHelperReady(DriveServiceHelper driveServiceHelper);

}
