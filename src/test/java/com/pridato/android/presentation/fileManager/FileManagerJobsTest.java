/*
 * Drives the file manager screen under Robolectric the way a user would. Each test first fills
 * storage through a Store, then builds the screen with start(), so the first load already sees
 * that data. It then clicks views, picks popup items, fills dialogs and hands back activity
 * results with receiveResult. Finally it reads the list rows, the path bar, dialogs and the
 * store's contents. Tapping, menu, dialog and drag helpers idle the main looper afterwards so
 * posted work runs, while work on other threads is waited for with eventually(). Started
 * activities are only recorded by the shadow, never run.
 */
package com.pridato.android.presentation.fileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pridato.android.Launch;
import com.pridato.android.R;
import com.pridato.android.presentation.Navigator;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.drawingScreen.DrawingScreenActivity;
import com.pridato.android.presentation.editScreen.EditImageActivity;
import com.pridato.android.presentation.instructions.InstructionsActivity;
import com.pridato.android.presentation.settings.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1-15 of the file manager, each driven from the app's start (launcher, then the file
 * manager with its injected presenter, the real database and picture storage) by taps on the views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerJobsTest {
    /**
     * A new Store per test, because JUnit creates a fresh test instance for every test method.
     */
    private final Store store = new Store();
    /**
     * Replaced on every start(), so helpers always act on the most recently built screen.
     */
    private FileManagerActivity fm;

    @Test
    public void job01_listsFoldersFirstWithCountsPagesThumbnailAndBreadcrumb() {
        store.folder("Maths", "/");
        store.folder("Algebra", "/Maths/");
        store.worksheet("Quiz", "/Maths/", Color.GREEN);
        store.folder("Art", "/");
        store.worksheet("Essay", "/", Color.RED, Color.BLUE);
        start();

        // Folders come before worksheets, and the folders are listed Art then Maths by name.
        assertEquals(Arrays.asList("Art", "Maths", "Essay"), rows());
        // Maths directly holds the Algebra folder and the Quiz worksheet, and the label counts
        // both as 2.
        assertTrue(detail("Maths").endsWith(" - 2 Worksheets"));
        assertTrue(detail("Essay").endsWith(" - 2 Pages"));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row("Essay").findViewById(R.id.row_icon)).getDrawable()).getBitmap();
        // The centre pixel must be strongly red and barely blue, which shows the thumbnail is
        // drawn from the first (RED) page, not the second (BLUE).
        int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);

        tap(row("Maths"));
        tap(row("Algebra"));
        // Algebra is empty, so only the parent row ".." remains.
        assertEquals(Collections.singletonList(".."), rows());
        assertEquals(Arrays.asList("Maths", "Algebra"), breadcrumb());
        // Tapping the Maths crumb jumps straight to /Maths/, dropping the Algebra crumb after it.
        tap(textView(fm.mFileManagerMainPathWrapper, "Maths"));
        assertEquals(Arrays.asList("..", "Algebra", "Quiz"), rows());
        assertEquals(Collections.singletonList("Maths"), breadcrumb());
        // The first child of the path bar is not a TextView, so breadcrumb() never lists it.
        // Tapping it returns to the root.
        tap(fm.mFileManagerMainPathWrapper.getChildAt(0));
        assertEquals(Arrays.asList("Art", "Maths", "Essay"), rows());
    }

    @Test
    public void job01_aWorksheetRowBoundAfterTheParentRowShowsItsDate() {
        store.folder("Maths", "/");
        store.worksheet("Poem", "/Maths/", Color.RED);
        start();

        tap(row("Maths"));
        // Dropping Poem on ".." moves it to the root. Going up then rebinds the list, and Poem's
        // row must still show its date line even though the view at that position last held the
        // ".." row.
        drag("Poem", "..");
        tap(row(".."));
        assertEquals(View.VISIBLE, row("Poem").findViewById(R.id.row_creation_date).getVisibility());
    }

    @Test
    public void job02_createsAFolderAndRefusesDotDotAndAUsedName() {
        start();
        // fab() opens the add menu and picks the option. enterName() then fills the name dialog
        // and confirms it.
        fab("Folder");
        enterName("Maths");
        assertEquals(Collections.singletonList("Maths"), rows());

        fab("Folder");
        enterName("Maths");
        // A repeated name in the same folder is refused with an alert, and nothing is added.
        assertEquals("Folder already exists", alertMessage());
        fab("Folder");
        enterName("..");
        assertEquals(fm.getString(R.string.parent_folder_exception_message), alertMessage());
        assertEquals(Collections.singletonList("Maths"), rows());
        // Neither refused attempt wrote a row.
        assertEquals(1, store.rows());
    }

    @Test
    public void job03_worksheetFromPhotosStoresRowPageAndImage() {
        start();
        // Registers an app for the pick-image intent so it resolves. Otherwise there would be
        // nothing for the screen to start.
        installApp(new Navigator().createPickImageIntent());
        fab("Worksheet from Photos");
        Intent started = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());

        File photo = store.image("photo.jpg", 60, 40, Color.RED);
        // Hands back a file URI to a 60x40 red picture, as a gallery would, which brings up the
        // name dialog.
        shadowOf(fm).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        enterName("Photo sheet");

        assertEquals(Collections.singletonList("Photo sheet"), rows());
        assertEquals(1, store.rows());
        assertEquals(1, store.pages());
        // The stored page keeps the picked picture's 60x40 size.
        Bitmap copy = store.pageImage(store.all().get(0), 0);
        assertEquals(60, copy.getWidth());
        assertEquals(40, copy.getHeight());
    }

    @Test
    public void job03_aPickedFileThatIsNoImageDoesNotStopTheScreen() throws Exception {
        start();
        installApp(new Navigator().createPickImageIntent());
        fab("Worksheet from Photos");
        File notes = new File(store.app.getExternalCacheDir(), "notes.jpg");
        // Text bytes behind an image-like name, so decoding the pick gives no picture.
        Files.write(notes.toPath(), "not a picture".getBytes());
        shadowOf(fm).receiveResult(shadowOf(fm).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        enterName("Notes");
        // The screen must still be running after the failed decode.
        assertFalse(fm.isFinishing());
    }

    @Test
    public void job04_worksheetFromCameraGoesThroughTheEditScreen() {
        // Registers camera 0 so the device reports a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        fab("Worksheet from Camera");
        Intent started = shadowOf(fm).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), started.getComponent().getClassName());
        // getBooleanExtra defaults to false, so this passes only if the intent really carries
        // newDocument=true.
        assertTrue(started.getBooleanExtra("newDocument", false));

        File photo = store.image("camera.jpg", 30, 50, Color.BLUE);
        // Builds the edit screen's reply: a uri_list holding one file URI and fileCreated=true.
        Intent result = new Intent()
                .putStringArrayListExtra("uri_list", new ArrayList<>(Collections.singletonList(Uri.fromFile(photo).toString())))
                .putExtra("fileCreated", true);
        shadowOf(fm).receiveResult(started, Activity.RESULT_OK, result);
        enterName("Camera sheet");

        assertEquals(Collections.singletonList("Camera sheet"), rows());
        assertEquals(1, store.pages());
        // The 30x50 picture is stored with its height of 50 intact.
        assertEquals(50, store.pageImage(store.all().get(0), 0).getHeight());
    }

    @Test
    public void job05_worksheetFromPdfShowsTheEduAlertInFree() {
        start();
        installApp(new Navigator().createPickDocumentIntent());
        fab("Worksheet from Google Drive or My Files");
        Intent started = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        assertEquals("application/pdf", started.getType());

        // Any file URI serves, since the free build answers with the edu alert instead of creating
        // a worksheet.
        File pdf = store.image("doc.pdf", 10, 10, Color.WHITE);
        shadowOf(fm).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The alert's message text equals the edu_feature_alert_title string.
        assertEquals(fm.getString(R.string.edu_feature_alert_title), alertMessage());
        assertEquals(0, store.rows());
    }

    @Test
    public void job06_freeLimitOpensTheUpgradeSheet() {
        // One worksheet already exists, which uses up the free build's single item (see
        // FileManagerRulesTest).
        store.worksheet("Essay", "/", Color.RED);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        installApp(new Navigator().createPickImageIntent());
        // Every add option must open the upgrade sheet, start no activity, and close again on
        // cancel.
        for (String option : Arrays.asList("Worksheet from Photos", "Worksheet from Camera",
                "Worksheet from Google Drive or My Files")) {
            fab(option);
            assertEquals(option, BottomSheetBehavior.STATE_EXPANDED, sheetState());
            assertNull(option, shadowOf(fm).getNextStartedActivity());
            tap(fm.findViewById(R.id.cancel_btn));
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
        }
        // Duplicating is blocked by the same limit.
        rowMenu("Essay", "Duplicate");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        tap(fm.findViewById(R.id.upgrade_to_pro_btn));
        Intent storeLink = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, storeLink.getAction());
        // The upgrade button opens the store page for the pro package.
        assertEquals("market://details?id=com.pridato.android.pro", storeLink.getDataString());
        // The row count is still 1, so the blocked actions wrote nothing.
        assertEquals(1, store.rows());
    }

    @Test
    public void job07_tappingAWorksheetOpensTheDrawingScreen() {
        FileMetadata essay = store.worksheet("Essay", "/", Color.RED);
        start();
        tap(row("Essay"));
        Intent started = shadowOf(fm).getNextStartedActivity();
        assertEquals(DrawingScreenActivity.class.getName(), started.getComponent().getClassName());
        // The drawing screen gets the worksheet's id, not its name.
        assertEquals(essay.getId(), started.getStringExtra(DrawingScreenActivity.FILE_METADATA_KEY));
        // The default here is true, so the test fails unless the share flag is explicitly false.
        assertFalse(started.getBooleanExtra(DrawingScreenActivity.SHARE_SCREEN_KEY, true));
    }

    @Test
    public void job08_opensAFolderAndGoesBackUp() {
        store.folder("Maths", "/");
        store.worksheet("Quiz", "/Maths/", Color.GREEN);
        start();
        tap(row("Maths"));
        assertEquals(Arrays.asList("..", "Quiz"), rows());
        // ".." goes up one level, and at the root the path bar has no crumbs.
        tap(row(".."));
        assertEquals(Collections.singletonList("Maths"), rows());
        assertEquals(Collections.emptyList(), breadcrumb());
        tap(row("Maths"));
        // The root entry of the path bar leads back up as well.
        tap(fm.mFileManagerMainPathWrapper.getChildAt(0));
        assertEquals(Collections.singletonList("Maths"), rows());
    }

    @Test
    public void job09_renamesAWorksheetAndAFolderWhoseContentsFollow() {
        store.folder("Maths", "/");
        store.folder("Algebra", "/Maths/");
        store.worksheet("Quiz", "/Maths/Algebra/", Color.GREEN);
        store.folder("Art", "/");
        store.worksheet("Essay", "/", Color.RED);
        start();

        rowMenu("Essay", "Rename");
        // The rename dialog opens filled with the current name.
        assertEquals("Essay", dialog().getInputEditText().getText().toString());
        enterName("Essay 2");
        rowMenu("Maths", "Rename");
        // Renaming a folder must carry its contents along. The next taps reach Quiz under the new
        // name.
        enterName("Numbers");
        // Folders Art and Numbers sort by name ahead of the worksheet Essay 2.
        assertEquals(Arrays.asList("Art", "Numbers", "Essay 2"), rows());
        tap(row("Numbers"));
        tap(row("Algebra"));
        assertEquals(Arrays.asList("..", "Quiz"), rows());

        tap(fm.mFileManagerMainPathWrapper.getChildAt(0));
        rowMenu("Numbers", "Rename");
        // Art already names a folder at the root, so the rename is refused and the list is
        // unchanged.
        enterName("Art");
        assertEquals("Folder already exists", alertMessage());
        assertEquals(Arrays.asList("Art", "Numbers", "Essay 2"), rows());
    }

    @Test
    public void job10_deletesAWorksheetAndAFolderRecursively() {
        store.folder("Maths", "/");
        store.folder("Algebra", "/Maths/");
        FileMetadata quiz = store.worksheet("Quiz", "/Maths/Algebra/", Color.GREEN, Color.BLUE);
        FileMetadata essay = store.worksheet("Essay", "/", Color.RED);
        // Page image names are taken before deleting, so the image files can be checked
        // afterwards.
        String essayImage = essay.getDrawingScreenMetadataList().get(0).getImageName();
        String quizImage = quiz.getDrawingScreenMetadataList().get(1).getImageName();
        start();

        rowMenu("Essay", "Delete");
        assertEquals("This action cannot be undone.", alertMessage());
        // On this alert the negative button is the one that confirms the delete.
        alertButton(AlertDialog.BUTTON_NEGATIVE);
        // The delete finishes off the main thread, so the list is polled until it updates.
        eventually(() -> assertEquals(Collections.singletonList("Maths"), rows()));
        assertFalse(store.file(essayImage).exists());

        rowMenu("Maths", "Delete");
        // A folder gets a different warning than a worksheet.
        assertEquals("All content will be deleted.", alertMessage());
        alertButton(AlertDialog.BUTTON_NEGATIVE);
        eventually(() -> assertEquals(Collections.emptyList(), rows()));
        assertEquals(0, store.rows());
        assertEquals(0, store.pages());
        // Deleting Maths removed Algebra, Quiz, both of Quiz's pages and their image files.
        assertFalse(store.file(quizImage).exists());
    }

    @Test
    public void job11_dragAndDropMovesWorksheetsOntoAFolderAndUp() {
        store.folder("Maths", "/");
        store.worksheet("Quiz", "/Maths/", Color.GREEN);
        store.worksheet("Essay", "/", Color.RED);
        start();

        drag("Essay", "Maths");
        assertEquals(Collections.singletonList("Maths"), rows());
        // Maths now counts Quiz and Essay.
        assertTrue(detail("Maths").endsWith(" - 2 Worksheets"));
        // Reopening reloads from storage, which shows the move was saved and not only shown.
        refreshByReopening();
        assertEquals(Collections.singletonList("Maths"), rows());

        tap(row("Maths"));
        // Inside Maths, Essay now sorts by name before Quiz.
        assertEquals(Arrays.asList("..", "Essay", "Quiz"), rows());
        // Dropping on ".." moves the worksheet to the parent folder.
        drag("Quiz", "..");
        assertEquals(Arrays.asList("..", "Essay"), rows());
        tap(row(".."));
        assertEquals(Arrays.asList("Maths", "Quiz"), rows());
    }

    @Test
    public void job12_shareOpensTheUpgradeSheetInFree() {
        store.worksheet("Essay", "/", Color.RED);
        start();
        // Sharing is blocked in the free build in the same way as adding: the upgrade sheet opens
        // and nothing is started.
        rowMenu("Essay", "Share");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertNull(shadowOf(fm).getNextStartedActivity());
    }

    @Test
    public void job13_sortsByNameCreatedAndModifiedAndKeepsTheChoice() {
        // Created in the order b, C, a, Y, x. touch(b) then gives b the latest modified time.
        FileMetadata b = store.worksheet("b", "/", Color.RED);
        store.worksheet("C", "/", Color.RED);
        store.worksheet("a", "/", Color.RED);
        store.folder("Y", "/");
        store.folder("x", "/");
        store.touch(b);
        start();
        // The default is name ascending, ignoring case: folders x, Y, then worksheets a, b, C.
        assertEquals(Arrays.asList("x", "Y", "a", "b", "C"), rows());

        // Name is already the active key, so tapping it flips the order to descending: Y x, C b a.
        sortBy(R.id.sort_name);
        assertEquals(Arrays.asList("Y", "x", "C", "b", "a"), rows());
        // A new key starts ascending. By creation that gives folders Y, x and worksheets b, C, a.
        sortBy(R.id.sort_created);
        assertEquals(Arrays.asList("Y", "x", "b", "C", "a"), rows());
        // A second tap on the same key flips it to descending: x Y, a C b.
        sortBy(R.id.sort_created);
        assertEquals(Arrays.asList("x", "Y", "a", "C", "b"), rows());
        // Ascending by modified time: C and a keep their creation order, and the touched b comes
        // last.
        sortBy(R.id.sort_modified);
        assertEquals(Arrays.asList("Y", "x", "C", "a", "b"), rows());
        sortBy(R.id.sort_modified);
        assertEquals(Arrays.asList("x", "Y", "b", "a", "C"), rows());

        // The choice is stored as key plus direction in the "user" preferences.
        assertEquals("modifiedDESC", fm.getSharedPreferences("user", 0).getString("sort", null));
        refreshByReopening();
        // The new screen reads the stored choice back, so the descending modified order survives.
        assertEquals(Arrays.asList("x", "Y", "b", "a", "C"), rows());
    }

    @Test
    public void job14_searchFiltersTheListByName() {
        store.folder("Maths", "/");
        store.folder("Art", "/");
        store.worksheet("Math quiz", "/", Color.RED);
        store.worksheet("Essay", "/", Color.RED);
        start();
        SearchView search = fm.findViewById(R.id.search_view);
        // Submit is false, so filtering runs on text change. Lowercase "math" matches Maths and
        // Math quiz, so matching ignores case.
        search.setQuery("math", false);
        idle();
        assertEquals(Arrays.asList("Maths", "Math quiz"), rows());
        // An empty query restores the full list in the default order.
        search.setQuery("", false);
        idle();
        assertEquals(Arrays.asList("Art", "Maths", "Essay", "Math quiz"), rows());
    }

    @Test
    public void job15_sideMenuOpensSettingsInstructionsLinksAndContact() {
        start();
        sideMenu("Settings");
        Intent settings = shadowOf(fm).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Builds the settings screen from the captured intent to check that both drawing-screen
        // preferences exist.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertNotNull(screen.findPreference("pref_key_drawing_screen_keep_yellow"));
        assertNotNull(screen.findPreference("pref_key_drawing_screen_blank_text_box"));

        sideMenu("Instructions");
        assertEquals(InstructionsActivity.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());

        // Every external link must open a view intent on an http or https address.
        for (String link : Arrays.asList("SnapType on Facebook", "SnapType on Twitter", "Visit our Website",
                "What's New", "The SnapType Story", "Credits")) {
            sideMenu(link);
            Intent browser = shadowOf(fm).getNextStartedActivity();
            assertEquals(link, Intent.ACTION_VIEW, browser.getAction());
            assertTrue(link, browser.getDataString().matches("https?://.+"));
        }

        sideMenu("Contact Us");
        // With no email app able to take the intent, nothing is started and a toast is shown
        // instead.
        assertNull(shadowOf(fm).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No email app found"));
        // Registering an app for the email intent lets the same menu item start it.
        installApp(new Navigator().createIntentForEmailSend(null, null, null));
        sideMenu("Contact Us");
        Intent email = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the app name with its version and build number.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("SnapType Free v2025.2(204)"));
    }

    // ---- driving the screen ----

    private void start() {
        // Builds the file manager through Launch.fileManager(). The idle then runs main-looper
        // tasks due in the next 100 ms, so the first list load has been posted.
        fm = Launch.fileManager().get();
        idle();
    }

    /**
     * Finishing and rebuilding discards the screen's in-memory state, so the new list comes only
     * from storage and saved preferences.
     */
    private void refreshByReopening() {
        fm.finish();
        start();
    }

    /**
     * Advances the paused main looper's clock by 100 ms and runs tasks due in that window.
     * Background threads are not waited for.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * performClick returns true only when a click listener ran, so tapping a view with no handler
     * fails here instead of silently doing nothing.
     */
    private static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** Retries the assertion while work started on a background thread finishes. */
    static void eventually(Runnable assertion) {
        // Makes up to 101 attempts (i from 0 to 100), sleeping 20 ms between them, so about two
        // seconds of waiting in all. The last AssertionError is rethrown. It is package-private so
        // FileManagerRulesTest can use it as well.
        for (int i = 0; ; i++) {
            idle();
            try {
                assertion.run();
                return;
            } catch (AssertionError e) {
                if (i == 100) {
                    throw e;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    throw new AssertionError(interrupted);
                }
            }
        }
    }

    /**
     * Reads only the list's attached child views in display order, so rows outside the laid-out
     * area would not appear.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fm.mFilesList.getChildCount(); i++) {
            names.add(((TextView) fm.mFilesList.getChildAt(i).findViewById(R.id.row_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first row whose name matches. If none does, the error lists the rows that are
     * shown.
     */
    private View row(String name) {
        for (int i = 0; i < fm.mFilesList.getChildCount(); i++) {
            View row = fm.mFilesList.getChildAt(i);
            if (((TextView) row.findViewById(R.id.row_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("No row " + name + " in " + rows());
    }

    /**
     * The date line of a row, which also carries the item count or page count (see job01).
     */
    private String detail(String name) {
        return ((TextView) row(name).findViewById(R.id.row_creation_date)).getText().toString();
    }

    /**
     * Keeps only TextView children, so the root entry is left out and only folder crumbs are
     * listed.
     */
    private List<String> breadcrumb() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < fm.mFileManagerMainPathWrapper.getChildCount(); i++) {
            View child = fm.mFileManagerMainPathWrapper.getChildAt(i);
            if (child instanceof TextView) {
                labels.add(((TextView) child).getText().toString());
            }
        }
        return labels;
    }

    /**
     * Depth-first search from root. It returns the first TextView whose whole text equals the
     * argument, or null if none does.
     */
    private static TextView textView(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item with this title in the popup menu shown last. */
    private static void choose(String title) {
        // performIdentifierAction delivers the item to the menu's click listener, as a real tap on
        // the item would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                popup.getMenu().performIdentifierAction(popup.getMenu().getItem(i).getItemId(), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /**
     * The floating add button opens a popup menu, and the option is picked from it.
     */
    private void fab(String option) {
        tap(fm.mAddDocumentButton);
        choose(option);
    }

    /**
     * Each row has its own options button that opens that row's popup menu.
     */
    private void rowMenu(String name, String option) {
        tap(row(name).findViewById(R.id.more_options_button));
        choose(option);
    }

    /**
     * Opens the drawer with the toolbar's menu button, then taps the item. (The drawer slides in
     * from draw passes, which Robolectric does not run, so its items are tapped where they are.)
     */
    private void sideMenu(String title) {
        // The toolbar's menu button is found by its content description "Menu", because it has no
        // id lookup here.
        ArrayList<View> menuButton = new ArrayList<>();
        fm.findViewById(R.id.toolbar).findViewsWithText(menuButton, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(menuButton.get(0));
        View item = textView(fm.mNavigationView, title);
        // The matched view is the item's text. Parents are climbed until one takes clicks.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        tap(item);
    }

    /**
     * The sort button opens a dialog, and the option view is tapped inside it.
     */
    private void sortBy(int optionId) {
        tap(fm.findViewById(R.id.file_sort_button));
        tap(ShadowDialog.getLatestDialog().findViewById(optionId));
    }

    /**
     * Cast of the most recently shown dialog. It fails if the latest dialog is not a
     * MaterialDialog.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Replaces the dialog's input text and presses its positive button, as typing a name and
     * confirming would.
     */
    private static void enterName(String name) {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Asserts the latest dialog is still open and reads the platform message view from it.
     */
    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void alertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the main-thread work the button posted. Background work still needs eventually().
        idle();
    }

    /**
     * State of the upgrade sheet's BottomSheetBehavior, which is expanded when shown and hidden
     * when closed.
     */
    private int sheetState() {
        return BottomSheetBehavior.from(fm.findViewById(R.id.pro_slide_layout)).getState();
    }

    /**
     * Long-presses the row, then drops it on the target row as Android delivers a drag: started
     * to every row, the drop where the finger lifts, then ended.
     */
    private void drag(String name, String target) {
        // The touch starts at (10,10) inside the row. The looper then idles one second so the
        // long-press timeout fires and the row begins a drag.
        View dragged = row(name);
        long down = SystemClock.uptimeMillis();
        dragged.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cancelling ends the touch stream without also counting as a click.
        dragged.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // The target row is looked up after the long press, since the press may have changed the
        // list.
        View drop = row(target);
        dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0);
        // The drop point is one pixel inside the target's top-left corner, in the list's
        // coordinates, so it lands on that row. The drop must be accepted.
        assertTrue(dragEvent(DragEvent.ACTION_DROP, drop.getLeft() + 1, drop.getTop() + 1));
        dragEvent(DragEvent.ACTION_DRAG_ENDED, 0, 0);
        idle();
    }

    /**
     * Dispatches through the list, which routes the event to the child under (x, y).
     */
    private boolean dragEvent(int action, float x, float y) {
        return fm.mFilesList.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
    }

    /** Makes the intent resolve, as an installed gallery, file picker or email app does. */
    private static void installApp(Intent intent) {
        // Adds a resolver entry under a made-up package. queries for an intent matching this one
        // then find an activity, so the screen sees an installed app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
