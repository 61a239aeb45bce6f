/*
 * Edits the pages of a photographed worksheet. It captures photos with the system camera, corrects
 * their orientation, hands them to an injected presenter and shows the presenter's bitmaps in a
 * swipeable pager with dot tabs. The user can crop, delete, save or discard pages. Launch extras
 * choose among editing an existing worksheet, adding pages to one, or building a new document, and
 * those flags decide which buttons show and what Save does. The presenter owns the page URI lists;
 * this activity only indexes into them with currentPageIndex, which the pager keeps in step.
 */
package com.pridato.android.presentation.editScreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridato.android.BuildConfig;
import com.pridato.android.R;
import com.pridato.android.presentation.DialogUtils;
import com.pridato.android.presentation.SnapTypeApplication;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

public class EditImageActivity extends AppCompatActivity implements EditScreenView {

    /**
     * getUriForFile only accepts an authority that matches a FileProvider declared for this app,
     * so this string must match that declaration.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.pridato.android.fileprovider";
    /**
     * Matched in onActivityResult to recognize the crop screen's result, so it must differ from
     * REQUEST_IMAGE_CAPTURE.
     */
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 1234;

    /**
     * Matched in onRequestPermissionsResult and reused when the rationale dialog asks for the
     * camera permission again.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 808;
    /**
     * Matched in onActivityResult together with RESULT_OK and a non-null mPhotoUri before the
     * capture is processed.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 4;
    public static final int EDIT_IMAGE_ACTIVITY_REQUEST_CODE = 2399;

    /**
     * One bundle is shared by every analytics event, so once a capture puts "source" into it,
     * later events logged with it carry that key too.
     */
    private Bundle bundle;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Content Uri of the file the camera app writes into. dispatchTakePictureIntent sets it before
     * launching the camera, and a capture result is ignored while it is null.
     */
    private Uri mPhotoUri;

    private ViewPager2Adapter viewPager2Adapter;
    private ViewPager2 viewPager2;
    private TabLayout tabLayout;
    private Toolbar topToolbar;
    private Toolbar bottomToolbar;

    private ImageView btnCancel;
    private ImageView btnAdd;
    private ImageView btnSave;

    private TextView btnCropRotate;
    private LinearLayout btnCurrentPage;
    private ImageView btnDelete;

    private Intent intent;
    /**
     * When set, Add and Delete stay hidden, Save replaces edited images, and cropping first shows
     * the annotations warning.
     */
    private boolean fromEdit;
    /**
     * When set (and fromEdit is not), Save asks the presenter to append the new photos to the
     * worksheet.
     */
    private boolean addingNewPages;
    /**
     * When set, Save returns at once; outside the "edu" flavor it is also the only case that
     * allows taking a photo.
     */
    private boolean newDocument;
    /**
     * Forwarded unchanged to the crop screen on every crop.
     */
    private boolean addInitialCropPadding;

    /**
     * Limits the annotations warning to once per activity instance; it is set before the dialog
     * opens, so choosing Cancel also suppresses later warnings.
     */
    private boolean annotationsAlertShown;

    /**
     * Position of the shown page in presenter.getUriList(). The pager callback updates it, and
     * crop, delete, tempReplaceImage and the page counter all read it.
     */
    private int currentPageIndex;

    // Presenter injection
    @Inject
    EditImagePresenter presenter;

    /**
     * Page metadata supplied by the presenter through setDrawingScreenPages or setPages; loadPages
     * asks for bitmaps of exactly these pages.
     */
    private List<DrawingScreenMetadata> documentPages;
    /**
     * Id of the worksheet being edited. It is null or empty for a new document, and finishActivity
     * returns it when no other id is passed.
     */
    private String fileMetadataId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Define layout
        setContentView(R.layout.edit_image_layout);

        ((SnapTypeApplication) getApplication()).getApplicationComponent().inject(this);

        // Setup variables
        currentPageIndex = 0;
        documentPages = new ArrayList<>();

        // Setup booleans
        fromEdit = false;
        addingNewPages = false;
        newDocument = false;
        // setupIntent overwrites this, and the result is null when the launching intent has no
        // "fileMetadata" extra; setupPresenter treats null and empty alike.
        fileMetadataId = "";

        annotationsAlertShown = false;

        // Order matters: setupIntent fills the mode flags that setupToolbars and setupViewPager
        // read. The presenter, filled by the inject call above, must get its view and metadata
        // before setupViewPager asks it for bitmaps or document pages.
        setupIntent();
        setupFirebaseAnalytics();
        setupToolbars();
        setupPresenter();
        setupViewPager();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only delegates to the superclass; no layout or state is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }

    private void setupIntent() {
        intent = getIntent();
        // Each mode flag defaults to false when its extra is missing, so with no extras Save does
        // nothing.
        fromEdit = intent.getBooleanExtra("fromEdit", false);
        addingNewPages = intent.getBooleanExtra("addingNewPages", false);
        newDocument = intent.getBooleanExtra("newDocument", false);
        addInitialCropPadding = intent.getBooleanExtra("add_initial_crop_padding", false);
        // The cast throws ClassCastException if the extra holds anything other than a String.
        fileMetadataId = (String) intent.getSerializableExtra("fileMetadata");
    }

    private void setupFirebaseAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bundle = new Bundle();
    }

    private void setupToolbars() {
        topToolbar = findViewById(R.id.top_toolbar);
        bottomToolbar = findViewById(R.id.bottom_toolbar);
        btnCancel = findViewById(R.id.btn_cancel);
        btnSave = findViewById(R.id.btn_save);
        btnAdd = findViewById(R.id.btn_add);
        btnCropRotate = findViewById(R.id.btn_crop_rotate);
        btnCurrentPage = findViewById(R.id.btn_current_page);
        btnDelete = findViewById(R.id.btn_delete);

        // If we are editing from a worksheet, we don't need to add nor delete pages
        if (fromEdit) {
            btnAdd.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }

        // top menu
        btnCancel.setOnClickListener(v -> {

            // Not cancelable, so the user must choose. Discard goes through deleteTemporaryImages,
            // which either closes the screen at once or asks the presenter to delete each
            // temporary image.
            DialogUtils.showCustomAlertDialog(this,
                    "Discard Worksheet?",
                    "You haven't saved your worksheet yet.",
                    false, // cancelable
                    "Cancel", (dialog, which) -> {
                    },
                    "Discard", (dialog, which) -> {
                        deleteTemporaryImages();
                    }, null, null);

        });
        btnSave.setOnClickListener(v -> {
            // The branches are checked in order, so fromEdit wins if several flags are set; with
            // no flag set, Save does nothing.
            if (fromEdit) {
                saveEditedImages();
            } else if (addingNewPages) {
                presenter.addNewPhotosToWorksheet();
            } else if (newDocument) {
                finishActivity(true, null);
            }
        });

        // bottom menu
        btnAdd.setOnClickListener(v -> handleCameraAction());
        btnCropRotate.setOnClickListener(v -> {
            // getCurrentPageButtonText hides this button when the URI list is empty, which keeps
            // this get within range while the index matches a page.
            Uri finalUri = presenter.getUriList().get(currentPageIndex);

            // The Uri goes to the crop screen as a string extra.
            Uri parsedUri = Uri.parse(finalUri.toString());

            if (fromEdit && !annotationsAlertShown) {
                annotationsAlertShown = true;
                // warn that cropping or rotating removes annotations
                DialogUtils.showCustomAlertDialog(this,
                        "Alert",
                        "If this worksheet contains annotations (text boxes, lines, etc.), the annotations will be deleted when the worksheet is cropped or rotated.",
                        false, // cancelable
                        "Agree", (dialog, which) -> performCropPhoto(parsedUri.toString(), addInitialCropPadding),
                        "Cancel", (dialog, which) -> {
                            // if they cancel, then do nothing
                        }, null, null);
                return;
            }

            // Reached on every crop except the first one in edit mode, which waits for Agree in
            // the warning dialog.
            performCropPhoto(parsedUri.toString(), addInitialCropPadding);
        });
        btnDelete.setOnClickListener(v -> {

            DialogUtils.showCustomAlertDialog(this,
                    "Alert",
                    "Are you sure you want to delete this page?",
                    false, // cancelable
                    "Cancel", (dialog, which) -> {
                    },
                    "Delete", (dialog, which) -> {
                        // Only the dialog's Delete choice removes the page under currentPageIndex.
                        presenter.deletePageImage(presenter.getUriList().get(currentPageIndex));
                    }, null, null);

        });

    }

    private void setupPresenter() {
        // The view is attached first so that the presenter's onCreate can already call back into
        // this activity.
        presenter.setEditScreenView(this);

        // Get fileMetadata that we are working with
        if (fileMetadataId != null && !fileMetadataId.isEmpty()) {
            // Set the file metadata
            presenter.setFileMetadata(fileMetadataId);
        } else {
            presenter.setFileMetadata(null);
        }

        // Call presenter to initialize data
        presenter.onCreate();

    }

    /**
     * A new document gets its adapter at once from the presenter's current bitmaps, and then the
     * camera opens for the first page. In edit mode the adapter is built only after the presenter
     * delivers the pages through setDrawingScreenPages; until then refreshViewPager finds no
     * adapter.
     */
    private void setupViewPager() {
        // Used for ViewPager2
        viewPager2 = findViewById(R.id.viewpager);
        // used for TabLayout
        tabLayout = findViewById(R.id.tab_layout);

        if (!fromEdit) {
            // It's a new Document and we need to create a new page for it
            documentPages = new ArrayList<>(); // Create a new List of documentPages (it's a new document)
            createPageAdapter(presenter.getBitmapsForAdapter(this));

            // Create that new photo and add it by default for the user
            handleCameraAction();
        } else {
            // It's coming from the Edit screen and we need to find that Document and it's pages, and stablish it in the menu
            presenter.getDocumentPages();
        }
    }

    /**
     * Three gates run before the camera. Outside the "edu" flavor, a photo is allowed only for a
     * new document that has no pages yet. For example, a new document with 0 pages passes, while a
     * second photo or adding to an existing worksheet shows the upgrade alert. Next comes the
     * presenter's page limit, and only then the permission check.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public void handleCameraAction() {

        // Check free restrictions (only 1 page for new documents)
        if (!BuildConfig.FLAVOR.equals("edu") && (presenter.getUriList().size() >= 1 || !newDocument)) {
            showUpgradeToEduAlert();
            return;
        }

        // check for any worksheet errors
        if (!presenter.canAddMoreDocuments()) {
            showErrorAlert(getString(R.string.page_limit));
            return;
        }

        // Check permissions

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            dispatchTakePictureIntent();
        } else {
            requestCameraPermission();
        }

    }

    /**
     * When a rationale is due, the dialog explains and its OK asks again; otherwise the system
     * prompt appears directly. Both paths end in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Explain the need for the permission
                showPermissionDeniedDialog(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            }
        }
    }

    private void dispatchTakePictureIntent() {
        // Without any camera hardware the capture is abandoned with a toast before a file is
        // created.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showToast(getString(R.string.error_camera_not_available_013));
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            showToast(getString(R.string.error_creating_file_011));
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The FileProvider Uri lets the camera app write into this app's private file without
            // file-system access.
            mPhotoUri = FileProvider.getUriForFile(this,
                    FILE_PROVIDER_AUTHORITY,
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            // Outside ChromeOS the intent is pinned to the first resolving camera app so no
            // chooser appears; with no resolver it stays implicit and may still fail with
            // ActivityNotFoundException.
            if (!isChromeOS()) {
                String defaultCameraPackage = getDefaultCameraPackage();
                if (defaultCameraPackage != null) {
                    takePictureIntent.setPackage(defaultCameraPackage);
                }
            }
            try {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.error_camera_not_available_013));
            }
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private String getDefaultCameraPackage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraActivities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!cameraActivities.isEmpty()) {
            // Return the package name of the first available camera app
            return cameraActivities.get(0).activityInfo.packageName;
        }
        return null;
    }

    private boolean isChromeOS() {
        // Checks for the feature flag that identifies ChromeOS devices, where the camera intent is
        // left unpinned.
        return getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    private void showPermissionDeniedDialog(String permission, int requestCode) {
        // OK requests the permission again with the same request code; dismissing the dialog
        // leaves the camera unopened.
        DialogUtils.showCustomAlertDialog(this,
                "",
                "SnapType needs access to the camera to take photos of worksheets.",
                true, // cancelable
                "OK", (dialog, which) -> {
                    // Dismiss the dialog and ask for the permission again
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }, null, null, null, null);
    }

    /**
     * Needed because shouldShowRequestPermissionRationale is false both before the first request
     * and after a permanent denial, and this flag tells the two apart.
     */
    private void setCameraDenied() {
        // Remember that the user has denied the camera permission at least once
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("cameraPermissionDeniedOnce", true);
        editor.apply();
    }

    private void showMandatoryPermissionsNeedDialog() {
        // The settings screen returns no result here, so after granting the permission the user
        // must start the capture again.
        DialogUtils.showCustomAlertDialog(this,
                "",
                "SnapType needs access to the camera to take photos of worksheets. You can grant permission in App Info.",
                true, // cancelable
                "App Info", (dialog, which) -> {
                    // Dismiss the dialog and open the app settings
                    dialog.dismiss();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }, null, null, null, null);
    }

    private File createImageFile() throws IOException {
        // Locale.US keeps the stamp's digits ASCII regardless of the device language.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String fileName = "SNAP_TEMP_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique part between the prefix and ".jpg", so two captures in the
        // same second still get distinct files; the app-specific directory needs no storage
        // permission.
        return File.createTempFile(fileName, ".jpg", storageDir);
    }

    private void showUpgradeToEduAlert() {
        // Two-step alert: "Learn more" opens a second dialog with the multi-page explanation,
        // while OK just closes.
        DialogUtils.showCustomAlertDialog(this,
                "",
                getString(R.string.edu_feature_alert_title),
                true,   // cancelable
                getString(R.string.learn_more),
                (dialog, which) -> DialogUtils.showCustomAlertDialog(this,
                        "",
                        "Multi-page Worksheets " + getString(R.string.edu_feature_alert_body), true,
                        getString(R.string.ok),
                        (dialog1, which1) -> {
                        }, null, null, null, null),
                null, null, getString(R.string.ok), (dialog, which) -> {
                });
    }

    // Method used to init the CropImageActivity
    private void performCropPhoto(String uri, Boolean addPadding) {
        // put the Image into a new Intent and pass it to the CropImageActivity
        Intent intent = new Intent(EditImageActivity.this, CropImageActivity.class);
        // The crop screen is expected to return the result under "croppedUri", which
        // onActivityResult reads.
        intent.putExtra("image", uri);
        intent.putExtra("add_initial_crop_padding", addPadding);
        startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Also syncs the buttons with the page count. With 0 pages, Save, Delete and Crop are hidden
     * and the text is empty; otherwise index 1 of 3 pages gives "2 of 3". Delete is re-shown only
     * outside edit mode, keeping the rule set in setupToolbars.
     */
    private String getCurrentPageButtonText() {
        int totalPages = presenter.getUriList().size();
        if (totalPages == 0) {
            btnSave.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            btnCropRotate.setVisibility(View.GONE);
            return "";
        } else {
            btnSave.setVisibility(View.VISIBLE);
            if (!fromEdit) {
                btnDelete.setVisibility(View.VISIBLE);
            }
            btnCropRotate.setVisibility(View.VISIBLE);
            return (currentPageIndex + 1) + " of " + totalPages;
        }
    }

    private void updateCurrentPageButtonText() {
        String text = getCurrentPageButtonText();
        // The counter TextView sits inside the btnCurrentPage layout.
        TextView tvCurrentPage = btnCurrentPage.findViewById(R.id.tv_current_page);
        tvCurrentPage.setText(text);
    }

    private void loadPages() {
        // Get Bitmaps for adapter
        presenter.getPagesImagesFromDocument(this, documentPages, new EditImagePresenter.EditPageCallback() {
            @Override
            public void onPagesFetched(List<Bitmap> bitmapsForAdapter) {
                createPageAdapter(bitmapsForAdapter);
            }
        });
    }

    private void createPageAdapter(List<Bitmap> bitmapsForAdapter) {
        // Each call builds a fresh adapter, mediator and page callback around the given bitmaps.
        viewPager2Adapter = new ViewPager2Adapter(bitmapsForAdapter);

        // Set up the ViewPager with the adapter.
        viewPager2.setAdapter(viewPager2Adapter);

        // Create TabLayoutMediator and dots
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
        }).attach();

        // update current page index when we change page (swipe)
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // onPageScrolled fires on swipes and after layout, so the index and counter follow
                // the position the pager reports while scrolling.
                currentPageIndex = position;
                updateCurrentPageButtonText();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // Add pages to adapter
        viewPager2Adapter.updatePages(bitmapsForAdapter);

        // Sets the counter and button visibility right away, before any scroll event arrives.
        updateCurrentPageButtonText();
    }

    private Uri getUri(Intent data) {
        if (data != null) {
            // Reads the "uri" string extra; a null intent yields null instead.
            return Uri.parse(data.getExtras().getString("uri"));
        } else {
            return null;
        }
    }

    /**
     * Copies the camera's content Uri into a file under the cache dir and returns a file Uri.
     * handleImageOrientation needs that file Uri, because it turns the path into a File for
     * ExifInterface, and a FileProvider path is not a file-system path.
     */
    private Uri saveImageToCache(Uri imageUri, String fileName) {
        File tempFile = new File(getCacheDir(), fileName);
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
             OutputStream outputStream = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            int length;
            // The loop stops when read returns -1 at end of stream.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No partial or earlier copy stays behind, so reading the returned Uri fails.
            tempFile.delete();
        }
        return Uri.fromFile(tempFile);
    }

    /**
     * Returns null for a null bitmap, a failed compress or an I/O error, and onActivityResult
     * turns each of these into the "Something went wrong" toast.
     */
    private Uri saveBitmapToCache(Bitmap bitmap, String fileName) {
        // Check if the bitmap is null and handle the error
        if (bitmap == null) {
            return null;
        }

        // Create a temporary file in the app's cache directory
        File tempFile = new File(getCacheDir(), fileName);
        try (OutputStream outputStream = new FileOutputStream(tempFile)) {
            // Compress the bitmap and write it to the file
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            // Check if compression was successful
            if (!success) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Get the Uri for the saved file
        return Uri.fromFile(tempFile);
    }

    /**
     * Decodes the full bitmap, reads the EXIF orientation from the file path, and rotates the
     * pixels to match. Flipped or transposed orientations, and a missing tag, return the bitmap
     * unrotated.
     */
    private Bitmap handleImageOrientation(Uri photoUri) throws IOException {
        Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
        File photoFile = new File(photoUri.getPath());
        ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(originalBitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(originalBitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(originalBitmap, 270);
            default:
                return originalBitmap;
        }
    }

    private Bitmap rotateImage(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Rotating by 90 or 270 swaps the dimensions, so a 4000x3000 capture becomes 3000x4000;
        // filtering smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // All the code related to ActivityResult

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which a cancelled request produces, counts as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check if the request code matches the camera permission request code
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Check if the permission was granted
            if (grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                // Permission granted, continue with your camera operation
                dispatchTakePictureIntent();
            } else {
                // A rationale after a denial means the user can still be asked, so the denial is
                // recorded and the dialog offers another request. For example, a first denial
                // lands here, while a later "don't ask again" falls through to the branch below
                // with the flag set.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    setCameraDenied();
                    showPermissionDeniedDialog(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
                } else {
                    // Only send the user to the settings if the permission was denied before
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    Boolean permissionDenied = sharedPreferences.getBoolean("cameraPermissionDeniedOnce", false);
                    // A false rationale with the flag already set means the system will no longer
                    // prompt, so only App Info can grant the permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && permissionDenied) {
                        showMandatoryPermissionsNeedDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The capture is copied to cache, turned upright and written back as a JPEG under the same
        // cache name, which overwrites the raw copy after it has been decoded.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && mPhotoUri != null) {
            Bitmap rotatedImage;

            bundle.putString("source", "from_camera");
            mFirebaseAnalytics.logEvent("app_img_added", bundle);
            Uri cachedImageUri = saveImageToCache(mPhotoUri, "image.jpeg");

            try {
                rotatedImage = handleImageOrientation(cachedImageUri);
            } catch (IOException e) {
                // A photo that cannot be read ends in the "Something went wrong" toast below.
                e.printStackTrace();
                rotatedImage = null;
            }

            Uri finalImageUri = saveBitmapToCache(rotatedImage, "image.jpeg");

            if (finalImageUri != null) {
                // The Uri's string form is a file: URI, which java.net.URI can parse for the
                // presenter.
                presenter.saveNewPhotoInInternalStorage(URI.create(finalImageUri.toString()));
            } else {
                Toast.makeText(EditImageActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Handle the result of the crop activity
            String croppedFilePath = data.getStringExtra("croppedUri");

            // If the crop has been canceled, then, croppedFilePath will be null
            if (croppedFilePath != null) {
                Uri croppedUri = Uri.parse(croppedFilePath); // Get the cropped image Uri

                // Send the temporal image to the presenter
                presenter.tempReplaceImage(
                        croppedUri,
                        currentPageIndex,
                        fromEdit
                );

                refreshViewPager(false);
            } else {
                Toast.makeText(this, "Crop & Rotate cancelled", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode != RESULT_CANCELED) {
            // Logs unexpected results. Cancelled captures and crops skip this and produce no
            // logging.
            mFirebaseAnalytics.logEvent("onActivityResult_without_valid_code", bundle);
        }
    }

    @Override
    public void finishActivity(boolean fileCreated, String fileMetadataId) {
        // The caller receives every page URI as a string, the fileCreated flag, a metadata id and
        // the presenter's edited-image list.
        Intent dataToMainActivity = new Intent();

        // Save URIs and pass them back to the Main Activity.
        ArrayList<String> uriList = new ArrayList<>();
        for (Uri uri : presenter.getUriList()) {
            uriList.add(uri.toString());
        }
        dataToMainActivity.putStringArrayListExtra("uri_list", uriList);
        dataToMainActivity.putExtra("fileCreated", fileCreated);

        // A non-null argument overrides the id from the launch intent; otherwise the stored id,
        // possibly null, is returned.
        if (fileMetadataId != null) {
            dataToMainActivity.putExtra("fileMetadataId", fileMetadataId);
        } else {
            dataToMainActivity.putExtra("fileMetadataId", this.fileMetadataId);
        }
        dataToMainActivity.putStringArrayListExtra("editedImages", presenter.getEditedImages());

        setResult(Activity.RESULT_OK, dataToMainActivity);
        finish();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Function to show error alert
    private void showErrorAlert(String msg) {
        DialogUtils.showCustomAlertDialog(this,
                getString(R.string.popup_error_title),
                msg,
                true, // cancelable
                "Ok", (dialog, which) -> {
                }, null, null, null, null);
    }

    @Override
    public void setDrawingScreenPages(List<DrawingScreenMetadata> pages) {
        // Presenter callback for edit mode: storing the pages and loading their bitmaps builds the
        // first adapter.
        documentPages = pages;
        loadPages();
    }

    @Override
    public void setPages(List<DrawingScreenMetadata> pages) {
        // Unlike setDrawingScreenPages, this leaves the pager untouched.
        documentPages = pages; // Only store the page metadata, without loading the pages
    }

    @Override
    public void refreshViewPager(boolean startAtEnd) {
        // Fresh bitmaps come from the presenter on every refresh, so the pager always mirrors the
        // presenter's current URI list.
        List<Bitmap> bitmapsForAdapter = presenter.getBitmapsForAdapter(this);

        if (viewPager2Adapter != null) {
            // Add pages to adapter
            viewPager2Adapter.updatePages(bitmapsForAdapter);
            if (startAtEnd) {
                // Set the current item to the last page
                viewPager2.setCurrentItem(viewPager2Adapter.getItemCount() - 1, true);
            }
        } else {
            showToast("Side Menu Adapter not found");
        }
        updateCurrentPageButtonText();

        // With no pages left, the camera flow starts again and still passes the gates in
        // handleCameraAction; a new document outside the "edu" flavor gets its camera back, while
        // an existing worksheet gets the upgrade alert.
        if (bitmapsForAdapter.isEmpty()) {
            // If there are no pages available
            handleCameraAction();
        }
    }

    private void deleteTemporaryImages() {
        // Entries are null for pages that have no temporary image. The presenter is told how many
        // deletions to expect before any deletion starts. For example, [null, a, b] gives 2 and
        // two deleteImage calls, and the screen is not closed here.
        List<Uri> tempUriList = presenter.getTempUriList();
        // Only the temporary (non-null) images get deleted
        long totalNonNullTempImages = tempUriList.stream().filter(Objects::nonNull).count();
        presenter.setTotalDeletions((int) totalNonNullTempImages);

        if (tempUriList.isEmpty()) {
            finishActivity(false, null);
            return;
        }

        boolean noTempImages = tempUriList.stream().allMatch(Objects::isNull);
        // An empty list or an all-null list closes the screen without deleting anything.
        if (noTempImages) {
            // Fast finish (this also happens when the user edits a file but doesn't modify anything)
            finishActivity(false, null);
        } else {
            for (Uri tempUri : tempUriList) {
                if (tempUri != null) {
                    presenter.deleteImage(tempUri);
                }
            }
        }
    }

    /**
     * Works in two passes: the first counts the pages that have both an edited and an original
     * image, so the presenter knows the total before the first replaceImage call. For example,
     * temp [a, null, c] and original [x, y, null] give 1 replacement, at index 0. originalUriList
     * must be at least as long as tempUriList, or get(i) throws.
     */
    private void saveEditedImages() {
        List<Uri> tempUriList = presenter.getTempUriList();
        List<Uri> originalUriList = presenter.getOriginalUriList();

        int totalReplacements = 0;
        for (int i = 0; i < tempUriList.size(); i++) {
            Uri editedUri = tempUriList.get(i);
            Uri originalUri = originalUriList.get(i);
            // Count only pages that have both an edited and an original image
            if (editedUri != null && originalUri != null) {
                totalReplacements++;
            }
        }

        presenter.setTotalReplacements(totalReplacements);
        // With nothing to replace no report comes back to close the screen, so it closes here.
        if (totalReplacements == 0) {
            finishActivity(false, null);
        }

        for (int i = 0; i < tempUriList.size(); i++) {
            Uri editedUri = tempUriList.get(i);
            Uri originalUri = originalUriList.get(i);
            if (editedUri != null && originalUri != null) {
                // The page's metadata travels with the replacement so the presenter can update the
                // right page record.
                DrawingScreenMetadata metadata = presenter.getPageMetadata(i);
                presenter.replaceImage(URI.create(editedUri.toString()), originalUri, metadata);
            }
        }
    }

}
