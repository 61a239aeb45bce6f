package com.pridato.android.presentation.Auth;

import com.pridato.android.presentation.fileManager.GoogleDrive.DriveServiceHelper;

/**
 * Receives the license status retrieved by ByteBotAsyncTask.
 * The callback is used to bring the results back to the Main Thread.
 * See also the ByteBotStatus enum.
 *
 */
public interface ByteBotCallback {
    /**
     * sku may be null, and the Drive helper is null for NO_LICENSE and for a missing response.
     */
    void onResults(ByteBotStatus status, String sku, DriveServiceHelper mDriveServiceHelper);
}
