/*
 * Holds the page state of an image-editing screen, drives the storage and metadata work for it,
 * and reports back through an EditScreenView. onCreate must run first because it creates the lists
 * that most methods read. The view and document are set next, pages are loaded and decoded into
 * bitmaps, and setupReplacements snapshots the loaded URIs. Replacing, deleting and adding images
 * run on RxJava observables that work on the io scheduler and deliver results on the main thread,
 * where most changes to the shared lists happen. Batches of replacements or deletions are counted
 * against a total set beforehand, and the screen closes when the count reaches it.
 */
package com.pridato.android.presentation.editScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.pridato.android.R;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.internal.Presenter;
import com.pridato.android.presentation.picture.PictureStorageService;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class EditImagePresenter implements Presenter {

    private String TAG = "EditImagePresenter";
    private final FileMetadataService mFileMetadataService;

    /**
     * Used only by saveNewPhotoInInternalStorage, to name each new photo's stored file.
     */
    public final FileIdGenerator mFileIdGenerator;
    private final PictureStorageService pictureStorageService;

    /**
     * Document being edited: null when there is no document, and filled in asynchronously by
     * setFileMetadata.
     */
    private FileMetadata fileMetadata;

    /**
     * Android URIs of the pages on screen, in display order. Loaded pages, new photos and
     * replacements all land here, and its size is what the page limit and the load-complete check
     * measure.
     */
    private List<Uri> uriList;

    /**
     * Ids of pages whose stored image replaceImage has overwritten.
     */
    private ArrayList<String> editedImages;

    /**
     * Replacements settled in the current batch, successful or failed, compared with
     * totalReplacements by checkAndFinish.
     */
    private int replaceCounter;
    private int totalReplacements;

    /**
     * Same pair for deletions, compared by checkAndFinishDelete.
     */
    private int deleteCounter;
    private int totalDeletions;

    private EditScreenView editScreenView;

    /**
     * Parallel to uriList by position: tempUriList holds a temporary replacement URI or null, and
     * originalUriList holds the URIs as first loaded.
     */
    private List<Uri> tempUriList;
    private List<Uri> originalUriList;

    /**
     * Receives the page bitmaps once all of a document's pages have been decoded.
     */
    public interface EditPageCallback {
        void onPagesFetched(List<Bitmap> pagesImages);
    }

    public interface SideMenuCallback {
        void onPagesFetched(List<Bitmap> pagesImages);
    }

    @Inject
    public EditImagePresenter(FileMetadataService fileMetadataService,
                              PictureStorageService pictureStorageService,
                              FileIdGenerator fileIdGenerator) {
        this.pictureStorageService = pictureStorageService;
        this.mFileMetadataService = fileMetadataService;
        this.mFileIdGenerator = fileIdGenerator;

    }

    @Override
    public void onCreate() {
        // Creates fresh lists and zeroes the counters; until this runs the lists are null and most
        // methods would throw.
        uriList = new ArrayList<>();
        editedImages = new ArrayList<>();
        tempUriList = new ArrayList<>();
        originalUriList = new ArrayList<>();
        replaceCounter = 0;
        totalReplacements = 0;
        deleteCounter = 0;
        totalDeletions = 0;
    }

    @Override
    public void onResume() {
    }


    @Override
    public void onDestroy() {}

    public FileMetadataService getFileMetadataService() {
        return this.mFileMetadataService;
    }

    public List<Uri> getUriList() {
        return uriList;
    }

    public ArrayList<String> getEditedImages() {return editedImages;}

    public void setEditScreenView(EditScreenView editScreenView) {
        this.editScreenView = editScreenView;
    }

    /**
     * A null id clears the document at once. Otherwise the field keeps its old value until the
     * service emits, so code that reads fileMetadata right after this call may still see the
     * previous document. Errors are reported through the view, which must already be set.
     */
    public void setFileMetadata(String id) {
        if (id == null) {
            this.fileMetadata = null;
            return;
        }

        mFileMetadataService.getDocumentById(id).subscribe(new Action1<FileMetadata>() {
            @Override
            public void call(FileMetadata fileMetadata) {
                EditImagePresenter.this.fileMetadata = fileMetadata;
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(TAG, "Error fetching document with fileId: " + id, throwable);
                editScreenView.showToast("Error fetching document with fileId: " + id);
            }
        });
    }

    public void updateFileMetadataModifiedDate() {
        // Passes whatever fileMetadata holds at this moment, stamped with the current time.
        mFileMetadataService.updateDocumentModifiedDate(fileMetadata, new Date());
    }

    /**
     * Returns the last path segment without its final extension: "/files/abc.png" gives "abc" and
     * "/files/a.b.jpg" gives "a.b". A URI with no path, or a path with no slash, gives null.
     */
    private String getFileNameWithoutExtension(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }

        int lastSlashIndex = path.lastIndexOf('/');
        if (lastSlashIndex == -1) {
            return null;
        }

        String fileName = path.substring(lastSlashIndex + 1);

        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            fileName = fileName.substring(0, lastDotIndex);
        }

        return fileName;
    }

    /**
     * Decodes each URI in uriList in order, so bitmap i matches URI i. A URI that cannot be
     * decoded gets the lined-paper placeholder instead of being dropped, which keeps the two lists
     * the same length.
     */
    public List<Bitmap> getBitmapsForAdapter(Context context) {
        List<Bitmap> bitmaps = new ArrayList<>();

        for( Uri uri : uriList) {
            Bitmap b = getBitmapFromUri(context, uri);
            if (b != null) {
                bitmaps.add(b);
            } else {
                Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.line_paper);
                bitmaps.add(placeholderBitmap);
            }
        }

        return bitmaps;
    }

    /**
     * Reads fileMetadata's id synchronously, so a document must already be set.
     */
    public void getDocumentPages() {

        mFileMetadataService.getPagesFromDocumentId(fileMetadata.getId())
                .subscribeOn(Schedulers.io())  // Ensure background thread for this service call
                .observeOn(AndroidSchedulers.mainThread())  // Switch to main thread for UI
                .subscribe((pages) -> {
                    // Handle success
                    Collections.sort(pages, new Comparator<DrawingScreenMetadata>() {
                        @Override
                        public int compare(DrawingScreenMetadata o1, DrawingScreenMetadata o2) {
                            return Integer.compare(Integer.parseInt(o1.getPageNumber()), Integer.parseInt(o2.getPageNumber()));
                        }
                    });
                    editScreenView.setDrawingScreenPages(pages);
                }, (throwable) -> {
                    // Handle errors
                    throwable.printStackTrace();
                    Log.e(TAG, "Error getting Pages Images document, ", throwable);
                    editScreenView.showToast("Error getting Pages Images document, ");
                });
    }

    /**
     * Adds one URI per page to uriList and fires the callback when uriList's size equals the page
     * count, which relies on uriList being empty beforehand. A lookup that errors adds nothing, so
     * in that case the callback does not fire.
     */
    public void getPagesImagesFromDocument(Context ctx, List<DrawingScreenMetadata> pages, EditPageCallback callback) {
        List<Bitmap> bitmaps = new ArrayList<>();

        // The lookups run in page order on this thread, so URIs and bitmaps arrive in page order.
        for(DrawingScreenMetadata page : pages) {
            pictureStorageService.getUriFromInternalStorage(page.getImageName())
                    // A missing image file still counts as a page: its bitmap is the placeholder.
                    .defaultIfEmpty(ctx.getFileStreamPath(page.getImageName()).toURI())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(uri -> {

                        // Converts the java.net.URI from storage into an android.net.Uri through
                        // its string form.
                        uriList.add(Uri.parse(uri.toString()));
                        Bitmap bitmap = getBitmapFromUri(ctx, Uri.parse(uri.toString()));
                        if (bitmap != null) {
                            bitmaps.add(bitmap);
                        } else {
                            Bitmap placeholderBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.line_paper);
                            bitmaps.add(placeholderBitmap);
                        }

                        // Example: with three pages, the third URI delivered brings the size to 3,
                        // so the replacement lists are set up and the bitmaps are handed over
                        // once.
                        if (uriList.size() == pages.size()) {
                            setupReplacements();
                            callback.onPagesFetched(bitmaps);
                        }
                    }, error -> {
                        Log.e(TAG, "Error getting URI", error);
                    });
        }
    }

    /**
     * Returns null when the resolver gives no stream, when opening fails, or when BitmapFactory
     * cannot decode the data. Both callers here treat null as a signal to use the placeholder.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Caps pages at 15. With a document, its existing pages plus uriList must stay under 15: 10
     * existing and 4 listed gives 14, which returns true, while 5 listed gives 15, which returns
     * false. Without a document, only uriList counts.
     */
    public boolean canAddMoreDocuments() {
        if (fileMetadata != null) {
            int existing = fileMetadata.getDrawingScreenMetadataList().size();
            int temporary = uriList.size();
            return (existing + temporary) < 15;
        } else {
            return uriList.size() < 15;
        }
    }

    /**
     * Failures as well as successes call checkAndFinish, which is how a batch counted by
     * setTotalReplacements reaches its total.
     */
    public void replaceImage(URI newImageUri, Uri oldImagePath, DrawingScreenMetadata currentPage) {
        // Rename the temporary image in internal storage as the page's original name
        String originalImageName = getFileNameWithoutExtension(oldImagePath);

        pictureStorageService.saveUriInInternalStorage(newImageUri, originalImageName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "Temporary image replaced with original name successfully");

                        // Resets the page's stored paths and text boxes to an empty JSON array,
                        // "[]".
                        mFileMetadataService.updatePagePaths(currentPage, new Gson().toJson(new ArrayList<>()));
                        mFileMetadataService.updatePageTextBoxes(currentPage, new Gson().toJson(new ArrayList<>()));
                        updateFileMetadataModifiedDate();
                        editedImages.add(currentPage.getId());

                        // Image successfully replaced, now delete the page share image
                        Bitmap b = pictureStorageService.getBitmapFromInternalStorage(currentPage.getId() + "_share",null);
                        if (b != null) {
                            pictureStorageService.removeFromInternalStorage(currentPage.getId()+ "_share")
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Void>() {
                                        @Override
                                        public void call(Void aVoid) {
                                            Log.d(TAG, "Page image deleted successfully");

                                            checkAndFinish();

                                        }
                                    }, throwable -> {
                                        Log.e(TAG, "Error deleting page share image from internal storage", throwable);
                                        checkAndFinish();
                                    });
                        } else {
                            checkAndFinish();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error replacing temporary image with original name", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // A failed replacement still counts, so the screen closes after the last.
                        checkAndFinish();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // Not used in this case
                    }
                });
    }

    /**
     * Stores the photo under a freshly generated name, then looks up that name's URI and appends
     * it, so new photos go after all existing entries in uriList. Merging a one-element list
     * behaves the same as subscribing to that single save.
     */
    public void saveNewPhotoInInternalStorage(URI uri) {
        String generatedName = this.mFileIdGenerator.generate();
        List<Observable<Void>> observableList = new ArrayList<>();
        observableList.add(pictureStorageService.saveUriInInternalStorage(uri, generatedName));

        Observable.merge(observableList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        pictureStorageService.getUriFromInternalStorage(generatedName)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(savedUri -> {

                                    uriList.add(Uri.parse(savedUri.toString()));
                                    // Passes true here; deletePageImage passes false after a
                                    // removal.
                                    editScreenView.refreshViewPager(true);

                                }, error -> {
                                    Log.e(TAG, "Error getting URI", error);
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error saving images", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        editScreenView.showToast("Error saving to internal storage (ERR02)");
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }

    /**
     * The stored file is keyed by the URI's name without extension. uriList loses the entry and
     * the view refreshes only after that removal succeeds, so a failure leaves the list unchanged
     * and shows the error message. Removal of the "_share" copy follows, and its failure is only
     * logged.
     */
    public void deletePageImage(Uri imageUri) {
        pictureStorageService.removeFromInternalStorage(getFileNameWithoutExtension(imageUri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Log.d(TAG, "Page image deleted successfully");

                        // List.remove(Object) drops the first entry equal to this Uri, as matched
                        // by Uri.equals.
                        uriList.remove(imageUri); // Remove URI from list after deletion
                        editScreenView.refreshViewPager(false);

                        // Delete page share image too
                        pictureStorageService.removeFromInternalStorage(getFileNameWithoutExtension(imageUri)+ "_share")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        Log.d(TAG, "Page image deleted successfully");
                                    }
                                }, throwable -> {
                                    Log.e(TAG, "Error deleting page share image from internal storage", throwable);
                                });


                    }
                }, throwable -> {
                    Log.e(TAG, "Error deleting page image from internal storage", throwable);
                    editScreenView.showToast("Error deleting page image from internal storage: " + throwable.getMessage());
                });
    }




    /**
     * Creates one document page per uriList entry, in list order and named by each URI's file name
     * without extension, then closes the screen on the service's result. fileMetadata must be set,
     * since its id is read up front. On failure the screen stays open and a message is shown.
     */
    public void addNewPhotosToWorksheet() {

        List<String> imageNames = new ArrayList<>();
        for (Uri uri: uriList) {
            imageNames.add(getFileNameWithoutExtension(uri));
        }

        mFileMetadataService.createNewPagesToDocument(fileMetadata.getId(), imageNames)
                .subscribeOn(Schedulers.io())  // Ejecuta la operación en un hilo de background
                .observeOn(AndroidSchedulers.mainThread())  // Observa el resultado en el hilo principal
                .subscribe(new Subscriber<List<DrawingScreenMetadata>>() {
                    @Override
                    public void onCompleted() {
                        // Nada específico que hacer aquí.
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error creating new pages", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        editScreenView.showToast("Error creating new pages");
                    }

                    @Override
                    public void onNext(List<DrawingScreenMetadata> pages) {

                        editScreenView.finishActivity(false,null);

                    }
                });
    }

    public List<Uri> getTempUriList() {
        return tempUriList;
    }

    public List<Uri> getOriginalUriList() {
        return originalUriList;
    }

    /**
     * position must be valid in uriList, and when isTemp is true also in tempUriList, which
     * setupReplacements pads for this; otherwise List.set throws IndexOutOfBoundsException. A
     * non-temporary replacement changes only the displayed list.
     */
    public void tempReplaceImage(Uri uri, int position, boolean isTemp) {

        if (isTemp) {
            tempUriList.set(position, uri);
        }
        uriList.set(position, uri);

    }

    /**
     * Runs once all pages have loaded. It copies uriList as the original order and pads
     * tempUriList with nulls to the same length: 3 loaded pages and an empty tempUriList give
     * [null, null, null]. A null slot means no temporary image at that position, and entries
     * already in tempUriList are kept.
     */
    private void setupReplacements() {

        originalUriList = new ArrayList<>(uriList);

        while (tempUriList.size() < uriList.size()) {
            tempUriList.add(null);
        }

    }

    /**
     * Must be called before the replaceImage calls it counts, since it also zeroes replaceCounter.
     * For example, a total of 3 closes the screen when the third replacement settles.
     */
    public void setTotalReplacements(int totalReplacements) {
        this.totalReplacements = totalReplacements;
        this.replaceCounter = 0;
    }

    private void checkAndFinish() {
        // If the total is 0, the >= test closes the screen on the first call.
        replaceCounter++;
        // A total of zero gets no report; the view closes the screen itself then.
        if (replaceCounter >= totalReplacements) {
            editScreenView.finishActivity(false,null);
        }
    }

    /**
     * Indexes the document's page list directly, so position must be in range. Returns null when
     * no document or page list is set.
     */
    public DrawingScreenMetadata getPageMetadata(int position) {
        if (fileMetadata != null && fileMetadata.getDrawingScreenMetadataList() != null) {
            return fileMetadata.getDrawingScreenMetadataList().get(position);
        }
        return null;
    }

    /**
     * Counterpart of setTotalReplacements for deleteImage batches; it also zeroes deleteCounter.
     */
    public void setTotalDeletions(int totalDeletions) {
        this.totalDeletions = totalDeletions;
        this.deleteCounter = 0;
    }

    private void checkAndFinishDelete() {
        deleteCounter++;
        if (deleteCounter >= totalDeletions) {
            editScreenView.finishActivity(false, null);
        }
    }

    /**
     * Removes the stored file named by the URI's name without extension. onCompleted and onError
     * both count toward totalDeletions, so one failed deletion does not keep the screen open.
     * uriList is not changed here.
     */
    public void deleteImage(Uri uri) {
        String id = getFileNameWithoutExtension(uri);

        pictureStorageService.removeFromInternalStorage(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "Temporary image deleted successfully");
                        checkAndFinishDelete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error deleting temporary image", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        checkAndFinishDelete();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // Not used in this case
                    }
                });
    }

}
