/*
 * Robolectric tests that start every flow from the file manager's add button or row menu, then act
 * as the camera app, crop screen and photo picker. Each photo is a 300x400 JPEG, red on top and
 * blue below. Results go back through receiveResult, and the tests check page labels, result
 * extras, stored page bitmaps and row thumbnails. The fields app, fm and editRequest are shared by
 * the helpers, and openEdit must run before a test hands editRequest back to fm. Background work
 * is awaited with waitFor, which polls and runs the main looper between polls.
 */
package com.pridato.android.presentation.editScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;
import com.pridato.android.Launch;
import com.pridato.android.R;
import com.pridato.android.presentation.SnapTypeApplication;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.fileManager.FileManagerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 16-18: the edit and crop screens, reached from the file manager as a person reaches them.
 * Pages are portrait photos, red on top and blue below, so a rotation shows in their shape.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditScreenTest.RealMediaStoreImages.class)
public class EditScreenTest {

    /**
     * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap; with this
     * empty shadow in its place the framework's own code decodes the photo.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaStoreImages {
    }

    /**
     * The Robolectric application, used for the package manager, permissions, private files and
     * the content resolver.
     */
    private Application app;
    /**
     * A freshly launched file manager for each test; every flow starts from its add button or its
     * first row.
     */
    private FileManagerActivity fm;
    /** What the file manager started for the edit screen, to answer it. */
    private IntentForResult editRequest;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A device with a camera, a camera app and the camera permission granted.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Turned off in cameraNeedsPermissionAndACamera to reach the no-camera branch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Granted by default; the permission test denies it again before opening the edit screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // No MIME type is given, so a plain capture intent resolves to this activity, and
        // takePhoto asserts its package.
        handler("com.android.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        handler("com.android.documentsui", Intent.ACTION_GET_CONTENT, "image/*");
        // FileProvider keeps the roots it parsed in a static map, which outlives this test's
        // data directories; a real process starts with it empty.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The cropper asks the GPU for its largest texture through EGL, which has no native part
        // here; it gets the size its own fallback uses.
        ReflectionHelpers.setStaticField(BitmapUtils.class, "mMaxTextureSize", 2048);
        // Launched only after the cache is cleared and the texture size is set, so the app sees
        // both from its first frame.
        fm = Launch.fileManager().get();
        // Queued starts left by launching are dropped, so the next pop returns only what a test
        // triggers.
        shadowOf(fm).clearNextStartedActivities();
    }

    @Test
    public void newWorksheetFromCamera() throws Exception {
        // The started intent is kept so the result can be returned to the file manager against
        // that same intent.
        IntentForResult opened = openCameraWorksheet();
        // setup runs create, start and resume; the edit screen starts the camera on its own, and
        // takePhoto pops that start.
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, opened.intent).setup().get();
        takePhoto(edit);
        assertEquals("1 of 1", pageLabel(edit));

        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(edit.isFinishing());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // A new worksheet reports fileCreated true; editing a stored one reports false, as
        // editExistingWorksheet checks.
        assertTrue(result.getBooleanExtra("fileCreated", false));
        assertEquals(edit.presenter.getUriList().get(0).toString(), result.getStringArrayListExtra("uri_list").get(0));
        assertEquals(1, result.getStringArrayListExtra("uri_list").size());
        // A new sheet carries no stored id, and no stored page was changed, so editedImages is
        // empty.
        assertNull(result.getStringExtra("fileMetadataId"));
        assertTrue(result.getStringArrayListExtra("editedImages").isEmpty());

        // Returning the result makes the file manager show the naming dialog that nameAndStore
        // fills in.
        shadowOf(fm).receiveResult(opened.intent, Activity.RESULT_OK, result);
        FileMetadata doc = nameAndStore("Camera sheet");
        assertEquals(1, doc.getDrawingScreenMetadataList().size());
        Bitmap stored = pageImage(doc, 0);
        // The stored page is the 300x400 photo from writeJpeg, neither scaled nor turned.
        assertEquals(300, stored.getWidth());
        assertEquals(400, stored.getHeight());
    }

    @Test
    public void cropAndRotatePage() throws Exception {
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, openCameraWorksheet().intent).setup().get();
        takePhoto(edit);
        // Kept so the cancelled crop below can be shown to leave the page Uri untouched.
        Uri photo = edit.presenter.getUriList().get(0);

        // Rotate, reset, cancel: the page stays as it was.
        CropImageActivity crop = openCrop(edit);
        CropImageView view = crop.findViewById(R.id.cropImageView);
        crop.findViewById(R.id.rotateButton).performClick();
        // Each click on the rotate button turns the image by 90 degrees.
        assertEquals(90, view.getRotatedDegrees());
        crop.findViewById(R.id.resetCrop).performClick();
        // After reset the image rect is awaited again before the rotation is read.
        waitFor(() -> view.getWholeImageRect() != null);
        assertEquals(0, view.getRotatedDegrees());
        crop.findViewById(R.id.cancelCrop).performClick();
        assertTrue(crop.isFinishing());
        // The cancelled result is still delivered, so the edit screen pops the crop start and
        // keeps the old Uri.
        deliverCrop(edit, crop);
        assertEquals(photo, edit.presenter.getUriList().get(0));

        // Rotate and crop: the cropped, landscape image replaces the page.
        crop = openCrop(edit);
        crop.findViewById(R.id.rotateButton).performClick();
        crop.findViewById(R.id.cropButton).performClick();
        // Read before deliverCrop, because that helper consumes the crop's start from the edit
        // screen.
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("croppedUri");
        deliverCrop(edit, crop);
        assertEquals(cropped, edit.presenter.getUriList().get(0).toString());
        Bitmap shown = pageBitmap(edit);
        // A 300x400 portrait turned by 90 degrees becomes wider than tall, whatever the crop
        // trims.
        assertTrue(shown.getWidth() > shown.getHeight());
        // Turned clockwise: the red top is now on the right.
        assertEquals(Color.BLUE, nearest(shown.getPixel(shown.getWidth() / 8, shown.getHeight() / 2)));
        assertEquals(Color.RED, nearest(shown.getPixel(shown.getWidth() * 7 / 8, shown.getHeight() / 2)));
        assertEquals("1 of 1", pageLabel(edit));
    }

    @Test
    public void editExistingWorksheet() throws Exception {
        FileMetadata doc = worksheetFromPhotos();
        // The thumbnail starts as a portrait, so the landscape check at the end can only pass
        // after the edit.
        assertTrue(thumbnail().getHeight() > thumbnail().getWidth());

        EditImageActivity edit = openEdit(doc);
        // Adding and deleting pages are hidden while a stored worksheet is edited.
        assertEquals(View.GONE, edit.findViewById(R.id.btn_add).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.btn_delete).getVisibility());

        // Crop/Rotate warns once that annotations go; Agree opens the crop screen.
        edit.findViewById(R.id.btn_crop_rotate).performClick();
        idle();
        AlertDialog warning = latestAlert();
        // Unlike a new worksheet, a stored page may hold annotations, so the crop is gated behind
        // this warning.
        assertTrue(message(warning).contains("annotations will be deleted"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // startedCrop only peeks at the crop start, so deliverCrop can still pop it.
        CropImageActivity crop = startedCrop(edit);
        crop.findViewById(R.id.rotateButton).performClick();
        crop.findViewById(R.id.cropButton).performClick();
        deliverCrop(edit, crop);

        edit.findViewById(R.id.btn_save).performClick();
        // Saving a stored worksheet finishes the screen only after background work, hence the
        // polling.
        waitFor(edit::isFinishing);
        Intent result = shadowOf(edit).getResultIntent();
        assertFalse(result.getBooleanExtra("fileCreated", true));
        assertEquals(doc.getId(), result.getStringExtra("fileMetadataId"));
        DrawingScreenMetadata page = doc.getDrawingScreenMetadataList().get(0);
        // Exactly the one cropped page is listed by its stored id.
        assertEquals(List.of(page.getId()), result.getStringArrayListExtra("editedImages"));
        // The page keeps its image name; the file under it is the rotated crop.
        Bitmap stored = pageImage(doc, 0);
        assertTrue(stored.getWidth() > stored.getHeight());

        // editRequest was set by openEdit; the file manager reloads the row with the new image.
        shadowOf(fm).receiveResult(editRequest.intent, Activity.RESULT_OK, result);
        // The thumbnail turns landscape once the file manager has redrawn the row from the cropped
        // image.
        waitFor(() -> thumbnail().getWidth() > thumbnail().getHeight());
    }

    @Test
    public void editSaveWithoutCropClosesTheScreen() throws Exception {
        FileMetadata doc = worksheetFromPhotos();
        EditImageActivity edit = openEdit(doc);
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(edit::isFinishing);
        Intent result = shadowOf(edit).getResultIntent();
        assertFalse(result.getBooleanExtra("fileCreated", true));
        // Without a crop no stored page changed, so nothing is listed as edited.
        assertTrue(result.getStringArrayListExtra("editedImages").isEmpty());
    }

    @Test
    public void editShowsAPageWhoseImageIsMissing() throws Exception {
        FileMetadata doc = worksheetFromPhotos();
        // Only the page's image file goes; the worksheet record still names it.
        app.deleteFile(doc.getDrawingScreenMetadataList().get(0).getImageName());
        // openEdit itself asserts that the label reads 1 of 1 and that no camera starts, so the
        // page is still listed without its file.
        openEdit(doc);
    }

    @Test
    public void freeBuildAllowsOnePage() throws Exception {
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, openCameraWorksheet().intent).setup().get();
        takePhoto(edit);
        // A second page: the upgrade alert, and Learn more tells what EDU adds; no camera opens.
        edit.findViewById(R.id.btn_add).performClick();
        idle();
        AlertDialog alert = latestAlert();
        // The first alert's message text equals the EDU feature title string.
        assertEquals(app.getString(R.string.edu_feature_alert_title), message(alert));
        // The positive button leads to a second alert that describes the EDU feature.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(message(latestAlert()).startsWith("Multi-page Worksheets"));
        // Declining to add a page leaves nothing started, so the page count stays at one.
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        assertEquals("1 of 1", pageLabel(edit));
    }

    @Test
    public void deletingTheOnlyPageReopensTheCamera() throws Exception {
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, openCameraWorksheet().intent).setup().get();
        takePhoto(edit);
        // The page Uri's path ends in the file name used in the app's private files, checked after
        // the delete.
        String stored = new File(edit.presenter.getUriList().get(0).getPath()).getName();
        edit.findViewById(R.id.btn_delete).performClick();
        idle();
        // In this dialog the negative button is the one that confirms the delete.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> edit.presenter.getUriList().isEmpty());
        assertFalse(app.getFileStreamPath(stored).exists());
        // With no pages left the label is empty, not 0 of 0.
        assertEquals("", pageLabel(edit));
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // That camera answers OK but leaves no photo: a toast, and still no page.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // takePhoto showed the edit screen creates this file before starting the camera; removing
        // it makes the camera seem to have left nothing.
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).delete());
        // A camera given EXTRA_OUTPUT answers with no data intent, so null here matches a real
        // camera.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals("", pageLabel(edit));
    }

    @Test
    public void cameraNeedsPermissionAndACamera() {
        // Permission not yet granted: it is asked for, and granting it opens the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, openCameraWorksheet().intent).setup().get();
        // Robolectric records a permission request as a started activity with the platform's
        // request action.
        IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
        assertEquals(EditImageActivity.CAMERA_PERMISSION_REQUEST_CODE, asked.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not call back after the request, so the test grants the permission and
        // calls the callback itself.
        edit.onRequestPermissionsResult(EditImageActivity.CAMERA_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());

        // A device without a camera: the error toast, no camera intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // A second edit screen on a device with no camera feature.
        Robolectric.buildActivity(EditImageActivity.class, openCameraWorksheet().intent).setup();
        assertEquals(app.getString(R.string.error_camera_not_available_013), ShadowToast.getTextOfLatestToast());
        // openCameraWorksheet already popped the edit screen start, so nothing else reached the
        // file manager.
        assertNull(shadowOf(fm).getNextStartedActivityForResult());
    }

    @Test
    public void pageLimitIsFifteen() throws Exception {
        // The camera is started but never answered, so the presenter's page list starts empty.
        EditImagePresenter presenter = Robolectric.buildActivity(EditImageActivity.class, openCameraWorksheet().intent).setup().get().presenter;
        // The presenter hands back its live list, so pages added here count in
        // canAddMoreDocuments.
        List<Uri> pages = presenter.getUriList();
        for (int i = 0; i < 14; i++) {
            pages.add(Uri.parse("file:///page" + i));
        }
        // 14 pages still leave room, and the fifteenth closes it, so a page may be added while the
        // count is below 15.
        assertTrue(presenter.canAddMoreDocuments());
        pages.add(Uri.parse("file:///page14"));
        assertFalse(presenter.canAddMoreDocuments());

        // Editing a worksheet counts its stored pages with the new ones: 13 + 1 < 15, 13 + 2 not.
        List<String> images = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            images.add("img" + i);
        }
        // Stores a worksheet whose 13 pages name images that do not exist, blocking until the
        // record is written.
        FileMetadata doc = presenter.getFileMetadataService().createDocumentWithPages("doc13", "Thirteen", images, "/").toBlocking().single();
        presenter.onCreate();
        presenter.setFileMetadata(doc.getId());
        // The list is fetched again after the presenter is moved to the stored worksheet, not
        // reused from before.
        pages = presenter.getUriList();
        pages.add(Uri.parse("file:///new1"));
        // 13 stored pages plus 1 new page is 14, still below 15.
        assertTrue(presenter.canAddMoreDocuments());
        pages.add(Uri.parse("file:///new2"));
        assertFalse(presenter.canAddMoreDocuments());
    }

    // ---- helpers ----

    private void handler(String pkg, String action, String type) {
        // A made-up activity stands in for the handling app, named after its package.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // An implicit startActivity only resolves to filters that carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // A malformed type would be a bug in the test itself, so it is rethrown unchecked.
                throw new IllegalArgumentException(e);
            }
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** FAB, then a menu entry, returning what the file manager started. */
    private IntentForResult fabMenu(int item) {
        // The add button opens a popup menu, which only shows after the looper runs.
        fm.findViewById(R.id.add_document_button).performClick();
        idle();
        // Runs the menu item as if it were tapped, without drawing the popup.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
        // Pops the start, so the next call sees only later starts.
        return shadowOf(fm).getNextStartedActivityForResult();
    }

    private IntentForResult openCameraWorksheet() {
        IntentForResult opened = fabMenu(R.id.camera);
        // The file manager uses the same request code for a new camera worksheet and for Edit, as
        // openEdit also asserts.
        assertEquals(2399, opened.requestCode);
        assertEquals(EditImageActivity.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    /** The camera app writes a photo where EXTRA_OUTPUT points and answers RESULT_OK. */
    private void takePhoto(EditImageActivity edit) throws Exception {
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("com.android.camera", camera.intent.getPackage());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is a content Uri from the app's FileProvider, not a file Uri.
        assertEquals(EditImageActivity.FILE_PROVIDER_AUTHORITY, output.getAuthority());
        // file_paths.xml: <external-files-path name="pictures" path="Pictures/"/>
        assertEquals("pictures", output.getPathSegments().get(0));
        // Maps the content Uri back to the file under the external Pictures directory.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The edit screen creates the target file before it starts the camera.
        assertTrue(file.exists());
        writeJpeg(file);
        // The platform would serve the content Uri from that file through the FileProvider.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The page is decoded off the main thread, so the label is polled until it shows one page.
        waitFor(() -> "1 of 1".equals(pageLabel(edit)));
    }

    private static void writeJpeg(File file) throws IOException {
        // The top 200 of 400 rows are red and the rest blue, so a quarter turn moves the red half
        // to a side.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        try (OutputStream os = new FileOutputStream(file)) {
            // Quality 95 keeps colours close to pure, and nearest absorbs what compression shifts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
    }

    /** FAB, Worksheet from Photos, a picked photo, a name: a stored worksheet. */
    private FileMetadata worksheetFromPhotos() throws Exception {
        IntentForResult picker = fabMenu(R.id.photos);
        File photo = new File(app.getCacheDir(), "picked.jpg");
        writeJpeg(photo);
        // The picked photo comes back as a file Uri in the result's data, as a picker would
        // answer.
        shadowOf(fm).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        FileMetadata doc = nameAndStore("Photo sheet");
        // Row thumbnails load after the row shows, so the icon is polled until it is a bitmap.
        waitFor(() -> thumbnail() != null);
        return doc;
    }

    /** Row menu, Edit: the edit screen on the worksheet with its pages. */
    private EditImageActivity openEdit(FileMetadata doc) throws Exception {
        rowView(0).findViewById(R.id.more_options_button).performClick();
        idle();
        // The Edit entry is chosen by the raw identifier 3, not a resource constant.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(3, 0);
        idle();
        // Kept in a field so editExistingWorksheet can return the edit result to the file manager.
        editRequest = shadowOf(fm).getNextStartedActivityForResult();
        assertEquals(2399, editRequest.requestCode);
        // The worksheet is passed to the edit screen by its id in the fileMetadata extra.
        assertEquals(doc.getId(), editRequest.intent.getStringExtra("fileMetadata"));
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, editRequest.intent).setup().get();
        waitFor(() -> "1 of 1".equals(pageLabel(edit)));
        // A stored worksheet opens on its pages, so no camera is started.
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        return edit;
    }

    private FileMetadata nameAndStore(String name) throws Exception {
        // The naming dialog appears only once the returned result has been handled on the main
        // looper.
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Storing runs in the background, and the list shows the new row only when it is done.
        waitFor(() -> rowCount() == 1);
        List<FileMetadata> docs = documents();
        assertEquals(1, docs.size());
        assertEquals(name, docs.get(0).getName());
        return docs.get(0);
    }

    private List<FileMetadata> documents() {
        // The app's own injected service, reading the app's database.
        EditImageActivity probe = new EditImageActivity();
        ((SnapTypeApplication) app).getApplicationComponent().inject(probe);
        // Lists the root folder, blocking until the query completes.
        return probe.presenter.getFileMetadataService().getAllDocumentsFromPath("/").toList().toBlocking().single();
    }

    private Bitmap pageImage(FileMetadata doc, int page) throws IOException {
        // Page images live in the app's private files under each page's image name.
        try (FileInputStream in = app.openFileInput(doc.getDrawingScreenMetadataList().get(page).getImageName())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private CropImageActivity openCrop(EditImageActivity edit) throws Exception {
        edit.findViewById(R.id.btn_crop_rotate).performClick();
        idle();
        // The crop button starts the crop screen directly here because the page has no annotations
        // to warn about.
        return startedCrop(edit);
    }

    private CropImageActivity startedCrop(EditImageActivity edit) throws Exception {
        // Peeks so deliverCrop can still pop the same start and answer it.
        IntentForResult started = shadowOf(edit).peekNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The crop screen is given the current page's Uri as a string in the image extra.
        assertEquals(edit.presenter.getUriList().get(0).toString(), started.intent.getStringExtra("image"));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        CropImageView view = crop.findViewById(R.id.cropImageView);
        // The cropper loads its image asynchronously; until the rect exists, rotate and crop have
        // nothing to act on.
        waitFor(() -> view.getWholeImageRect() != null);
        return crop;
    }

    private void deliverCrop(EditImageActivity edit, CropImageActivity crop) {
        IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        // Forwards whatever the crop screen set, whether a cancel or a crop, as the edit screen's
        // result.
        shadowOf(edit).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    private static String pageLabel(EditImageActivity edit) {
        return ((TextView) edit.findViewById(R.id.tv_current_page)).getText().toString();
    }

    private static Bitmap pageBitmap(EditImageActivity edit) {
        // The viewpager's first child is a RecyclerView holding one view per page.
        RecyclerView pages = (RecyclerView) ((ViewGroup) edit.findViewById(R.id.viewpager)).getChildAt(0);
        // Page 0 must already be laid out, or findViewByPosition returns null.
        ImageView image = pages.getLayoutManager().findViewByPosition(0).findViewById(R.id.page_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private int rowCount() {
        return ((RecyclerView) fm.findViewById(R.id.files_view)).getAdapter().getItemCount();
    }

    private View rowView(int position) {
        RecyclerView rows = fm.findViewById(R.id.files_view);
        // Measuring and laying out at 480x800 binds the visible rows; without it no view holder
        // exists.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        // Null while the row is not yet bound, for example before the list has loaded.
        return holder == null ? null : holder.itemView;
    }

    /** The first row's icon, once it is a thumbnail. */
    private Bitmap thumbnail() {
        View row = rowView(0);
        Drawable icon = row == null ? null : ((ImageView) row.findViewById(R.id.row_icon)).getDrawable();
        // Any drawable that is not a bitmap, such as the placeholder icon, counts as no thumbnail,
        // so waitFor keeps polling.
        return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
    }

    private static AlertDialog latestAlert() {
        // Only valid after a test has shown an alert, since the latest dialog is cast unchecked.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int nearest(int color) {
        // Example: a JPEG red decoded as (250, 3, 4) has more red than blue, so it counts as RED.
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }

    private static void idle() {
        // Runs every task posted to the main looper, including those posted by finished background
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds. The sleep lets background threads finish,
        // and idle runs what they posted.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so a condition still false fails the test here and
        // does not hang.
        assertTrue(condition.getAsBoolean());
    }
}
