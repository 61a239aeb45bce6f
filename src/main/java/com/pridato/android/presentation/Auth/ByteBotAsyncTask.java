package com.pridato.android.presentation.Auth;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.bytebot.v1.ByteBot;
import com.google.api.services.bytebot.v1.model.GetLicenseStatusResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.pridato.android.presentation.fileManager.GoogleDrive.DriveServiceHelper;

import java.io.IOException;

/**
 * Gets the license status from Byte-bot and delivers the results via callback.
 *
 * This API call must be on a background thread.
 */
public class ByteBotAsyncTask extends AsyncTask<Void, Void, GetLicenseStatusResponse> {

    /**
     * Tag shared by every log line from this task, so all license and Drive output can be filtered
     * together.
     */
    private static final String byteBotTag = "Byte-bot: " + ByteBotAsyncTask.class.getSimpleName();
    private final ByteBotCallback callback;
    private GoogleSignInHelper googleSignInHelper;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs them in that order, so the
     * field is visible to the main thread.
     */
    private DriveServiceHelper mDriveServiceHelper;


    /**
     * The callback gets exactly one onResults call per run of the task.
     */
    ByteBotAsyncTask(ByteBotCallback callback, GoogleSignInHelper googleSignInHelper) {
        this.callback = callback;
        this.googleSignInHelper = googleSignInHelper;
    }

    @Override
    protected GetLicenseStatusResponse doInBackground(Void... voids) {
        return checkIfUserHasLicense();
    }

    @Override
    protected void onPostExecute(GetLicenseStatusResponse getLicenseStatusResponse) {
        // With no response neither ACTIVE nor NO_LICENSE can be told apart, so the Drive helper is
        // not passed on.
        if (getLicenseStatusResponse == null) {
            Log.d(byteBotTag, "ByteBotAsyncTask.onPostExecute :: " +
                    "License is NULL. Probably no internet.");
            callback.onResults(ByteBotStatus.STATUS_UNDEFINED, null, null);
        } else {
            // The SKU can be null, for example for the NO_LICENSE response built locally after a
            // 404.
            String playableItemPackageName = getLicenseStatusResponse.getSkuName();
            if (getLicenseStatusResponse.getStatus() != null) {
                // Statuses are matched as exact strings; any other value falls to
                // STATUS_UNDEFINED, which still passes the Drive helper.
                if (getLicenseStatusResponse.getStatus().equals("ACTIVE")) {
                    callback.onResults(ByteBotStatus.ACTIVE, playableItemPackageName, mDriveServiceHelper);
                } else if (getLicenseStatusResponse.getStatus().equals("NO_LICENSE")) {
                    // NO_LICENSE never passes the Drive helper, so receivers get null in this
                    // case.
                    callback.onResults(ByteBotStatus.NO_LICENSE, playableItemPackageName, null);
                } else {
                    callback.onResults(ByteBotStatus.STATUS_UNDEFINED, playableItemPackageName, mDriveServiceHelper);
                }
            } else {
                callback.onResults(ByteBotStatus.STATUS_UNDEFINED, playableItemPackageName, mDriveServiceHelper);
            }
        }
    }


    /**
     * Synchronously asks Byte-bot for the user's license status; do not call on the UI thread.
     *
     * An HTTP 404 error is treated as the user having no license.
     * Any other failure (e.g. no internet) returns null.
     */
    private GetLicenseStatusResponse checkIfUserHasLicense() {
        Log.d(byteBotTag, "GetLicenseStatusResponse checkIfUserHasLicense...");

        // One transport and one JSON factory are shared by the license client and the Drive
        // client.
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory jacksonFactory = new JacksonFactory();
        ByteBot byteBot = new ByteBot.Builder(
                transport, jacksonFactory, googleSignInHelper.getGoogleAccountCredential())
                .setApplicationName("applications/snaptype")
                .build();

        // Set up the Google Drive service with the same credential.
        Drive mGoogleDriveService = new Drive.Builder( transport, jacksonFactory,
                googleSignInHelper.getGoogleAccountCredential())
                .setApplicationName("applications/snaptype")
                .build();

        // Kept in the field so onPostExecute can hand it to the callback for ACTIVE and undefined
        // statuses.
        mDriveServiceHelper = DriveServiceHelper.getInstance(mGoogleDriveService);

        // Only logs the outcome; it does not change the license status returned below.
        testGoogleDrive(mDriveServiceHelper);

        GetLicenseStatusResponse testStatus = null;
        try {
            testStatus = byteBot.applications().getLicenseStatus("applications/snaptype").execute();
            Log.d(byteBotTag, "GetLicenseStatusResponse status = " + testStatus);
            return testStatus;
        } catch (IOException e) {
            Log.d(byteBotTag, "GetLicenseStatusResponse caught :: " + e.getMessage());

            // A 404 error means the user has no license.
            if (e.getMessage() != null && e.getMessage().contains("404")) {
                // Has no SKU set, so the callback receives NO_LICENSE with a null sku.
                GetLicenseStatusResponse noLicenseResponse = new GetLicenseStatusResponse();
                noLicenseResponse.setStatus("NO_LICENSE");
                return noLicenseResponse;
            }
            // Any other error, e.g. no internet.
            else{
                // Null makes onPostExecute report STATUS_UNDEFINED with no Drive helper.
                return null;
            }
        }
    }

    /**
     * Queries the drive once and logs the files found, to check that the Drive service works.
     */
    private void testGoogleDrive(DriveServiceHelper mDriveServiceHelper) {
        // The listeners run when the query finishes: an empty list logs one line, otherwise there
        // is one line per file.
        mDriveServiceHelper.queryFiles(null)
                .addOnSuccessListener(fileList -> {
                    Log.d(byteBotTag, "SUCCESS setting up Google Drive - Files queried successfully");
                    if(fileList.getFiles().isEmpty()){
                        Log.d(byteBotTag, "No files or folders created by SnapType in main drive");
                    }
                    else {
                        // Log each file and folder found in the driveService.
                        for (File file : fileList.getFiles()) {
                            Log.d(byteBotTag, "File ID: " + file.getId() + " File Name: " + file.getName());
                        }
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.d(byteBotTag, "ERROR setting up Google Drive - Failed to query files: "
                            + exception.getMessage());
                });
    }
}
