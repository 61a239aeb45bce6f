/*
 * Drives the file manager screen. It holds the current folder path, lists that folder's entries
 * into the view, and creates, copies, renames, moves and deletes documents and folders through the
 * metadata and picture storage services. Listing clears the view, adds a synthetic ".." entry when
 * not at the root, then adds each entry the service emits for the current path. Several operations
 * log failures, send them to Crashlytics and show a toast with an error code. Changes are mirrored
 * to Drive by asking the view to upload, delete or back up files.
 */
package com.pridato.android.presentation.fileManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridato.android.BuildConfig;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.internal.MonetizationType;
import com.pridato.android.presentation.internal.Presenter;
import com.pridato.android.presentation.picture.PictureStorageService;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class FileManagerPresenter implements Presenter {
    /**
     * Not set by the constructor; setFileManagerView supplies it, and every method that updates
     * the screen uses it.
     */
    private FileManagerView fileManagerView;
    private final FileMetadataService mFileMetadataService;
    private final PictureStorageService mPictureStorageService;
    private final FileIdGenerator mFileIdGenerator;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Folder paths are built as parent path + name + "/", so the root is "/" and a folder "Trip"
     * at the root is "/Trip/".
     */
    private String mCurrentPath = "/";

    @Inject
    public FileManagerPresenter(FileMetadataService fileMetadataService, PictureStorageService pictureStorageService, FileIdGenerator fileIdGenerator) {
        mFileMetadataService = fileMetadataService;
        mPictureStorageService = pictureStorageService;
        mFileIdGenerator = fileIdGenerator;
    }

    @Override
    public void onCreate() {
        fileManagerView.checkDatabaseDownGrade();
        fileManagerView.updateCurrentPath(mCurrentPath);
    }

    public String getCurrentPath(){
        return mCurrentPath;
    }

    /**
     * The analytics instance is fetched from the context on every call. The "app_new_folder" event
     * is logged only for a plain folder, not when URIs are given.
     */
    public void createNewFolder(String name, Context context, boolean isMultiPageDoc, List<URI> dataURIs) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFileMetadataService.createFolder(name, mCurrentPath).subscribe(new Action1<FileMetadata>() {
            @Override
            public void call(FileMetadata fileMetadata) {
                if (dataURIs != null) {// one document per URI is created inside the new folder
                    for (int i = 0; i < dataURIs.size(); i++) {// iterate over URIs
                        // Page numbers in the names start at 1. For name "Trip" and two URIs, the
                        // documents are "Trip_page1" and "Trip_page2", and passing name as
                        // parentDir stores them under mCurrentPath + "Trip/".
                        String doc_name = name + "_page" + (i + 1);
                        createNewDocument(doc_name, Collections.singletonList(dataURIs.get(i)), name);
                    }
                } else {// plain new folder; the Drive sync is skipped for multi-page docs
                    refreshDir();
                    if (!isMultiPageDoc) {
                        fileManagerView.updateDatabaseAndBackupFilesFromDrive();
                    }
                    Bundle params = new Bundle();
                    mFirebaseAnalytics.logEvent("app_new_folder", params);
                }
            }
        });
    }

    /**
     * Saves each URI's picture under a freshly generated image name. Only after every save has
     * finished does it create one document record whose pages use those names in order. If any
     * save fails, zip fails too, no record is created and the ERR02 toast is shown.
     */
    public void createNewDocument(String name, List<URI> originalURIs, String parentDir) {
        String fileId = mFileIdGenerator.generate();
        List<String> imageNames = new ArrayList<>();
        // All names are generated before any save starts, so index i of imageNames matches index i
        // of originalURIs.
        for (int i = 0; i < originalURIs.size(); i++) {
            imageNames.add(mFileIdGenerator.generate());
        }
        List<Observable<Void>> saveUrisInInternalStorage = new ArrayList<>();
        for(int i=0 ; i<originalURIs.size() ; i++) {
            saveUrisInInternalStorage.add(mPictureStorageService.saveUriInInternalStorage(originalURIs.get(i), imageNames.get(i)));
        }
        // The zip function only marks that every save is done; its null result carries no data.
        Observable.zip(saveUrisInInternalStorage, new FuncN<Void>() {
            @Override
            public Void call(Object... args) {
                return null;
            }
        }).flatMap(new Func1<Void, Observable<FileMetadata>>() {
            @Override
            public Observable<FileMetadata> call(Void unused) {
                // mCurrentPath is read here, when the saves finish, not when the method was
                // called. parentDir is a folder name relative to it: "/" with "Trip" gives
                // "/Trip/".
                String whereToStoreDoc = mCurrentPath;
                if (parentDir != null) {
                    whereToStoreDoc = mCurrentPath + parentDir + "/";
                }
                return mFileMetadataService.createDocumentWithPages(fileId, name, imageNames, whereToStoreDoc);
            }
        }).subscribe(new Action1<FileMetadata>() {
            @Override
            public void call(FileMetadata fileMetadata) {
                refreshDir();
                // Only the image names are uploaded; the new document id is not in the list.
                fileManagerView.uploadFilesToDrive(imageNames);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                Log.e(FileManagerPresenter.class.getName(), "Error", t);
                FirebaseCrashlytics.getInstance().recordException(t);
                fileManagerView.showToast("Error saving to internal storage (ERR02)");
            }
        });
    }

    /**
     * Creates a record with a new id and name in the same parent directory, then copies each page
     * with its image and, when present, its share image. It blocks the calling thread until every
     * copy has reported back, then uploads the new ids and refreshes the list.
     */
    public void duplicate(FileMetadata fileMetadata, String name) {
        String fileId = mFileIdGenerator.generate();
        FileMetadata newFileMetadata = mFileMetadataService.createDocumentWithoutPages(fileId, name, fileMetadata.getParentDir(), fileMetadata.getIsDir());
        List<String> idList = new ArrayList<>();
        List<DrawingScreenMetadata> drawingScreenMetadataList = new ArrayList<>();
        // Two counts per page: one for the page image and one for its share image. The second is
        // counted down at once when no share bitmap exists or the image copy fails. Three pages
        // give a latch of 6; zero pages give 0, and await returns at once.
        CountDownLatch latch = new CountDownLatch(fileMetadata.getDrawingScreenMetadataList().size() * 2);
        for(DrawingScreenMetadata drawingScreenMetadata : fileMetadata.getDrawingScreenMetadataList()){
            String id = mFileIdGenerator.generate();
            // The same new id is passed twice and is also the name the page image is copied to.
            drawingScreenMetadataList.add(mFileMetadataService.createSinglePage(id, fileId, drawingScreenMetadata.getPathsMetadataInJson(), drawingScreenMetadata.getTextBoxesMetadataInJson(), id, drawingScreenMetadata.getPageNumber()));
            mPictureStorageService.copyInInternalStorage(drawingScreenMetadata.getImageName(), id).subscribe(new Action1<Void>() {
                @Override
                public void call(Void unused) {
                    // Each successful copy saves the record again with the page list as it stands
                    // at that moment.
                    newFileMetadata.setDrawingScreenMetadataList(drawingScreenMetadataList);
                    mFileMetadataService.updateFileMetadata(newFileMetadata);
                    idList.add(id);
                    latch.countDown();

                    // A share image is copied only if a bitmap loads for it; a successful copy
                    // adds id + "_share" to the upload list.
                    Bitmap bitmap  = mPictureStorageService.getBitmapFromInternalStorage(drawingScreenMetadata.getId() + "_share", null);
                    if (bitmap == null) {
                        latch.countDown();
                    } else {
                        mPictureStorageService.copyInInternalStorage(drawingScreenMetadata.getImageName() + "_share", id + "_share").subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void unused) {
                                Log.e(FileManagerPresenter.class.getName(), "Successfully copied share image");
                                idList.add(id + "_share");
                                latch.countDown();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t) {
                                Log.e(FileManagerPresenter.class.getName(), "Error", t);
                                latch.countDown();
                            }
                        });
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable t) {
                    t.printStackTrace();
                    // Both of the page's counts: its share copy is not tried.
                    latch.countDown();
                    latch.countDown();
                }
            });
        }
        try {
            // Returns once all counts are down; an interrupt skips both the upload and the
            // refresh.
            latch.await();
            fileManagerView.uploadFilesToDrive(idList);
            refreshDir();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows a new document when there are none yet or the build is PRO; for example, one document
     * in a non-PRO build gives false. Any error while counting returns true.
     */
    public boolean canAddMoreDocuments() {
        try {
            // toBlocking().single() waits on the calling thread for exactly one count.
            int numberOdDocuments = mFileMetadataService.getNumberOfFiles().toBlocking().single();
            return numberOdDocuments == 0 || BuildConfig.MONETIZATION_TYPE == MonetizationType.PRO;
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }
    }

    public void deleteDocumentOrFolder(FileMetadata fileMetadata) {
        // Deletion runs on an io thread, the result is delivered on the main thread
        Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
                    try {
                        // Try to delete file metadata and its related files
                        deleteFileMetadataRecursivelyInternal(fileMetadata);

                        // Notify onCompleted when everything goes fine
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        // Notify onError if an exception is thrown
                        subscriber.onError(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        // The list is rebuilt only on success; on error the old entries stay on
                        // screen.
                        refreshDir();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(FileManagerPresenter.class.getName(), "Error", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        fileManagerView.showToast("Error removing file (ERR011)");
                    }

                    @Override
                    public void onNext(Void unused) {
                        // No action needed here as onCompleted already handles it
                    }
                });
    }

    // Deletes a document's pages and images, or a folder's contents recursively, then the record itself
    private void deleteFileMetadataRecursivelyInternal(FileMetadata fileMetadata) throws Exception {
        // Holds only this document's page ids. A folder's own list stays empty, because each
        // nested document schedules its own Drive deletion in its recursive call.
        List<String> idList = new ArrayList<>();
        if (!fileMetadata.getIsDir()) {
            // This file to be deleted is a doc
            for (DrawingScreenMetadata drawingScreenMetadata : fileMetadata.getDrawingScreenMetadataList()) {
                // Add pages id to delete them in drive after the local deletion
                idList.add(drawingScreenMetadata.getId());

                // Remove images from internal storage
                mPictureStorageService.removeFromInternalStorage(drawingScreenMetadata.getImageName())
                        .toBlocking()
                        .first();

                // Check if share file image exists and remove it if needed
                Bitmap bitmap = mPictureStorageService.getBitmapFromInternalStorage(
                        drawingScreenMetadata.getId() + "_share", null);

                // The share image is keyed by page id + "_share", while the page image is keyed by
                // its image name.
                if (bitmap != null) {
                    mPictureStorageService.removeFromInternalStorage(drawingScreenMetadata.getId() + "_share")
                            .toBlocking()
                            .first();
                }

                // Delete pages database records
                mFileMetadataService.deletePage(drawingScreenMetadata)
                        .toBlocking()
                        .first();
            }
        } else {
            // This file to be deleted is a folder
            mFileMetadataService.getAllDocumentsFromPath(fileMetadata.getParentDir() + fileMetadata.getName() + "/")
                    .toList()
                    .flatMap(fileMetadataList -> {
                        // Children are deleted one after another, descending into nested folders
                        // first. The first failure ends the loop, the exception leaves this
                        // method, and the folder's own record is not deleted.
                        for (FileMetadata innerFileMetadata : fileMetadataList) {
                            try {
                                // Recursively delete the contents of the folder
                                deleteFileMetadataRecursivelyInternal(innerFileMetadata);
                            } catch (Exception e) {
                                // The lambda cannot throw the checked Exception, so it is wrapped
                                // to travel through the Rx chain and out of toBlocking().
                                throw new RuntimeException(e); // Wrap the exception
                            }
                        }
                        // A single placeholder item lets first() return once every child is gone.
                        return Observable.just(null);
                    })
                    .toBlocking()
                    .first(); // Block until the recursive deletion completes
        }

        // Delete file from database
        mFileMetadataService.deleteDocument(fileMetadata)
                .toBlocking()
                .first();

        // Remove the pages from Drive on the main thread
        if (!idList.isEmpty()) {
            // This method runs on the io thread, so the Drive call is handed to the main thread.
            // It runs once per document, after that document's local records and images are
            // removed.
            Observable.just(idList)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ids -> fileManagerView.deleteFilesFromDrive(ids));
        }
    }

    /**
     * After renaming, rebuilds the list of the current path. updateDatabaseAndBackupFilesFromDrive
     * is called once for each listed entry, so an empty folder triggers no backup.
     */
    public void rename(String fileId, String fileName) {
        mFileMetadataService.updateDocumentName(fileId, fileName).flatMap(new Func1<FileMetadata, Observable<FileMetadata>>() {
            @Override
            public Observable<FileMetadata> call(FileMetadata fileMetadata) {
                fileManagerView.clearList();
                if (!mCurrentPath.equals("/")) {
                    fileManagerView.addToList(getParentFolder(), null);
                }
                return mFileMetadataService.getAllDocumentsFromPath(mCurrentPath);
            }
        }).subscribe(new Action1<FileMetadata>() {
            @Override
            public void call(FileMetadata fileMetadata) {
                fileManagerView.addToList(fileMetadata, null);
                fileManagerView.updateDatabaseAndBackupFilesFromDrive();
            }
        });
    }

    public void changeParentDir(FileMetadata fileMetadata, FileMetadata fileMetadataDestination) {
        String parentDir;
        // A ".." destination already stores the parent path (see getParentFolder), so the item
        // moves there. Any other destination is a folder whose path is parent + name + "/": "/"
        // and "Trip" give "/Trip/".
        if (fileMetadataDestination.getId().equals("..")) {
            parentDir = fileMetadataDestination.getParentDir();
        } else {
            parentDir = fileMetadataDestination.getParentDir() + fileMetadataDestination.getName() + "/";
        }
        mFileMetadataService.updateDocumentDirectory(fileMetadata, parentDir).subscribe(new Action1<FileMetadata>() {
            @Override
            public void call(FileMetadata value) {
                fileManagerView.addToList(value, fileMetadataDestination);
                fileManagerView.updateDatabaseAndBackupFilesFromDrive();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(FileManagerPresenter.class.getName(), "Error", throwable);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                fileManagerView.showToast("Error changing parent directory (ERR021)");
            }
        });
    }

    public void onChooseDocument(FileMetadata fileMetadata) {
        if (fileMetadata.getIsDir()) {
            return;
        }
        fileManagerView.goToDrawingScreen(fileMetadata, false);
    }

    /**
     * An empty path is ignored; any other path is used as given and listed as in refreshDir, with
     * its own error code.
     */
    public void moveToDir(String path) {
        if (path.length() > 0) {
            mCurrentPath = path;
            fileManagerView.updateCurrentPath(mCurrentPath);
            fileManagerView.clearList();
            if (!mCurrentPath.equals("/")) {
                fileManagerView.addToList(getParentFolder(), null);
            }
            mFileMetadataService.getAllDocumentsFromPath(mCurrentPath).subscribe(new Action1<FileMetadata>() {
                @Override
                public void call(FileMetadata fileMetadata) {
                    fileManagerView.addToList(fileMetadata, null);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Log.e(FileManagerPresenter.class.getName(), "Error", throwable);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    fileManagerView.showToast("Error moving directory (ERR033)");
                }
            });
        }
    }

    /**
     * Rebuilds the list from scratch: entries are added one at a time as the service emits them,
     * after the ".." entry when not at the root.
     */
    public void refreshDir() {
        fileManagerView.clearList();
        if (!mCurrentPath.equals("/")) {
            fileManagerView.addToList(getParentFolder(), null);
        }
        mFileMetadataService.getAllDocumentsFromPath(mCurrentPath).subscribe(new Action1<FileMetadata>() {
            @Override
            public void call(FileMetadata fileMetadata) {
                fileManagerView.addToList(fileMetadata, null);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(FileManagerPresenter.class.getName(), "Error", throwable);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                fileManagerView.showToast("Error refreshing directory (ERR041)");
            }
        });
    }

    /**
     * Expects a non-root path ending in "/". For example, "/a/b/" has the File parent "/a" and
     * returns "/a/", while "/a/" has the parent "/", which is returned as is. Callers use it only
     * when mCurrentPath is not "/".
     */
    private String getParentPath(String path){
        File file = new File(path);
        if(!Objects.equals(file.getParent(), "/")){
            return file.getParent() + "/";
        }
        return file.getParent();

    }

    /**
     * Builds the synthetic ".." entry shown at the top of a non-root folder. onChooseDir
     * recognises it by name and changeParentDir by id; its parentDir is the folder to go up to.
     */
    private FileMetadata getParentFolder(){
        FileMetadata fileMetadata = new FileMetadata();
        fileMetadata.setName("..");
        fileMetadata.setParentDir(getParentPath(mCurrentPath));
        fileMetadata.setCreationDate(new Date());
        fileMetadata.setId("..");
        fileMetadata.setIsDir(true);
        return fileMetadata;
    }

    public void onChooseDir(FileMetadata fileMetadata) {
        if (!fileMetadata.getIsDir()) {
            return;
        }
        // Going up uses the parent path stored in the ".." entry; entering a folder appends its
        // name, so "/Trip/" and "Maps" give "/Trip/Maps/".
        if(fileMetadata.getName().equals("..")){
            mCurrentPath = fileMetadata.getParentDir();
        }else{
            mCurrentPath = fileMetadata.getParentDir() + fileMetadata.getName() + "/";
        }
        fileManagerView.updateCurrentPath(mCurrentPath);
        fileManagerView.clearList();
        if (!mCurrentPath.equals("/")) {
            fileManagerView.addToList(getParentFolder(), null);
        }
        mFileMetadataService.getAllDocumentsFromPath(mCurrentPath).subscribe(new Action1<FileMetadata>() {
            @Override
            public void call(FileMetadata fileMetadata) {
                fileManagerView.addToList(fileMetadata, null);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(FileManagerPresenter.class.getName(), "Error", throwable);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                fileManagerView.showToast("Error moving directory (ERR051)");
            }
        });
    }

    /**
     * Finds the page whose number parses to 1 and sends its thumbnail to the view. A missing first
     * page, or a page number that is not an integer, ends in onError, which only prints the trace.
     */
    public void getFirstPageThumbnailImage(FileMetadata fileMetadata) {
        mFileMetadataService.getPagesFromDocumentId(fileMetadata.getId())
                .flatMap(new Func1<List<DrawingScreenMetadata>, Observable<DrawingScreenMetadata>>() {
                    //Get drawingScreenMetadata of the first page
                    @Override
                    public Observable<DrawingScreenMetadata> call(List<DrawingScreenMetadata> drawingScreenMetadata) {
                        for(DrawingScreenMetadata screenMetadata : drawingScreenMetadata) {
                            if (Integer.parseInt(screenMetadata.getPageNumber()) == 1) {
                                return Observable.just(screenMetadata);
                            }
                        }
                        return Observable.error(new NoSuchElementException("First page not found"));
                    }
                })
                .flatMap(new Func1<DrawingScreenMetadata, Observable<Bitmap>>() {
                    //Get the thumbnail of the first page, preferring its share image
                    @Override
                    public Observable<Bitmap> call(DrawingScreenMetadata drawingScreenMetadata) {
                        // The share image is preferred, with the page image as fallback. Both use
                        // the same 128 × 128 decode options, and a null bitmap is still passed on
                        // when neither loads.
                        Bitmap bitmap  = mPictureStorageService.getBitmapFromInternalStorage(drawingScreenMetadata.getImageName() + "_share", new PictureStorageService.DecodeOptions(128, 128, true));
                        if (bitmap == null) {
                            bitmap = mPictureStorageService.getBitmapFromInternalStorage(drawingScreenMetadata.getImageName(), new PictureStorageService.DecodeOptions(128, 128, true));
                        }
                        return Observable.just(bitmap);
                    }
                })
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        fileManagerView.updateThumb(fileMetadata, bitmap,false);
                    }
                });
    }

    /**
     * Reloads the record by id first, so the thumbnail reflects its current pages.
     */
    public void forceThumbnailUpdate(String fileId){
        mFileMetadataService.getDocumentById(fileId)
                .subscribe(new Action1<FileMetadata>() {
                    @Override
                    public void call(FileMetadata fileMetadata) {
                        getFirstPageThumbnailImage(fileMetadata);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("FileManagerPresenter","Error getting document fileId: " + fileId, throwable);
                    }
                });
    }

    /**
     * Same as onChooseDocument but opens the drawing screen with the share flag set.
     */
    public void startScreenshotShareProcessFor(FileMetadata fileMetadata) {
        if (fileMetadata.getIsDir()) {
            return;
        }
        fileManagerView.goToDrawingScreen(fileMetadata, true);
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Unlike refreshDir, hands the listing observable itself to the view instead of subscribing
     * here, so subscription and error handling are up to the view.
     */
    @Override
    public void onResume() {
        fileManagerView.clearList();
        if (!mCurrentPath.equals("/")) {
            fileManagerView.addToList(getParentFolder(), null);
        }
        Observable<FileMetadata> fileMetadataObservable = mFileMetadataService.getAllDocumentsFromPath(mCurrentPath);
        fileManagerView.addToList(fileMetadataObservable);
    }

    /**
     * Must be called before onCreate, since the constructor does not set the view.
     */
    public void setFileManagerView(FileManagerView fileManagerView) {
        this.fileManagerView = fileManagerView;
    }

    /**
     * Counts the entries listed at the folder's path, parent + name + "/". The callback gets the
     * count once, or 0 on error, so an empty folder and a failed lookup look the same.
     */
    public void getNumberOfFilesInDir(FileMetadata fileMetadata, Action1<Integer> callback) {
        String dirPath = fileMetadata.getParentDir() + fileMetadata.getName() + "/";

        mFileMetadataService.getAllDocumentsFromPath(dirPath)
                .toList()
                .subscribe(
                        new Action1<List<FileMetadata>>() {
                            @Override
                            public void call(List<FileMetadata> files) {
                                callback.call(files.size());
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.e(FileManagerPresenter.class.getName(), "Error retrieving file count", throwable);
                                FirebaseCrashlytics.getInstance().recordException(throwable);
                                callback.call(0); // Return 0 if error
                            }
                        }
                );
    }
}
