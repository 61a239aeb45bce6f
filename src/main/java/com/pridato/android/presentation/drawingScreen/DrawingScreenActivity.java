/*
 * Runs the editing screen for a multi-page worksheet. It shows the current page image in the photo
 * view and lays movable text boxes and drawn paths over it. Those overlays live in undoElements,
 * which the undo manager snapshots on every change. Page switches, repaints and share-image builds
 * are CompletableFuture chains: save the page through the presenter's publish subjects, strip the
 * overlays, load the next page's URI and picture, then rebuild the overlays from stored metadata
 * or re-place the existing views. A side drawer handles page thumbnails, reordering, duplication,
 * deletion with page-level undo, and adding pages from gallery, camera or PDF, while OCR on the
 * page bitmap drives a text-to-speech mode. Shared flags such as changesMade, wasModified,
 * changingPage and loadMetadata tie these flows together, so the order in which they are set and
 * cleared matters.
 */
package com.pridato.android.presentation.drawingScreen;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.rey.material.widget.ImageView;
import com.rey.material.widget.Slider;
import com.pridato.android.BuildConfig;
import com.pridato.android.R;
import com.pridato.android.presentation.CustomLoading;
import com.pridato.android.presentation.DialogUtils;
import com.pridato.android.presentation.Navigator;
import com.pridato.android.presentation.NotifyFreeDrawing;
import com.pridato.android.presentation.SnapTypeApplication;
import com.pridato.android.presentation.domain.CustomEditText;
import com.pridato.android.presentation.domain.CustomPath;
import com.pridato.android.presentation.domain.DeleteTextBox;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.TextBoxMetadata;
import com.pridato.android.presentation.drawingScreen.multipageSideMenu.MultipageUndoManager;
import com.pridato.android.presentation.drawingScreen.multipageSideMenu.SideMenuItemMoveCallback;
import com.pridato.android.presentation.drawingScreen.multipageSideMenu.SideMenuPageAdapter;
import com.pridato.android.presentation.drawingScreen.multipageSideMenu.SideMenuPageAdapterListener;
import com.pridato.android.presentation.editScreen.EditImageActivity;
import com.pridato.android.presentation.fileManager.FileManagerActivity;
import com.pridato.android.presentation.fileManager.GoogleDrive.DrawingScreenCallback;
import com.pridato.android.presentation.fileManager.GoogleDrive.DrawingScreenCallbackManager;
import com.pridato.android.presentation.fileManager.GoogleDrive.GoogleDriveManager;
import com.pridato.android.presentation.internal.KeyboardUtil;
import com.pridato.android.presentation.internal.MonetizationType;
import com.pridato.android.presentation.internal.functions.FunctionOne;
import com.pridato.android.presentation.picture.ShareFileFormat;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Serves as the presenter's view, the colour chooser's callback, the first-draw notifier and the
 * listener for text box deletions. The presenter is injected in onCreate and gets this view in
 * setupPresenter.
 */
public class DrawingScreenActivity extends AppCompatActivity implements DrawingScreenView, ColorChooserDialog.ColorCallback, NotifyFreeDrawing, DeleteTextBox {

    private static final String TAG = "DrawingScreenActivityLogs";
    private static final String PRO_URL = "market://details?id=com.pridato.android.pro";
    public static final String SHARE_SCREEN_KEY = "shareScreenKey";
    public static final String FILE_METADATA_KEY = "fileMetadataKey";
    public static final String FILE_PROVIDER_AUTHORITY = "com.pridato.android.fileprovider";
    public static final int REQUEST_IMAGE_GALLERY = 2;
    public static final int REQUEST_PDF_EXPLORER = 8;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 909;
    /**
     * These flags are static, so they outlive a single screen instance, and onCreate resets each
     * one. changesMade means the current page's share image must be rebuilt before share, close or
     * opening the page drawer. wasModified gates updateDocument and the Drive sync on close.
     * pagesReordered is handed to the Drive callback.
     */
    public static boolean textToSpeechIsActive;
    public static boolean changesMade;
    public static boolean pagesReordered;
    public static boolean wasModified;
    // inner components - on methods
    DrawingScreenContentView mContentView;
    Slider mSizeSlider;
    ViewGroup mSizeSliderViewWrapper;
    int mCurrentBackgroundColor;
    /**
     * A BehaviorSubject created in setupSlider. The slider pushes sizes into it and mirrors sizes
     * pushed from elsewhere. Every text box subscribes but applies a size only while it has focus.
     */
    Subject<Integer, Integer> mCurrentFontSizeInPxSubject;
    /**
     * A BehaviorSubject seeded with black in initUiElements. It drives the colour picker icon tint
     * and, through each box's subscription, the text colour of whichever box has focus.
     */
    Subject<Integer, Integer> mCurrentTextColorSubject;
    // presenter
    @Inject
    DrawingScreenPresenter mDrawingScreenPresenter;
    // processors
    PublishSubject<List<TextBoxMetadata>> mOnSavePublisherCustomEditText;
    PublishSubject<ArrayList<CustomPath>> mOnSavePublisherCustomPaths;
    // loading view
    private CustomLoading mCustomLoading;
    /**
     * Set when a long press enters delete mode or a press ends in delete mode, so the tap that
     * follows does not place a new text box. renderTextOnImageContent clears it on every call.
     */
    public boolean fromDelete;
    /**
     * Static and shared with the photo view through setToolType. It starts as TEXT, and changeTool
     * also falls back to TEXT when a tool is refused.
     */
    public static ToolType currentTool = ToolType.TEXT;
    /**
     * The current page's overlay items, each wrapping either a CustomPath or a CustomEditText.
     * updateItems replaces the list with the undo manager's elements, so other code must re-read
     * the field rather than keep an old reference.
     */
    public List<UndoElement> undoElements;
    static ImageSizeAwareImageView mCurrentPhotoView;
    private Menu mMenu;
    /**
     * NONE, MOVE or DELETE for the text box under the finger. The value is copied into
     * DrawingScreenContentView.currentMode at the same points, and both return to NONE on
     * ACTION_DOWN and ACTION_UP.
     */
    private Mode currentMode = Mode.NONE;
    private UndoManager mUndoManager;
    /**
     * When true, the next loadMetadata rebuilds overlays from the presenter's stored page data;
     * when false, it re-places the existing views. repaintAsync sets it from its reload argument,
     * and loadMetadata clears it.
     */
    private boolean loadMetadata;
    private View customToolbar;
    private BottomSheetBehavior sheetBehavior;
    private View landscape_layout, portrait_layout;
    private TextView cancel;
    /**
     * changingTool is true only inside changeTool, so slider callbacks fired there do not
     * overwrite the per-tool sizes kept in mTextBoxHeightInPx, mDrawWidthInPx and
     * mHighlighterWidthInPx.
     */
    private boolean isToolbarExpanded, fromActionUp, changingTool, allowBlankTextBoxes;
    private LinearLayout toolPickerMenu, colorPickerMenu;
    /**
     * isLocked is set by the lock action and while text-to-speech is on. While it is set, new
     * boxes are not placed, boxes are not dragged and the undo and redo state is not refreshed.
     */
    private boolean isToolPickerOpen, isColorPickerOpen, isLocked;
    private Bundle bundle;
    /**
     * The size remembered for each tool. changeTool puts the matching one back on the slider when
     * the tool changes, and the slider writes the new value back unless changingTool is set.
     */
    private int mTextBoxHeightInPx;
    private int mDrawWidthInPx;
    private int mHighlighterWidthInPx;
    private Toolbar toolbar;
    /**
     * True while the expanded action bar is off-screen and the compact custom toolbar is shown. It
     * is set false only when the slide-in animation ends.
     */
    private Boolean isToolBarHidden;
    @Inject
    DocumentShareService mDocumentShareService;
    @Inject
    Navigator mNavigator;
    /**
     * Display width in pixels, used as the off-screen translationX of the action bar.
     * onConfigurationChanged recomputes it.
     */
    private int screenWidth = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String optionSelected;
    private boolean checkShareFromFileManager;
    public static boolean startedThread;
    /**
     * closeMade keeps handleGoogleDriveSync from notifying Drive twice. changingPage makes
     * updateDocument do nothing while a page switch is in progress. updateFileManagerThumbnail
     * tells the Drive callback to refresh the file and is raised when page one's share image is
     * rebuilt or pages are reordered.
     */
    private boolean updateFileManagerThumbnail, closeMade, changingPage, fromPause;
    /**
     * rescaledTextSize holds the text size worked out by the last calculatePositionFactors call;
     * setupEditText applies it and the text slider sets it back to 0. scale keeps the last
     * non-zero zoom for the delete progress indicator.
     */
    private float scale = 1.0f, rescaledTextSize = 0.0f;
    /**
     * Time of the current press in milliseconds; 0 means no press is being timed. ACTION_UP and a
     * long press that has fired reset it to 0.
     */
    private long pressStartTime = 0;
    // Keyboard util
    private KeyboardUtil keyboardUtil;
    /**
     * Image content size used as the reference when boxes are placed. calculatePositionFactors
     * overwrites it, and repaintAsync stores the size from before a repaint.
     */
    private int previousWidth = 0, previousHeight = 0;
    /**
     * Set by onConfigurationChanged so that a box left empty is not removed when rotation takes
     * its focus away. removeTextViewsFromView reads it to hide the keyboard and then clears it.
     */
    private boolean fromConfigurationChanged;
    private final int DURATION = 150;
    /**
     * Colour for newly placed boxes, updated by onColorSelected. renderEditTextOnScreen swaps
     * white for black before it makes a box.
     */
    private Integer selectedTextColor = Color.WHITE;
    private CustomEditText currentEditText = null;
    /**
     * Letterbox offsets of the fitted page image inside the photo view, computed in
     * setupTextToSpeech. drawOverlay adds them to OCR coordinates.
     */
    private int imageTopMargin, imageLeftMargin;
    private LinearLayout btnCurrentPage;
    private ImageButton undoPageBtn;
    private List<DrawingScreenMetadata> sideMenuPages;
    private SideMenuPageAdapter sideMenuPageAdapter;
    private RecyclerView sideMenuRecyclerView;
    private TextToSpeech textToSpeech;
    private Picasso picasso;
    private boolean currentBlockRemoved;
    /**
     * ML Kit Latin text recognizer, created once per screen and run on each page bitmap in
     * setupTextToSpeech.
     */
    private final TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    /**
     * Blocks waiting to be read aloud. The head is the block being spoken, and it leaves the queue
     * only when its utterance completes or the user taps it away.
     */
    private List<Text.TextBlock> ttsQueue;
    /**
     * Maps each recognised block to its rectangle view in mContentView. It is cleared when a new
     * engine initialises and walked whenever text-to-speech is switched on or off.
     */
    private final HashMap<Text.TextBlock, CustomRectView> textToSpeechMap = new HashMap<>();
    private Bitmap sourceBitmap;
    private View semiTransparentView;
    /**
     * The same blue at three opacities: a light fill for queued blocks, a stronger fill for the
     * block being spoken, and an opaque border around that block.
     */
    private final int queueBlue = Color.argb(38, 0, 122, 255);
    private final int selectedBlue = Color.argb(76, 0, 122, 255);
    private final int borderSelectedBlue = Color.argb(255, 0, 122, 255);
    private final int transparentColor = Color.TRANSPARENT;
    private FloatingActionButton mTextToSpeechButton;
    private DrawerLayout drawerLayout;
    /**
     * Callbacks supplied through the view interface. share goes ahead only when the JPEG callback
     * has been set, and processPDF passes the PDF bytes to the PDF callback.
     */
    private FunctionOne<Void, Bitmap> mOnProcessContentScreenshotAsJpeg;
    private FunctionOne<Void, byte[]> mOnProcessContentScreenshotAsPDF;
    /**
     * Kept in a field because Picasso holds Targets by weak reference, so a target that lives only
     * in a local can be collected before its bitmap arrives.
     */
    private Target imageTarget;
    /**
     * Stack of deleted pages for the drawer's page undo. resetMultiPageUndoManager empties it when
     * pages are added or the screen closes.
     */
    private MultipageUndoManager multipageUndoManager;
    public List<DrawingScreenMetadata> multipageUndoPages;
    /**
     * Index into sideMenuPages of the page being edited. It drives the page button text, the
     * selected thumbnail and which page loadPageAsync and loadMetadata use.
     */
    private int currentPageIndex = 0;
    /**
     * Page index saved before getDocumentShareImages walks the pages, so the screen can go back to
     * that page afterwards.
     */
    private int originalIndexBeforeSharing = 0;
    private DrawingScreenCallback drawingScreenCallback;
    /**
     * The image loading dialog can be cancelled, and cancelling it finishes the screen. The page
     * adding dialog cannot be cancelled.
     */
    private MaterialDialog progressDialogForImageLoading, progressDialogForAddingPages;

    /**
     * Called with a page's stored paths, normally while loadMetadata rebuilds the page. Each path
     * gets its own undo element, appended to undoElements, and then every path element in the list
     * is pushed to the photo view. Null or empty input changes nothing.
     */
    @Override
    public void addInitialDrawingsToView(ArrayList<CustomPath> customPaths) {
        if (customPaths == null || customPaths.isEmpty()) {
            return;
        }

        for (CustomPath customPath : customPaths) {
            UndoElement undoElement = new UndoElement();
            undoElement.setCustomPath(customPath);
            undoElements.add(undoElement);
        }

        addDrawingsToView();
    }

    /**
     * Builds a detached view for each stored box. createTextBox rescales its position and text
     * size from the stored image size to the current one, and addTextViewsToView then attaches
     * every box element. Null or empty input changes nothing.
     */
    @Override
    public void addInitialTextBoxesToView(List<TextBoxMetadata> textBoxes) {
        if (textBoxes == null || textBoxes.isEmpty()) {
            return;
        }

        for (TextBoxMetadata metadata : textBoxes) {
            UndoElement undoElement = new UndoElement();
            // addTextBoxView is false, so the box is neither attached nor counted as a change.
            // Loading a page therefore does not set wasModified.
            CustomEditText customEditText = createTextBox((int) metadata.getLeft(), (int) metadata.getTop(), metadata.getTextSize(), metadata.getTextColor(), metadata.getPreviousHeight(), metadata.getPreviousWidth(), metadata.getContent(), false, null);
            customEditText.setMetadata(metadata);
            undoElement.setCustomEditText(customEditText);
            undoElements.add(undoElement);
        }

        addTextViewsToView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_screen_main_activity);
        ((SnapTypeApplication) getApplication()).getApplicationComponent().inject(this);

        // callback for Google Drive
        this.drawingScreenCallback = DrawingScreenCallbackManager.getInstance().getCallback();

        // Runs first because later steps need what it finds: sheetBehavior for
        // setBottomSheetLayout, mContentView and the photo view for KeyboardUtil, the colour
        // subject for setupTextAndBackgroundColor, and the progress dialogs.
        initUiElements();
        screenWidth = getDisplayWidth();
        keyboardUtil = new KeyboardUtil(this, mContentView, mCurrentPhotoView);

        // The static flags keep their values from any earlier instance of this screen, so every
        // one of them is reset here.
        changesMade = false;
        checkShareFromFileManager = false;
        pagesReordered = false;
        wasModified = false;
        updateFileManagerThumbnail = false;
        closeMade = false;
        loadMetadata = false;
        changingPage = false;
        currentBlockRemoved = false;
        textToSpeechIsActive = false;
        fromPause = false;
        isToolBarHidden = true;
        startedThread = false;
        fromConfigurationChanged = false;
        isToolPickerOpen = false;
        isColorPickerOpen = false;
        isLocked = false;
        isToolbarExpanded = false;
        fromDelete = false;
        fromActionUp = false;
        changingTool = false;
        allowBlankTextBoxes = false;

        // initialize text-to-speech queue and pages
        ttsQueue = new ArrayList<>();
        sideMenuPages = new ArrayList<>();

        Log.d(TAG, "onCreate()");

        // Order matters below. setupSlider must come before setupCustomToolbar, which reads
        // mSizeSliderViewWrapper. setupSideMenu sets drawerLayout and the drawer buttons that the
        // progress dialog helpers enable and disable once pages start loading after the first
        // layout.
        setupFirebaseAnalytics();
        setBottomSheetLayout();
        setupSlider();
        setupCustomToolbar();
        setupTextAndBackgroundColor();
        setupPhotoViewAndLoading();
        setupContentView();
        setupUndoRedo();
        setupPresenter();
        setupPreferences();
        setupSideMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keyboard handling is active only while the screen is in the foreground, matching disable
        // in onPause.
        keyboardUtil.enable();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause.
        fromPause = true;
        super.onPause();
        keyboardUtil.disable();

        // shutting down text to speech
        if (textToSpeechIsActive) {
            // Speech is stopped when the screen pauses, and the overlays, queue and locked
            // controls are reset with it.
            turnOffTextToSpeech();
        }
    }

    @Override
    protected void onDestroy() {
        // Picasso and the speech engine are built by this screen, so they are released here. Both
        // may still be null if no page loaded.
        super.onDestroy();
        if (picasso != null) {
            picasso.shutdown();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving through finish or the back stack runs close, so the pending share image and
        // Drive sync are still handled. close itself ends with finish.
        if (isFinishing()) {
            close();
        }
    }

    @Override
    public void onBackPressed() {
        // Back saves the page as Home and the save icon do, before the screen finishes.
        updateDocument();
        super.onBackPressed();
    }

    /**
     * Shared exit path for home, the save icon and onStop while finishing. The work ends in
     * handleGoogleDriveSync, or, when the share image fails, directly in finish without the Drive
     * sync.
     */
    @Override
    public void close() {
        // A box still being edited is committed first, so its text is in undoElements and saved
        // before the share image or the sync.
        if (mContentView.getFocusedChild() != null) {
            renderTextOnImageContent(0f, 0f);
        }

        if (textToSpeechIsActive) {
            turnOffTextToSpeech();
        }

        // The page's share image is rebuilt only when changes are pending and the edition check
        // lets it through. Otherwise the code goes straight to the sync step.
        if (changesMade && !"free".equals("free")) {
            showProgressDialogForImageLoading();

            generateShareImageAsync()
                    .thenAccept(path -> {
                        changesMade = false;
                        dismissProgressDialog();
                        handleGoogleDriveSync();
                    })
                    .exceptionally(ex -> {
                        runOnUiThread(() -> {
                            dismissProgressDialog();
                            showToast("Error: " + ex.getMessage());
                        });

                        changesMade = false;
                        resetMultiPageUndoManager(false);
                        mDrawingScreenPresenter.onDestroy();
                        finish();
                        return null;
                    });
        } else {
            handleGoogleDriveSync();
        }
    }

    /**
     * Runs the Drive update at most once per screen, through closeMade, and only when a Drive
     * callback exists and the document was modified. It always ends by clearing the page undo
     * stack, shutting down the presenter and finishing.
     */
    private void handleGoogleDriveSync() {
        if (drawingScreenCallback != null && wasModified && !closeMade) {
            closeMade = true;
            ArrayList<String> createdImages = new ArrayList<>(mDrawingScreenPresenter.getCreatedImages());
            ArrayList<String> deletedImages = new ArrayList<>();
            boolean reorderPages = pagesReordered;
            boolean refreshFile = updateFileManagerThumbnail;
            String fileMetadata = (String) getIntent().getSerializableExtra(FILE_METADATA_KEY);
            // Pages still in the page undo stack count as deleted. Their IDs are added to the
            // presenter's deleted list, and that full list is what goes to Drive.
            List<DrawingScreenMetadata> pagesToDelete = multipageUndoManager.getAllDeletedPages();

            if (pagesToDelete != null) {
                for (DrawingScreenMetadata page : pagesToDelete) {
                    deletedImages.add(page.getId());
                }

                mDrawingScreenPresenter.addDeletedImages(deletedImages);
            }

            drawingScreenCallback.updateDriveAfterDrawingScreenFinish(createdImages, new ArrayList<>(mDrawingScreenPresenter.getDeletedImages()), reorderPages, refreshFile, fileMetadata);
        }

        // false keeps the deleted pages' files, so the Drive step can still reach them.
        resetMultiPageUndoManager(false);
        mDrawingScreenPresenter.onDestroy();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawing_screen_menu, menu);
        // mMenu is set only here. Before this, enableComponent, disableComponent and
        // setColorInColorPicker do nothing, and changeTool and disableComponents would fail on the
        // null menu.
        mMenu = menu;
        changeTool(DrawingScreenActivity.currentTool);
        // The subject's black value reached setColorInColorPicker before the menu existed and was
        // ignored, so the picker icon is tinted again here.
        setColorInColorPicker(getResources().getColor(android.R.color.black));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Home hides the keyboard, saves the page, then closes, the same as the save icon.
            case android.R.id.home: {
                hidePickers();
                KeyboardUtil.hideKeyboard(this);
                updateDocument();
                close();
                break;
            }
            case R.id.action_redo: {
                hidePickers();
                redo();
                break;
            }
            case R.id.action_undo: {
                hidePickers();
                undo();
                break;
            }
            // The edition check decides between opening the pro sheet and toggling the lock.
            case R.id.action_lock: {
                hidePickers();
                if ("free".equals("free")) {
                    showBuyProVersion();
                } else {
                    lockTapped();
                }
                break;
            }
            case R.id.action_share: {
                hidePickers();

                // A box being edited is committed so the share image includes it.
                if (mContentView.getFocusedChild() != null) {
                    renderTextOnImageContent(0f, 0f);
                }

                // Nothing happens while a Dexter permission request is already open, which
                // prevents a second request chain.
                if (!Dexter.isRequestOngoing()) {
                    // Pending changes mean the stored share image is out of date. It is rebuilt
                    // first, and sharing starts only once the rebuild succeeds.
                    if (changesMade) {
                        if ("free".equals("free")) {
                            showBuyProVersion();
                        } else {
                            showProgressDialogForImageLoading();

                            generateShareImageAsync()
                                    .thenAccept(path -> {
                                        changesMade = false;
                                        dismissProgressDialog();
                                        processShareScreenshot();
                                    })
                                    .exceptionally(ex -> {
                                        // The flag is cleared even on failure, so the next share
                                        // does not retry the rebuild.
                                        changesMade = false;

                                        runOnUiThread(() -> {
                                            dismissProgressDialog();
                                            showToast("Error: " + ex.getMessage());
                                        });

                                        return null;
                                    });
                        }
                    } else {
                        processShareScreenshot();
                    }
                }
                break;
            }

            // Slides the expanded action bar off to the right by one screen width. When the slide
            // ends, the compact custom toolbar takes its place.
            case R.id.action_tune: {
                hidePickers();
                if (!isToolBarHidden) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar, "translationX", screenWidth);
                    animator.setDuration(DURATION);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            toolbar.setVisibility(View.GONE);
                            customToolbar.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.start();
                    isToolBarHidden = true;
                }
                break;
            }
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fromConfigurationChanged = true;
        // The pro sheet switches between its portrait and landscape layouts here.
        setBottomSheetLayout(); // for the in-app purchase sheet
        screenWidth = getDisplayWidth();
        if (!isToolbarExpanded) {
            // A collapsed action bar must sit exactly one new screen width to the right, or part
            // of it would show after rotation.
            toolbar.setTranslationX(screenWidth);
        }
        // disable the text to speech button until the page is repainted
        mTextToSpeechButton.setEnabled(false);
        // detectParagraphs turns the button back on once OCR has run on the redrawn page.
        mTextToSpeechButton.setAlpha(0.3f);

        // addOnPreDrawListener() is used to wait for the content to be drawn and re paint it
        mCurrentPhotoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                mCurrentPhotoView.getViewTreeObserver().removeOnPreDrawListener(this);
                // reload false re-places the existing boxes and paths for the new image size
                // instead of reloading them from stored metadata. The repaint also re-runs OCR for
                // the new layout.
                processRepaint(false);
                return true;
            }
        });
    }

    @Override
    public Observable<List<TextBoxMetadata>> onSaveCustomEditTexts() {
        // The presenter reads saves from here. Items arrive only when updateDocument runs with
        // wasModified set and no page switch in progress.
        return mOnSavePublisherCustomEditText.asObservable();
    }

    @Override
    public Observable<ArrayList<CustomPath>> onSaveCustomPaths() {
        return mOnSavePublisherCustomPaths.asObservable();
    }

    private void initUiElements() {
        // Finds the pro sheet, the photo and content views and the dialogs. The text colour
        // subject is seeded with black, so any later subscriber gets a colour straight away.
        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.pro_slide_layout));
        landscape_layout = findViewById(R.id.pro_slide_layout_land);
        portrait_layout = findViewById(R.id.pro_slide_layout_portrait);
        cancel = findViewById(R.id.cancel_btn);
        mCurrentBackgroundColor = getResources().getColor(R.color.defaultDrawingBackgroundColor);
        mCurrentTextColorSubject = BehaviorSubject.create();
        mCurrentTextColorSubject.onNext(getResources().getColor(android.R.color.black));
        mCustomLoading = findViewById(R.id.custom_loading);
        mCurrentPhotoView = findViewById(R.id.drawing_screen_photo);
        mCurrentPhotoView.setCustomLoading(mCustomLoading);
        mContentView = findViewById(R.id.drawing_screen_main_content);
        mTextToSpeechButton = findViewById(R.id.text_to_speech_button);
        semiTransparentView = findViewById(R.id.semiTransparentView);
        progressDialogForImageLoading = createProgressDialogForImageLoading(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the image loading dialog leaves the screen.
                finish();
            }
        });
        progressDialogForAddingPages = createProgressDialogForAddingPages();
    }

    private void setupPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Blank text boxes are allowed only when the edition check passes and the preference is
        // on; otherwise an empty box is dropped when it loses focus.
        if ("free".equals("edu")) {
            allowBlankTextBoxes = sharedPrefs.getBoolean("pref_key_drawing_screen_blank_text_box", false);
        } else {
            allowBlankTextBoxes = false;
        }
    }

    private void setupPhotoViewAndLoading() {
        // The photo view and content view are linked both ways: the photo view reports zoom to the
        // content view, and box deletions back to this activity.
        mCurrentPhotoView.setTextBoxesDrawingScreen(mContentView);
        mCurrentPhotoView.setDrawingScreenActivity(this);
        mCurrentPhotoView.setDeleteTextBoxListener(this);
        mCurrentPhotoView.setOnZoomListener(mContentView);
        mCurrentPhotoView.setCustomLoading(mCustomLoading);
        mCustomLoading.bringToFront();

        mCurrentPhotoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // remove the listener so the pages are only loaded on the first layout change
                mCurrentPhotoView.removeOnLayoutChangeListener(this);
                // The first load runs after the first layout of the photo view, so the view
                // already has its size when pages start loading.
                mDrawingScreenPresenter.getDocumentPages(true, false);
            }
        });
    }

    private void setupContentView() {
        // Taps on the content view either commit the focused box or place a new one, depending on
        // the state renderTextOnImageContent sees.
        mContentView.setImageView(mCurrentPhotoView);
        mContentView.setDrawingActivity(this);
        mContentView.setOnTouchListener(new DrawingScreenContentView.OnTouchListener() {

            @Override
            public void onSingleTap(float x, float y) {
                Log.d(TAG, String.format("setOnTouchListener(x: %s, y: %s)", x, y));
                renderTextOnImageContent(x, y);
            }
        });
    }

    private void setupUndoRedo() {
        // One undo manager covers the overlays of the current page and is reset on every page
        // switch. The page undo manager only tracks deleted pages.
        mUndoManager = new UndoManager();
        undoElements = new ArrayList<>();
        multipageUndoManager = new MultipageUndoManager();
        multipageUndoPages = new ArrayList<>();
    }

    private void setupPresenter() {
        // register presenters
        mOnSavePublisherCustomEditText = PublishSubject.create();
        mOnSavePublisherCustomPaths = PublishSubject.create();

        mDrawingScreenPresenter.setDrawingScreenView(this);
        // The file metadata comes from the launching intent, and the same extra is reused for
        // Drive sync and the camera page flow.
        mDrawingScreenPresenter.setFileMetadata((String) getIntent().getSerializableExtra(FILE_METADATA_KEY));
        mDrawingScreenPresenter.onCreate();
    }

    private void setupSideMenu() {
        drawerLayout = findViewById(R.id.drawer_layout_sidemenu);
        btnCurrentPage = findViewById(R.id.btn_current_page);
        sideMenuRecyclerView = findViewById(R.id.recycler_view);
        undoPageBtn = findViewById(R.id.btn_undo_page);
        sideMenuRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Opening the drawer commits any box being edited and refreshes the page undo button. When
        // changes are pending and the edition check allows it, the share image is rebuilt in the
        // background so the thumbnails show the edits.
        btnCurrentPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mContentView.getFocusedChild() != null) {
                    renderTextOnImageContent(0f, 0f);
                }

                updateMultiPageUndoButtonState();

                if (changesMade && !"free".equals("free")) {
                    showProgressDialogForImageLoading();

                    generateShareImageAsync()
                            .thenAccept(path -> {
                                changesMade = false;
                                dismissProgressDialog();
                            })
                            .exceptionally(ex -> {
                                changesMade = false;

                                runOnUiThread(() -> {
                                    dismissProgressDialog();
                                    showToast("Error: " + ex.getMessage());
                                });

                                return null;
                            });
                }

                drawerLayout.openDrawer(GravityCompat.START);
                btnCurrentPage.setVisibility(View.GONE);
            }
        });

        ImageButton addPageBtn = findViewById(R.id.btn_add_page);
        addPageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCreateDocumentDialog();
            }
        });

        // Any touch on the drawer layout closes the drawer and shows the page button again.
        // Returning false lets the touch carry on to the views below.
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                drawerLayout.closeDrawers();
                btnCurrentPage.setVisibility(View.VISIBLE);
                return false;
            }
        });

        undoPageBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Page undo runs on finger lift, and returning false keeps the button's normal
                // press handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handleUndoPage();
                }
                return false;
            }
        });
    }

    /**
     * Opens the add-page menu anchored to the drawer's add button: gallery, camera or document.
     * The camera entry is left out when the device reports no cameras.
     */
    public void showCreateDocumentDialog() {
        boolean isCameraAvailable = Camera.getNumberOfCameras() > 0;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyleFileCreation);
        PopupMenu popupMenu = new PopupMenu(wrapper, findViewById(R.id.btn_add_page));
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.add_page_menu, popupMenu.getMenu());

        if (!isCameraAvailable) {
            popupMenu.getMenu().removeItem(R.id.menu_from_camera);
        }

        // Reads PopupMenu's private mPopup field and calls its setForceShowIcon(true) by
        // reflection so the item icons are drawn. Any failure leaves the menu without icons and is
        // only printed.
        try {
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            Object mPopup = mFieldPopup.get(popupMenu);
            Method mMethodSetForceIcons = Class.forName(mPopup.getClass().getName()).getDeclaredMethod("setForceShowIcon", boolean.class);
            mMethodSetForceIcons.setAccessible(true);
            mMethodSetForceIcons.invoke(mPopup, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_from_photos:
                    handleAddPictureFromGallery();
                    break;
                case R.id.menu_from_camera:
                    performAddPageWithCamera();
                    break;
                case R.id.menu_from_drive:
                    handleSelectDocument();
                    break;
                default:
                    showToast("Invalid selection");
                    break;
            }
            return true;
        });

        popupMenu.show();
    }

    /**
     * Page adding sits behind the edition check and the presenter's page limit. The picker result
     * comes back in onActivityResult under REQUEST_IMAGE_GALLERY.
     */
    private void handleAddPictureFromGallery() {
        if ("free".equals("edu")) {
            if (mDrawingScreenPresenter.canAddMoreDocuments()) {
                Intent galleryIntent = mNavigator.createPickImageIntent();
                if (galleryIntent.resolveActivity(getPackageManager()) != null) {
                    // The read and write grant flags are passed on to the picker intent.
                    galleryIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(galleryIntent, REQUEST_IMAGE_GALLERY);
                }
            } else {
                showErrorAlert(getString(R.string.page_limit));
            }
        } else {
            showUpgradeToEduAlert(false, false, true);
        }
    }

    /**
     * Opens the document picker. Before API 33 it first requests both storage permissions when
     * neither is granted; from 33 on it opens the picker directly. The result comes back under
     * REQUEST_PDF_EXPLORER.
     */
    private void handleSelectDocument() {
        if ("free".equals("edu")) {
            if (mDrawingScreenPresenter.canAddMoreDocuments()) {
                if (Build.VERSION.SDK_INT >= 33) {
                    selectPDFFile();
                } else {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
                    } else {
                        selectPDFFile();
                    }
                }
            } else {
                showErrorAlert(getString(R.string.page_limit));
            }
        } else {
            showUpgradeToEduAlert(false, false, true);
        }
    }

    /**
     * Shows an error when no app can handle the pick-document intent, instead of starting an
     * activity that cannot resolve.
     */
    private void selectPDFFile() {
        Intent pdfIntent = mNavigator.createPickDocumentIntent();
        if (pdfIntent.resolveActivity(getPackageManager()) != null) {
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(pdfIntent, REQUEST_PDF_EXPLORER);
        } else {
            showErrorAlert(getString(R.string.something_went_wrong) + ". Can't resolve FileManagerActivity");
        }
    }

    private void showErrorAlert(String body) {
        // A single OK button that only dismisses the dialog; the empty lambda is the positive
        // action.
        DialogUtils.showCustomAlertDialog(this, getString(R.string.popup_error_title), body, true, "Ok", (dialog, which) -> {
        }, null, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: the image is turned upright, copied into the cache, and added as a new
        // page.
        if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK && data.getData() != null) {
            Uri uri = data.getData();

            if (uri != null) {
                // correctImageOrientation writes corrected_image.jpg and saveImageToCache copies
                // it to image.jpeg. Both cache names are fixed, so each gallery import overwrites
                // the files of the previous one.
                Uri correctedUri = correctImageOrientation(uri);
                Uri cachedUri = saveImageToCache(correctedUri, "image.jpeg");
                List<URI> uris = new ArrayList<>();
                uris.add(URI.create(cachedUri.toString()));
                // Once a page is added, deleted pages can no longer be restored, so the page undo
                // stack is cleared and those files removed.
                resetMultiPageUndoManager(true);
                mDrawingScreenPresenter.addPages(uris);
                wasModified = true;
                updateLastBackupDate();

                Bundle params = new Bundle();
                params.putString("source", "from_gallery");
                mFirebaseAnalytics.logEvent("app_img_added", params);
            } else {
                showErrorAlert("Error processing Image from gallery");
            }

        } else if (requestCode == REQUEST_PDF_EXPLORER && resultCode == Activity.RESULT_OK && data.getData() != null) {
            showProgressDialogForAddingPages();

            new Thread(() -> {
                try {
                    ParcelFileDescriptor fileDescriptor = getFileDescriptor(data.getData());
                    PdfRenderer pdfRenderer = getPdfRenderer(fileDescriptor);
                    if (pdfRenderer == null) {
                        runOnUiThread(() -> {
                            dismissProgressDialog();
                            showErrorAlert("pdfRenderer is null");
                        });
                        return;
                    }
                    // At most 15 pages in total, counting existing ones. For example, 10 pages
                    // plus a 6-page PDF gives 16, so the import is refused before anything is
                    // rendered.
                    if (sideMenuPages.size() + pdfRenderer.getPageCount() > 15) {
                        runOnUiThread(() -> {
                            dismissProgressDialog();
                            showErrorAlert(getString(R.string.page_limit));
                        });
                        return;
                    }

                    List<URI> uris = new ArrayList<>();
                    for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
                        PdfRenderer.Page page = pdfRenderer.openPage(i);
                        Bitmap image = pdfPageAsImage(page);
                        // Page files are named page1.jpeg, page2.jpeg and so on in the cache
                        // directory, so a later import overwrites the files of an earlier one.
                        String fileName = "page" + (i + 1) + ".jpeg";
                        saveBitmapInCache(image, fileName);
                        uris.add(URI.create(this.getCacheDir().getPath() + "/" + fileName));
                    }

                    runOnUiThread(() -> {
                        resetMultiPageUndoManager(true);
                        mDrawingScreenPresenter.addPages(uris);
                        wasModified = true;
                        updateLastBackupDate();
                    });
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        dismissProgressDialog();
                        showErrorAlert("Error processing PDF");
                    });
                }
            }).start();
        } else if (requestCode == EditImageActivity.EDIT_IMAGE_ACTIVITY_REQUEST_CODE) {
            mDrawingScreenPresenter.getDocumentPages(false, true);

            ArrayList<String> createdImages = data.getStringArrayListExtra("createdImages");
            if (createdImages != null && !createdImages.isEmpty()) {
                mDrawingScreenPresenter.addCreatedImages(createdImages);
                resetMultiPageUndoManager(true);
                wasModified = true;
                updateLastBackupDate();
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            mFirebaseAnalytics.logEvent("onActivityResult_without_valid_code", bundle);
        }
    }

    /**
     * Starts the edit image screen in add-pages mode for the current document. The file metadata
     * extra is passed through so that screen can attach the new pages.
     */
    private void performAddPageWithCamera() {
        if ("free".equals("edu")) {
            if (mDrawingScreenPresenter.canAddMoreDocuments()) {
                Intent intent = new Intent(this, EditImageActivity.class);
                intent.putExtra("fromEdit", false);
                intent.putExtra("addingNewPages", true);
                intent.putExtra("newDocument", false);
                intent.putExtra("add_initial_crop_padding", false);
                intent.putExtra("parentPath", "");
                intent.putExtra("fileMetadata", (String) getIntent().getSerializableExtra(FILE_METADATA_KEY));
                startActivityForResult(intent, 2399);
            } else {
                showErrorAlert(getString(R.string.page_limit));
            }
        } else {
            showUpgradeToEduAlert(false, false, true);
        }
    }

    /**
     * Returns null when the URI cannot be opened; the error is recorded to Crashlytics and nothing
     * is thrown.
     */
    private ParcelFileDescriptor getFileDescriptor(Uri uri) {
        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = getContentResolver().openFileDescriptor(uri, "r", null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return fileDescriptor;
    }

    /**
     * Returns null when the descriptor cannot be parsed as a PDF; the caller treats null as an
     * error and shows an alert.
     */
    private PdfRenderer getPdfRenderer(ParcelFileDescriptor fileDescriptor) {
        PdfRenderer pdfRenderer = null;
        try {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        } catch (IOException exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        return pdfRenderer;
    }

    /**
     * Decodes the whole image, reads its EXIF orientation from a second stream, and rotates by 90,
     * 180 or 270 degrees. Any other orientation value, mirrored ones included, keeps the identity
     * matrix but is still re-encoded as JPEG. An IOException returns the original URI unchanged.
     */
    private Uri correctImageOrientation(Uri imageUri) {
        try {
            InputStream imageStream = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();

            ExifInterface exif = new ExifInterface(getContentResolver().openInputStream(imageUri));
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

            // The filter flag smooths the rotated pixels. With the identity matrix the result is a
            // plain copy of the decoded bitmap.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return saveBitmapToUri(rotatedBitmap);

        } catch (IOException e) {
            e.printStackTrace();
            return imageUri;
        }
    }

    /**
     * Renders at twice the page's point size. For example, a 612 by 792 page becomes a 1224 by
     * 1584 bitmap, which keeps text sharper when the page is shown zoomed.
     */
    private Bitmap pdfPageAsImage(PdfRenderer.Page page) {
        Bitmap bitmap = Bitmap.createBitmap(2 * page.getWidth(), 2 * page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first so areas the page leaves transparent come out white in the saved
        // image.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so each page is closed before the loop
        // opens the next.
        page.close();
        return bitmap;
    }

    /**
     * Writes the bitmap into the app cache under the given name, replacing any file with that
     * name.
     */
    private void saveBitmapInCache(Bitmap bitmap, String imageName) {
        String filePath = this.getCacheDir().getPath();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath, imageName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            showErrorAlert("Something went wrong: can't save bitmap file.");
        }
    }

    /**
     * Streams the URI's content into a cache file in 1 KB chunks. The file URI is returned even
     * when the copy fails, so a failed copy leaves whatever the file held before.
     */
    private Uri saveImageToCache(Uri uri, String imageName) {
        File file = new File(getCacheDir(), imageName);

        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.fromFile(file);
    }

    /**
     * Saves as JPEG at quality 100 under one fixed cache name, so each call replaces the last
     * corrected image. Returns null when writing fails.
     */
    private Uri saveBitmapToUri(Bitmap bitmap) {
        File file = new File(this.getCacheDir(), "corrected_image.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the presenter for thumbnails of sideMenuPages and, when they arrive, refreshes the
     * adapter, the selected page, the page numbers, the page button and the page undo button. It
     * dismisses any progress dialog, and with reload set it also repaints the current page from
     * stored data.
     */
    @Override
    public void refreshSideMenu(boolean reload, boolean scroll) {
        mDrawingScreenPresenter.getPagesImagesForSideMenu(this, sideMenuPages, new DrawingScreenPresenter.SideMenuCallback() {

            @Override
            public void onPagesFetched(List<Bitmap> pagesImages) {
                if (sideMenuPageAdapter != null) {
                    sideMenuPageAdapter.updatePages(sideMenuPages, pagesImages);
                    // The selected page is found by ID from currentPageIndex, so that index must
                    // be valid for the list just fetched.
                    sideMenuPageAdapter.updateSelectedPageId(sideMenuPages.get(currentPageIndex).getId());
                    sideMenuPageAdapter.updatePageNumbers();
                    if (scroll) {
                        // scroll is used after pages are added, so the new pages at the end come
                        // into view.
                        sideMenuRecyclerView.scrollToPosition(sideMenuPageAdapter.getItemCount() - 1);
                    }
                } else {
                    showToast("Side Menu Adapter not found");
                }

                updateCurrentPageButtonText();
                updateMultiPageUndoButtonState();
                dismissProgressDialog();

                if (reload) {
                    processRepaint(true);
                }
            }
        });
    }

    @Override
    public void setPages(List<DrawingScreenMetadata> pages) {
        this.sideMenuPages = pages;
    }

    /**
     * Replaces the page list, then loads its thumbnails into a new adapter or, when
     * isUpdatingSideMenu is set, into the existing one. With reload set, the current page is
     * repainted from stored data.
     */
    @Override
    public void setDrawingScreenPages(List<DrawingScreenMetadata> pages, boolean reload, boolean isUpdatingSideMenu) {
        this.sideMenuPages = pages;
        loadSideMenuPages(isUpdatingSideMenu);
        if (reload) {
            processRepaint(true);
        }
    }

    /**
     * The first thumbnail load creates the adapter. Later loads only refresh it, which keeps its
     * drag helper and listener in place.
     */
    private void loadSideMenuPages(boolean isUpdatingSideMenu) {
        mDrawingScreenPresenter.getPagesImagesForSideMenu(this, sideMenuPages, new DrawingScreenPresenter.SideMenuCallback() {

            @Override
            public void onPagesFetched(List<Bitmap> pagesImages) {
                if (isUpdatingSideMenu) {
                    if (sideMenuPageAdapter != null) {
                        sideMenuPageAdapter.updatePages(sideMenuPages, pagesImages);
                    }
                } else {
                    createPageAdapter(pagesImages);
                }
                updateCurrentPageButtonText();
            }
        });
    }

    /**
     * Builds the drawer adapter with drag-to-reorder through an ItemTouchHelper. A tap goes to
     * handlePageTap; a reorder marks the thumbnail and page order for the Drive sync and follows
     * the selected page to its new position.
     */
    private void createPageAdapter(List<Bitmap> sideMenuPagesImages) {
        sideMenuPageAdapter = new SideMenuPageAdapter(sideMenuPages, sideMenuPagesImages, mDrawingScreenPresenter.getFileMetadataService());
        sideMenuRecyclerView.setAdapter(sideMenuPageAdapter);
        sideMenuPageAdapter.updatePages(sideMenuPages, sideMenuPagesImages);
        SideMenuItemMoveCallback callback = new SideMenuItemMoveCallback(sideMenuPageAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(sideMenuRecyclerView);
        sideMenuPageAdapter.setListener(new SideMenuPageAdapterListener() {

            @Override
            public void onPageClick(int position) {
                handlePageTap(position);
            }

            @Override
            public void onPagesReordered(int selectedPagePosition) {
                updateFileManagerThumbnail = true;
                pagesReordered = true;
                // After a drag the selected page's position changes, so currentPageIndex moves
                // with it and the page button text stays correct.
                currentPageIndex = selectedPagePosition;
                updateCurrentPageButtonText();
            }
        });
    }

    /**
     * Tapping another page switches to it; tapping the current page opens its options menu.
     */
    private void handlePageTap(int position) {
        if (position != currentPageIndex) {
            // The current page's edits are saved before it is cleared.
            updateDocument();
            // changingPage stops repaintAsync from saving again after resetPageValues has cleared
            // the overlays, which would otherwise store an empty page. loadMetadata clears the
            // flag once the new page is in.
            changingPage = true;
            currentPageIndex = position;
            resetPageValues();
            processRepaint(true);
            sideMenuPageAdapter.notifyDataSetChanged();

            drawerLayout.closeDrawers();
            btnCurrentPage.setVisibility(View.VISIBLE);
        } else {
            // The tapped row is the one at that adapter position, whose view is the anchor for the
            // options menu.
            RecyclerView.ViewHolder viewHolder = sideMenuRecyclerView.findViewHolderForAdapterPosition(position);
            showPageOptionsMenu(viewHolder.itemView);
        }
    }

    /**
     * Options for the current page: duplicate with or without text, or delete. The delete entry is
     * styled red, and a camera entry is removed when the device reports no cameras.
     */
    private void showPageOptionsMenu(View itemView) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, itemView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.page_options_menu, popupMenu.getMenu());
        FileManagerActivity.setRedMenuItem(popupMenu.getMenu().findItem(R.id.delete_page));

        if (Camera.getNumberOfCameras() <= 0) {
            popupMenu.getMenu().removeItem(R.id.camera);
        }

        // Same reflection as the add-page menu, so this popup also shows its item icons; failures
        // are only printed.
        try {
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            Object mPopup = mFieldPopup.get(popupMenu);
            Method mMethodSetForceIcons = Class.forName(mPopup.getClass().getName()).getDeclaredMethod("setForceShowIcon", boolean.class);
            mMethodSetForceIcons.setAccessible(true);
            mMethodSetForceIcons.invoke(mPopup, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.duplicate_with_text: {
                        duplicatePage(true);
                        return true;
                    }
                    case R.id.duplicate_without_text: {
                        duplicatePage(false);
                        return true;
                    }
                    case R.id.delete_page: {
                        deletePage();
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }

    /**
     * Duplicates the current page through the presenter, behind the edition check and the page
     * limit. The last argument is the page count plus one, for example 4 in a three-page document.
     */
    private void duplicatePage(boolean shouldIncludeTextBoxes) {
        if ("free".equals("edu")) {
            if (mDrawingScreenPresenter.canAddMoreDocuments()) {
                mDrawingScreenPresenter.duplicatePage(sideMenuPages.get(currentPageIndex), shouldIncludeTextBoxes, sideMenuPages.size() + 1);
                wasModified = true;
                updateLastBackupDate();
            } else {
                showErrorAlert(getString(R.string.too_many_pages));
            }
        } else {
            showUpgradeToEduAlert(false, false, true);
        }
    }

    /**
     * Deletes the current page but keeps a copy of its metadata on the page undo stack so
     * handleUndoPage can restore it. A document with a single page cannot lose it.
     */
    private void deletePage() {
        if ("free".equals("edu")) {
            if (sideMenuPages.size() > 1) {
                DrawingScreenMetadata pageToDelete = sideMenuPages.get(currentPageIndex);
                // A new metadata object is built from every field, so the undo entry does not
                // depend on the page object removed from sideMenuPages.
                DrawingScreenMetadata pageMetadata = new DrawingScreenMetadata(pageToDelete.getId(), pageToDelete.getTextBoxesMetadataInJson(), pageToDelete.getPathsMetadataInJson(), pageToDelete.getImageName(), pageToDelete.getFileMetadataId(), pageToDelete.getPageNumber(), pageToDelete.getShareImageUpToDate());

                multipageUndoManager.registerUndoAction(pageMetadata);
                mDrawingScreenPresenter.deletePage(pageToDelete.getId());
                sideMenuPages.remove(pageToDelete);
                wasModified = true;
                updateLastBackupDate();
                // Keeps the index inside the shorter list. Deleting the last of three pages at
                // index 2 leaves two pages, so the index becomes 1.
                if (currentPageIndex >= sideMenuPages.size()) {
                    currentPageIndex = sideMenuPages.size() - 1;
                }

                resetPageValues();
                refreshSideMenu(false, false);
                // The next page is loaded from stored data, because resetPageValues has just
                // cleared the overlays.
                processRepaint(true);
            } else {
                showErrorAlert("The document should have at least 1 page");
            }
        } else {
            showUpgradeToEduAlert(false, false, true);
        }
    }

    /**
     * Pops the most recently deleted page and asks the presenter to restore it with page number
     * count plus one, so it comes back at the end of the list. An empty stack does nothing.
     */
    private void handleUndoPage() {
        DrawingScreenMetadata undoPage = multipageUndoManager.undo();
        if (undoPage != null) {
            mDrawingScreenPresenter.recoverPage(undoPage, sideMenuPages.size() + 1);
            updateLastBackupDate();
        }
    }

    private void updateMultiPageUndoButtonState() {
        if (multipageUndoManager.canUndo()) {
            undoPageBtn.setEnabled(true);
            undoPageBtn.setAlpha(1f);
        } else {
            undoPageBtn.setEnabled(false);
            undoPageBtn.setAlpha(0.5f);
        }
    }

    /**
     * Asks the presenter to remove each deleted page's image, passing shouldDeleteFile on, then
     * empties the stack. When the manager returns null, nothing is touched.
     */
    private void resetMultiPageUndoManager(boolean shouldDeleteFile) {
        List<DrawingScreenMetadata> deletedPages = multipageUndoManager.getAllDeletedPages();

        if (deletedPages != null) {
            for (DrawingScreenMetadata page : deletedPages) {
                mDrawingScreenPresenter.deletePageImageFromInternalStorage(page, shouldDeleteFile);
            }

            multipageUndoManager.resetUndoManager();
        }
    }

    /**
     * Clears undo history, overlay elements and drawn paths for a page switch or delete.
     * changesMade is cleared because the new page's share image has not been touched.
     */
    private void resetPageValues() {
        mUndoManager.resetUndoManager();
        undoElements.clear();
        changesMade = false;
        mCurrentPhotoView.resetPaths();
    }

    /**
     * Moves currentPageIndex to the page and waits for the presenter to make it the current URI.
     * The returned future finishes after the page button is updated. An out-of-range index is
     * logged and completes normally, so a chain built on it still runs.
     */
    private CompletableFuture<Void> loadPageAsync(int newPosition) {
        CompletableFuture<Void> result = new CompletableFuture<>();

        if (newPosition >= 0 && newPosition < sideMenuPages.size()) {
            currentPageIndex = newPosition;
            DrawingScreenMetadata page = sideMenuPages.get(newPosition);
            mDrawingScreenPresenter.getUriOfCurrentPageAsync(page.getId())
                    .thenRun(() -> {
                        updateCurrentPageButtonText();
                        result.complete(null);
                    })
                    .exceptionally(ex -> {
                        Log.e(TAG, "Error loading page: " + newPosition, ex);
                        result.completeExceptionally(ex);
                        return null;
                    });
        } else {
            Log.e(TAG, "Error not a valid page index when loading page async: " + newPosition);
            result.complete(null);
        }

        return result;
    }

    private String getCurrentPageButtonText() {
        int sideMenuLength = sideMenuPages.size();
        // Shows the one-based position against the page count, for example index 0 of 3 pages
        // gives "1 of 3".
        return (currentPageIndex + 1) + " of " + sideMenuLength;
    }

    private void updateCurrentPageButtonText() {
        String buttonText = getCurrentPageButtonText();
        TextView currentPageTextView = btnCurrentPage.findViewById(R.id.tv_current_page);
        currentPageTextView.setText(buttonText);
    }

    /**
     * Loads the presenter's current URI into the photo view through Picasso, fitted and centred
     * and with no memory cache, so an image file rewritten under the same URI is read again. The
     * future completes after setupView has run, 100 ms after the image is set.
     */
    public CompletableFuture<Void> loadPictureAsync() {
        CompletableFuture<Void> future = new CompletableFuture<>();

        runOnUiThread(() -> {
            showProgressDialogForImageLoading();

            getPicasso().load(mDrawingScreenPresenter.getCurrentUri()).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(mCurrentPhotoView, new Callback() {

                @Override
                public void onSuccess() {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            setupView();
                            future.complete(null);
                        } catch (Exception e) {
                            future.completeExceptionally(e);
                        }
                    }, 100);
                }

                @Override
                public void onError(Exception ex) {
                    // A failed load dismisses the dialog here, because setupView, which normally
                    // dismisses it, never runs.
                    dismissProgressDialog();
                    future.completeExceptionally(ex);
                }
            });
        });

        return future;
    }

    /**
     * Runs once a page image is shown: overlays first, then OCR for text-to-speech, then the
     * dialog is dismissed. The share requested by the file manager is attempted only once per
     * screen.
     */
    @Override
    public void setupView() {
        loadMetadata();
        setupTextToSpeech();
        dismissProgressDialog();
        if (!checkShareFromFileManager) {
            checkShareFromFileManager();
            checkShareFromFileManager = true;
        }
    }

    /**
     * Measures how the fitted image sits in the photo view, then runs OCR on the drawable's
     * bitmap. Only a non-empty result creates a speech engine.
     */
    private void setupTextToSpeech() {
        Drawable drawable = mCurrentPhotoView.getDrawable();

        if (drawable == null) {
            Bundle params = new Bundle();
            params.putString("error", "Drawable is null in setupTextToSpeech");
            mFirebaseAnalytics.logEvent("drawable_null_error", params);
            showToast("The image could not be loaded to set Text-to-Speech.");
            return;
        }

        int originalWidth = drawable.getIntrinsicWidth();
        int originalHeight = drawable.getIntrinsicHeight();
        int imageWidth = mCurrentPhotoView.getWidth();
        int imageHeight = mCurrentPhotoView.getHeight();
        // The fit scale is the smaller ratio. For example, a 2000 by 1000 image in a 1080 by 1920
        // view gives min(0.54, 1.92) = 0.54, so the image shows at 1080 by 540, with a top margin
        // of (1920 - 540) / 2 = 690 and a left margin of 0.
        float scale = Math.min((float) imageWidth / originalWidth, (float) imageHeight / originalHeight);
        int newImageHeight = (int) (originalHeight * scale);
        int newImageWidth = (int) (originalWidth * scale);

        imageTopMargin = (imageHeight - newImageHeight) / 2;
        imageLeftMargin = (imageWidth - newImageWidth) / 2;

        // Picasso sets a BitmapDrawable here, so the bitmap OCR reads is the same one shown in the
        // view.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null) {
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            recognizer.process(image).addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override
                        public void onSuccess(Text ocrResult) {
                            // sourceBitmap is set only when text was found, and drawOverlay crops
                            // the block images from it.
                            if (!ocrResult.getText().isEmpty()) {
                                sourceBitmap = bitmap;
                                createTextToSpeechInstance(ocrResult);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            mFirebaseAnalytics.logEvent("error_t2s_result: " + e.getMessage(), bundle);
                        }
                    });
        }
    }

    /**
     * Switches text-to-speech off only when an engine exists. It hides and clears every block
     * rectangle, empties the queue, stops speech, unlocks the controls and puts the elevation
     * order back.
     */
    private void turnOffTextToSpeech() {
        if (textToSpeech != null) {
            mTextToSpeechButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorGray));

            textToSpeechIsActive = false;
            isLocked = false;
            for (Map.Entry<Text.TextBlock, CustomRectView> entry : textToSpeechMap.entrySet()) {
                entry.getValue().setOverlay(transparentColor, transparentColor, 0);
                entry.getValue().setVisibility(View.GONE);
            }
            semiTransparentView.setVisibility(View.INVISIBLE);
            ttsQueue.clear();
            textToSpeech.stop();
            enableComponents();
            // reset elevation
            mCurrentPhotoView.setElevation(0f);
            semiTransparentView.setElevation(0f);
        }
    }

    /**
     * Builds the speech engine for a page's OCR result. Once the engine initialises, it builds the
     * block rectangles and wires the speech button and the completion listener. The result is kept
     * in the init callback.
     */
    private void createTextToSpeechInstance(Text result) {
        // The previous page's engine is released first.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Speech is set to US English whatever the device locale is.
                    textToSpeech.setLanguage(Locale.US);
                    textToSpeechMap.clear();
                    detectParagraphs(result);

                    mTextToSpeechButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Behind the edition check. A refused tap shows the upgrade alert with
                            // the text-to-speech wording.
                            if (!"free".equals("edu")) {
                                showUpgradeToEduAlert(false, true, false);
                            } else {
                                if (!textToSpeechIsActive) {
                                    isLocked = true;
                                    mTextToSpeechButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorBlue));

                                    // true also disables share and lock, so the only way out of
                                    // speech mode is this button.
                                    disableComponents(true);
                                    textToSpeechIsActive = true;

                                    for (Map.Entry<Text.TextBlock, CustomRectView> entry : textToSpeechMap.entrySet()) {
                                        entry.getValue().setVisibility(View.VISIBLE);
                                    }

                                    semiTransparentView.setVisibility(View.VISIBLE);

                                    // set elevation to apply z-Order
                                    mCurrentPhotoView.setElevation(-3f);
                                    semiTransparentView.setElevation(-2f);
                                } else {
                                    turnOffTextToSpeech();
                                }
                            }
                        }
                    });

                    // prepare a listener to handle utterance completions
                    textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String utteranceId) {
                            // When the spoken block was tapped out of the queue, toggleSelection
                            // has already removed it and cleared its overlay. Only the next head
                            // is spoken.
                            if (currentBlockRemoved) {
                                currentBlockRemoved = false;
                                speakNextQueuedBlock();
                                return;
                            }
                            if (!ttsQueue.isEmpty()) {
                                // Normal completion pops the finished head and clears its
                                // highlight. speakNextQueuedBlock then reads the new head or
                                // clears currentBlock when the queue is empty.
                                Text.TextBlock block = ttsQueue.remove(0);
                                textToSpeechMap.get(block).setOverlay(transparentColor, transparentColor, 0);
                                speakNextQueuedBlock();
                            }
                        }
                    });
                } else {
                    mFirebaseAnalytics.logEvent("error_t2s_status", bundle);
                }
            }
        });
    }

    /**
     * Creates one hidden rectangle per OCR block that has a bounding box and skips blocks without
     * one. The speech button is enabled once all are placed.
     */
    private void detectParagraphs(Text result) {
        for (Text.TextBlock block : result.getTextBlocks()) {
            Rect boundingBox = block.getBoundingBox();
            if (boundingBox != null) drawOverlay(boundingBox, block);
        }

        // re-enable icon of text to speech
        mTextToSpeechButton.setEnabled(true);
        mTextToSpeechButton.setAlpha(1f);
    }

    /**
     * Places a tappable rectangle over one OCR block, grown by BOX_OFFSET pixels on every side.
     * For example, a block at (100, 200) to (300, 250) becomes (90, 190) to (310, 260), a 220 by
     * 70 view offset by the image margins. It stays hidden until speech mode is switched on.
     */
    private void drawOverlay(Rect boundingBox, Text.TextBlock finalBlock) {
        int BOX_OFFSET = 10;
        int left = boundingBox.left - BOX_OFFSET;
        int top = boundingBox.top - BOX_OFFSET;
        int right = boundingBox.right + BOX_OFFSET;
        int bottom = boundingBox.bottom + BOX_OFFSET;

        Rect croppedRect = new Rect(left, top, right, bottom);
        // The rectangle shows a crop of the page bitmap, rounded with the same 10 px radius used
        // as the margin.
        Bitmap croppedBitmap = getCroppedBitmap(sourceBitmap, croppedRect, BOX_OFFSET);
        final CustomRectView customRectView = new CustomRectView(this, croppedBitmap);
        customRectView.setOverlay(transparentColor, transparentColor, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(right - left, bottom - top);
        params.leftMargin = left + imageLeftMargin;
        params.topMargin = top + imageTopMargin;
        customRectView.setLayoutParams(params);
        // Elevation -1 keeps the rectangles under the toolbar but above the dimming view and the
        // photo while speech mode is on.
        customRectView.setElevation(-1f);

        customRectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(finalBlock, customRectView);
            }
        });

        mContentView.addView(customRectView);
        customRectView.setVisibility(View.GONE);
        textToSpeechMap.put(finalBlock, customRectView);
    }

    /**
     * Copies the bounding box region of the source into a new bitmap of the same size and config,
     * clipped to a rounded rectangle with the given corner radius.
     */
    private Bitmap getCroppedBitmap(Bitmap source, Rect boundingBox, float cornerRadius) {
        int width = boundingBox.width();
        int height = boundingBox.height();

        Bitmap resultBitmap = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(resultBitmap);

        Rect sourceRect = new Rect(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom);
        Rect destRect = new Rect(0, 0, width, height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Path clipPath = new Path();
        RectF rect = new RectF(destRect);
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        canvas.drawBitmap(source, sourceRect, destRect, paint);

        return resultBitmap;
    }

    /**
     * A tap removes a queued block or adds an unqueued one. Adding to an empty queue starts speech
     * at once; otherwise the block waits for the blocks ahead of it.
     */
    private void toggleSelection(Text.TextBlock block, CustomRectView rectView) {
        if (ttsQueue.contains(block)) {
            ttsQueue.remove(block);
            rectView.setOverlay(transparentColor, transparentColor, 0);

            // check if the currently speaking block is being removed from the queue
            if (block == currentBlock) {
                currentBlockRemoved = true;
                // Stopping the engine makes the completion listener run with currentBlockRemoved
                // set, so it moves to the next head without popping it.
                textToSpeech.stop();
            }
        } else {
            ttsQueue.add(block);
            rectView.setOverlay(queueBlue, transparentColor, 0);

            // start speaking from the queue if it was empty before adding this item
            if (ttsQueue.size() == 1) {
                speakNextQueuedBlock();
            }
        }
    }

    /**
     * The block being spoken, or null when the queue has run out. toggleSelection compares against
     * it to tell when the spoken block is being removed.
     */
    private Text.TextBlock currentBlock;

    /**
     * Speaks the head of the queue and highlights it. The head stays queued until its completion
     * callback removes it. QUEUE_ADD and the fixed utterance ID mean every block reports through
     * the same completion listener.
     */
    private void speakNextQueuedBlock() {
        if (!ttsQueue.isEmpty()) {
            Text.TextBlock block = ttsQueue.get(0);
            textToSpeechMap.get(block).setOverlay(selectedBlue, borderSelectedBlue, 3);
            String text = block.getText();
            currentBlock = block;
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "QueueId");
        } else {
            currentBlock = null;
        }
    }

    /**
     * Sharing depends on the build's monetization type. On Android 13 and above it goes straight
     * to building the share images; below that it first needs write storage permission through
     * Dexter. Other builds dismiss the dialog and open the pro sheet.
     */
    void processShareScreenshot() {
        if (BuildConfig.MONETIZATION_TYPE == MonetizationType.PRO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getDocumentShareImages();
            } else {
                if (!Dexter.isRequestOngoing()) {
                    Dexter.checkPermission(new PermissionListener() {

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            getDocumentShareImages();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            dismissProgressDialog();
                            DialogUtils.showCustomAlertDialog(DrawingScreenActivity.this, "Permissions", "You need to accept these permissions to be able to share your worksheets.", true, "Ok", (dialog, which) -> {
                            }, null, null, null, null);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            dismissProgressDialog();
                            // When a rationale is due, the user decides in the dialog: Accept lets
                            // Dexter continue the request, Deny cancels it.
                            DialogUtils.showCustomAlertDialog(DrawingScreenActivity.this, "Permissions", "Access to photos, media and files is needed to share your worksheets.", false, "Accept", (dialog, which) -> {
                                token.continuePermissionRequest();
                                dialog.dismiss();
                            }, "Deny", (dialog, which) -> {
                                token.cancelPermissionRequest();
                                dialog.dismiss();
                            }, null, null);
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        } else {
            dismissProgressDialog();
            showBuyProVersion();
        }
    }

    /**
     * Decodes the page file at full size, unlike the fitted bitmap Picasso shows. Returns null for
     * a null URI, a stream that cannot be opened, or a read error.
     */
    private Bitmap getHighQualityImageBitmap(Uri imageUri) {
        if (imageUri != null) {
            try {
                ContentResolver contentResolver = getContentResolver();
                InputStream inputStream = contentResolver.openInputStream(imageUri);
                if (inputStream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    return bitmap;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The output takes the overlay bitmap's size, and the photo is scaled to it and drawn
     * underneath. For example, a 1000 by 1400 overlay and a 3000 by 4200 photo give a 1000 by 1400
     * image with the photo scaled down.
     */
    private Bitmap combineBitmaps(Bitmap imageBitmap, Bitmap pathsBitmap) {
        Bitmap combinedBitmap = Bitmap.createBitmap(pathsBitmap.getWidth(), pathsBitmap.getHeight(), pathsBitmap.getConfig());
        Canvas combinedCanvas = new Canvas(combinedBitmap);

        Bitmap resizedImageBitmap = Bitmap.createScaledBitmap(imageBitmap, pathsBitmap.getWidth(), pathsBitmap.getHeight(), true);

        combinedCanvas.drawBitmap(resizedImageBitmap, 0, 0, null);
        combinedCanvas.drawBitmap(pathsBitmap, 0, 0, null);

        return combinedBitmap;
    }

    /**
     * Runs the share flow when the file manager opened this screen with SHARE_SCREEN_KEY set.
     * setupView makes sure it happens only once.
     */
    private void checkShareFromFileManager() {
        Intent intent = getIntent();
        boolean share = intent.getBooleanExtra(SHARE_SCREEN_KEY, false);
        if (share) {
            processShareScreenshot();
        }
    }

    /**
     * Turns a page's stored box JSON into metadata objects. JSON without a "left" key is first
     * converted by the presenter's jsonParser so Gson can map it onto TextBoxMetadata.
     */
    private List<TextBoxMetadata> parseTextBoxes(DrawingScreenMetadata page) {
        Type listType = new TypeToken<ArrayList<TextBoxMetadata>>() {
        }.getType();
        String pageTextBoxesJson = page.getTextBoxesMetadataInJson();
        if (!pageTextBoxesJson.contains("\"left\":")) {
            pageTextBoxesJson = mDrawingScreenPresenter.jsonParser(pageTextBoxesJson);
        }
        return new Gson().fromJson(pageTextBoxesJson, listType);
    }

    private ArrayList<CustomPath> parsePaths(DrawingScreenMetadata page) {
        Type listType = new TypeToken<ArrayList<CustomPath>>() {
        }.getType();
        return new Gson().fromJson(page.getPathsMetadataInJson(), listType);
    }

    /**
     * Builds one share bitmap per page, in order. Each page's future is chained after the previous
     * one, so repaints never overlap. Afterwards the result is shared, and the screen goes back to
     * the page it showed before when the loop moved away from it.
     */
    public void getDocumentShareImages() {
        // Bitmaps are added from future callbacks that may run on other threads, so a
        // copy-on-write list is used.
        CopyOnWriteArrayList<Bitmap> createdImages = new CopyOnWriteArrayList<>();

        showProgressDialogForImageLoading();

        CompletableFuture<Void> task = CompletableFuture.completedFuture(null);

        originalIndexBeforeSharing = currentPageIndex;

        for (DrawingScreenMetadata page : sideMenuPages) {
            task = task.thenCompose(v -> processPage(page, createdImages));
        }

        task.thenRun(() -> {
            runOnUiThread(() -> {
                if (!createdImages.isEmpty()) {
                    share(new ArrayList<>(createdImages));
                } else {
                    showErrorAlert("Something went wrong when trying to share your document");
                }
            });

            if (originalIndexBeforeSharing != currentPageIndex) {
                currentPageIndex = originalIndexBeforeSharing;
                originalIndexBeforeSharing = 0;
                processRepaint(true);
            }

        }).exceptionally(ex -> {
            Log.e(TAG, "Error processing document share images", ex);

            runOnUiThread(() -> {
                updateMultiPageUndoButtonState();
                dismissProgressDialog();
                showToast("Error processing document share images");
            });

            return null;
        });
    }

    /**
     * Picks the cheapest way to get a page's share bitmap. A page with no boxes and no paths uses
     * its plain image. A page whose share image is up to date uses the stored "_share" file. Only
     * the remaining pages are reloaded and rendered.
     */
    private CompletableFuture<Void> processPage(DrawingScreenMetadata page, CopyOnWriteArrayList<Bitmap> createdImages) {
        List<TextBoxMetadata> pageTextBoxes = parseTextBoxes(page);
        ArrayList<CustomPath> pagePaths = parsePaths(page);

        if (pageTextBoxes.isEmpty() && pagePaths.isEmpty()) {
            Bitmap originalBitmap = mDrawingScreenPresenter.getBitmapToShare(page.getImageName());
            createdImages.add(originalBitmap);
            return CompletableFuture.completedFuture(null);
        } else if (page.getShareImageUpToDate()) {
            Bitmap originalBitmap = mDrawingScreenPresenter.getBitmapToShare(page.getImageName() + "_share");
            createdImages.add(originalBitmap);
            return CompletableFuture.completedFuture(null);
        } else {
            return processPageForShareImage(page, createdImages);
        }
    }

    /**
     * Makes the page current, saves and strips the page on screen, loads the target page from
     * stored data, waits for its picture, then renders and stores its share image. A failure is
     * logged and shown but returns normally, so the remaining pages are still processed.
     */
    private CompletableFuture<Void> processPageForShareImage(DrawingScreenMetadata page, CopyOnWriteArrayList<Bitmap> createdImages) {
        return CompletableFuture.runAsync(() -> currentPageIndex = sideMenuPages.indexOf(page)).thenCompose(v -> repaintAsync(true)).thenCompose(v -> loadPageAsync(currentPageIndex)).thenCompose(v -> loadPictureAsync()).thenCompose(v -> generateShareImageAsync()).thenAccept(path -> {
            Bitmap newBitmap = mDrawingScreenPresenter.getBitmapToShare(path);
            createdImages.add(newBitmap);
        }).exceptionally(ex -> {
            Log.e(TAG, "Error processing page: " + page.getImageName(), ex);

            runOnUiThread(() -> {
                dismissProgressDialog();
                showToast("Error processing page: " + page.getImageName());
            });

            return null;
        });
    }

    /**
     * Saves and strips the page on screen, loads the page at currentPageIndex and shows its
     * picture. reload chooses between rebuilding overlays from stored data and re-placing the
     * existing views. Any failure is logged and shown as a toast.
     */
    private void processRepaint(boolean reload) {
        CompletableFuture.runAsync(() -> {
        }).thenCompose(v -> repaintAsync(reload)).thenCompose(v -> loadPageAsync(currentPageIndex)).thenCompose(v -> loadPictureAsync()).exceptionally(ex -> {
            Log.e(TAG, "Error processing repaint for page index: " + currentPageIndex, ex);

            runOnUiThread(() -> {
                dismissProgressDialog();
                showToast("Failed to repaint the page.");
            });
            return null;
        });
    }

    /**
     * Renders the current page with its boxes and paths into a stored "_share" image and completes
     * with its name. Picasso supplies the page at its full size for the dimensions; the overlays
     * are captured on their own and laid over a full-resolution decode of the file.
     */
    public CompletableFuture<String> generateShareImageAsync() {
        CompletableFuture<String> future = new CompletableFuture<>();
        Uri imageUri = mDrawingScreenPresenter.getCurrentUri();
        Drawable originalDrawable = mCurrentPhotoView.getDrawable();

        imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();
                    // false compares the image's own orientation with the content view's, so
                    // rotation is requested only when the two differ.
                    boolean shouldRotateContent = shouldRotateContent(imageWidth, imageHeight, false);

                    Bitmap highQualityImageBitmap = getHighQualityImageBitmap(imageUri);
                    // The background and photo are blanked so the captured content view holds only
                    // boxes and paths over transparency. Both are restored after a successful
                    // capture.
                    mContentView.setBackgroundColor(Color.TRANSPARENT);
                    mCurrentPhotoView.setImageDrawable(null);
                    Bitmap imageOverDrawingBitmap = mDocumentShareService.createBitmapFromContentView(DrawingScreenActivity.this, mContentView, imageWidth, imageHeight, shouldRotateContent, 2.0);
                    if (imageOverDrawingBitmap != null) {
                        Bitmap combinedBitmap = combineBitmaps(highQualityImageBitmap, imageOverDrawingBitmap);
                        mContentView.setBackgroundColor(Color.BLACK);
                        mCurrentPhotoView.setImageDrawable(originalDrawable);
                        String imageNameWithoutExtension = mDrawingScreenPresenter.getFileNameWithoutExtension(imageUri);
                        String outputPath = imageNameWithoutExtension + "_share";
                        boolean result = mDrawingScreenPresenter.saveShareImageInInternalStorage(combinedBitmap, outputPath);

                        if (result) {
                            // The first page's share image also serves as the file manager
                            // thumbnail, so rebuilding it flags a thumbnail refresh for the Drive
                            // sync.
                            if (currentPageIndex == 0) {
                                updateFileManagerThumbnail = true;
                            }

                            // The new file is recorded among the created images for the Drive
                            // sync, and the page is marked up to date so processPage can reuse it
                            // next time.
                            mDrawingScreenPresenter.addCreatedImages(new ArrayList<>(Collections.singletonList(outputPath)));
                            mDrawingScreenPresenter.updateShareImageUpToDate(true);
                            refreshSideMenu(false, false);
                            wasModified = true;
                            future.complete(outputPath);
                        } else {
                            future.completeExceptionally(new Exception("Failed to save image in internal storage"));
                        }
                    } else {
                        future.completeExceptionally(new Exception("Failed to create bitmap from view"));
                    }
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                future.completeExceptionally(e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        getPicasso().load(imageUri).into(imageTarget);
        return future;
    }

    /**
     * The screen's one Picasso, built on first use and shut down in onDestroy. Its load errors are
     * reported to Crashlytics.
     */
    private Picasso getPicasso() {
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(this);
            builder.listener((p, uri, exception) -> FirebaseCrashlytics.getInstance().recordException(exception));
            picasso = builder.build();
        }
        return picasso;
    }

    /**
     * Sharing goes ahead only once the JPEG callback has been set, and then always as a PDF. Here
     * the rotation check compares the content view with itself, so the result is true exactly when
     * the view is landscape; a 1920 by 1080 view, for example, rotates.
     */
    public void share(List<Bitmap> shareBitmaps) {
        if (mOnProcessContentScreenshotAsJpeg != null) {
            boolean shouldRotateContent = shouldRotateContent(mContentView.getWidth(), mContentView.getHeight(), true);
            processPDF(shareBitmaps, shouldRotateContent);
        } else {
            dismissProgressDialog();
        }

        mFirebaseAnalytics.logEvent("app_share", bundle);
    }

    /**
     * The share service builds the PDF from every page bitmap, and the bytes go to the PDF
     * callback.
     */
    private void processPDF(List<Bitmap> shareBitmaps, boolean shouldRotateContent) {
        dismissProgressDialog();
        mOnProcessContentScreenshotAsPDF.process(mDocumentShareService.processPDF(this, shareBitmaps, shouldRotateContent));
    }

    @Override
    public void setOnProcessContentScreenshotAsJpeg(FunctionOne<Void, Bitmap> onProcessContentScreenshotAsJpeg) {
        mOnProcessContentScreenshotAsJpeg = onProcessContentScreenshotAsJpeg;
    }

    @Override
    public void setOnProcessContentScreenshotAsPDF(FunctionOne<Void, byte[]> onProcessContentScreenshotAsPDF) {
        mOnProcessContentScreenshotAsPDF = onProcessContentScreenshotAsPDF;
    }

    @Override
    public void processShare(File file, ShareFileFormat format) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The authority must match a FileProvider declared in the app manifest, or getUriForFile
        // throws.
        final Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);

        intent.setType(format.mimeType());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, mDrawingScreenPresenter.getFileName());
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Has two roles. If a box has focus, that box is committed: kept and saved when it has text or
     * blanks are allowed, dropped otherwise. If nothing has focus, the text tool is active, the
     * screen is unlocked and no delete just happened, a new box is placed at the tap. Callers that
     * pass (0, 0) check for a focused child first, so those coordinates only reach the commit
     * branch.
     */
    @Override
    public void renderTextOnImageContent(float x, float y) {
        // Check if there's a focused child view
        if (mContentView.getFocusedChild() != null) {
            Log.d(TAG, "renderTextOnImageContent: there is a focused child");

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContentView.getApplicationWindowToken(), 0);

            // Clear focus from the current child and request focus for the parent view
            mContentView.getFocusedChild().clearFocus();
            mContentView.requestFocus();

            // If currentEditText is still not null, register it as an undo element
            if (currentEditText != null) {
                // Keep the box if it has text, or if blank text boxes are allowed
                if ((currentEditText.getText().toString().isEmpty() && allowBlankTextBoxes) || !currentEditText.getText().toString().isEmpty()) {
                    UndoElement undoElement = new UndoElement();

                    // Update currentEditText's top and left offsets
                    float updatedLeftOffset = currentEditText.getLeft() - mCurrentPhotoView.getImageContentX();
                    float updatedTopOffset = currentEditText.getTop() - mCurrentPhotoView.getImageContentY();
                    int updatedImageHeight = mCurrentPhotoView.getImageContentHeight();
                    int updatedImageWidth = mCurrentPhotoView.getImageContentWidth();

                    TextBoxMetadata metadata = new TextBoxMetadata(updatedLeftOffset, updatedTopOffset, currentEditText.getCurrentTextColor(), currentEditText.getText().toString(), currentEditText.getTextSize(), currentEditText.getHeight(), getResources().getConfiguration().orientation, updatedImageHeight, updatedImageWidth);

                    currentEditText.setMetadata(metadata);
                    undoElement.setCustomEditText(currentEditText);
                    addNewUndoElement(undoElement);
                    // Registering the box as an undo step rebuilds the overlays, and then the page
                    // is saved so the new box is stored.
                    updateDocument();
                } else {
                    // The box is not registered, so rebuilding from the undo state removes it from
                    // the view.
                    updateItems();
                }

                currentEditText = null;
            }

            // If none of the above conditions are met, the text box is not being focused, not locked,
            // doesn't have a deletion flag, and the current touch event is related to writing text,
            // then proceed with rendering an EditText onto the screen
        } else if (!isLocked && currentTool == ToolType.TEXT && !fromDelete) {
            renderEditTextOnScreen((int) x, (int) y);
        }

        // Reset the deletion flag
        fromDelete = false;
    }

    /**
     * Places a new box vertically centred on the tap. The tap must leave room for the box inside
     * the image.
     */
    private void renderEditTextOnScreen(int touchX, int touchY) {
        // double check that the current touch coordinates are within the image's boundaries
        Rect rect = new Rect(touchX, (int) (touchY - (mTextBoxHeightInPx / 2) * 1.1), touchX, (int) (touchY + (mTextBoxHeightInPx / 2) * 1.1));
        if (!mCurrentPhotoView.withinImageContent(rect)) {
            Log.d(TAG, "renderEditTextOnScreen: the touch position is not within an image");
            return;
        }

        Log.d(TAG, String.format("renderEditTextOnScreen(x: %s, y: %s)", touchX, touchY));

        // Offset the edit text by the distance between the image left side and device left side
        int offsetX = touchX - mCurrentPhotoView.getImageContentX();
        // Offset the edit text by the distance between the image top side and device top side
        int offsetY = touchY - mCurrentPhotoView.getImageContentY();

        previousWidth = 0;
        previousHeight = 0;

        // selectedTextColor starts as white, and white is swapped for black here, so a new box
        // never starts with white text.
        if (Objects.equals(selectedTextColor, Color.WHITE)) {
            selectedTextColor = ContextCompat.getColor(this, android.R.color.black);
        }

        // A rescaled size left by the last calculatePositionFactors call overrides the slider
        // size. Moving the text slider resets rescaledTextSize to 0.
        if (rescaledTextSize != 0) {
            mTextBoxHeightInPx = (int) rescaledTextSize;
        }

        // create textbox
        currentEditText = createTextBox(offsetX, offsetY - mTextBoxHeightInPx / 2, (float) mTextBoxHeightInPx, selectedTextColor, mCurrentPhotoView.getImageContentHeight(), mCurrentPhotoView.getImageContentWidth(), null, true, null);
        currentEditText.requestFocus();

        // show keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the box got focus from code rather than from
        // a user tap.
        imm.showSoftInput(currentEditText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Prepares a box for the given image-relative position, size, colour and text. An existing
     * view is passed when relocating, otherwise a new one is made. Only when addTextBoxView is set
     * is the box attached here and counted as a change; otherwise the caller attaches it through
     * addTextViewsToView.
     */
    private CustomEditText createTextBox(int offsetX, int offsetY, Float textSize, Integer textColor, int previousHeight, int previousWidth, String content, boolean addTextBoxView, CustomEditText customEditText) {
        CustomEditText customTextView = customEditText == null ? new CustomEditText(this) : customEditText;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Must run before setupEditText, which reads the rescaledTextSize this call sets.
        calculatePositionFactors(offsetX, offsetY, previousHeight, previousWidth, params, textSize);
        setupEditText(customTextView, textSize, textColor, content);
        addEditTextListeners(customTextView);
        addCurrentFontColorListeners(customTextView);

        if (addTextBoxView) {
            mContentView.addView(customTextView, params);
            wasModified = true;
            changesMade = true;
            updateLastBackupDate();
            return customTextView;
        } else {
            customTextView.setLayoutParams(params);
            return customTextView;
        }
    }

    /**
     * Starts a worker thread that polls the press time and switches to delete mode once a press
     * lasts 900 ms with a mouse or 700 ms otherwise, unless the box is being dragged.
     * startedThread keeps a second thread from starting; ACTION_UP clears it, which ends the loop.
     */
    private void detectLongPress(float xPosition, float yPosition, MotionEvent motionEvent) {
        if (!startedThread) {
            long longPressThreshold;

            boolean isMouseUsed = motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
            if (isMouseUsed) {
                longPressThreshold = 900;
            } else {
                // Time in milliseconds
                longPressThreshold = 700;
            }

            new Thread(() -> {
                startedThread = true;
                while (startedThread) {
                    if (pressStartTime > 0) {
                        if (System.currentTimeMillis() - pressStartTime > longPressThreshold && !fromActionUp) {

                            if (currentMode != Mode.MOVE) {
                                Log.d(TAG, "detectLongPress on textView, mode = DELETE");
                                currentMode = Mode.DELETE;
                                fromDelete = true;
                                DrawingScreenContentView.currentMode = Mode.DELETE;

                                // scale keeps the last non-zero zoom, so the progress ring is
                                // sized for the current zoom.
                                if (DrawingScreenContentView.currentScale != 0) {
                                    scale = DrawingScreenContentView.currentScale;
                                }

                                mCurrentPhotoView.startProgressIndicator(xPosition, yPosition, scale, true);
                                // Resetting the press time makes the long press fire once per
                                // press.
                                pressStartTime = 0;
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Posted to the main looper so the undo change and the view rebuild run on the UI thread,
     * whatever thread reported the delete. A box not found in undoElements is only un-touched.
     */
    @Override
    public void onDeleteTextBox(final CustomEditText customEditText) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int index = findUndoElement(undoElements, null, customEditText);
                if (index != -1) {
                    deleteUndoElement(index);
                    wasModified = true;
                    changesMade = true;
                    updateLastBackupDate();
                }
                mCurrentPhotoView.setTouchedTextView(null);
            }
        });
    }

    /**
     * Maps a stored offset and text size from the image size they were saved at to the current
     * image size. Both branches apply the same ratio, current divided by stored; the first also
     * adds 1 px. Stored at 1000 by 800, now 500 by 400, offset (200, 100), origin (40, 60) gives
     * margins (141, 111) and size 48 becomes 24. Stored at 500 by 400, now 1000 by 800, offset
     * (100, 50) gives (240, 160) and size 24 becomes 48.
     */
    private void calculatePositionFactors(int offsetX, int offsetY, int previousImageHeight, int previousImageWidth, RelativeLayout.LayoutParams params, Float textSize) {
        previousHeight = previousImageHeight;
        previousWidth = previousImageWidth;

        // The first branch covers a stored image larger on both sides or exactly the same size. A
        // size that is larger on only one side falls through to the second branch.
        if (previousWidth > mCurrentPhotoView.getImageContentWidth() && previousHeight > mCurrentPhotoView.getImageContentHeight() || previousHeight == mCurrentPhotoView.getImageContentHeight() && previousWidth == mCurrentPhotoView.getImageContentWidth()) {
            float heightFactor = (float) previousHeight / mCurrentPhotoView.getImageContentHeight();
            float widthFactor = (float) previousWidth / mCurrentPhotoView.getImageContentWidth();

            // distance between the image's left side and the device's left side
            params.leftMargin = (int) (offsetX / widthFactor + mCurrentPhotoView.getImageContentX());
            // distance between the image's top side and the device's top side
            params.topMargin = (int) (offsetY / heightFactor + mCurrentPhotoView.getImageContentY());

            // offset the text by 1 pixel
            params.leftMargin++;
            params.topMargin++;
            // rescaledTextSize is scaled by the height ratio only. setupEditText reads it afterwards, so
            // this method must run before setupEditText.
            rescaledTextSize = textSize / heightFactor;
        } else {
            float heightFactor = (float) mCurrentPhotoView.getImageContentHeight() / previousHeight;
            float widthFactor = (float) mCurrentPhotoView.getImageContentWidth() / previousWidth;

            // distance between the image's left side and the device's left side
            params.leftMargin = (int) (offsetX * widthFactor + mCurrentPhotoView.getImageContentX());
            // distance between the image's top side and the device's top side
            params.topMargin = (int) (offsetY * heightFactor + mCurrentPhotoView.getImageContentY());

            rescaledTextSize = textSize * heightFactor;
        }
    }

    /**
     * Gives a box its look and behaviour: no padding, the chosen background colour, the given text
     * and colour, and the rescaled text size. Long press and the text selection toolbar are
     * switched off so a hold can mean delete.
     */
    private void setupEditText(CustomEditText customEditText, Float textSize, Integer textColor, String content) {
        customEditText.setMinEms(1);
        customEditText.setPadding(0, 0, 0, 0);
        // The background comes from mCurrentBackgroundColor, which the colour chooser callback
        // changes, so only boxes set up afterwards get the new colour.
        customEditText.setBackground(new ColorDrawable(mCurrentBackgroundColor));
        customEditText.setSelectAllOnFocus(false);
        customEditText.setText(content);
        customEditText.setSingleLine();

        // every call gives the edit text a new random tag
        customEditText.setTag(UUID.randomUUID().toString());
        customEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Returning false from onCreateActionMode stops the copy and paste toolbar from opening.
        customEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        customEditText.setLongClickable(false);

        // A null colour keeps the view's current text colour, which is what a relocated box relies
        // on.
        if (textColor != null) {
            customEditText.setTextColor(textColor);
        }

        // The size applied is rescaledTextSize, set by calculatePositionFactors just before. The textSize
        // argument only decides whether any size is applied.
        if (textSize != null) {
            customEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rescaledTextSize);
        }

        customEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            }
        });
    }

    /**
     * Wires a box's focus, touch and text events. Gaining focus publishes the box's colour. Losing
     * focus while empty removes the box unless blanks are allowed or a rotation is in progress.
     * Touches are handled here for drag, tap-to-edit and long-press delete.
     */
    private void addEditTextListeners(final CustomEditText tv) {
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Publishing the focused box's colour updates the picker icon tint.
                    mCurrentTextColorSubject.onNext(tv.getCurrentTextColor());
                }

                if (!hasFocus) {
                    if (tv.getText().toString().isEmpty() && !fromConfigurationChanged && !allowBlankTextBoxes) {
                        // prevent from deleting the editText when a new one is being created
                        if (currentEditText != null) {
                            mContentView.removeView(tv);
                        } else {
                            // The metadata content goes back to the text held before the last
                            // touch, so an undo that brings this box back shows its earlier text.
                            if (tv.getMetadata() != null) {
                                tv.getMetadata().setContent(tv.getPreviousText());
                            }

                            int index = findUndoElement(undoElements, null, tv);
                            if (index != -1) {
                                deleteUndoElement(index);
                                wasModified = true;
                                changesMade = true;
                                updateLastBackupDate();
                            }
                        }
                    }

                    // The previous text is kept only for one edit session and is cleared on every
                    // focus loss.
                    tv.setPreviousText("");
                }
            }
        });

        tv.setOnTouchListener(new View.OnTouchListener() {

            // Each box has its own press origin, so drags on different boxes do not share state.
            private final Point startPoint = new Point();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed with no effect while speech mode is on, so boxes cannot be
                // moved or edited then.
                if (textToSpeechIsActive) {
                    return true;
                }
                mCurrentPhotoView.setTouchedTextView(tv);
                // save edittext previous text
                tv.setPreviousText(tv.getText().toString());
                tv.moveCursorToVisibleOffset();

                // The box position is mapped through the content view's zoom matrix, so the
                // keyboard helper gets the touch point in zoomed screen coordinates.
                PointF normalizedPosition = mContentView.multiplyByMatrix(new PointF(v.getX(), v.getY()));

                KeyboardUtil.setLastPositionTouch(normalizedPosition.x + event.getX(), normalizedPosition.y + event.getY());

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                final int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        handleActionDown(event, startPoint, params);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        handleActionMove(event, startPoint, params, tv);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        handleActionUp(tv);
                        break;
                    }
                }
                // Always consumes the touch, so the box's own touch handling never runs. Focus and
                // the keyboard come from handleActionUp instead.
                return true;
            }
        });

        tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke redraws the content view and marks the page changed, which also
                // marks its share image as out of date.
                mContentView.invalidate();
                wasModified = true;
                changesMade = true;
                updateLastBackupDate();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Starts a press: clears the delete and lift flags, records the press origin and, with the
     * text tool, starts long-press detection. The long-press point is the box margin plus the
     * touch offset, so the progress ring appears under the finger.
     */
    private void handleActionDown(MotionEvent event, Point startPoint, RelativeLayout.LayoutParams params) {
        fromActionUp = false;
        fromDelete = false;

        DrawingScreenContentView.currentMode = Mode.NONE;
        currentMode = Mode.NONE;

        startPoint.set(Math.round(event.getX()), Math.round(event.getY()));
        mCurrentPhotoView.setActionDown();

        // The start time is kept if a press is already being timed, so a second ACTION_DOWN does
        // not restart the countdown.
        if (pressStartTime == 0) {
            pressStartTime = System.currentTimeMillis();
        }
        if (currentTool == ToolType.TEXT) {
            detectLongPress(params.leftMargin + event.getX(), params.topMargin + event.getY(), event);
        }

    }

    /**
     * Ends a press. A press that ended in delete mode sets fromDelete and clears the touched box.
     * A press that was neither a delete nor a drag counts as a tap: the box gets focus and the
     * keyboard, and its size is published so the slider shows it.
     */
    private void handleActionUp(CustomEditText customEditText) {
        startedThread = false;
        pressStartTime = 0;
        mCurrentPhotoView.stopProgressIndicator();
        fromActionUp = true;

        if (currentMode == Mode.DELETE) {
            fromDelete = true;
            mCurrentPhotoView.setTouchedTextView(null);
        } else if (currentMode != Mode.MOVE) {
            customEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(customEditText, InputMethodManager.SHOW_IMPLICIT);
            int textSize = (int) customEditText.getTextSize();
            // The subject sends this size to the slider, which shows the size of the tapped box.
            mCurrentFontSizeInPxSubject.onNext(textSize);
        }

        DrawingScreenContentView.currentMode = Mode.NONE;
        currentMode = Mode.NONE;
    }

    /**
     * Drags a box by the finger's offset from the press origin, but only while unlocked. Only
     * moves beyond 10 px on either axis count; dx 8 with dy 12 is enough. Any such move stops the
     * long-press indicator, and a move in delete mode does nothing else.
     */
    private void handleActionMove(MotionEvent event, Point startPoint, RelativeLayout.LayoutParams params, CustomEditText customEditText) {
        if (!isLocked) {

            int dx = (int) (event.getX() - startPoint.x);
            int dy = (int) (event.getY() - startPoint.y);

            int movementThreshold = 10;
            boolean isSignificantMovement = Math.abs(dx) > movementThreshold || Math.abs(dy) > movementThreshold;

            if (isSignificantMovement && currentMode != Mode.DELETE) {
                mCurrentPhotoView.stopProgressIndicator();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mContentView.getApplicationWindowToken(), 0);

                DrawingScreenActivity.this.currentMode = Mode.MOVE;
                int newX = params.leftMargin + dx;
                int newY = params.topMargin + dy;


                // The box moves only if its new bounds stay inside the image content; otherwise it
                // stays where it was.
                Rect newRect = new Rect(newX, newY, newX + customEditText.getWidth(), newY + customEditText.getHeight());

                if (mCurrentPhotoView.withinImageContent(newRect)) {
                    params.leftMargin = newX;
                    params.topMargin = newY;

                    customEditText.setLayoutParams(params);
                    wasModified = true;
                    changesMade = true;
                    updateLastBackupDate();
                    mContentView.invalidate();
                }
            } else if (isSignificantMovement) {
                mCurrentPhotoView.stopProgressIndicator();
            }
        }
    }

    /**
     * Records the loaded page as the first undo state, at most once until the undo manager's flag
     * is cleared. A null or empty list is stored as a new empty list.
     */
    private void registerInitialUndoAction() {
        if (!mUndoManager.isInitialActionAdded()) {
            List<UndoElement> initialState = undoElements != null ? undoElements.isEmpty() ? new ArrayList<>() :
                    new ArrayList<>(undoElements) : new ArrayList<>();
            mUndoManager.registerUndoAction(initialState);
            mUndoManager.setInitialActionAdded(true);
        }
    }

    /**
     * Re-places every box view from its metadata for the current image size without attaching it.
     * addTextViewsToView attaches them afterwards. The metadata is refreshed from the views by
     * updateDocument in repaintAsync whenever the page was modified.
     */
    private void relocateTextBoxes() {
        if (undoElements != null) {
            List<CustomEditText> customEditTexts = new ArrayList<>();

            for (UndoElement undoElement : undoElements) {
                CustomEditText customEditText = undoElement.getCustomEditText();

                if (customEditText != null) {
                    customEditTexts.add(customEditText);
                }
            }

            if (!customEditTexts.isEmpty()) {
                for (CustomEditText customEditText : customEditTexts) {
                    TextBoxMetadata metadata = customEditText.getMetadata();
                    createTextBox((int) metadata.getLeft(), (int) metadata.getTop(), metadata.getTextSize(), metadata.getTextColor(), metadata.getPreviousHeight(), metadata.getPreviousWidth(), metadata.getContent(), false, customEditText);
                }
            }
        }
    }

    private void relocatePaths() {
        mCurrentPhotoView.relocatePaths();
    }

    /**
     * Rebuilds the page's overlays after its picture loads. With loadMetadata set, the current
     * page's stored boxes and paths are loaded and snapshotted as the first undo state. Otherwise
     * the existing boxes and paths are re-placed. Clearing changingPage here lets saves resume
     * once the new page is in.
     */
    private void loadMetadata() {
        if (loadMetadata) {
            mDrawingScreenPresenter.setCurrentPage(sideMenuPages.get(currentPageIndex));
            undoElements.clear();
            mDrawingScreenPresenter.loadTextBoxesMetadataIfExists();
            mDrawingScreenPresenter.loadPathsMetadataIfExists();
            // Snapshots whatever the two presenter loads have added to undoElements by this point.
            registerInitialUndoAction();
            updateItems();
        } else {
            relocateTextBoxes();
            relocatePaths();
            addTextViewsToView();
            addDrawingsToView();
        }

        loadMetadata = false;
        changingPage = false;
    }

    private CompletableFuture<Void> repaintAsync(boolean reload) {
        // The view work runs on the UI thread, because it touches views, and the future completes
        // only once that work is done.
        return CompletableFuture.runAsync(() -> {
            if (textToSpeechIsActive) {
                turnOffTextToSpeech();
            }

            this.loadMetadata = reload;
            // The image size before the repaint is kept so boxes can be rescaled from it.
            previousHeight = mCurrentPhotoView.getImageContentHeight();
            previousWidth = mCurrentPhotoView.getImageContentWidth();

            // The page on screen is saved before its overlays are removed; during a page switch
            // changingPage turns this call into a no-op.
            updateDocument();
            removeTextViewsFromView();
            removeDrawingsFromView();
        }, this::runOnUiThread);
    }

    /**
     * Saves the page only when it was modified and no page switch is in progress. wasModified is
     * not cleared here, so every later call saves again.
     */
    public void updateDocument() {
        if (wasModified && !changingPage) {
            // update metadata
            mDrawingScreenPresenter.updateFileMetadataModifiedDate();
            // update textbox and path metadata
            mOnSavePublisherCustomEditText.onNext(getCustomEditTextMetadataList());
            mOnSavePublisherCustomPaths.onNext(mCurrentPhotoView.getPaths());
        }

    }

    /**
     * Called on every edit. It writes the current date into the file manager's shared editor and
     * marks the page's share image as out of date, so the next share or close rebuilds it.
     */
    public void updateLastBackupDate() {
        String timestamp = GoogleDriveManager.getCurrentDateAsString();
        FileManagerActivity.editor.putString("last_backup", timestamp);
        FileManagerActivity.editor.apply();

        mDrawingScreenPresenter.updateShareImageUpToDate(false);
    }

    /**
     * Refreshes each box's metadata from its view, with an image-relative position, text, colour,
     * size, box height, orientation and the current image size, and returns the objects changed in
     * place. Every box in undoElements had its metadata set when it was added, in
     * renderTextOnImageContent or addInitialTextBoxesToView.
     */
    private List<TextBoxMetadata> getCustomEditTextMetadataList() {
        if (undoElements != null) {
            List<TextBoxMetadata> metadataList = new ArrayList<>();

            for (UndoElement undoElement : undoElements) {
                CustomEditText customEditText = undoElement.getCustomEditText();

                if (customEditText != null) {
                    TextBoxMetadata metadata = customEditText.getMetadata();
                    float updatedLeftOffset = customEditText.getLeft() - mCurrentPhotoView.getImageContentX();
                    float updatedTopOffset = customEditText.getTop() - mCurrentPhotoView.getImageContentY();

                    metadata.setLeft(updatedLeftOffset);
                    metadata.setTop(updatedTopOffset);
                    metadata.setTextColor(customEditText.getCurrentTextColor());
                    metadata.setContent(customEditText.getText().toString());
                    metadata.setTextSize(customEditText.getTextSize());
                    metadata.setBoxHeight(customEditText.getHeight());
                    metadata.setOrientation(getResources().getConfiguration().orientation);
                    metadata.setPreviousHeight(mCurrentPhotoView.getImageContentHeight());
                    metadata.setPreviousWidth(mCurrentPhotoView.getImageContentWidth());
                    metadataList.add(metadata);
                }
            }

            return metadataList;
        } else {
            return null;
        }
    }

    /**
     * Each change is stored as a whole new list, the old elements plus the new one, so undo can
     * switch between full snapshots. updateItems then reads the list back.
     */
    public void addNewUndoElement(UndoElement undoElement) {
        List<UndoElement> undoStack = new ArrayList<>(undoElements);
        undoStack.add(undoElement);
        mUndoManager.registerUndoAction(undoStack);
        updateItems();
    }

    /**
     * index comes from findUndoElement over undoElements and must be valid. The element is removed
     * from a copy, and that copy becomes the new undo state.
     */
    public void deleteUndoElement(int index) {
        UndoElement undoElement = undoElements.get(index);
        List<UndoElement> undoStack = new ArrayList<>(undoElements);
        undoStack.remove(undoElement);
        mUndoManager.registerUndoAction(undoStack);
        updateItems();
    }

    /**
     * Undo and redo restore a full snapshot and rebuild the overlays. Both mark the share image as
     * out of date and set changesMade.
     */
    private void undo() {
        if (mUndoManager.canUndo()) {
            mUndoManager.undo();
            updateLastBackupDate();
            updateItems();
            changesMade = true;
        }
    }

    private void redo() {
        if (mUndoManager.canRedo()) {
            mUndoManager.redo();
            updateLastBackupDate();
            updateItems();
            changesMade = true;
        }
    }

    /**
     * Strips all boxes and paths, takes the undo manager's current elements as undoElements, and
     * adds them back. Stripping must come first, because a box view that still has a parent cannot
     * be attached again.
     */
    private void updateItems() {
        removeTextViewsFromView();
        removeDrawingsFromView();
        undoElements = mUndoManager.getElements();
        addDrawingsToView();
        addTextViewsToView();
        updateUndoManagerState();
    }

    private void removeDrawingsFromView() {
        mCurrentPhotoView.deletePaths();
        mCurrentPhotoView.reDrawView();
    }

    /**
     * Collects the paths from every element and gives them to the photo view in one call, then
     * redraws.
     */
    private void addDrawingsToView() {
        if (undoElements != null) {
            ArrayList<CustomPath> customPaths = new ArrayList<>();

            for (UndoElement undoElement : undoElements) {
                CustomPath customPath = undoElement.getCustomPath();

                if (customPath != null) {
                    customPaths.add(customPath);
                }
            }

            mCurrentPhotoView.addPaths(customPaths);
            mCurrentPhotoView.reDrawView();
        }
    }

    /**
     * Walks the children from the end so each removal leaves the indices still to visit unchanged.
     * Only CustomEditText children are removed; the speech rectangles stay.
     */
    private void removeTextViewsFromView() {
        int i = mContentView.getChildCount() - 1;

        while (i > 0) {
            if (mContentView.getChildAt(i) instanceof CustomEditText) {
                try {
                    mContentView.removeViewAt(i);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
            }

            i--;
        }
        if (fromConfigurationChanged) {
            KeyboardUtil.hideKeyboard(DrawingScreenActivity.this);
        }

        fromConfigurationChanged = false;
    }

    /**
     * Attaches every box in undoElements to the content view. The caller must have removed them
     * first, since a view that already has a parent cannot be added again.
     */
    private void addTextViewsToView() {
        if (undoElements != null) {
            for (UndoElement undoElement : undoElements) {
                CustomEditText customEditText = undoElement.getCustomEditText();

                if (customEditText != null) {
                    // A box that is empty while its metadata holds text gets that text back, so a
                    // box emptied by editing shows its saved content again when restored.
                    if (customEditText.getText().toString().isEmpty() && !customEditText.getMetadata().getContent().isEmpty()) {
                        customEditText.setText(customEditText.getMetadata().getContent());
                    }

                    mContentView.addView(customEditText);
                }
            }
        }
    }

    /**
     * Greys out undo and redo when there is nothing to undo or redo. It does nothing while locked,
     * so the disabled menu set by the lock stays as it is.
     */
    private void updateUndoManagerState() {
        if (!isLocked) {
            if (mUndoManager.canUndo()) {
                enableComponent(R.id.action_undo);
            } else {
                disableComponent(R.id.action_undo);
            }

            if (mUndoManager.canRedo()) {
                enableComponent(R.id.action_redo);
            } else {
                disableComponent(R.id.action_redo);
            }
        }
    }

    /**
     * Returns the index of the element holding the given box, or, when no box is given, the given
     * path, compared with equals; -1 means not found. Elements without a box are checked against
     * the path, so a box search can still match a path element only when a path is also passed.
     */
    public static int findUndoElement(List<UndoElement> undoElements, CustomPath customPath, CustomEditText customEditText) {
        for (int i = 0; i < undoElements.size(); i++) {
            UndoElement undoElement = undoElements.get(i);

            boolean found;

            if (customEditText != null && undoElement != null && undoElement.getCustomEditText() != null) {
                found = undoElement.getCustomEditText().equals(customEditText);
            } else {
                found = customPath != null && undoElement != null && undoElement.getCustomPath() != null && undoElement.getCustomPath().equals(customPath);
            }

            if (found) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Subscribes the box to the size and colour subjects. Each value is applied only while the box
     * has focus, so the slider and colour picker affect only the box being edited. The replay that
     * BehaviorSubject sends on subscription is ignored unless the box already has focus.
     */
    private void addCurrentFontColorListeners(final CustomEditText tv) {
        mCurrentFontSizeInPxSubject.subscribe(new Action1<Integer>() {

            @Override
            public void call(Integer textSize) {
                if (tv.hasFocus()) {
                    Log.d(TAG, String.format("Change a font size of %s view to value: %s", tv, textSize));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    wasModified = true;
                    changesMade = true;
                    updateLastBackupDate();
                }
            }
        });

        mCurrentTextColorSubject.subscribe(new Action1<Integer>() {

            @Override
            public void call(Integer currentTextColor) {
                if (tv.hasFocus()) {
                    tv.setTextColor(currentTextColor);
                    wasModified = true;
                    changesMade = true;
                    updateLastBackupDate();
                }
            }
        });
    }

    /**
     * Gives each tool button the same neutral fill. mutate keeps the change from reaching other
     * views that share the drawable's state.
     */
    private void resetToolBackgroundsToDefault() {
        int[] toolIds = {R.id.tool_text, R.id.tool_pencil, R.id.tool_highlighter};
        for (int toolId : toolIds) {
            ImageView toolView = findViewById(toolId);
            Drawable background = toolView.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background.mutate()).setColor(Color.parseColor("#A9A9A9"));
            }
        }
    }

    /**
     * Starts with the full action bar pushed one screen width off to the right and the compact
     * toolbar showing. The compact toolbar's icons save and close, slide the action bar in, or
     * share.
     */
    private void setupCustomToolbar() {
        resetToolBackgroundsToDefault();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTranslationX(screenWidth);
        customToolbar = findViewById(R.id.custom_toolbar);

        View backArrow = customToolbar.findViewById(R.id.save_icon);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideKeyboard(DrawingScreenActivity.this);
                updateDocument();
                close();
            }
        });

        toolPickerMenu = findViewById(R.id.tool_picker);
        colorPickerMenu = findViewById(R.id.color_picker);

        View openPanelButton = customToolbar.findViewById(R.id.tune_icon);
        openPanelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the full action bar and slides it in. The pickers are wired to their menu
                // anchors again, and the undo and redo state is refreshed now that the menu items
                // exist.
                toolbar.setVisibility(View.VISIBLE);
                customToolbar.setVisibility(View.GONE);

                ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar, "translationX", 0);
                animator.setDuration(DURATION);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isToolBarHidden = false;
                    }
                });
                animator.start();
                isToolbarExpanded = true;

                setupToolPicker(findViewById(R.id.action_change_mode));
                setupColorPicker(findViewById(R.id.action_text_color_picker));
                updateUndoManagerState();
            }
        });

        View shareIcon = customToolbar.findViewById(R.id.share_icon);
        // The share icon reuses the menu's share case, so it needs onCreateOptionsMenu to have run
        // and set mMenu.
        shareIcon.setOnClickListener(view -> onOptionsItemSelected(mMenu.findItem(com.pridato.android.R.id.action_share)));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24);

        // Give the slider wrapper the same elevation as the action bar
        ViewCompat.setElevation(mSizeSliderViewWrapper, getSupportActionBar().getElevation());
    }

    /**
     * Wires the three tool buttons to onToolSelected. The anchor toggles the tool picker, commits
     * any box being edited, and closes the colour picker first if it is open.
     */
    private void setupToolPicker(View toolPickerAnchorView) {
        List<ImageView> toolViews = new ArrayList<>();

        ImageView toolText = findViewById(R.id.tool_text);
        ImageView toolPencil = findViewById(R.id.tool_pencil);
        ImageView toolHighlighter = findViewById(R.id.tool_highlighter);

        toolViews.add(toolText);
        toolViews.add(toolPencil);
        toolViews.add(toolHighlighter);

        for (ImageView toolView : toolViews) {
            toolView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tool_text:
                            onToolSelected(ToolType.TEXT);
                            break;
                        case R.id.tool_pencil:
                            onToolSelected(ToolType.DRAW);
                            break;
                        case R.id.tool_highlighter:
                            onToolSelected(ToolType.HIGHLIGHTER);
                            break;
                    }
                }
            });
        }

        toolPickerAnchorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If something focused close it
                if (mContentView.getFocusedChild() != null) {
                    renderTextOnImageContent(0f, 0f);
                }

                if (isToolPickerOpen) {
                    hidePicker(toolPickerMenu);
                } else if (isColorPickerOpen) {
                    hidePicker(colorPickerMenu);
                    showPicker(toolPickerMenu);
                } else {
                    showPicker(toolPickerMenu);
                }
            }
        });
    }

    /**
     * Fills the eight swatches and maps each to its colour by view ID. Black and white get a 1 px
     * stroke in the opposite colour so they stay visible against a matching background. The anchor
     * toggles this picker and closes the tool picker if it is open.
     */
    private void setupColorPicker(View colorPickerAnchorView) {
        int[] colors = {getResources().getColor(android.R.color.black), getResources().getColor(android.R.color.white), getResources().getColor(R.color.toolPickerPink), getResources().getColor(R.color.toolPickerBlue), getResources().getColor(R.color.toolPickerGreen), getResources().getColor(R.color.toolPickerYellow), getResources().getColor(R.color.toolPickerOrange), getResources().getColor(R.color.toolPickerRed),};

        List<View> colorViews = new ArrayList<>();

        View colorBlack = findViewById(R.id.color_black);
        View colorWhite = findViewById(R.id.color_white);
        View colorPink = findViewById(R.id.color_pink);
        View colorBlue = findViewById(R.id.color_blue);
        View colorGreen = findViewById(R.id.color_green);
        View colorYellow = findViewById(R.id.color_yellow);
        View colorOrange = findViewById(R.id.color_orange);
        View colorRed = findViewById(R.id.color_red);

        setCircleAppearance(colorBlack, colors[0], Color.WHITE, 1);
        setCircleAppearance(colorWhite, colors[1], Color.BLACK, 1);
        setCircleAppearance(colorPink, colors[2], null, null);
        setCircleAppearance(colorBlue, colors[3], null, null);
        setCircleAppearance(colorGreen, colors[4], null, null);
        setCircleAppearance(colorYellow, colors[5], null, null);
        setCircleAppearance(colorOrange, colors[6], null, null);
        setCircleAppearance(colorRed, colors[7], null, null);

        colorViews.add(colorBlack);
        colorViews.add(colorWhite);
        colorViews.add(colorPink);
        colorViews.add(colorBlue);
        colorViews.add(colorGreen);
        colorViews.add(colorYellow);
        colorViews.add(colorOrange);
        colorViews.add(colorRed);

        for (View colorView : colorViews) {
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.color_black:
                            onColorSelected(colors[0]);
                            break;
                        case R.id.color_white:
                            onColorSelected(colors[1]);
                            break;
                        case R.id.color_pink:
                            onColorSelected(colors[2]);
                            break;
                        case R.id.color_blue:
                            onColorSelected(colors[3]);
                            break;
                        case R.id.color_green:
                            onColorSelected(colors[4]);
                            break;
                        case R.id.color_yellow:
                            onColorSelected(colors[5]);
                            break;
                        case R.id.color_orange:
                            onColorSelected(colors[6]);
                            break;
                        case R.id.color_red:
                            onColorSelected(colors[7]);
                            break;
                    }
                }
            });
        }

        colorPickerAnchorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isColorPickerOpen) {
                    hidePicker(colorPickerMenu);
                } else if (isToolPickerOpen) {
                    hidePicker(toolPickerMenu);
                    showPicker(colorPickerMenu);
                } else {
                    showPicker(colorPickerMenu);
                }
            }
        });
    }

    /**
     * Only GradientDrawable backgrounds are recoloured; any other background is left alone. A
     * stroke is set only when both stroke arguments are given.
     */
    private void setCircleAppearance(View view, int fillColor, Integer strokeColor, Integer strokeWidth) {
        if (view.getBackground() instanceof GradientDrawable) {
            GradientDrawable circleDrawable = (GradientDrawable) view.getBackground();
            circleDrawable.setColor(fillColor);

            if (strokeColor != null && strokeWidth != null) {
                circleDrawable.setStroke(strokeWidth, strokeColor);
            }
        }
    }

    /**
     * Switches the tool for this screen and the photo view, sets the slider range, and puts back
     * the size remembered for the tool. A tool the edition checks refuse opens the pro sheet or
     * upgrade alert and falls back to TEXT through a nested call.
     */
    private void changeTool(ToolType tool) {
        changingTool = true;

        currentTool = tool;
        mCurrentPhotoView.setToolType(currentTool);
        // The range is switched before the remembered size is applied, so the value is set within
        // the new tool's range.
        adjustSliderRange();

        switch (currentTool) {
            case TEXT: {
                mMenu.findItem(R.id.action_change_mode).setIcon(R.drawable.ic_text_transparent_background);
                mSizeSlider.setValue(mTextBoxHeightInPx, false);
                break;
            }

            case DRAW: {
                if ("free".equals("free")) {
                    showBuyProVersion();
                    changeTool(ToolType.TEXT);
                } else {
                    mMenu.findItem(R.id.action_change_mode).setIcon(R.drawable.ic_pencil_transparent_background);
                    mSizeSlider.setValue(mDrawWidthInPx, false);
                }
                break;
            }

            case HIGHLIGHTER: {
                if (!"free".equals("edu")) {
                    showUpgradeToEduAlert(true, false, false);
                    changeTool(ToolType.TEXT);
                } else {
                    mMenu.findItem(R.id.action_change_mode).setIcon(R.drawable.ic_highlighter_transparent_background);
                    mSizeSlider.setValue(mHighlighterWidthInPx, false);
                }
                break;
            }
        }

        changingTool = false;
    }

    /**
     * Lines each picker up horizontally with its menu anchor and makes it the anchor's width,
     * using window coordinates.
     */
    private void setPickersLocationAndSize(View toolPickerAnchorView, View colorPickerAnchorView) {
        // Tool picker
        int[] location = new int[2];
        toolPickerAnchorView.getLocationInWindow(location);
        toolPickerMenu.setX(location[0]);
        ViewGroup.LayoutParams params = toolPickerMenu.getLayoutParams();
        params.width = toolPickerAnchorView.getWidth();
        toolPickerMenu.setLayoutParams(params);

        // Color picker
        int[] location2 = new int[2];
        colorPickerAnchorView.getLocationInWindow(location2);
        colorPickerMenu.setX(location2[0]);
        ViewGroup.LayoutParams params2 = colorPickerMenu.getLayoutParams();
        params2.width = colorPickerAnchorView.getWidth();
        colorPickerMenu.setLayoutParams(params2);
    }

    /**
     * Sends the colour to the focused box and the picker icon through the subject, and keeps it
     * for new boxes and for the photo view's stroke.
     */
    public void onColorSelected(int color) {
        mCurrentTextColorSubject.onNext(color);
        selectedTextColor = color;
        mCurrentPhotoView.setColor(color);
        hidePicker(colorPickerMenu);
    }

    /**
     * Choosing the tool already active only closes the picker.
     */
    public void onToolSelected(ToolType tool) {
        if (currentTool != tool) {
            changeTool(tool);
        }
        hidePicker(toolPickerMenu);
    }

    /**
     * Tints the colour picker menu icon with the given colour. mutate keeps the tint off other
     * users of the icon. Before the menu is inflated it does nothing.
     */
    private void setColorInColorPicker(int color) {
        if (mMenu != null) {
            MenuItem itemColorPicker = mMenu.findItem(R.id.action_text_color_picker);
            Drawable colorPickerIcon = DrawableCompat.wrap(Objects.requireNonNull(itemColorPicker.getIcon()).mutate());
            DrawableCompat.setTint(colorPickerIcon, color);
            DrawableCompat.setTintMode(colorPickerIcon, PorterDuff.Mode.OVERLAY);
        }
    }

    /**
     * Slides a picker down from one picker-height above into place over DURATION ms. The open flag
     * is set only when the animation ends, so taps during the slide still see the picker as
     * closed.
     */
    private void showPicker(LinearLayout picker) {
        picker.setElevation(-1f);
        mContentView.setElevation(-2f);

        // Set selected picker to correct location before displaying it
        View toolPickerAnchor = findViewById(R.id.action_change_mode);
        View colorPickerAnchor = findViewById(R.id.action_text_color_picker);
        setPickersLocationAndSize(toolPickerAnchor, colorPickerAnchor);

        picker.setVisibility(View.VISIBLE);

        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(picker, "translationY", -picker.getHeight(), 0);
        showAnimator.setDuration(DURATION);
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (picker == toolPickerMenu) {
                    isToolPickerOpen = true;
                } else if (picker == colorPickerMenu) {
                    isColorPickerOpen = true;
                }

                picker.setElevation(0);
                mContentView.setElevation(0f);
            }
        });

        showAnimator.start();
    }

    /**
     * Slides a picker up by its own height, hides it and clears its open flag when the animation
     * ends. A box still being edited is committed after that.
     */
    private void hidePicker(LinearLayout picker) {
        toolPickerMenu.setElevation(-1f);
        picker.setElevation(-1f);
        mContentView.setElevation(-2f);

        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(picker, "translationY", 0, -picker.getHeight());
        hideAnimator.setDuration(DURATION);
        hideAnimator.setInterpolator(new DecelerateInterpolator());

        hideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                picker.setVisibility(View.GONE);

                if (picker == toolPickerMenu) {
                    isToolPickerOpen = false;
                } else if (picker == colorPickerMenu) {
                    isColorPickerOpen = false;
                }

                picker.setElevation(0);
                mContentView.setElevation(0f);

                // If something focused close it
                if (mContentView.getFocusedChild() != null) {
                    renderTextOnImageContent(0f, 0f);
                }
            }
        });

        hideAnimator.start();
    }

    public void hidePickers() {
        if (isToolPickerOpen) {
            hidePicker(toolPickerMenu);
        }

        if (isColorPickerOpen) {
            hidePicker(colorPickerMenu);
        }
    }

    /**
     * Creates the size subject, sets the slider range for the current tool, and links slider and
     * subject both ways. The text size starts halfway between 7 and 48 scaled pixels: at a scaled
     * density of 3 that is (21 + 144) / 2 = 82.
     */
    private void setupSlider() {
        mCurrentFontSizeInPxSubject = BehaviorSubject.create();
        mSizeSliderViewWrapper = findViewById(R.id.drawing_screen_size_slider_wrapper);
        mSizeSlider = findViewById(R.id.drawing_screen_font_size_slider);
        adjustSliderRange();

        // set default font size
        mCurrentFontSizeInPxSubject.onNext((int) mSizeSlider.getValue());

        // subscribe on change font size from main slider
        mSizeSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, final float newPos, final int oldValue, int newValue) {
                // Any slider movement closes open pickers. What the value means depends on the
                // tool.
                hidePickers();

                // If the tool is text change the text box size
                switch (currentTool) {
                    case TEXT: {
                        // For text, the value goes to the focused box through the subject. The
                        // subscriber below sees the same value and does not call setValue again.
                        mCurrentFontSizeInPxSubject.onNext((int) mSizeSlider.getValue());
                        if (!changingTool) {
                            mTextBoxHeightInPx = (int) mSizeSlider.getValue();
                        }
                        // Clears rescaledTextSize so new boxes use the slider size.
                        rescaledTextSize = 0;
                        break;
                    }

                    case DRAW: {
                        mCurrentPhotoView.setStrokeWidth((int) mSizeSlider.getValue());
                        // Pencil strokes are drawn fully opaque, while the highlighter uses alpha
                        // 150 so the page shows through.
                        mCurrentPhotoView.setTransparency(255);
                        if (!changingTool) {
                            mDrawWidthInPx = (int) mSizeSlider.getValue();
                        }
                        break;
                    }

                    case HIGHLIGHTER: {
                        mCurrentPhotoView.setStrokeWidth((int) mSizeSlider.getValue());
                        mCurrentPhotoView.setTransparency(150);
                        if (!changingTool) {
                            mHighlighterWidthInPx = (int) mSizeSlider.getValue();
                        }
                        break;
                    }
                }
            }
        });

        // register listeners
        mCurrentFontSizeInPxSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer fontSizeToSet) {
                // Sets the slider only when the value differs, which stops the slider and subject
                // from setting each other in a loop.
                if (mSizeSlider.getValue() != fontSizeToSet) {
                    Log.d(TAG, "Change a slider value to: " + fontSizeToSet);
                    mSizeSlider.setValue(fontSizeToSet, true);
                }
            }
        });

        // update values
        // Initialize mTextBoxHeightInPx with the mid value of min and max font size
        int minimumPixelSize = (int) (7 * this.getResources().getDisplayMetrics().scaledDensity);
        int maximumPixelSize = (int) (48 * this.getResources().getDisplayMetrics().scaledDensity);
        int pixelSize = (minimumPixelSize + maximumPixelSize) / 2;
        mSizeSlider.setValue(pixelSize, false);
        mTextBoxHeightInPx = (int) mSizeSlider.getValue();
        // Initialize mDrawWidthInPx and mHighlighterWidthInPx with the mid value of their ranges
        mDrawWidthInPx = 11;
        mHighlighterWidthInPx = 30;
    }

    /**
     * Sets the slider's range for the active tool. Text sizes run from 7 to 48 scaled pixels,
     * which at a scaled density of 2 is 14 to 96. Pencil widths run from 2 to 20 and highlighter
     * widths from 20 to 40.
     */
    private void adjustSliderRange() {
        switch (currentTool) {
            case TEXT: {
                // Max and min font size
                int minimumPixelSize = (int) (7 * this.getResources().getDisplayMetrics().scaledDensity);
                int maximumPixelSize = (int) (48 * this.getResources().getDisplayMetrics().scaledDensity);
                mSizeSlider.setValueRange(minimumPixelSize, maximumPixelSize, false);
                break;
            }
            case DRAW: {
                // Max and min pencil draw width
                mSizeSlider.setValueRange(2, 20, false);
                break;
            }
            case HIGHLIGHTER: {
                // Max and min highlighter draw width
                mSizeSlider.setValueRange(20, 40, false);
                break;
            }
        }
    }

    /**
     * Flips the lock and ends speech mode if it was on, then disables or re-enables the controls
     * to match.
     */
    private void lockTapped() {
        isLocked = !isLocked;

        if (textToSpeechIsActive) {
            turnOffTextToSpeech();
        }

        if (isLocked) {
            disableComponents(false);
        } else {
            enableComponents();
        }
    }

    /**
     * Dims and disables the lock icon state, slider, undo, redo, tool and colour menus, and stops
     * zooming. With disableShare set, as in speech mode, the lock and share actions are blocked
     * too.
     */
    private void disableComponents(boolean disableShare) {
        final MenuItem itemLock = mMenu.findItem(R.id.action_lock);

        int disabledBlue = getResources().getColor(R.color.disabledBlue);

        itemLock.setIcon(R.drawable.ic_baseline_lock_24);

        mSizeSlider.setPrimaryColor(disabledBlue);
        mSizeSlider.setSecondaryColor(disabledBlue);
        mSizeSlider.setEnabled(false);

        disableComponent(R.id.action_undo);
        disableComponent(R.id.action_redo);
        disableComponent(R.id.action_change_mode);
        disableComponent(R.id.action_text_color_picker);
        if (disableShare) {
            disableComponent(R.id.action_lock);
            disableComponent(R.id.action_share);
            final View shareIcon = customToolbar.findViewById(R.id.share_icon);

            shareIcon.setEnabled(false);
            shareIcon.setAlpha(0.5f);
        }

        mContentView.setZoomEnabled(false);
    }

    /**
     * Turns the controls back on. Undo and redo follow the undo manager rather than being forced
     * on, which only works because every caller clears isLocked first.
     */
    private void enableComponents() {
        final MenuItem itemLock = mMenu.findItem(R.id.action_lock);

        int white = getResources().getColor(R.color.white);
        int seekerBarGray = getResources().getColor(R.color.sliderGray);

        itemLock.setIcon(R.drawable.ic_baseline_lock_open_24);

        mSizeSlider.setPrimaryColor(white);
        mSizeSlider.setSecondaryColor(seekerBarGray);
        mSizeSlider.setEnabled(true);

        updateUndoManagerState();
        enableComponent(R.id.action_change_mode);
        enableComponent(R.id.action_text_color_picker);
        enableComponent(R.id.action_lock);
        enableComponent(R.id.action_share);
        final View shareIcon = customToolbar.findViewById(R.id.share_icon);

        shareIcon.setEnabled(true);
        shareIcon.setAlpha(1F);
        mContentView.setZoomEnabled(true);
    }

    /**
     * Hides the pro sheet, wires its cancel and upgrade buttons, and shows the layout for the
     * current orientation. onConfigurationChanged calls it again so the layout follows rotation.
     */
    private void setBottomSheetLayout() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        findViewById(R.id.cancel_btn_land).setOnClickListener(view -> sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));

        cancel.setOnClickListener(view -> sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));

        findViewById(R.id.upgrade_to_pro_btn).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(PRO_URL));
            startActivity(intent);
        });

        // In case of configuration change
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape_layout.setVisibility(View.VISIBLE);
            portrait_layout.setVisibility(View.GONE);
        } else {
            landscape_layout.setVisibility(View.GONE);
            portrait_layout.setVisibility(View.VISIBLE);
        }

    }

    private void showBuyProVersion() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Shows an upgrade alert whose learn-more button opens a second dialog naming the feature. The
     * first flag that is set picks the wording, checked highlighter first, then text-to-speech,
     * then multi-page; with none set the body is empty.
     */
    private void showUpgradeToEduAlert(boolean showHighlighter, boolean showTextToSpeech, boolean showMultiPage) {
        DialogUtils.showCustomAlertDialog(this, null, getString(R.string.edu_feature_alert_title), true, getString(R.string.learn_more),
                (dialog, which) -> DialogUtils.showCustomAlertDialog(this, null,
                        showHighlighter ? getString(R.string.highlighter) + " " + getString(R.string.edu_feature_alert_body)
                                : showTextToSpeech ? getString(R.string.text_to_speech) + " " + getString(R.string.edu_feature_alert_body)
                                : showMultiPage
                                ? "Multi-page Worksheets " + getString(R.string.edu_feature_alert_body)
                                : "", true, getString(R.string.ok),
                        (dialog1, which1) -> {
                        }, null, null, null, null),
                null, null,
                getString(R.string.ok),
                (dialog, which) -> {
                });
    }

    private MaterialDialog createProgressDialogForImageLoading(DialogInterface.OnCancelListener onCancelListener) {
        return new MaterialDialog.Builder(this)
                .title("Image is loading")
                .content("Please wait...")
                .progress(true, 0)
                .cancelable(true)
                .cancelListener(onCancelListener)
                .build();
    }

    /**
     * While a progress dialog is shown, the drawer, page button, page list and page undo button
     * are disabled so no page action starts during the load.
     */
    private void showProgressDialogForImageLoading() {
        progressDialogForImageLoading.show();
        drawerLayout.setEnabled(false);
        btnCurrentPage.setEnabled(false);
        sideMenuRecyclerView.setEnabled(false);
        undoPageBtn.setEnabled(false);
    }

    private MaterialDialog createProgressDialogForAddingPages() {
        return new MaterialDialog.Builder(this)
                .title("Adding pages to the document")
                .content("Please wait...")
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    private void showProgressDialogForAddingPages() {
        progressDialogForAddingPages.show();
        drawerLayout.setEnabled(false);
        btnCurrentPage.setEnabled(false);
        sideMenuRecyclerView.setEnabled(false);
        undoPageBtn.setEnabled(false);
    }

    /**
     * Dismisses both dialogs, whichever one is showing, and re-enables the drawer controls. It
     * does nothing once the activity is destroyed, since async callbacks can still arrive after
     * that.
     */
    private void dismissProgressDialog() {
        if (!isDestroyed()) {
            progressDialogForImageLoading.dismiss();
            progressDialogForAddingPages.dismiss();
            drawerLayout.setEnabled(true);
            btnCurrentPage.setEnabled(true);
            sideMenuRecyclerView.setEnabled(true);
            undoPageBtn.setEnabled(true);
        }
    }

    @Override
    public void onFirstDraw(boolean firstDraw) {
        // On the first drawing, the keyboard is closed before the pro sheet opens, so the sheet is
        // not hidden behind it.
        if (firstDraw) {
            // First, hide the keyboard if visible
            if (mContentView.getFocusedChild() != null) {
                mContentView.getFocusedChild().clearFocus();
            }
            KeyboardUtil.hideKeyboard(DrawingScreenActivity.this);

            // Second, show buy pro dialog
            showBuyProVersion();

            // Third, remember that the first draw happened
            SharedPreferences.Editor preferences = getSharedPreferences("FreeVersion", MODE_PRIVATE).edit();
            preferences.putBoolean("FirstDraw", true).apply();
        }
    }

    /**
     * Keeps the colour picker icon tinted with the latest text colour from the subject.
     */
    private void setupTextAndBackgroundColor() {
        mCurrentTextColorSubject.subscribe(new Action1<Integer>() {

            @Override
            public void call(Integer textColor) {
                setColorInColorPicker(textColor);
            }
        });
    }

    /**
     * Colour chooser result. It changes only the background of boxes set up afterwards, since
     * setupEditText reads this field.
     */
    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        mCurrentBackgroundColor = selectedColor;
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * With inverse false, rotation is needed when the image and the content view differ in
     * orientation; a 1080 by 1920 view and a 4000 by 3000 image, for example, need rotation. With
     * inverse true the result is just whether the given size is landscape.
     */
    private boolean shouldRotateContent(int width, int height, boolean inverse) {
        boolean drawingScreenIsLandscape = isLandscapeOrientation(mContentView.getWidth(), mContentView.getHeight());
        boolean imageIsLandscape = isLandscapeOrientation(width, height);

        if (inverse) {
            return (drawingScreenIsLandscape && imageIsLandscape) || (!drawingScreenIsLandscape && imageIsLandscape);
        } else {
            return (drawingScreenIsLandscape && !imageIsLandscape) || (!drawingScreenIsLandscape && imageIsLandscape);
        }
    }

    /**
     * Disables the menu item and draws its icon at alpha 127, about half opacity. mutate keeps the
     * fade off other users of the drawable. It does nothing before the menu exists or when the
     * item is missing.
     */
    private void disableComponent(int itemId) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(itemId);
            if (item != null) {
                item.setEnabled(false);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon.mutate().setAlpha(127);
                    item.setIcon(icon);
                }
            }
        }
    }

    /**
     * Enables the menu item and puts its icon back at full alpha 255. It does nothing before the
     * menu exists or when the item is missing.
     */
    private void enableComponent(int itemId) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(itemId);
            if (item != null) {
                item.setEnabled(true);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon.mutate().setAlpha(255);
                    item.setIcon(icon);
                }
            }
        }
    }

    private void setupFirebaseAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // This one empty bundle is reused as the parameters of several analytics events.
        bundle = new Bundle();
    }

    /**
     * Reads the full display width in pixels; onCreate and onConfigurationChanged call it again.
     */
    private int getDisplayWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * A square counts as landscape because the test is aspect ratio at least 1. A 0 by 0 size
     * gives NaN and so counts as portrait.
     */
    private boolean isLandscapeOrientation(int width, int height) {
        double aspectRatio = (double) width / height;
        return aspectRatio >= 1.0;
    }
}
