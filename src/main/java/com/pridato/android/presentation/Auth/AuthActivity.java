/*
 * Gates entry to the file manager for the edu and eduPrivate build flavors: it signs the user in,
 * asks for the license and Drive scopes, and checks the license in a background task, while other
 * flavors go straight to the file manager. onCreate starts signInCurrentUser, whose callback calls
 * requestPermissions or checkIfUserHasLicense, and a consent screen returns through
 * onActivityResult, which either signs in again or checks the license. The license callback either
 * opens FileManagerActivity and stores a fresh login time, or signs out, opens LicensePageActivity
 * and clears that time. A stored login time within GRACE_PERIOD_DAYS lets the user in when the
 * license status cannot be determined. Static fields expose the current instance, the helpers and
 * the preferences editor.
 */
package com.pridato.android.presentation.Auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridato.android.BuildConfig;
import com.pridato.android.R;
import com.pridato.android.presentation.DialogUtils;
import com.pridato.android.presentation.fileManager.FileManagerActivity;
import com.pridato.android.presentation.fileManager.GoogleDrive.DriveServiceHelper;
import com.pridato.android.presentation.licensePage.LicensePageActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Activity responsible for user authentication and redirection to appropriate screens
 * based on license status, grace period, and permissions.
 */
public class AuthActivity extends AppCompatActivity {
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private static final String byteBotTag = "Byte-bot: AuthActivity";
    /**
     * Requested together with the Drive file and appdata scopes in requestPermissions, and all
     * three must appear among the granted scopes in onActivityResult.
     */
    public static final String OAUTH_SCOPE = "https://www.googleapis.com/auth/applicense.bytebot";
    /**
     * Passed to startIntentSenderForResult; onActivityResult ignores results carrying any other
     * request code.
     */
    public static final int REQUEST_AUTHORIZE = 2311;
    /**
     * Set by the first goToFilesManager call, so the file manager is started at most once per
     * instance and later sign-in callbacks no longer request permissions.
     */
    private Boolean alreadyRedirectedToMainMenu = false;
    /**
     * This and the following static fields are assigned in onCreate only for the edu flavors, so
     * in other flavors they stay null unless an earlier instance set them.
     */
    public static GoogleSignInHelper googleSignInHelper;
    public static DriveServiceHelper mDriveServiceHelper;
    /**
     * Holds the "last_login" entry that isGracePeriodValid and getLastLoginDate read and
     * setLastLoginDate writes through editor.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;
    /**
     * Compared with whole days elapsed, which are truncated: a login 3 days 23 hours ago counts as
     * 3 and still passes, while exactly 4 days counts as 4 and fails.
     */
    Integer  GRACE_PERIOD_DAYS = 3;
    /**
     * The same pattern both writes and parses last_login, so changing it makes stored dates
     * unparseable, getLastLoginDate returns null and the grace period ends.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Set in onCreate only for the edu flavors and cleared in onDestroy, so getInstance returns
     * null once this activity is gone.
     */
    private static AuthActivity instance;
    private RelativeLayout mLoadingView;
    /**
     * Receives the Drive helper on every goToFilesManager call, even when the redirect itself is
     * skipped.
     */
    private DriveServiceListener listener;
    /**
     * True when authorize needed no consent screen or after setPermissionsGranted; the sign-in
     * callback then goes straight to the license check.
     */
    private boolean permissionsGranted = false;
    /**
     * Set when sign-in succeeded without an email, so a successful consent screen leads to a
     * second sign-in instead of the license check.
     */
    private boolean needsReSignIn = false;
    private SignInButton signInButton; // Reference to the Sign In button
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Called when the activity is created.
     */
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(BuildConfig.FLAVOR.equals("edu") || BuildConfig.FLAVOR.equals("eduPrivate")){
                instance = this;
                setContentView(R.layout.activity_auth);
                // Mode 0 is Context.MODE_PRIVATE.
                sharedPreferences = getSharedPreferences("user", 0);
                editor = sharedPreferences.edit();
                googleSignInHelper = new GoogleSignInHelper(AuthActivity.this);
                signInButton = findViewById(R.id.sign_in_button);
                mLoadingView = findViewById(R.id.loading_view);

                // Start the Auth page and immediately check user status
                Log.v(byteBotTag, "BuildConfig.FLAVOR = " + BuildConfig.FLAVOR + " and release type is : " + BuildConfig.BUILD_TYPE);
                    signInButton.setOnClickListener(v -> {
                        openSignInDialog();
                    });

                    // In the grace branch the file manager opens without finishing this activity,
                    // so the sign-in started just before can still finish here; the AuthListener
                    // extra is true only on this path.
                    if (isGracePeriodValid()) {
                        Log.v(byteBotTag, "User is in grace period. Redirect to goToFilesManager() but attempt to login in the background");
                        signInCurrentUser();
                        goToFilesManager(false, true);
                    } else {
                        Log.v(byteBotTag, "User is NOT in grace period. Stay in Auth Activity but trigger login automatically without user need to press the button.");
                        signInCurrentUser();
                    }


       // Analytics is created only here, so setLastLoginDate can log its fallback event only after
       // an edu-flavor onCreate has run.
       mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }else{
            // In other flavors none of the fields above are set by this instance and the activity
            // finishes at once.
            goToFilesManager(true, false);
        }
    }

    /**
     * Handles the result from the authorization activity.
     * Called when the Activity results from some other activity's result.
     *
     * @param requestCode The request's code.
     * @param resultCode  The result's code.
     * @param data        The intent data containing result information.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle result of authorization intent
        if (requestCode == REQUEST_AUTHORIZE) {
            // After a cancel the user stays on this screen and can press the sign-in button to
            // start over.
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.e(byteBotTag, "User canceled the permission request.");
                Toast.makeText(this, "Permission request was canceled.", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                AuthorizationClient authorizationClient = Identity.getAuthorizationClient(this);
                // Throws ApiException when the intent carries an error, which leads to the dialog
                // below.
                AuthorizationResult authResult = authorizationClient.getAuthorizationResultFromIntent(data);

                // Convert granted scopes to HashSet for easier comparison
                HashSet<String> grantedScopes = new HashSet<>(authResult.getGrantedScopes());
                // Must match the scope list built in requestPermissions.
                HashSet<String> requiredScopes = new HashSet<>(Arrays.asList(
                        OAUTH_SCOPE,
                        DriveScopes.DRIVE_FILE,
                        DriveScopes.DRIVE_APPDATA
                ));

                // Extra granted scopes are accepted; if any required one is missing, only a toast
                // is shown and the flow stops here.
                if (grantedScopes.containsAll(requiredScopes)) {
                    Log.d(byteBotTag, "Identity.getAuthorizationClient granted all required permissions.");

                    if (needsReSignIn) {
                        Log.d(byteBotTag, "Re-signing in to get email...");
                        // The flag is cleared before signing in again, and permissionsGranted
                        // stays false, so the new sign-in callback goes through requestPermissions
                        // once more.
                        needsReSignIn = false;
                        signInCurrentUser();
                    } else {
                        checkIfUserHasLicense();
                    }
                } else {
                    Log.e(byteBotTag, "Some required permissions were not granted.");
                    Toast.makeText(this, "Not all required permissions were granted.", Toast.LENGTH_SHORT).show();
                }

            } catch (ApiException e) {
                Log.e(byteBotTag, "Identity.getAuthorizationClient DENIED: " + e.getMessage());
                DialogUtils.showCustomAlertDialog(AuthActivity.this, "Something went wrong!", "Permissions are not granted: " + e.getMessage(), true, "OK", (d, w) -> {
                        }, null, null,
                        null, null);
            }
        }
    }

    /**
     * Called when the activity is destroyed.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * Returns the instance of AuthActivity.
     *
     * @return Instance of AuthActivity.
     */
    public static AuthActivity getInstance() {
        return instance;
    }

    /**
     * Handles the sign-in process for the current user.
     */
    private void signInCurrentUser() {
        Log.d(byteBotTag, "signInCurrentUser: Attempting to sign in current user");
        // The success callback receives whether an email is available, and the error callback
        // receives a message string.
        googleSignInHelper.signIn(AuthActivity.this, WEB_CLIENT_ID, true,
                emailAvailable -> {
                    Log.d(byteBotTag, "Sign-in complete. Email available? " + emailAvailable);

                    if (!emailAvailable) {
                        Log.d(byteBotTag, "Email not available yet. Will retry after permissions.");
                        needsReSignIn = true; // Mark that we need to re-login after permissions are granted
                    }

                    // Request permissions only if they aren't already granted and we haven't already moved to the next screen
                    if (!alreadyRedirectedToMainMenu && !permissionsGranted) {
                        Log.d(byteBotTag, "Requesting permissions in AUTH ACTIVITY...");
                        requestPermissions();
                    } else if (permissionsGranted) {
                        Log.d(byteBotTag, "Permission already granted. Proceeding to license check.");
                        checkIfUserHasLicense();
                    }

                    return null;
                },
                error -> {
                    Log.e(byteBotTag, error);
                    // An error containing this phrase, meaning the user closed the sign-in, is
                    // only logged; any other error shows a toast and then a dialog that cannot be
                    // dismissed with Back.
                    if (!error.contains("activity is cancelled by the user")) {
                        runOnUiThread(() -> Toast.makeText(AuthActivity.this, "Sign in failed: " + error, Toast.LENGTH_SHORT).show());
                    }

                    if (!error.contains("activity is cancelled by the user")) {
                        runOnUiThread(() -> DialogUtils.showCustomAlertDialog(this, "Something went wrong!", error, false, "OK", (d, w) -> {
                                    // OK signs out, opens the license page and clears the stored
                                    // login time, so the next launch gets no grace period.
                                    goToLicensePage();
                                    setLastLoginDate("");
                                }, null, null,
                                null, null));
                    }
                    return null;
                });
    }

    /**
     * Requests the necessary OAuth and Google Drive permissions.
     */
    private void requestPermissions() {
        Log.v(byteBotTag, "requestPermissions: Requesting required permissions in AUTH ACTIVITY...");
        // Must match requiredScopes in onActivityResult, or a full consent would still be reported
        // as partial.
        List<Scope> scopes = Arrays.asList(
                new Scope(OAUTH_SCOPE),
                new Scope(DriveScopes.DRIVE_FILE),
                new Scope(DriveScopes.DRIVE_APPDATA)
        );

        AuthorizationRequest authRequest = AuthorizationRequest.builder()
                .setRequestedScopes(scopes)
                .build();

        Identity.getAuthorizationClient(this)
                .authorize(authRequest)
                .addOnSuccessListener(result -> {
                    Log.d(byteBotTag, "requestPermissions: Authorization successful");

                    // A resolution means the user must consent; the answer comes back through
                    // onActivityResult with REQUEST_AUTHORIZE.
                    if (result.hasResolution()) {
                        PendingIntent pendingIntent = result.getPendingIntent();
                        try {
                            Log.d(byteBotTag, "pendingIntent is null");
                            if (pendingIntent == null) {
                                runOnUiThread(() ->
                                        DialogUtils.showCustomAlertDialog(this, "Something went wrong!", "PendingIntent to request permissions is null", true, "OK", (d, w) -> {
                                                }, null, null,
                                                null, null)
                                );
                            } else {
                                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_AUTHORIZE, null, 0, 0, 0, null);
                            }
                        } catch (IntentSender.SendIntentException e) {
                            String error = "Couldn't start Authorization Permissions UI: " + e.getLocalizedMessage();
                            Log.e(byteBotTag, "requestPermissions: " + error, e);
                            runOnUiThread(() ->
                                    DialogUtils.showCustomAlertDialog(this, "Something went wrong!", error, true, "OK", (d, w) -> {
                                            }, null, null,
                                            null, null)
                            );
                        }
                    } else {
                        // Permissions already granted
                        Log.d(byteBotTag, "requestPermissions: Access already granted, check if user has license from AuthActivity");
                        // No consent screen was needed, so the scopes are recorded as granted and
                        // the license check starts directly.
                        permissionsGranted = true;
                        checkIfUserHasLicense();
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(byteBotTag, "requestPermissions: Failed to authorize", e);
                    runOnUiThread(() ->
                            DialogUtils.showCustomAlertDialog(this, "Something went wrong!", "Failed to authorize permissions: " + e.getLocalizedMessage(), true, "OK", (d, w) -> {
                                    }, null, null,
                                    null, null)
                    );
                });
    }

    /**
     * Checks if the user has a valid license.
     */
    private void checkIfUserHasLicense() {
        Log.v(byteBotTag, "checkIfUserHasLicense: Checking user license status in AUTH ACTIVITY...");
        // Shown here and never hidden anywhere in this class.
        mLoadingView.setVisibility(View.VISIBLE);
        // A new task runs on each call, and its result arrives in the callback from
        // getByteBotCallback.
        new ByteBotAsyncTask(getByteBotCallback(), googleSignInHelper).execute();
    }

    /**
     * Marks permissions as granted.
     */
    public void setPermissionsGranted() {
        // Lets code outside this class make later sign-in callbacks skip requestPermissions.
        this.permissionsGranted = true;
    }

    /**
     * Callback for ByteBotAsyncTask results, processes the license status and redirects the user.
     */
    private ByteBotCallback getByteBotCallback() {
        // The callback receives the license status, a message and the Drive helper that
        // goToFilesManager passes on to the listener.
        return (status, message, driveServiceHelper) -> {
            Log.d(byteBotTag, "getByteBotCallback: Received status: " + status);

            switch (status) {
                case ACTIVE:
                    // Only an active license refreshes the stored login time, which restarts the
                    // grace window.
                    setLastLoginDate(dateFormatter.format(new Date()));
                    Log.v(byteBotTag, "getByteBotCallback: Active license. Redirecting to file manager.");
                    mDriveServiceHelper = driveServiceHelper;
                    goToFilesManager(true, false);
                    break;

                case NO_LICENSE:
                    Log.v(byteBotTag, "getByteBotCallback: No active license found. Redirecting to license page.");
                    runOnUiThread(() -> Toast.makeText(AuthActivity.this, "No active license found", Toast.LENGTH_SHORT).show());
                    goToLicensePage();
                    // Clearing the login time means later launches with no license status fail the
                    // grace check.
                    setLastLoginDate("");
                    break;

                case STATUS_UNDEFINED:
                    // Fall back to the time of the last successful login.
                    Log.wtf(byteBotTag, "getByteBotCallback: License status undefined, probably internet connection. Checking grace period...");
                    // The grace check uses the stored time without refreshing it, so offline
                    // launches cannot extend the window.
                    if (isGracePeriodValid()) {
                        Log.d(byteBotTag, "getByteBotCallback: Grace period valid. Redirecting to file manager.");
                        mDriveServiceHelper = driveServiceHelper;
                        goToFilesManager(true, false);
                    } else {
                        Log.d(byteBotTag, "getByteBotCallback: Grace period expired. Redirecting to license page.");
                        runOnUiThread(() -> DialogUtils.showCustomAlertDialog(AuthActivity.this, "Something went wrong!", "We could not determine the status of your license. Please check your internet connection and try again.", false, "OK", (d, w) -> {
                                    // The login time is not cleared on this path, but it has
                                    // already expired.
                                    goToLicensePage();
                                }, null, null,
                                null, null));
                    }
                    break;

                default:
                    // An unknown status leaves the user on this screen with the loading view still
                    // shown.
                    Log.w(byteBotTag, "getByteBotCallback: Unhandled ByteBot status: " + status);
                    runOnUiThread(() -> Toast.makeText(AuthActivity.this, "Unhandled ByteBot status: " + status, Toast.LENGTH_SHORT).show());
                    break;
            }
        };
    }

    /**
     * Sets the listener for DriveServiceHelper readiness.
     *
     * @param listener The listener to notify when DriveServiceHelper is ready.
     */
    public void setDriveServiceListener(DriveServiceListener listener) {
        this.listener = listener;
        Log.d(byteBotTag, "setDriveServiceListener: Drive service listener set.");
    }

    /**
     * Redirects the user to the file manager screen.
     */
    private void goToFilesManager(boolean finishActivity, boolean isFromAuthGrantingListener) {
        Log.v(byteBotTag, "goToFilesManager: Preparing to redirect to file manager");
        if (listener != null) {
            // From onCreate's grace branch this runs before any license check has set the Drive
            // helper in this instance.
            listener.onDriveServiceHelperReady(mDriveServiceHelper);
            Log.d(byteBotTag, "goToFilesManager: Notified listener that drive service helper is ready");
        }
        if (!alreadyRedirectedToMainMenu) {
            Log.d(byteBotTag, "goToFilesManager: Redirected to FileManagerActivity");
            // Set before startActivity, so any later call only notifies the listener and may
            // finish the activity.
            alreadyRedirectedToMainMenu = true;
            Intent goToMainMenuIntent = new Intent(AuthActivity.this, FileManagerActivity.class);
            goToMainMenuIntent.putExtra("AuthListener", isFromAuthGrantingListener);
            startActivity(goToMainMenuIntent);
        }
        // The grace branch passes false, keeping this activity alive for its background sign-in.
        if (finishActivity) finish();
    }

    /**
     * Redirects the user to the license page.
     */
    public void goToLicensePage() {
        Log.d(byteBotTag, "goToLicensePage: Initiating sign-out and redirecting to license page");
        // Sign-out is only started; the license page opens right away without waiting for either
        // callback.
        googleSignInHelper.signOut(() -> {
                    Log.d(byteBotTag, "goToLicensePage: Session closed successfully");
                    return null;
                },
                error -> {
                    Log.e(byteBotTag, "goToLicensePage: Error closing session: " + error);
                    Toast.makeText(AuthActivity.this, "Error in logout: " + error, Toast.LENGTH_SHORT).show();
                    return null;
                });
        Intent licenseIntent = new Intent(this, LicensePageActivity.class);
        startActivity(licenseIntent);
        // Finishing runs onDestroy, which clears instance.
        finish();
    }

    /**
     * Opens the sign-in dialog.
     */
    private void openSignInDialog() {
        // The button runs the same sign-in path that onCreate starts automatically.
        signInCurrentUser();
    }

    /**
     * Checks if the grace period is currently valid based on the last login date.
     *
     * @return {@code Boolean} indicating if the grace period is valid.
     */
    public Boolean isGracePeriodValid() {
        String lastLogin = sharedPreferences.getString("last_login", "");
        // An empty value means the user never logged in or the time was cleared, so there is no
        // grace period.
        if (!lastLogin.isEmpty()) {
            Date lastLoginDate = getLastLoginDate();
            // Example: a login 2 days 5 hours ago gives 2, and 2 ≤ 3 is valid; a date in the
            // future gives a negative count, which also passes.
            return lastLoginDate != null && getDaysElapsed(lastLoginDate, new Date()) <= GRACE_PERIOD_DAYS;
        }
        return false;
    }

    /**
     * Retrieves the last login date from shared preferences and returns it as a {@link Date} object.
     *
     * @return A {@link Date} object representing the last login date, or {@code null} if it cannot be parsed.
     */
    private Date getLastLoginDate() {
        String dateString = sharedPreferences.getString("last_login", "");
        if (!dateString.isEmpty()) {
            try {
                return dateFormatter.parse(dateString);
            } catch (ParseException e) {
                // A parse failure falls through to null, which isGracePeriodValid treats as
                // expired.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Calculates the number of days elapsed between two dates.
     *
     * @param startDate The starting date.
     * @param endDate   The ending date.
     * @return The number of days elapsed between the two dates.
     */
    private long getDaysElapsed(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime();
        // Truncates toward zero: 86,399,999 ms gives 0 days, and 86,400,000 ms gives 1.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the last login date in the shared preferences.
     *
     * @param dateString The date to be stored as the last login date.
     */
    public static void setLastLoginDate(String dateString) {
        // Static, so it can be called when no instance exists; the empty string clears the grace
        // period.
        Log.d(byteBotTag, "LastLoginDate set to: " + dateString);
        // editor is set only in onCreate for the edu flavors. Without it the date is not saved and
        // an analytics event is logged instead, once onCreate has set up analytics there too.
        if (editor != null) {
            // apply writes asynchronously, so a read on the same preferences object right after
            // still sees the new value.
            editor.putString("last_login", dateString);
            editor.apply();
        } else if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("editor_is_null_in_authActivity", bundle);
        }
    }
}
