/*
 * Drives the main file list screen. setContentView and initUiElements run first, the setup methods
 * wire listeners onto those views, and only then is the presenter injected and started, because
 * listeners reach mPresenter only when they fire. The user adds documents from the camera or edit
 * screen, the photo gallery or a PDF picker. Each source copies its images into the cache
 * directory, asks for a name through onTakeDocumentName, and hands URI lists to the presenter. The
 * presenter calls back through FileManagerView and the Drive callback interfaces to fill the
 * adapter, update thumbnails and drive the sync loader. The static preferences, the shared
 * analytics bundle and asyncTaskCount hold state across these paths.
 */
package com.pridato.android.presentation.fileManager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridato.android.BuildConfig;
import com.pridato.android.R;
import com.pridato.android.presentation.Auth.AuthActivity;
import com.pridato.android.presentation.Auth.DriveServiceListener;
import com.pridato.android.presentation.DialogUtils;
import com.pridato.android.presentation.Navigator;
import com.pridato.android.presentation.SnapTypeApplication;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.editScreen.EditImageActivity;
import com.pridato.android.presentation.fileManager.GoogleDrive.DrawingScreenCallback;
import com.pridato.android.presentation.fileManager.GoogleDrive.DrawingScreenCallbackManager;
import com.pridato.android.presentation.fileManager.GoogleDrive.DriveServiceHelper;
import com.pridato.android.presentation.fileManager.GoogleDrive.GoogleDriveManager;
import com.pridato.android.presentation.fileManager.GoogleDrive.GoogleDriveManagerCallback;
import com.pridato.android.presentation.internal.LicensingHandler;
import com.pridato.android.presentation.internal.MonetizationType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Action1;

/**
 * Acts as the view for FileManagerPresenter, as the listener that AuthActivity notifies once a
 * Drive helper exists, as the callback for GoogleDriveManager and as the registered drawing screen
 * callback. One instance therefore answers file list updates, Drive sync progress and drawing
 * screen results.
 */
public class FileManagerActivity extends AppCompatActivity implements FileManagerView , DriveServiceListener, GoogleDriveManagerCallback, DrawingScreenCallback {

    /**
     * Tag for the authorization log lines written by requestPermissions and checkPermissions.
     */
    private static final String byteBotTag = "Byte-bot: FileManagerActivity";

    /**
     * Store link opened by the upgrade button on the bottom sheet.
     */
    private static final String PRO_URL = "market://details?id=com.pridato.android.pro";
    /**
     * Tag shared by most log calls in this class.
     */
    public static final String TAG = "AuthActivity";
    /**
     * The pattern produces year.month.day with a four-digit year. It builds the default name hint
     * in onTakeDocumentName, which runs on the UI thread.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd", Locale.US);

    /**
     * 2311 and EditImageActivity.EDIT_IMAGE_ACTIVITY_REQUEST_CODE (2399) are also used as request
     * codes in this class and must not collide with these values.
     */
    public static final int REQUEST_IMAGE_GALLERY = 2;
    public static final int REQUEST_PDF_EXPLORER = 8;

    /**
     * Request code for the runtime storage permission asked for in handleMenuOption.
     * onRequestPermissionsResult matches only this value.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 909;

    /**
     * Filled by the injection call in onCreate. Both injected fields are null until that call
     * runs, so nothing may use them before then.
     */
    @Inject
    Navigator mNavigator;

    @Inject
    FileManagerPresenter mPresenter;

    /**
     * Side drawer. It is opened from the toolbar and the home menu item, and closed by Back or
     * Escape.
     */
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;

    /**
     * Spinner shown during a Drive sync. showLoader and hideLoader toggle it together with overlay
     * and customMessageView.
     */
    private ProgressBar loader;

    /**
     * The list of files and folders in the current directory, backed by mFilesViewAdapter. That
     * adapter also keeps the unfiltered copy that search filters against.
     */
    RecyclerView mFilesList;
    FilesViewAdapter mFilesViewAdapter;
    private SearchView mSearchView;

    /**
     * Shows the signed-in Google account name once a Drive credential with a named account is
     * found.
     */
    private TextView mUserName;

    FloatingActionButton mAddDocumentButton;

    /**
     * Behaviour of the upgrade bottom sheet. setBottomSheetLayout hides it and showBuyProVersion
     * expands it.
     */
    private BottomSheetBehavior sheetBehavior;

    /**
     * Full-screen view that consumes every touch while the sync loader is shown, so the list
     * beneath cannot be used during a sync.
     */
    private View overlay;
    private Point mScreenSize = new Point();

    private View landscape_layout;
    private View portrait_layout;
    private TextView cancel;

    /**
     * Breadcrumb container. updateCurrentPath empties it and rebuilds it with a home button
     * followed by one label per path segment.
     */
    ViewGroup mFileManagerMainPathWrapper;

    private ImageView mSortButton;
    private TextView mAppVersion;
    private FileMetadata mCurrentProcessingFileMetadataForEditPhoto;

    private Uri mPhotoUri;

    /**
     * Shows the sync status text. Its current text is compared in hideLoaderIfNeeded so that the
     * closing message is set only once.
     */
    private CustomMessageView customMessageView;

    /**
     * The "user" preference file, which holds the sort order and the backup_denied flag. It is
     * static, so every instance shares it, and onCreate reassigns it. The single editor is reused
     * for each apply.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;

    public static final String APP_NAME = "applications/snaptype";
    private GoogleDriveManager googleDriveManager;
    /**
     * Stays true while the loader is up. It stops showLoader from resetting the message on
     * repeated calls, and hideLoaderIfNeeded acts only while it is true.
     */
    boolean loaderShown = false;
    /**
     * Default preferences, which hold the cloud backup switch, the keep yellow setting and the
     * database downgrade flag.
     */
    public static SharedPreferences settingsPreferences;
    /**
     * Copy of pref_key_cloud_backup, read back after each backup dialog writes it.
     */
    boolean driveBackupEnabled = false;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Analytics parameters. The bundle is reused, so keys build up: the "value" key set in
     * onCreate is still present when "source" is added for image events. Each side menu selection
     * replaces it with a fresh bundle.
     */
    private Bundle bundle;
    /**
     * Count of pending Drive tasks. The Drive manager adds to it and subtracts from it, and it is
     * reset to zero in onCreate, onResume and hideLoader.
     */
    private int asyncTaskCount = 0;

    /**
     * Must run right after setContentView and before any setup method, because those methods
     * dereference these fields. The version label is looked up inside the drawer layout.
     */
    private void initUiElements() {
        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.pro_slide_layout));
        landscape_layout = findViewById(R.id.pro_slide_layout_land);
        portrait_layout = findViewById(R.id.pro_slide_layout_portrait);
        cancel = findViewById(R.id.cancel_btn);
        mDrawerLayout = findViewById(R.id.drawer_layout_root);
        mNavigationView = findViewById(R.id.navigation_view);
        mAppVersion = mDrawerLayout.findViewById(R.id.app_version);
        mAddDocumentButton = findViewById(R.id.add_document_button);
        mFileManagerMainPathWrapper = findViewById(R.id.file_manager_main_path_wrapper);
        customMessageView = findViewById(R.id.custom_message_view);
        loader = findViewById(R.id.loader);
        overlay = findViewById(R.id.overlay);
        mFilesList = findViewById(R.id.files_view);
        mUserName = findViewById(R.id.user_name);
        mSortButton = findViewById(R.id.file_sort_button);
        mSearchView = findViewById(R.id.search_view);
    }



    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.file_manager_main_activity);

        // "user" is a private preference file separate from the default preferences read on the
        // next lines. Both are static and are reassigned each time an instance is created.
        sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bundle = new Bundle();

        // Reads the keep yellow boxes setting (false when unset) and logs it as "checked" or
        // "unchecked" under the analytics event app_keep_yellow_boxes.
        boolean keepYellowBoxes = settingsPreferences.getBoolean("pref_key_drawing_screen_keep_yellow", false);
        String keepBoxesYellowState = keepYellowBoxes ? "checked" : "unchecked";
        bundle.putString("value", keepBoxesYellowState);
        mFirebaseAnalytics.logEvent("app_keep_yellow_boxes", bundle);



        initUiElements();
        mAppVersion.setText("v2025.2(204)");

        // These calls all attach listeners to views found by initUiElements. setBottomSheetLayout
        // also starts the upgrade sheet hidden.
        setupNavBar();
        setBottomSheetLayout();
        setupAddDocumentButton();
        setupSortButton();
        setupSideMenu();
        setupSearchView();


        this.initFilesList();
        // getRealSize includes the system bar areas, so mScreenSize holds the full display size
        // rather than the window size.
        this.getWindowManager().getDefaultDisplay().getRealSize(mScreenSize);
        // Returning true consumes each touch, so while overlay is visible, taps do not reach the
        // list or buttons below it.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Hides the social links in the side menu when these two string literals compare equal.
        if("free".equals("edu")){
            mNavigationView.getMenu().findItem(R.id.facebook_side_menu).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.twitter_side_menu).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.website_side_menu).setVisible(false);
        }
        // Runs before injection. It uses only the activity itself, and in the licensing branch it
        // can finish the activity from its callbacks.
        handleLicense();

        // Registers this instance on the drawing screen callback singleton. Drawing screen results
        // then arrive through updateDriveAfterDrawingScreenFinish.
        DrawingScreenCallbackManager.getInstance().setCallback(this);
        ((SnapTypeApplication) getApplication()).getApplicationComponent().inject(this);
        mPresenter.setFileManagerView(this);
        mPresenter.onCreate();

        // Drive wiring, guarded by the same literal flavour comparison. Without it,
        // googleDriveManager stays null, and every Drive forwarding method below checks for that.
        if("free".equals("edu")) {
            setupDriveServiceListener();
            googleDriveManager = new GoogleDriveManager(this,sharedPreferences);
            googleDriveManager.setCallback(this);
        }
        // The pending task count restarts at zero for each new instance.
        asyncTaskCount = 0;

        // Check permissions only if the intent includes the flag
        if(getIntent().getBooleanExtra("AuthListener", false)){
            requestPermissions();
        }
    }

    /**
     * Walks the toolbar children and labels the first ImageView found, which is taken to be the
     * navigation icon. setTooltipText needs API 26. The loop stops at the first match, so later
     * ImageViews are left unlabelled.
     */
    private void setMenuTooltip() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Find the hamburger icon (ImageView inside Toolbar)
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);

            if (child instanceof ImageView) {
                //Add tooltip in API 26 or up
                child.setTooltipText("Menu");
                //Add content description for accessibility
                child.setContentDescription("Menu");
                break;
            }
        }
    }

    /**
     * Each return to the screen reloads through the presenter, refreshes the Drive account label
     * and resets the pending task count. It also unchecks every drawer item, so none stays
     * highlighted after an earlier selection. A focused search box is then cleared by the
     * non-forced rule.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();

        //DRIVE
        if("free".equals("edu")) {
            checkDatabaseDownGrade();
            googleDriveManager.setupGoogleDrive();

            if (getGoogleUser() != null && ("free".equals("edu") || "free".equals("eduPrivate"))) {
                if(getGoogleUser().getSelectedAccount() != null) {
                    if (getGoogleUser().getSelectedAccount().name != null) {
                        mUserName.setText(getGoogleUser().getSelectedAccount().name);
                        mUserName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Any counts added before the activity was paused are dropped here. A sync still running
        // afterwards starts counting from zero.
        asyncTaskCount = 0;

        for (int i = 0; i < mNavigationView.getMenu().size(); i++) {
            mNavigationView.getMenu().getItem(i).setChecked(false);
        }
        clearSearchView(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is released after the activity's own teardown.
        mPresenter.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies only when this activity handles configuration changes itself.
        // setBottomSheetLayout swaps the landscape and portrait sheet layouts and also hides the
        // sheet, so a rotation closes an open upgrade sheet.
        super.onConfigurationChanged(newConfig);
        setBottomSheetLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only logs whether a Drive credential and a named account exist. The screen is not
        // changed here.
        if(AuthActivity.googleSignInHelper != null) {
            if("free".equals("edu")) {
                Log.d(TAG,this.getApplication().getPackageName());
                GoogleAccountCredential credential = AuthActivity.googleSignInHelper.getGoogleAccountCredential();
                if (credential != null) {
                    if (credential.getSelectedAccount() != null && credential.getSelectedAccount().name != null) {
                        Log.d(TAG, "Google user = " + credential.getSelectedAccount().name);
                    } else {
                        Log.w(TAG, "Google selected account is null or has no name");
                    }
                } else {
                    Log.w(TAG, "GoogleAccountCredential is null. User might not be logged in.");
                }
            }
        }
    }

    /**
     * No menu is inflated. Returning true still shows the options menu, and by this point
     * setupNavBar has installed the toolbar whose navigation icon receives the tooltip.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setMenuTooltip();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is the hamburger icon set in setupNavBar. It opens the drawer from the
            // start edge.
            case android.R.id.home:
                if (mDrawerLayout != null) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Escape closes an open drawer and consumes the key. With the drawer closed, control
            // falls out of the switch to the default handling.
            case KeyEvent.KEYCODE_ESCAPE:
                if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                    return true;
                }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first. It leaves the screen only when the drawer is already
        // closed.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Routes results by request code: 2311 for authorization, the gallery, the PDF picker and the
     * edit image screen. Any other code that is not a cancellation is only logged to analytics.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2311 is the code passed to startIntentSenderForResult in requestPermissions.
        if (requestCode == 2311) {
            checkPermissions(resultCode, data);
        }
        else if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK && data.getData() != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // Nothing is processed until the user confirms a name. The image is then
                // orientation-corrected into corrected_image.jpg and copied to image.jpeg, so the
                // presenter receives a file URI under the cache directory rather than the gallery
                // URI.
                onTakeDocumentName(null, false).subscribe(documentName -> {
                    Uri photoUri = correctImageOrientation(uri);
                    Uri newUri = saveImageToCache(photoUri, "image.jpeg");
                    List<URI> uriList = new ArrayList<>();
                    uriList.add(URI.create(newUri.toString()));
                    mPresenter.createNewDocument(documentName, uriList, null);

                    bundle.putString("source", "from_gallery");
                    mFirebaseAnalytics.logEvent("app_img_added", bundle);
                });
            } else {
                showErrorAlert("Error processing Image from gallery");
            }
        }
        else if (requestCode == REQUEST_PDF_EXPLORER && resultCode == RESULT_OK && data.getData() != null) {
            // With these literals the alert is shown and the method returns before the PDF is
            // opened.
            if("free".equals("free")){
                showUpgradeToEduAlert();
                return;
            }
            // A null descriptor yields a null renderer, which shows a toast, so the block below is
            // skipped.
            PdfRenderer pdfRenderer = getPdfRenderer(getFileDescriptor(data.getData()));
            if (pdfRenderer != null) {
                // At most 15 pages are accepted. For example, a 16-page PDF shows too_many_pages,
                // while a 15-page PDF continues.
                if(pdfRenderer.getPageCount() > 15){
                    showErrorAlert(getString(R.string.too_many_pages));
                    return;
                }
                // The name dialog is pre-filled with the file's display name minus its last
                // extension. For example, notes.v2.pdf becomes notes.v2.
                onTakeDocumentName(getDocumentNameFromUri(data.getData()), false).subscribe(documentName -> {

                    List<URI> uriList = new ArrayList<>();
                    // Page i is rendered at double size and saved as page(i+1), so index 0 becomes
                    // page1.jpeg. The URI is built from the bare cache path with no scheme, unlike
                    // the gallery path, which uses Uri.fromFile strings.
                    for(int i = 0; i < pdfRenderer.getPageCount(); i++){
                        Bitmap bitmap = pdfPageAsImage(pdfRenderer.openPage(i));
                        String filename = "page" + (i + 1) + ".jpeg";
                        saveBitmapInCache(bitmap, filename);
                        String cacheImagePath = getCacheDir().getPath() + "/" + filename;
                        uriList.add(URI.create(cacheImagePath));
                    }

                    // A multi-page PDF becomes a folder of pages under the pro comparison. Every
                    // other case creates one document holding all page URIs.
                    if ("free".equals("edu")) {
                        mPresenter.createNewDocument(documentName, uriList, null);
                    } else if ("free".equals("pro") && uriList.size() > 1) {
                        mPresenter.createNewFolder(documentName, this, false, uriList);
                    } else {
                        mPresenter.createNewDocument(documentName, uriList, null);
                    }

                });
            }
        }
        else if (requestCode == EditImageActivity.EDIT_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                    // fileCreated marks a brand-new document built from the uri_list images.
                    // Otherwise the result describes edits to an existing document, listed in
                    // editedImages.
                    boolean isNewDocument = data.getBooleanExtra("fileCreated", false);

                    ArrayList<String> stringUriList = data.getStringArrayListExtra("uri_list");
                    ArrayList<String> stringEditedImages = data.getStringArrayListExtra("editedImages");

                    // The id comes back as a serializable extra and is cast to String. It is used
                    // only in the edited-document branch.
                    String fileMetadataId = (String)data.getSerializableExtra("fileMetadataId");

                    if (isNewDocument) {
                        ArrayList<Uri> uriList = new ArrayList<>();
                        if (stringUriList != null) {
                            for (String s : stringUriList) {
                                uriList.add(Uri.parse(s));
                            }
                        }

                        List<URI> dataURIs = new ArrayList<>();
                        Uri cacheUri;
                        // Each image is corrected and then copied inside the same iteration. The
                        // correction always writes corrected_image.jpg, so it must be copied to
                        // imageN.jpeg before the next image overwrites it. These copies are made
                        // before the name is asked for, so cancelling the dialog leaves them in
                        // the cache.
                        for (int i = 0; i < uriList.size(); i++) {
                            // Save each document in the cache directory
                            Uri photoUri = correctImageOrientation(uriList.get(i));
                            String filename = "image" + (i + 1) + ".jpeg";
                            cacheUri = saveImageToCache(photoUri, filename);
                            String id = cacheUri.toString();
                            dataURIs.add(URI.create(id));
                        }
                        onTakeDocumentName(null, false).subscribe(documentName -> {
                            mPresenter.createNewDocument(documentName, dataURIs, null);

                            bundle.putString("source", "from_gallery");
                            mFirebaseAnalytics.logEvent("app_img_added", bundle);
                        });
                    } else {
                        // When nothing was edited, the list is left as it is, with no thumbnail
                        // update or refresh.
                        if(stringEditedImages == null || stringEditedImages.isEmpty()) {
                            return;
                        }

                        if(googleDriveManager != null && "free".equals("edu")) {
                            for(String fileId : stringEditedImages) {
                                googleDriveManager.replaceFileFromDrive(fileId);
                            }
                        }
                        // The thumbnail is regenerated before the refresh, so the reloaded row
                        // shows the edited first page.
                        mPresenter.forceThumbnailUpdate(fileMetadataId);
                        mPresenter.refreshDir();
                    }
        }

        else if (resultCode != RESULT_CANCELED) {
            mFirebaseAnalytics.logEvent("onActivityResult_without_valid_code", bundle);
        }
    }

    @Override
    public void onDriveServiceHelperReady(DriveServiceHelper driveServiceHelper) {
        if(driveServiceHelper != null && "free".equals("edu")){
            checkDatabaseDownGrade();
            googleDriveManager.setupGoogleDrive();

            if (getGoogleUser() != null && ("free".equals("edu") || "free".equals("eduPrivate"))) {
                if(getGoogleUser().getSelectedAccount() != null) {
                    if (getGoogleUser().getSelectedAccount().name != null) {
                        mUserName.setText(getGoogleUser().getSelectedAccount().name);
                        mUserName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void updateCurrentPath(String currentPath) {

        if (currentPath != null) {
            mFileManagerMainPathWrapper.removeAllViews();
            addHomeButtonToPathWrapper();

            final StringBuilder dirPath = new StringBuilder("/");

            String[] sequence = currentPath.split("/");
            for (String s : sequence) {
                addDirToPathWrapper(dirPath, s);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The picker opens only when results are present and none is a denial. An empty result
        // array, as for an interrupted request, does nothing.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                selectPDFFile();
            }
        }
    }
    @Override
    public void goToDrawingScreen(FileMetadata fileMetadata, Boolean share) {
        startActivity(mNavigator.createIntentForDrawingScreen(this,
                fileMetadata, share));
    }

    @Override
    public void addToList(Observable<FileMetadata> fileData) {
        fileData.subscribe(fileMetadata -> {
            if (fileMetadata.getIsDir()) {
                mPresenter.getNumberOfFilesInDir(fileMetadata, (numberOfFiles) -> {
                    fileMetadata.setNumberOfWorksheets(numberOfFiles);
                    mFilesViewAdapter.add(fileMetadata);
                });
            } else {
                mFilesViewAdapter.add(fileMetadata);
            }
        }, throwable -> {
            Log.e("AuthActivity", "Error occurred: ", throwable);
            FirebaseCrashlytics.getInstance().recordException(throwable);
            Toast.makeText(this, "Error adding file to the list (ERR073)", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * When destinationDir is a directory, the item was moved into it: only its worksheet count is
     * read again and its row updated, since the moved item has left this list. Otherwise the item
     * is added; a directory item is added inside the count callback, so it appears only once its
     * count is known.
     */
    @Override
    public void addToList(FileMetadata fileMetadata, FileMetadata destinationDir) {
        if (destinationDir != null && destinationDir.getIsDir()) {
            mPresenter.getNumberOfFilesInDir(destinationDir, (numberOfFiles) -> {
                destinationDir.setNumberOfWorksheets(numberOfFiles);
                mFilesViewAdapter.updateItem(destinationDir);
            });
            return;
        }

        if (fileMetadata.getIsDir()) {
            mPresenter.getNumberOfFilesInDir(fileMetadata, (numberOfFiles) -> {
                fileMetadata.setNumberOfWorksheets(numberOfFiles);
                mFilesViewAdapter.add(fileMetadata);
                // Refreshing the unfiltered copy after the add keeps the new item when the search
                // filter is applied or cleared.
                mFilesViewAdapter.setmOriginalData();
            });
        } else {
            mFilesViewAdapter.add(fileMetadata);
            mFilesViewAdapter.setmOriginalData();
        }
    }

    @Override
    public void updateThumb(FileMetadata fileMetadata, Bitmap thumb, boolean localUpdateDrive) {
        mFilesViewAdapter.updateThumb(fileMetadata, thumb);
        runOnUiThread(() -> {
            mFilesViewAdapter.notifyDataSetChanged();
            if(localUpdateDrive && googleDriveManager != null && "free".equals("edu")) {
                googleDriveManager.replaceFileFromDrive(fileMetadata.getId());
            }


        });
    }

    @Override
    public void clearList() {
        mFilesViewAdapter.clear();
    }


    //*****************DRIVE FUNCIONES***************************//


    @Override
    public void uploadFilesToDrive(List<String> fileIDs) {
        // The Drive forwarding methods from here to updateDriveAfterDrawingScreenFinish do nothing
        // unless the Drive manager was created and the flavour comparison holds.
        if (googleDriveManager != null && "free".equals("edu")) {
            googleDriveManager.uploadFilesToDrive(fileIDs);
        }
    }

    @Override
    public void deleteFilesFromDrive(List<String> fileIDs) {
        if (googleDriveManager != null && "free".equals("edu")) {
            googleDriveManager.deleteFilesFromDrive(fileIDs);
        }
    }

    @Override
    public void updateDatabaseAndBackupFilesFromDrive() {
        if (googleDriveManager != null && "free".equals("edu")) {
            googleDriveManager.updateDatabaseAndBackupFilesFromDrive();
        }
    }

    @Override
    public void checkDatabaseDownGrade() {
        if (settingsPreferences.getBoolean("database_downgrade_detected", false)) {
            settingsPreferences.edit().remove("database_downgrade_detected").apply();

            DialogUtils.showCustomAlertDialog(
                    this,
                    getString(R.string.db_downgrade_title),
                    getString(R.string.db_downgrade_message),
                    false,
                    getString(R.string.db_downgrade_exit_button),
                    (dialog, which) -> {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        // After one second, every activity in the task is finished and the process
                        // exits. The delay leaves time for the store intent to start.
                        new Handler().postDelayed(() -> {
                            finishAffinity();
                            System.exit(0);
                        }, 1000);
                    },
                    null,
                    null,
                    null,
                    null
            );
        }
    }


    @Override
    public void updateDriveAfterDrawingScreenFinish(ArrayList<String> createdImages, ArrayList<String> deletedImages, boolean pagesReordered, boolean updateThumbnail, String fileMetadataId) {
        if (googleDriveManager != null && "free".equals("edu")) {
            googleDriveManager.updateDriveAfterDrawingScreenFinish(createdImages, deletedImages, pagesReordered);

            if (updateThumbnail) {
                mPresenter.forceThumbnailUpdate(fileMetadataId);
            }
        }
    }

    //*****************END DRIVE FUNCIONES***********************//

    //*****************LISTENERS DRIVE FUNCIONES***************************//

    @Override
    public void showError(String message) {
        showToast(message);
    }

    @Override
    public void showLoader() {
        if (!loaderShown) {
            loaderShown = true;
            loader.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);
            customMessageView.setVisibility(View.VISIBLE);

            customMessageView.showMessage("We are syncing your files from the cloud, this could take up to 1 minute depending on your connection speed.");
        }
    }

    @Override
    public void addAsyncCount(int count) {
        asyncTaskCount += count;

    }



    @Override
    public void subtractAsyncCount() {
        if (asyncTaskCount > 0) {
            asyncTaskCount--;
            hideLoaderIfNeeded();
        }
    }


    @Override
    public void showPickBackupDialog() {
        DialogUtils.showCustomAlertDialog(
                this,
                null,
                getString(R.string.cloud_previously_activated),
                false,
                getString(R.string.cloud_keep_local),
                (dialog, which) -> {
                    editor.putBoolean("backup_denied", false);
                    editor.apply();

                    if(googleDriveManager != null && "free".equals("edu")) {
                        googleDriveManager.updateInternalStorageFilesAndInternalDatabaseFile();
                        googleDriveManager.updateDriveFilesAndDriveDatabaseFile(true,false);
                    }
                },
                getString(R.string.cloud_keep_drive),
                (dialog, which) -> {
                    editor.putBoolean("backup_denied", false);
                    editor.apply();

                    if (googleDriveManager != null && "free".equals("edu")) {
                        googleDriveManager.updateInternalStorageFilesAndInternalDatabaseFile();
                        googleDriveManager.updateDriveFilesAndDriveDatabaseFile(false,true);
                    }
                },
                "Cancel",
                (dialog, which) -> {
                    //if cancel disable pref_key_cloud_backup automatically
                    settingsPreferences.edit().putBoolean("pref_key_cloud_backup", false).apply();
                    driveBackupEnabled = settingsPreferences.getBoolean("pref_key_cloud_backup", false);
                });
    }

    @Override
    public void showFilesFoundAlertDialog() {
        DialogUtils.showCustomAlertDialog(
                this,
                null,
                getString(R.string.cloud_files_found_title),
                false,
                "OK",
                (dialog, which) -> {
                    settingsPreferences.edit().putBoolean("pref_key_cloud_backup", true).apply();
                    driveBackupEnabled = settingsPreferences.getBoolean("pref_key_cloud_backup", false);

                    if (googleDriveManager != null && "free".equals("edu")) {
                        googleDriveManager.updateInternalStorageFilesAndInternalDatabaseFile();
                        googleDriveManager.updateDriveFilesAndDriveDatabaseFile(false,true);
                    }
                },
                "Maybe later",
                (dialog, which) -> {
                    showConfirmationAlertDialog();
                },
                null,
                null
        );
    }

    /**
     * Second chance after "Maybe later". Yes behaves like OK in the first dialog, and "Maybe
     * later" stores backup_denied=true.
     */
    private void showConfirmationAlertDialog() {
        DialogUtils.showCustomAlertDialog(
                this,
                null,
                getString(R.string.cloud_confirm_title),
                false,
                "Yes",
                (dialog, which) -> {
                    settingsPreferences.edit().putBoolean("pref_key_cloud_backup", true).apply();
                    driveBackupEnabled = settingsPreferences.getBoolean("pref_key_cloud_backup", false);

                    if (googleDriveManager != null && "free".equals("edu")) {
                        googleDriveManager.updateInternalStorageFilesAndInternalDatabaseFile();
                        googleDriveManager.updateDriveFilesAndDriveDatabaseFile(false,true);
                    }
                },
                "Maybe later",
                (dialog, which) -> {
                    editor.putBoolean("backup_denied", true);
                    editor.apply();
                },
                null,
                null
        );
    }

    //*****************LISTENERS DRIVE FUNCIONES***************************//

    private void hideLoader() {
        mPresenter.refreshDir();
        loader.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        loaderShown = false;
        customMessageView.hideMessage();
        asyncTaskCount = 0;
    }

    private void hideLoaderIfNeeded() {
        // Counts from 2 to 4 switch the message to "Almost there…", at most once because of the
        // text check. Zero hides everything. For example, going from 5 to 4 shows the message,
        // going from 2 to 1 changes nothing, and going from 1 to 0 hides the loader. Nothing
        // happens unless the loader is shown.
        if(asyncTaskCount >= 2 && asyncTaskCount <= 4 && !Objects.equals(customMessageView.getCurrentText(), "Almost there\u2026") && loaderShown) {
            customMessageView.showMessage("Almost there\u2026");
        } else if (asyncTaskCount == 0 && loaderShown){
            hideLoader();
        }
    }

    private String getSortFilterFromPreferences(){
        // Defaults to ascending by name when no sort has been chosen.
        return sharedPreferences.getString("sort", "nameASC");
    }


    private String getScreenOrientation() {
        // Maps display rotation to a label for the support email: 0 and 180 are portrait, 90 and
        // 270 are landscape, and any other value is "unknown".
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getOrientation();

        String orientation;
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = "portrait";
                break;
            case Surface.ROTATION_180:
                orientation = "portrait";
                break;
            case Surface.ROTATION_90:
                orientation = "landscape";
                break;
            case Surface.ROTATION_270:
                orientation = "landscape";
                break;
            default:
                orientation = "unknown";
                break;
        }
        return orientation;
    }

    private String getAppFlavour(){
        // Returns the label of the first literal comparison that matches, or an empty string when
        // none does. It is used in the support email text.
        if("free".equals("edu")){
            return "Edu";
        }
        else if("free".equals("pro")) {
            return  "Pro";
        }
        else if("free".equals("free")) {
            return "Free";
        }
        return "";
    }

    private void selectPDFFile() {
        // The picker starts only if some activity can handle the intent. Read and write URI grants
        // are set on the outgoing intent, and the chosen file comes back under
        // REQUEST_PDF_EXPLORER.
        Intent intent = mNavigator.createPickDocumentIntent();
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_PDF_EXPLORER);
        } else {
            showErrorAlert(getString(R.string.something_went_wrong) + ". Can't resolve FileManagerActivity");
        }
    }


    /**
     * Single-button dialog whose listener does nothing, so the button only dismisses it.
     */
    private void showErrorDialog(String message) {
        DialogUtils.showCustomAlertDialog(
                this,
                "Something went wrong",
                message,
                false,
                String.valueOf(android.R.string.yes),
                (dialog, which) -> {},
                null,
                null,
                null,
                null);
    }

    /**
     * The dialog is built and shown each time the Observable is subscribed, so subscribe on the UI
     * thread. Input is limited to 2–100 characters. The confirmed text is emitted through the
     * input callback, and the Observable never completes.
     */
    private Observable<String> onTakeDocumentName(String currentName, boolean check) {
        return Observable.<String>create(subscriber -> {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(FileManagerActivity.this)
                    .title(check ? "Provide a name for the duplicate file" : "Provide A Name")
                    .canceledOnTouchOutside(false)
                    .negativeText("Cancel")
                    .positiveText(check ? "DUPLICATE" : "OK")
                    .inputRangeRes(2, 100, android.R.color.holo_red_dark)
                    .inputType(InputType.TYPE_CLASS_TEXT);

            // A known name is pre-filled for renaming. In duplicate mode (check) the field starts
            // empty and the original name appears as the dialog content. An empty string from
            // getDocumentNameFromUri still takes this branch, giving an empty pre-fill.
            if (currentName != null) {
                builder.input("", check ? "" : currentName, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        clearSearchView(true);
                        subscriber.onNext(input.toString());
                    }
                });
                if(check) {
                    builder.content(currentName);
                }
            } else {
                // With no current name, the date-based "… Worksheet" text is the field's hint, not
                // its value, and the field starts empty.
                String date = SIMPLE_DATE_FORMAT.format(new Date());
                String inputString = date + " Worksheet";
                builder.input(inputString, "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        clearSearchView(true);
                        subscriber.onNext(input.toString());
                    }
                });
            }

            final MaterialDialog dialog = builder.show();
            EditText editText = dialog.getInputEditText();
            if(editText!= null) {
                editText.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // if the event is a key up event on the enter button
                        if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                            MDButton positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
                            if (positiveButton != null) {
                                if (!positiveButton.isFocused()) {
                                    positiveButton.requestFocus();
                                } else {
                                    positiveButton.performClick();
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
            // Clears the search whether the dialog was confirmed or cancelled, so the list is
            // unfiltered when the presenter adds the result.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    clearSearchView(true);
                }
            });

        });
    }


    private void initFilesList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mFilesList.setLayoutManager(layoutManager);
        // Returning false lets the list still scroll and handle taps after a focused search box is
        // cleared.
        mFilesList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearSearchView(false);
                return false;
            }
        });

        mFilesViewAdapter = new FilesViewAdapter(this, new Listener() {
            @Override
            public void onRequestThumbFor(FileMetadata fileMetadata) {
                // Thumbnails are loaded on request. The result comes back through updateThumb.
                mPresenter.getFirstPageThumbnailImage(fileMetadata);
            }

            @Override
            public void onChooseDir(FileMetadata fileMetadata) {
                clearSearchView(true);
                mPresenter.onChooseDir(fileMetadata);
                // Refreshes the adapter's unfiltered copy after navigation, so later filtering
                // works on the new directory's contents.
                mFilesViewAdapter.setmOriginalData();
            }

            @Override
            public void onChooseDocument(FileMetadata fileMetadata) {
                clearSearchView(true);
                mPresenter.onChooseDocument(fileMetadata);
            }

            @Override
            public void onChangeParentDir(FileMetadata fileMetadata, FileMetadata newParent) {
                // Drag-style moves are handed to the presenter. The result comes back through the
                // two-argument addToList.
                mPresenter.changeParentDir(fileMetadata, newParent);
            }

            @Override
            public void onChooseMoreOptions(final FileMetadata fileMetadata, View view) {
                clearSearchView(false);
                Context wrapper = new ContextThemeWrapper(FileManagerActivity.this, R.style.PopupMenuStyleFileCreation);
                PopupMenu menu = new PopupMenu(wrapper, view);

                if(fileMetadata.getIsDir()){
                    menu.getMenu().add(Menu.NONE, 2, 2, "Rename");
                    setRedMenuItem(menu.getMenu().add(Menu.NONE, 4, 4, "Delete"));
                } else {
                    menu.getMenu().add(Menu.NONE, 0, 0, "Share");
                    menu.getMenu().add(Menu.NONE, 1, 1, "Duplicate");
                    menu.getMenu().add(Menu.NONE, 2, 2, "Rename");
                    menu.getMenu().add(Menu.NONE, 3, 3, "Edit");
                    setRedMenuItem(menu.getMenu().add(Menu.NONE, 4, 4, "Delete"));
                }

                menu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case 0: {
                            // Sharing is open only to the PRO monetization type. Other builds show
                            // the upgrade sheet.
                            if(BuildConfig.MONETIZATION_TYPE == MonetizationType.PRO) {
                                mPresenter.startScreenshotShareProcessFor(fileMetadata);
                            } else {
                                showBuyProVersion();
                            }
                            break;
                        }
                        case 1: {
                            // Duplicating counts as adding a document, so it is limited by the
                            // same quota check. A failure whose message equals the
                            // folder_already_exists string gets that message; any other failure
                            // gets a generic alert and is recorded.
                            if (mPresenter.canAddMoreDocuments()) {
                                onTakeDocumentName(fileMetadata.getName(), true)
                                        .subscribe(new Action1<String>() {
                                            @Override
                                            public void call(String documentName) {
                                                try {
                                                    mPresenter.duplicate(fileMetadata, documentName);
                                                } catch (Exception e) {
                                                    Log.e("AuthActivity", "Error", e);
                                                    if (Objects.equals(e.getMessage(), getString(R.string.folder_already_exists))) {
                                                        showErrorAlert(getString(R.string.folder_already_exists));
                                                    } else {
                                                        showErrorAlert(getString(R.string.something_went_wrong));
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            }
                                        });

                            } else {

                                showBuyProVersion();
                            }
                            break;
                        }

                        case 2: {
                            // The current name is pre-filled. The rename is applied by id, with
                            // the same error mapping as duplicate.
                            onTakeDocumentName(fileMetadata.getName(), false)
                                    .subscribe(new Action1<String>() {
                                        @Override
                                        public void call(String documentName) {

                                                try {
                                                    mPresenter.rename(fileMetadata.getId(), documentName);
                                                } catch (Exception e) {
                                                    Log.e("AuthActivity", "Error", e);
                                                    if (Objects.equals(e.getMessage(), getString(R.string.folder_already_exists))) {
                                                        showErrorAlert(getString(R.string.folder_already_exists));
                                                    } else {
                                                        showErrorAlert(getString(R.string.something_went_wrong));
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                        }
                                    });
                            break;
                        }

                        case 3: {
                            // This repeats the folder check even though folders have no Edit item.
                            // fromEdit=true opens the edit screen on the existing document.
                            if (!fileMetadata.getIsDir()) {
                                showEditImageActivity(fileMetadata, false, true);
                            }
                            break;
                        }

                        case 4: {
                            String mainText;
                            String secondText;

                            // The wording depends on the item type: a folder delete warns that its
                            // contents go too.
                            if (fileMetadata.getIsDir()) {
                                mainText = "Are you sure you want to delete this folder?";
                                secondText = "All content will be deleted.";
                            } else {
                                mainText = "Are you sure you want to delete this worksheet?";
                                secondText = "This action cannot be undone.";
                            }

                            // Cancel is the first button and does nothing. Only the second button
                            // deletes and logs app_delete_item, using a local bundle that hides
                            // the shared field.
                            DialogUtils.showCustomAlertDialog(
                                    FileManagerActivity.this,
                                    mainText,
                                    secondText,
                                    true,
                                    "Cancel",
                                    (dialog, which) -> {
                                    },
                                    "Delete",
                                    (dialog, which) -> {
                                        mPresenter.deleteDocumentOrFolder(fileMetadata);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("item_category", fileMetadata.getIsDir()? "folder" : "image");
                                        mFirebaseAnalytics.logEvent("app_delete_item", bundle);
                                    },
                                    null,
                                    null);
                            break;
                        }

                        default: {
                            showErrorAlert("Invalid selection");
                            break;
                        }

                    }
                    return true;
                });


                menu.show();
            }
        });

        mFilesList.setAdapter(mFilesViewAdapter);
    }

    /**
     * Colors the whole title red by spanning from 0 to its length. It is public and static, so it
     * can be used without an instance.
     */
    public static void setRedMenuItem(MenuItem item) {
        SpannableString styledString = new SpannableString(item.getTitle());
        styledString.setSpan(new ForegroundColorSpan(Color.RED), 0, styledString.length(), 0);
        item.setTitle(styledString);
    }

    private void clearSearchView(boolean force) {
        // A forced call always empties the query and drops focus.
        if(force){
                mSearchView.setQuery("", false);
                mSearchView.clearFocus();

        } else if (!mSearchView.hasFocus()) {
            // An unfocused search box is left untouched by non-forced calls.
            return;
        } else {
            // A non-blank query that still has results is kept, so the filtered list survives a
            // tap elsewhere. For example, "abc" with 0 matches or "   " is reset. Focus is dropped
            // in every case.
            boolean searchTextIsEmpty = mSearchView.getQuery().toString().trim().isEmpty();
            boolean listHasItems = mFilesViewAdapter.getItemCount() > 0;

            if(searchTextIsEmpty || !listHasItems) {
                // Setting the query fires onQueryTextChange, which re-runs the adapter filter with
                // an empty string.
                mSearchView.setQuery("", false);
            }

            mSearchView.clearFocus();
        }

    }

    public void showBuyProVersion() {
        // Reaching this in a PRO build is recorded in Crashlytics as an exception. The sheet is
        // expanded either way.
        if(BuildConfig.MONETIZATION_TYPE == MonetizationType.PRO) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("SHOW_UPDATE_TO_PRO_TO_PRO_USERS"));
        }
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * builder is shared across the whole path and only grows. Each label therefore stores in
     * pathUpToDir the prefix up to and including its own segment, as it was when the label was
     * made. A null or empty segment adds nothing.
     */
    private void addDirToPathWrapper(@NonNull final StringBuilder builder, @Nullable final String curDir) {
        if (curDir != null && !curDir.isEmpty()) {

            builder.append(curDir).append("/");

            ImageView imageView = new ImageView(FileManagerActivity.this);
            // A chevron is placed before each segment label, so the home button is followed by
            // chevron, name, chevron, name, and so on.
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_white));
            mFileManagerMainPathWrapper.addView(imageView);

            TextView text = new TextView(FileManagerActivity.this);
            text.setText(curDir);
            text.setTextColor(getResources().getColor(R.color.white));
            text.setIncludeFontPadding(false);
            text.setPadding(13,13,13,13);
            text.setTextSize(20);
            mFileManagerMainPathWrapper.addView(text);

            // Snapshot taken at this point. For example, with segments math and week1, the week1
            // label holds "/math/week1/" and the math label keeps "/math/".
            final String pathUpToDir = builder.toString();

            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSearchView(true);
                    mPresenter.moveToDir(pathUpToDir);
                    mFilesViewAdapter.setmOriginalData();
                }
            });

        }
    }

    private void addHomeButtonToPathWrapper() {
        ImageButton btn = new ImageButton(FileManagerActivity.this);
        // Reads the theme's selectable background so the home button shows touch feedback. The
        // TypedArray is recycled right after the single read.
        TypedArray ta = obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        btn.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();
        String home = "Home Path";
        btn.setTooltipText(home);
        btn.setContentDescription(home);

        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_home));
        btn.setMinimumHeight(80);
        btn.setMinimumWidth(80);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                clearSearchView(true);
                // Home always navigates to the root path "/".
                mPresenter.moveToDir("/");
                mFilesViewAdapter.setmOriginalData();
            }
        });
        mFileManagerMainPathWrapper.addView(btn);
    }


    private ParcelFileDescriptor getFileDescriptor(Uri uri){
        // Opens the document read-only. A missing file is logged and recorded, and null is
        // returned for getPdfRenderer to report.
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = getContentResolver().openFileDescriptor(uri,"r",null);
        }catch (FileNotFoundException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return parcelFileDescriptor;
    }

    @Nullable
    private PdfRenderer getPdfRenderer(ParcelFileDescriptor parcelFileDescriptor){
        try {
            if (parcelFileDescriptor != null) {
                return new PdfRenderer(parcelFileDescriptor);
            } else {
                showToast("Something went wrong trying to read the PDF. Try again.");
                return null;
            }
        } catch (IOException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Standard error dialog with one Ok button that only dismisses it.
     */
    private void showErrorAlert(String message){
        DialogUtils.showCustomAlertDialog(
                this,
                getString(R.string.popup_error_title),
                message,
                true,
                "Ok",
                (dialog, which) -> {},
                null,
                null,
                null,
                null);
    }


    private Bitmap pdfPageAsImage(PdfRenderer.Page page){

        // Renders at twice the page size. A 612×792 page becomes 1224×1584 pixels, about 7.8 MB in
        // ARGB_8888. White is filled first because render draws only the page content.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth()*2,page.getHeight()*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);

        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so each page must be closed before the
        // caller opens the next.
        page.close();

        return bitmap;
    }

    private void saveBitmapInCache(Bitmap bitmap, String filename){
        try {
            FileOutputStream outputStream = new FileOutputStream(new File(getCacheDir().getPath(), filename));
            // The bytes are written as PNG, whose quality argument has no effect since PNG is
            // lossless. On failure an alert is shown, but the caller still adds the path.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            showErrorAlert("Something went wrong: can't save bitmap file.");
        }
    }


    /**
     * Decodes the whole image and rotates it by its EXIF orientation. The result goes to the
     * single cache file corrected_image.jpg, so each call overwrites the previous one, and callers
     * must copy the returned file before calling again. On IOException, or when the image does not
     * decode or the corrected file cannot be written, the original Uri comes back unchanged.
     */
    private Uri correctImageOrientation(Uri imageUri) {
        try {

            InputStream input = getContentResolver().openInputStream(imageUri);
            Bitmap originalBitmap = BitmapFactory.decodeStream(input);
            input.close();
            // A file that does not decode is passed on unchanged, as on an IOException.
            if (originalBitmap == null) {
                return imageUri;
            }


            InputStream exifInput = getContentResolver().openInputStream(imageUri);
            ExifInterface exif = new ExifInterface(exifInput);
            exifInput.close();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;

            }
// Create a new Bitmap with correct orientation
            Bitmap correctedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    matrix, true);

            // If the corrected image cannot be written, the original is used.
            Uri correctedUri = saveBitmapToUri(correctedBitmap);
            return correctedUri != null ? correctedUri : imageUri;

        } catch (IOException e) {
            e.printStackTrace();
            return imageUri;
        }


    }
    private Uri saveBitmapToUri(Bitmap bitmap) {
        // Always the same cache file, so each call overwrites the previous result.
        File file = new File(getCacheDir(), "corrected_image.jpg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream .close();
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    return null;
    }
    private void showUpgradeToEduAlert() {
        // Shows the Learn more button first and OK as the last button. Learn more opens a second
        // dialog describing multi-page worksheets.
        DialogUtils.showCustomAlertDialog(
                this,
                null,
                getString(R.string.edu_feature_alert_title),
                true,
                getString(R.string.learn_more),
                (dialog, which) -> {
                    DialogUtils.showCustomAlertDialog(
                            this,
                            null,
                            "Multi-page Worksheets " + getResources().getString(R.string.edu_feature_alert_body),
                            true,
                            getString(R.string.ok),
                            (dialogInner, whichInner) -> {},
                            null,
                            null,
                            null,
                            null);
                },
                null,
                null,
                getString(R.string.ok),
                (dialogInner, whichInner) -> {});
    }

    private String getDocumentNameFromUri(Uri documentUri) {
        // Queries only the display name and strips everything from the last dot on. For example,
        // archive.tar.gz becomes archive.tar and a name with no dot is kept whole. When no row or
        // column is found, the result is an empty string. The cursor is closed in every case.
        String documentName = "";
        Cursor cursor = null;

        try {
            String[] projection = {OpenableColumns.DISPLAY_NAME};
            cursor = getContentResolver().query(documentUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    documentName = cursor.getString(nameIndex);
                    int lastDotIndex = documentName.lastIndexOf(".");
                    if (lastDotIndex != -1) {
                        documentName = documentName.substring(0, lastDotIndex);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return documentName;

    }
    private Uri getUri(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            String uri = bundle.getString("uri");
            return Uri.parse(uri);
        }
        return null;
    }

    /**
     * Copies in 1 KB chunks. The file Uri is returned even when opening or copying failed; the
     * file is then removed, so no partial or earlier copy is read and saving it fails.
     */
    private Uri saveImageToCache(Uri data, String fileName) {
        File file = new File(getCacheDir(), fileName);
        try (InputStream inputStream = getContentResolver().openInputStream(data);
             OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at the end of the stream, which ends the loop; a read of 0 would end
            // it as well.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
        return Uri.fromFile(file);
    }

    public void showEditImageActivity(FileMetadata fileMetadata, Boolean newDocument, Boolean fromEdit) {
        // The camera path calls this with (null, true, false) and the edit menu with (metadata,
        // false, true). newDocument is sent as the inverse of fromEdit, and the document id is
        // included only when metadata is given. The result returns under
        // EDIT_IMAGE_ACTIVITY_REQUEST_CODE.
        mCurrentProcessingFileMetadataForEditPhoto = fileMetadata;
        final Intent editImageActivityIntent = new Intent(this, EditImageActivity.class);
        editImageActivityIntent.putExtra("fromEdit", fromEdit);
        editImageActivityIntent.putExtra("addingNewPages", false);
        editImageActivityIntent.putExtra("newDocument", !fromEdit);
        editImageActivityIntent.putExtra("add_initial_crop_padding", newDocument);
        if (fileMetadata != null) {
            editImageActivityIntent.putExtra("fileMetadata", fileMetadata.getId());
        }
        startActivityForResult(editImageActivityIntent, EditImageActivity.EDIT_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    private void setupDriveServiceListener() {
        // Registers only if an AuthActivity instance currently exists. Otherwise no
        // onDriveServiceHelperReady call arrives from it.
        AuthActivity activity = AuthActivity.getInstance();
        if (activity != null) {
            activity.setDriveServiceListener(this); // Set the listener
        }
    }

    private GoogleAccountCredential getGoogleUser(){
        // Returns a credential only when a sign-in helper exists and the flavour comparison holds;
        // otherwise null.
        if(AuthActivity.googleSignInHelper != null) {
            if("free".equals("edu"))
                return AuthActivity.googleSignInHelper.getGoogleAccountCredential();
        }
        return null;
    }

    private void logout() {
        // The sign-out result is only logged or shown as a toast. The last login date is cleared,
        // and the activity is replaced by the sign-in screen straight away without waiting for it.
        AuthActivity.googleSignInHelper.signOut(
                () -> {
                    Log.d(TAG, "Success logout");
                    return null;
                },
                error -> {
                    Log.e(TAG, "Failed logout: " + error);
                    Toast.makeText(this, "Error al cerrar sesi\u00f3n", Toast.LENGTH_SHORT).show();
                    return null;
                }
        );

        AuthActivity.setLastLoginDate("");

        Intent intent = new Intent(this, AuthActivity.class);
        startActivity(intent);
        finish();
    }

    // Request required permissions
    private void requestPermissions() {
        Log.v(byteBotTag, "requestPermissions: Requesting required permissions in FILE MANAGER ACTIVITY...");

        // The same three scopes must appear in the required set in checkPermissions. A scope added
        // here but not there would not be checked.
        List<Scope> requestedScopes = Arrays.asList(
                new Scope("https://www.googleapis.com/auth/applicense.bytebot"),
                new Scope("https://www.googleapis.com/auth/drive.file"),
                new Scope("https://www.googleapis.com/auth/drive.appdata")

        );

        AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                .setRequestedScopes(requestedScopes)
                .build();

        Identity.getAuthorizationClient(this)
                .authorize(authorizationRequest)
                .addOnSuccessListener(authorizationResult -> {
                    Log.d(byteBotTag, "requestPermissions: Authorization successful In FILE MANAGER ACTIVITY");
                    // A resolution means consent is still needed. The consent screen returns
                    // through onActivityResult with 2311. If it cannot be started, the user is
                    // sent to the license page and this screen finishes.
                    if (authorizationResult.hasResolution()) {
                        // Start the PendingIntent to prompt the user for permissions
                        PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                        try {
                            Log.d(byteBotTag, "requestPermissions: Starting resolution for additional permissions In FILE MANAGER ACTIVITY");
                            startIntentSenderForResult(
                                    pendingIntent.getIntentSender(),
                                    2311,
                                    null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e) {
                            String message = "Couldn't start Authorization Permissions UI: " + e.getLocalizedMessage();
                            Log.e(byteBotTag, "requestPermissions In FILE MANAGER ACTIVITY: " + message, e);
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            if (AuthActivity.getInstance() != null){
                                AuthActivity.getInstance().goToLicensePage();
                            }
                            finish();
                        }
                    } else {
                        // Permissions are already granted
                        Log.d(byteBotTag, "requestPermissions: Access already granted In FILE MANAGER ACTIVITY..");
                        // No resolution means every scope is already granted, so AuthActivity is
                        // told directly.
                        if (AuthActivity.getInstance() != null){
                            Log.d(byteBotTag, "From File Manager Activity, call AuthActivity to check if user has user license");
                            AuthActivity.getInstance().setPermissionsGranted();
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    // Authorization failure shows a toast, sends the user to the license page when
                    // AuthActivity exists, and finishes this screen.
                    Log.e(byteBotTag, "requestPermissions In FILE MANAGER ACTIVITY: Failed to authorize", e);
                    Toast.makeText(this, "Failed to authorize permissions: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    if (AuthActivity.getInstance() != null){
                        AuthActivity.getInstance().goToLicensePage();
                    }
                    finish();
                });
    }


    // Handle the result of permission request
    private void checkPermissions(int resultCode, Intent data) {
        // Cancelling consent shows a toast, sends the user to the license page when AuthActivity
        // exists, and finishes this screen.
        if (resultCode == RESULT_CANCELED) {
            // User cancelled the permissions request
            Log.e(byteBotTag, "User canceled the permission request In FILE MANAGER ACTIVITY");
            Toast.makeText(this, "Permission request was canceled.", Toast.LENGTH_SHORT).show();


            // Redirect to the license page via AuthActivity
            if (AuthActivity.getInstance() != null){
                AuthActivity.getInstance().goToLicensePage();
            }

            finish();
        } else {
            try {
                // Success requires every required scope to be in the granted set. Extra granted
                // scopes are allowed, but any missing scope leads to the license page and finishes
                // this screen.
                AuthorizationResult result = Identity.getAuthorizationClient(this)
                        .getAuthorizationResultFromIntent(data);

                // Check if the required scopes are granted
                Set<String> grantedScopes = new HashSet<>(result.getGrantedScopes());
                Set<String> requiredScopes = new HashSet<>(Arrays.asList(
                        "https://www.googleapis.com/auth/applicense.bytebot",
                        "https://www.googleapis.com/auth/drive.file",
                        "https://www.googleapis.com/auth/drive.appdata"
                ));

                if (grantedScopes.containsAll(requiredScopes)) {
                    // Permissions granted successfully
                    Log.d(byteBotTag, "Permissions granted successfully In FILE MANAGER ACTIVITY");
                    if (AuthActivity.getInstance() != null){
                        AuthActivity.getInstance().setPermissionsGranted();
                    }
                } else {
                    // Some permissions were not granted
                    Log.e(byteBotTag, "Some required permissions were not granted In FILE MANAGER ACTIVITY");
                    Toast.makeText(this, "Not all required permissions were granted.", Toast.LENGTH_SHORT).show();

                    // Redirect to the license page via AuthActivity
                    if (AuthActivity.getInstance() != null){
                        AuthActivity.getInstance().goToLicensePage();
                    }

                    finish();
                }
            } catch (ApiException e) {
                Log.e(byteBotTag, "Permissions DENIED In FILE MANAGER ACTIVITY: " + e.getMessage());
                Toast.makeText(this, "Permissions not granted: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                // Redirect to the license page via AuthActivity
                if (AuthActivity.getInstance() != null) {
                    AuthActivity.getInstance().goToLicensePage();
                }

                finish();
            }
        }
    }

    private void setupNavBar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar with the menu icon as home indicator. Touching the
        // toolbar clears a focused search, and the navigation click force-clears search before
        // opening the drawer.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearSearchView(false);
                return false;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchView(true);
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    private void handleLicense(){
        // Runs only when both literal comparisons hold. A non-cancelable progress dialog blocks
        // the screen until the check reports back. A denial or an error finishes the activity and
        // records the device id. The isDestroyed checks avoid dismissing a dialog whose window is
        // gone.
        if ("free".equals("pro") && !"release".equals("debug")) {
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                    .title("Verifying your licence")
                    .content("Please wait...")
                    .cancelable(false)
                    .progress(true, 0)
                    .show();

            LicensingHandler licensingHandler = new LicensingHandler(this, deviceId, new LicensingHandler.LicenceCheckingListener() {
                @Override
                public void allowed() {
                    if (!isDestroyed()) progressDialog.dismiss();
                }

                @Override
                public void denied() {
                    if (!isDestroyed()) progressDialog.dismiss();
                    Toast.makeText(FileManagerActivity.this, "Your license could have not been verified. Please check your internet connection or contact with SnapType.", Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(new Exception("A non-authorized user tried to use PRO version " + deviceId));
                    FileManagerActivity.this.finish();
                }

                @Override
                public void applicationError() {
                    if (!isDestroyed()) progressDialog.dismiss();
                    Toast.makeText(FileManagerActivity.this, "Your license could have not been verified. Please check your internet connection or contact with SnapType.", Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(new Exception("A non-authorized user tried to use PRO version (case applicationError) " + deviceId));
                    FileManagerActivity.this.finish();
                }
            });

            licensingHandler.doCheck();
        }
    }

    private void setupSearchView() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Each change in the text filters the adapter at once. Submit returns false, so
                // the SearchView keeps its default submit handling.
                mFilesViewAdapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    private void setupSortButton() {
        mSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchView(false);
                // The sort sheet opens fully expanded. The stored sort value chosen when it opens
                // highlights one row with an up or down arrow; an unknown value highlights none.
                BottomSheetDialog dialog = new BottomSheetDialog(FileManagerActivity.this);
                dialog.setContentView(R.layout.bottom_sheet_file_sort);
                BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                LinearLayout sortName = dialog.findViewById(R.id.sort_name);
                LinearLayout sortCreated = dialog.findViewById(R.id.sort_created);
                LinearLayout sortModified = dialog.findViewById(R.id.sort_modified);

                ImageView sortNameIcon = dialog.findViewById(R.id.sort_name_icon);
                ImageView sortCreatedIcon = dialog.findViewById(R.id.sort_created_icon);
                ImageView sortModifiedIcon = dialog.findViewById(R.id.sort_modified_icon);

                String sortFilter = getSortFilterFromPreferences();
                switch (sortFilter) {
                    case "nameASC":
                        sortName.setBackgroundResource(R.drawable.selected_sort_filter_background);
                        sortNameIcon.setImageResource(R.drawable.ic_outline_arrow_upward_24);
                        sortNameIcon.setVisibility(View.VISIBLE);
                        break;
                    case "nameDESC":
                        sortName.setBackgroundResource(R.drawable.selected_sort_filter_background);
                        sortNameIcon.setImageResource(R.drawable.ic_baseline_arrow_downward_24);
                        sortNameIcon.setVisibility(View.VISIBLE);
                        break;
                    case "createdASC":
                        sortCreated.setBackgroundResource(R.drawable.selected_sort_filter_background);
                        sortCreatedIcon.setImageResource(R.drawable.ic_outline_arrow_upward_24);
                        sortCreatedIcon.setVisibility(View.VISIBLE);
                        break;
                    case "createdDESC":
                        sortCreated.setBackgroundResource(R.drawable.selected_sort_filter_background);
                        sortCreatedIcon.setImageResource(R.drawable.ic_baseline_arrow_downward_24);
                        sortCreatedIcon.setVisibility(View.VISIBLE);
                        break;
                    case "modifiedASC":
                        sortModified.setBackgroundResource(R.drawable.selected_sort_filter_background);
                        sortModifiedIcon.setImageResource(R.drawable.ic_outline_arrow_upward_24);
                        sortModifiedIcon.setVisibility(View.VISIBLE);
                        break;
                    case "modifiedDESC":
                        sortModified.setBackgroundResource(R.drawable.selected_sort_filter_background);
                        sortModifiedIcon.setImageResource(R.drawable.ic_baseline_arrow_downward_24);
                        sortModifiedIcon.setVisibility(View.VISIBLE);
                        break;
                }

                sortName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the active field flips its direction, and any other field starts
                        // ascending. For example, from nameASC, Name gives nameDESC and Created
                        // gives createdASC. The directory is then reloaded.
                        editor.putString("sort", sortFilter.equals("nameASC") ? "nameDESC" : "nameASC");
                        editor.apply();

                        mPresenter.refreshDir();
                        dialog.dismiss();
                    }
                });
                sortCreated.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editor.putString("sort", sortFilter.equals("createdASC") ? "createdDESC" : "createdASC");
                        editor.apply();

                        mPresenter.refreshDir();
                        dialog.dismiss();
                    }
                });
                sortModified.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editor.putString("sort", sortFilter.equals("modifiedASC") ? "modifiedDESC" : "modifiedASC");
                        editor.apply();

                        mPresenter.refreshDir();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    private void setupSideMenu(){
        // Selections are matched by menu title text, so a title changed in resources no longer
        // reaches its branch. Each selection gets a fresh analytics bundle and logs app_open_link.
        // Unmatched titles return false.
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                bundle = new Bundle();
                try {

                    bundle.putString("item_category", item.getTitle().toString());
                    mFirebaseAnalytics.logEvent("app_open_link", bundle);

                    if (item.getTitle().equals("Settings")) {
                        startActivity(mNavigator.createIntentForSettings(FileManagerActivity.this));
                        return  true;
                    }

                    if (item.getTitle().equals("Instructions")) {
                        startActivity(mNavigator.createInstructionsScreen(FileManagerActivity.this));
                        return  true;
                    }

                    if (item.getTitle().equals("SnapType on Facebook")) {
                        // A missing browser is logged to analytics and shown as a toast rather
                        // than crashing. The Twitter and website items below follow the same
                        // pattern.
                        Intent browser = mNavigator.createIntentForUrl(new URL("https://www.facebook.com/exampleapp"));
                        try {
                            startActivity(browser);

                        }catch(ActivityNotFoundException e) {
                            Log.e("AuthActivity", "Error starting the Facebook activity: " + e.getMessage());
                            mFirebaseAnalytics.logEvent("st_on_facebook_activity_not_found", bundle);
                            showToast("Something went wrong");
                        }
                        return  true;
                    }

                    if (item.getTitle().equals("SnapType on Twitter")) {
                        Intent browser = mNavigator.createIntentForUrl(new URL("https://twitter.com/exampleapp"));
                        try {
                            startActivity(browser);
                        }catch(ActivityNotFoundException e) {
                            Log.e("AuthActivity", "Error starting the Twitter activity: " + e.getMessage());
                            mFirebaseAnalytics.logEvent("st_on_twitter_activity_not_found", bundle);
                            showToast("Something went wrong");
                        }

                        return  true;
                    }

                    if (item.getTitle().equals("Visit our Website")) {
                        Intent browser = mNavigator.createIntentForUrl(new URL("http://www.app.example/"));
                        try {
                            startActivity(browser);
                        }catch(ActivityNotFoundException e) {
                            Log.e("AuthActivity", "Error starting the Website activity: " + e.getMessage());
                            mFirebaseAnalytics.logEvent("st_on_website_activity_not_found", bundle);
                            showToast("Something went wrong");
                        }

                        return  true;
                    }

                    if (item.getTitle().equals("What's New")) {
                        startActivity(mNavigator.createIntentForWebPreview(FileManagerActivity.this, "whatsnew"));
                        return  true;
                    }
                    if (item.getTitle().equals("The SnapType Story")) {
                        startActivity(mNavigator.createIntentForWebPreview(FileManagerActivity.this, "about"));
                        return  true;
                    }
                    if (item.getTitle().equals("Credits")) {
                        startActivity(mNavigator.createIntentForWebPreview(FileManagerActivity.this, "credits"));
                        return  true;
                    }
                    if (item.getTitle().equals("Contact Us")) {
                        // The support email body carries the device maker, model, hardware,
                        // current orientation, Android release and app flavour, separated by
                        // "\n\r".
                        String[] emails = {"support@app.example"};
                        String subject = "Hey SnapType!";
                        String content = "\n\r" + "\n\r" + "Technical Information: " + "\n\r" + "Device: " +
                                android.os.Build.MANUFACTURER + " | " + android.os.Build.MODEL + " | " + android.os.Build.HARDWARE + " | " + getScreenOrientation()
                                + "\n\r" + "Operating System: Android " + android.os.Build.VERSION.RELEASE + "\n\r" + "SnapType " + getAppFlavour() +
                                " v2025.2(204)" + "\n\r";
                        Intent emailIntent = mNavigator.createIntentForEmailSend(emails, subject, content);

                        if (emailIntent.resolveActivity(FileManagerActivity.this.getPackageManager()) != null) {
                            startActivity(emailIntent);
                        } else {
                            showToast("No email app found, please contact support at support@app.example");
                        }
                        return  true;
                    }

                    if (item.getTitle().equals("Logout")) {
                        logout();
                        return true;
                    }

                } catch (MalformedURLException error) {
                    throw new RuntimeException(error);
                }

                return false;
            }
        });

    }
    private void setBottomSheetLayout(){
        //Init Bottom Sheet Behaviour

        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        findViewById(R.id.cancel_btn_land).setOnClickListener(v -> {
            clearSearchView(false);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });

        cancel.setOnClickListener(view -> {
            clearSearchView(false);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });

        // Opens the store link for the upgrade. Unlike the downgrade dialog, there is no fallback
        // if no activity can handle it.
        findViewById(R.id.upgrade_to_pro_btn).setOnClickListener(view -> {
            clearSearchView(false);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(PRO_URL));
            startActivity(i);
        });

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape_layout.setVisibility(View.VISIBLE);
            portrait_layout.setVisibility(View.GONE);
        } else {
            landscape_layout.setVisibility(View.GONE);
            portrait_layout.setVisibility(View.VISIBLE);
        }
    }

    private void setupAddDocumentButton(){
        mAddDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Search is force-cleared before the menu opens. The camera item is removed when
                // the device reports no cameras.
                clearSearchView(true);

                Context wrapper = new ContextThemeWrapper(FileManagerActivity.this, R.style.PopupMenuStyleFileCreation);
                PopupMenu popup = new PopupMenu(wrapper, mAddDocumentButton);

                popup.getMenuInflater().inflate(R.menu.file_creation_menu, popup.getMenu());

                int cameraCount = Camera.getNumberOfCameras();
                if (cameraCount <= 0) {
                    popup.getMenu().removeItem(R.id.camera);
                }
                try {
                    // Uses reflection to make the popup show item icons. Any failure is only
                    // printed, and the menu still shows without icons.
                    Field popupField = popup.getClass().getDeclaredField("mPopup");
                    popupField.setAccessible(true);
                    Object popupHelper = popupField.get(popup);
                    Method methodDisplay = Class.forName(popupHelper.getClass().getName()).getDeclaredMethod("setForceShowIcon",Boolean.TYPE);
                    methodDisplay.setAccessible(true);
                    methodDisplay.invoke(popupHelper,true);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Items are sent to handleMenuOption by their title text, not by id.
                popup.setOnMenuItemClickListener((MenuItem item) -> {
                    String option = item.getTitle().toString();
                    handleMenuOption(option);
                    return true;
                });
                popup.show();
            }
        });

    }
    
    /**
     * The case labels must equal the menu titles exactly. Each document source first checks the
     * presenter's quota and shows the upgrade sheet when it is full.
     */
    private void handleMenuOption(String option) {
        switch (option) {
            case "Worksheet from Camera": {
                if(mPresenter.canAddMoreDocuments()){
                    showEditImageActivity(null, true, false);
                } else {
                    showBuyProVersion();
                }
                break;
            }
            case "Worksheet from Photos": {
                if(mPresenter.canAddMoreDocuments()){
                    Intent pickPhotoIntent = mNavigator.createPickImageIntent();
                    // Verify that the intent will resolve to an activity
                    if (pickPhotoIntent.resolveActivity(getPackageManager()) != null) {
                        pickPhotoIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(pickPhotoIntent, REQUEST_IMAGE_GALLERY);
                    }
                } else {
                    showBuyProVersion();
                }
                break;
            }

            case "Worksheet from Google Drive or My Files": {
                if(mPresenter.canAddMoreDocuments()) {
                    // Below API 33, permission is requested only when both read and write are
                    // missing, so holding either one opens the picker. From API 33 the picker
                    // opens directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_PERMISSION_REQUEST_CODE);
                        } else {
                            selectPDFFile();
                        }
                    } else {
                        selectPDFFile();
                    }
                } else {
                    showBuyProVersion();
                }
                break;
            }

            case "Folder": {
                // Folder creation maps known exception messages to specific alerts. Any other
                // failure gets a generic alert with code ERR091.
                onTakeDocumentName(null, false)
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String folderName) {

                                try {
                                    mPresenter.createNewFolder(folderName, FileManagerActivity.this, false, null);
                                } catch (Exception e) {
                                    if (Objects.equals(e.getMessage(), getString(R.string.parent_folder_exception_message))) {
                                        showErrorAlert(getString(R.string.parent_folder_exception_message));
                                    } else if (Objects.equals(e.getMessage(), "Folder already exists")) {
                                        showErrorAlert(getString(R.string.folder_already_exists));
                                    } else {
                                        showErrorAlert("Unknown error while creating the folder (ERR091)");
                                    }
                                }
                            }
                        });
                break;
            }

            default: {
                showErrorAlert("Invalid selection");
                break;
            }
        }
    }








}
