/*
 * Presenter for a multi-page drawing document: it loads one document's metadata and pages, feeds
 * their saved strokes and text boxes into the view as Gson-decoded lists, and writes edits back as
 * JSON through the file metadata service. Page images live in picture storage, each optionally
 * paired with a "_share" copy. Adding, duplicating, deleting and recovering pages update storage
 * and metadata, then refresh the view's page list and side menu. Ids of images created or deleted
 * during the session are gathered in two sets for callers to read. The view must be set before
 * onCreate, which registers listeners on it and creates those sets, and setFileMetadata must have
 * delivered a document before methods that read fileMetadata run.
 */
package com.pridato.android.presentation.drawingScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridato.android.BuildConfig;
import com.pridato.android.R;
import com.pridato.android.presentation.domain.CustomPath;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.domain.TextBoxMetadata;
import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.internal.MonetizationType;
import com.pridato.android.presentation.internal.Presenter;
import com.pridato.android.presentation.picture.PictureStorageService;
import com.pridato.android.presentation.picture.ShareFileFormat;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DrawingScreenPresenter implements Presenter {

	private final FileMetadataService mFileMetadataService;
	private final PictureStorageService pictureStorageService;

	/**
	 * Set asynchronously by setFileMetadata and null until the service emits; the page and file
	 * operations below read it.
	 */
	private  FileMetadata fileMetadata;
	/**
	 * Page being edited: path and text-box saves are stored against it, and the load methods fall
	 * back to empty lists while it is null.
	 */
	private  DrawingScreenMetadata currentPage;

	private final String TAG = "DrawingScreenPresenter";

	/**
	 * Both sets are created in onCreate, so they are null before then; deletedImages receives page
	 * ids, createdImages receives generated image ids.
	 */
	private Set<String> deletedImages;
	private Set<String> createdImages;


	/**
	 * Replacement key names applied by position in getNewObject: the first key of an old text-box
	 * object becomes "left", the second "top", and so on, so this order must match the old key
	 * order.
	 */
	private final String [] textBoxKeyNames ={"left", "top", "textColor", "content","textSize","boxHeight"};

	@Inject
	public DrawingScreenPresenter(
			final FileMetadataService  mFileMetadataService,
			final PictureStorageService pictureStorageService,
			final FileIdGenerator fileIdGenerator
	) {
		this.pictureStorageService = pictureStorageService;
		this.mFileMetadataService = mFileMetadataService;
		this.mFileIdGenerator = fileIdGenerator;
	}

	@Override
	public void onResume() {
	}

	public Set<String> getCreatedImages() {
		return createdImages;
	}

	public Set<String> getDeletedImages() {
		return deletedImages;
	}

	public void addCreatedImages(ArrayList<String> drawingToAddToDoc) {
		createdImages.addAll(drawingToAddToDoc) ;
	}

	public void addDeletedImages(ArrayList<String> drawingToDelete) {
		deletedImages.addAll(drawingToDelete);
	}

	public FileMetadataService getFileMetadataService() { return mFileMetadataService; }


	@Override
	public void onDestroy() {

	}

	@Override
	public void onCreate() {

		// These three registrations dereference drawingScreenView, so setDrawingScreenView has to
		// run before onCreate.
		setupContentScreenshotListeners();

		setupSaveCustomPathsListener();

		setupSaveCustomEditTextsListener();

		deletedImages = new HashSet<>();

		createdImages = new HashSet<>();
	}

	private void setupContentScreenshotListeners() {
		// PRO builds pass false and save screenshots; FREE builds pass true, so the callbacks
		// below skip saving and only return null. Any other monetization type registers no
		// screenshot callbacks at all.
		if(BuildConfig.MONETIZATION_TYPE == MonetizationType.PRO) {
			setupContentScreenshotAsJpegListener(false);
			setupContentScreenshotAsPDFListener(false);
		} else if (BuildConfig.MONETIZATION_TYPE == MonetizationType.FREE) {
			setupContentScreenshotAsJpegListener(true);
			setupContentScreenshotAsPDFListener(true);
		}
	}

	private void setupContentScreenshotAsJpegListener(boolean isToLoadAdInterstitial) {
		drawingScreenView.setOnProcessContentScreenshotAsJpeg(contentScreenshot -> {
			if (!isToLoadAdInterstitial) {
				saveImageToStorage(contentScreenshot);
			}
			return null;
		});
	}

	private void setupContentScreenshotAsPDFListener(boolean isToLoadAdInterstitial) {
		drawingScreenView.setOnProcessContentScreenshotAsPDF(contentScreenshot -> {
			if (!isToLoadAdInterstitial) {
				savePdfToStorage(contentScreenshot);
			}
			return null;
		});
	}

	private void setupSaveCustomPathsListener() {
		// Each emitted list of paths is persisted for the current page; a stream error is only
		// reported to Crashlytics, and the subscription ends with it.
		drawingScreenView
				.onSaveCustomPaths()
				.subscribe(
						this::updateCurrentPagePaths,
						error -> FirebaseCrashlytics.getInstance().recordException(error));
	}

	private void setupSaveCustomEditTextsListener() {
		drawingScreenView
				.onSaveCustomEditTexts()
				.subscribe(
						this::updateCurrentPageTextBoxes,
						error -> FirebaseCrashlytics.getInstance().recordException(error));
	}
	/*	Files	*/

	private DrawingScreenView drawingScreenView;
	private final FileIdGenerator mFileIdGenerator;


	/**
	 * The fetch has no scheduler switch here, so fileMetadata keeps its old value (null at first)
	 * until the service emits; on failure it keeps that value and a toast is shown.
	 */
	public void setFileMetadata(String _fileId){
		mFileMetadataService
				.getDocumentById(_fileId)
				.subscribe(
						new Action1<FileMetadata>() {
							@Override
							public void call(FileMetadata mFileMetadata) {
								fileMetadata = mFileMetadata;
							}
						},
						new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								Log.e(TAG, "Error fetching document with fileId: " + _fileId, throwable);
								drawingScreenView.showToast("Error fetching document with fileId: " + _fileId);
							}
						}
				);
	}



    public String  getFileName() {
        return fileMetadata.getName();
    }

	/*	Pages	*/
	public void setCurrentPage(DrawingScreenMetadata _currentPage) {
		currentPage = _currentPage;
	}

	public void loadTextBoxesMetadataIfExists() {
		List<TextBoxMetadata> textBoxes = new ArrayList<>();

		if (currentPage != null) {
			Type listType = new TypeToken<ArrayList<TextBoxMetadata>>() {}.getType();

			// Text box data without named keys ("left", ...) is converted by jsonParser first
			String updatedData = currentPage.getTextBoxesMetadataInJson().contains("\"left\":")?
					currentPage.getTextBoxesMetadataInJson() :
					jsonParser(currentPage.getTextBoxesMetadataInJson());

			// Gson then maps the keys onto TextBoxMetadata; for example [{"a":10,"b":5}] has no
			// "left": key, so it first becomes [{"left":10,"top":5}]. With no current page the
			// view receives an empty list.
			textBoxes = new Gson().fromJson(updatedData, listType);
		}

		drawingScreenView.addInitialTextBoxesToView(textBoxes);
	}

	public void loadPathsMetadataIfExists() {
		ArrayList<CustomPath> paths = new ArrayList<>();

		if (currentPage != null) {
			Type listType = new TypeToken<ArrayList<CustomPath>>() {}.getType();
			// Stored JSON is decoded straight into CustomPath objects; with no current page the
			// view receives an empty list.
			paths = new Gson().fromJson(currentPage.getPathsMetadataInJson(), listType);
		}

		drawingScreenView.addInitialDrawingsToView(paths);
	}

	private void updateCurrentPagePaths(ArrayList<CustomPath> paths) {
		// The whole list is serialized on each emission and handed to the service with
		// currentPage, so whichever page is current at emission time receives it.
		String customPathsInJson = new Gson().toJson(paths);
		mFileMetadataService.updatePagePaths(currentPage, customPathsInJson);
	}

	private void updateCurrentPageTextBoxes(List<TextBoxMetadata> textBoxesList) {
		String customEditTextsInJson = new Gson().toJson(textBoxesList);
		mFileMetadataService.updatePageTextBoxes(currentPage, customEditTextsInJson);
	}

	public void updateFileMetadataModifiedDate() {
		mFileMetadataService.updateDocumentModifiedDate(fileMetadata, new Date());
	}

	public void updateShareImageUpToDate(boolean isUpToDate) {
		// Does nothing while no page is current; only the in-memory page object is flagged here.
		if (currentPage != null) {
			currentPage.setShareImageUpToDate(isUpToDate);
		}
	}


	/**
	 * Filled in by getUriOfCurrentPageAsync; null until its first success.
	 */
	private Uri currentUri;

	public Uri getCurrentUri() {
		return currentUri;
	}

	public CompletableFuture<Void> getUriOfCurrentPageAsync(String imageToShareName) {
		final CompletableFuture<Void> future = new CompletableFuture<>();
		// The lookup runs on the io scheduler and delivers on the main thread; the future
		// completes only after currentUri is assigned, so callers read getCurrentUri once it
		// completes. On error it completes exceptionally and currentUri keeps its previous value.
		pictureStorageService
				.getUriFromInternalStorage(imageToShareName)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						uri -> {
							// The emitted value is converted to an Android Uri through its string
							// form.
							currentUri = Uri.parse(uri.toString());
							future.complete(null); // Completing the future with null since Void type
						},
						error -> {
							Log.e(TAG, "Error getting URI", error);
							future.completeExceptionally(error);
						}
				);
		return future;
	}

	public void getDocumentPages(boolean reload, boolean isUpdatingSideMenu) {

		mFileMetadataService
				.getPagesFromDocumentId(fileMetadata.getId())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						pages -> {
							// Page numbers are stored as strings, so they are parsed and compared
							// as ints: "2" sorts before "10", which a string comparison would
							// reverse. A non-numeric page number makes parseInt throw inside this
							// handler.
							Collections.sort(pages, new Comparator<DrawingScreenMetadata>() {
								@Override
								public int compare(DrawingScreenMetadata o1, DrawingScreenMetadata o2) {
									int pageNumber1 = Integer.parseInt(o1.getPageNumber());
									int pageNumber2 = Integer.parseInt(o2.getPageNumber());
									return Integer.compare(pageNumber1, pageNumber2);
								}
							});


							// reload and isUpdatingSideMenu reach the view unchanged.
							drawingScreenView.setDrawingScreenPages(pages,reload,isUpdatingSideMenu); }
						, throwable -> {
							throwable.printStackTrace();
									Log.e(TAG,"Error getting Pages Images document, ",throwable);
									drawingScreenView.showToast("Error getting Pages Images document, ");
				});
	}

	/**
	 * Bitmaps are appended in page order. The callback fires once, when the count reaches
	 * pages.size(), so an empty list never calls it.
	 */
	public void getPagesImagesForSideMenu(Context context, List<DrawingScreenMetadata> pages, SideMenuCallback callback) {
		List<Bitmap> pagesBitmap = new ArrayList<>();
		int totalPages = pages.size();
		// The lookups run in page order on this thread, so the thumbnails arrive in page order.
		for (DrawingScreenMetadata page : pages) {
			pictureStorageService.getUriFromInternalStorage(page.getImageName())
					// A missing image file still counts as a page: it shows line_paper.
					.defaultIfEmpty(context.getFileStreamPath(page.getImageName()).toURI())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(uri -> {
						Bitmap bmp = getBitmapFromUri(context, Uri.parse(uri.toString()));
						// A saved "_share" bitmap takes precedence over the page image, and the
						// lined paper resource is used when neither decodes, so each emission adds
						// exactly one bitmap.
						Bitmap bmpshare = pictureStorageService.getBitmapFromInternalStorage(page.getImageName()+"_share",null);
						if(bmpshare != null){
							pagesBitmap.add(bmpshare);
						}
						else if(bmp != null){
							pagesBitmap.add(bmp);
						}else{
							// No page image available, fall back to the lined paper image
							Bitmap defaultPage = BitmapFactory.decodeResource(context.getResources(), R.drawable.line_paper);
							pagesBitmap.add(defaultPage);
						}
						if (pagesBitmap.size() == totalPages) {
							callback.onPagesFetched(pagesBitmap);
						}
					}, error -> {
						Log.e(TAG, "Error getting URI", error);
						// Lookup failures add the fallback bitmap as well, so the count still
						// reaches totalPages and the callback fires.
						Bitmap defaultPage = BitmapFactory.decodeResource(context.getResources(), R.drawable.line_paper);
						pagesBitmap.add(defaultPage);
						if (pagesBitmap.size() == totalPages) {
							callback.onPagesFetched(pagesBitmap);
						}
					});
		}
	}
	public static Bitmap getBitmapFromUri(Context context, Uri uri) {
		// Returns null when the resolver yields no stream or when opening or decoding throws;
		// exceptions are printed, not rethrown.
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

	public interface SideMenuCallback {
		void onPagesFetched(List<Bitmap> pagesBitmap);
	}


	private void saveImageToStorage(Bitmap contentScreenshot) {
		// The file name ends with the current time in milliseconds; on success the saved file goes
		// to the view to share as JPEG, on failure the error is reported with code ERR071. The
		// subscription is unsubscribed right after subscribe returns.
		pictureStorageService.saveInExternalStorage(contentScreenshot,"Snaptype-"+System.currentTimeMillis())
				.subscribe(
						it -> drawingScreenView.processShare(it, ShareFileFormat.JPEG),
						it -> handleStorageError(it, "ERR071")
				)
				.unsubscribe();
	}

	private void savePdfToStorage(byte[] pdfDocumentAsBytes) {
		// Same flow as the JPEG save, but the PDF is named after the document, so fileMetadata
		// must be loaded, and failures use code ERR072.
		pictureStorageService
				.saveInExternalStorage(pdfDocumentAsBytes, "pdf", fileMetadata.getName())
				.subscribe(
						it -> drawingScreenView.processShare(it, ShareFileFormat.PDF),
						it -> handleStorageError(it, "ERR072")
				)
				.unsubscribe();
	}

	private void handleStorageError(Throwable error, String storageError) {
		Log.e(TAG, "An error occurred", error);
		FirebaseCrashlytics.getInstance().recordException(error);
		// The code ends up inside the toast, e.g. "Error saving picture to internal storage
		// (ERR072)".
		drawingScreenView.showToast("Error saving picture to internal storage (" + storageError + ")");
	}

	/*	view	*/
	public void setDrawingScreenView(DrawingScreenView _drawingScreenView) {
		drawingScreenView = _drawingScreenView;
	}


	/**
	 * Copies each value into a new object, renaming the key at position i to textBoxKeyNames[i],
	 * following the iteration order of object.keys().
	 */
	private JSONObject getNewObject(JSONObject object) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		Iterator<String> keys = object.keys();
		int keyIndex =0;
		while(keys.hasNext()) {
			String keyName = keys.next() ;
			jsonObject.put(textBoxKeyNames[keyIndex], object.get(keyName));
			keyIndex++;
		}
		return jsonObject;
	}

	public String jsonParser(String jsonArrayData){
		try {
			JSONArray jsonArray = new JSONArray (jsonArrayData);
			for(int i=0;i<jsonArray.length();i++) {
				// Each element is replaced in place by its renamed copy. Any JSONException, such
				// as input that is not an array of objects, yields "[]", so the caller shows no
				// text boxes.
				jsonArray.put(i, getNewObject(jsonArray.getJSONObject(i)));
			}
			return jsonArray.toString();
		}
		catch (JSONException err){
			Log.d("JSON", Objects.requireNonNull(err.getMessage()));
			return new JSONArray().toString();
		}
	}


	public boolean canAddMoreDocuments() {
		// Counts the document's pages: with 14 it returns true, with 15 false.
		return  fileMetadata.getDrawingScreenMetadataList().size() < 15;
	}

	/*	Edit	*/

	public void addPages(List<URI> imagesURIToSave) {
		// Ids are generated up front so URI i is saved under imagesID[i], and the same list later
		// names the new pages.
		final List<String> imagesID = new ArrayList<>();
		for (int i = 0; i < imagesURIToSave.size(); i++) {
			imagesID.add(mFileIdGenerator.generate());
		}

		List<Observable<Void>> pageImagesObservables = new ArrayList<>();
		for (int i = 0; i < imagesURIToSave.size(); i++) {
			Observable<Void> saveImagesToInternalStorageObservable =
					pictureStorageService.saveUriInInternalStorage(
							imagesURIToSave.get(i),
							imagesID.get(i));
			pageImagesObservables.add(saveImagesToInternalStorageObservable);
		}

		// merge runs all saves and reaches onCompleted only after every one finishes; the first
		// failure goes to onError and no pages are created. An empty input list completes at once
		// and still asks the service to create pages for an empty id list.
		Observable
				.merge(pageImagesObservables)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Void>() {
					@Override
					public void onCompleted() {
						mFileMetadataService
								.createNewPagesToDocument(
										fileMetadata.getId(),
										imagesID)
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new Subscriber<List<DrawingScreenMetadata>>() {
									@Override
									public void onCompleted() {
									}

									@Override
									public void onError(Throwable e) {
										Log.e(TAG, "Error creating new pages", e);
										FirebaseCrashlytics.getInstance().recordException(e);
										drawingScreenView.showToast("Error creating new pages");
									}

									@Override
									public void onNext(List<DrawingScreenMetadata> updatedPages) {
										drawingScreenView.setPages(updatedPages);
										drawingScreenView.refreshSideMenu(false, true);
										// Ids are recorded as created only after the pages exist
										// in metadata.
										createdImages.addAll(imagesID);
									}
								});
					}

					@Override
					public void onError(Throwable e) {
						Log.e(TAG, "Error saving images", e);
						FirebaseCrashlytics.getInstance().recordException(e);
						drawingScreenView.showToast("Error saving to internal storage (ERR02)");
					}

					@Override
					public void onNext(Void aVoid) {
						// no-op
					}
				});
	}


	public void duplicatePage(DrawingScreenMetadata page, boolean withInk,int _createdPageIndex) {
		// One id serves as both the new page's id and its image name.
		final String pageImageCopyId = mFileIdGenerator.generate();
		Gson gson;

		gson = new Gson();
		// Without ink the copy starts with empty JSON arrays for strokes and text boxes; with ink
		// it reuses the source page's JSON strings as they are.
		String pathOfCopiedPage = gson.toJson(new ArrayList<CustomPath>());
		String textBoxOfCopiedPage = gson.toJson(new ArrayList<TextBoxMetadata>());

		if (withInk) {
			pathOfCopiedPage = page.getPathsMetadataInJson();
			textBoxOfCopiedPage = page.getTextBoxesMetadataInJson();
		}

		// The page object is built before the image copy but appended to the document only in the
		// success callback; _createdPageIndex becomes its page number as a string.
		final DrawingScreenMetadata copiedPage = mFileMetadataService.createSinglePage(
				pageImageCopyId,
				fileMetadata.getId(),
					pathOfCopiedPage,
					textBoxOfCopiedPage,
				pageImageCopyId,
				String.valueOf(_createdPageIndex));

		Observable<Void> copyImagesInInternalStorageObservable =
				pictureStorageService.copyInInternalStorage(
						page.getImageName(),
						pageImageCopyId);

		 // No scheduler is set on this copy, so its callbacks run wherever the storage service
		 // emits.
		 copyImagesInInternalStorageObservable.subscribe(
						new Action1<Void>() {
							@Override
							public void call(Void unused) {
								List<DrawingScreenMetadata> drawingScreenMetadataList =
										fileMetadata.getDrawingScreenMetadataList();
                                drawingScreenMetadataList.add( copiedPage);
								fileMetadata.setDrawingScreenMetadataList(
										drawingScreenMetadataList);
								mFileMetadataService.updateFileMetadata(fileMetadata);
								drawingScreenView.setPages(drawingScreenMetadataList);
								drawingScreenView.refreshSideMenu(false, true);
								createdImages.add(pageImageCopyId);
								// With ink, the source's "_share" image is also copied under the
								// new id plus "_share" when it can be loaded; that result is only
								// logged.
								if(withInk){
									Bitmap bmp = pictureStorageService.getBitmapFromInternalStorage(page.getImageName()+"_share",null);
									if(bmp!=null){
										pictureStorageService.copyInInternalStorage(
														page.getImageName()+"_share",
														pageImageCopyId+"_share").subscribe(
														new Action1<Void>() {
															@Override
															public void call(Void unused) {
																Log.d(TAG, "Page image share deleted successfully");																}},
														new Action1<Throwable>() {
															@Override
															public void call(Throwable throwable) {
																Log.e(TAG, "Error deleting page image share: " + throwable);
															}});
								}}
							}},

						new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								throwable.printStackTrace();
							}});
		}

	public void deletePage(String pageImageName) {
		// Removes the page whose image name matches from the current document's metadata; the
		// image files are removed separately by deletePageImageFromInternalStorage.
		mFileMetadataService.deletePageFromDocument(pageImageName,fileMetadata.getId());
	}

	public void deletePageImageFromInternalStorage(DrawingScreenMetadata page, boolean trackDriveDeletedImages) {
		pictureStorageService.removeFromInternalStorage(page.getImageName())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Void>() {
					@Override
					public void call(Void unused) {
						Log.d(TAG, "Page image deleted successfully");
						// The page id, not the image name, is what gets recorded as deleted.
						if (trackDriveDeletedImages) {
							deletedImages.add(page.getId());
						}

							// After the main image is removed, its "_share" variant is removed too
							// if it loads; a failure there is only logged.
							Bitmap bmp = pictureStorageService.getBitmapFromInternalStorage(page.getImageName()+"_share",null);
							if(bmp != null ){
								pictureStorageService.removeFromInternalStorage(page.getImageName()+"_share")
										.subscribeOn(Schedulers.io())
										.observeOn(AndroidSchedulers.mainThread())
										.subscribe(new Action1<Void>() {
													   @Override
													   public void call(Void unused) {
														   Log.d(TAG, "Page image deleted successfully");
													   }
												   },
										new Action1<Throwable>() {
											@Override
											public void call(Throwable throwable) {
												Log.e(TAG, "Error deleting page share image from internal storage", throwable);
											}
										});
							}

						}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						Log.e(TAG, "Error deleting page image from internal storage", throwable);
						drawingScreenView.showToast("Error deleting page image from internal storage: " + throwable.getMessage());
					}
				});
	}

	public void recoverPage(DrawingScreenMetadata page,int index) {
        // The page number is set on the object before the service call, so the recovered page
        // carries index as its number.
        page.setPageNumber(String.valueOf(index));
		mFileMetadataService
				.recoverPage(page, fileMetadata)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						updatedPages -> {
                            // The view receives the service's updated page list, then the side
                            // menu is refreshed.
                            drawingScreenView.setPages(updatedPages);
							drawingScreenView.refreshSideMenu(false, true);
						},
						error -> {
							Log.e(TAG, "Error recovering page", error);
							FirebaseCrashlytics.getInstance().recordException(error);
							drawingScreenView.showToast("Error recovering page");
						});
	}

	public boolean saveShareImageInInternalStorage(Bitmap imageToShare, String shareImageName) {
		 // Returns the storage service's success flag unchanged.
		 return pictureStorageService.saveBitmapInInternalStorage(imageToShare, shareImageName);
	}
	public String getFileNameWithoutExtension(Uri uri) {
		// Takes the last path segment and drops everything from its last dot: "/pics/photo.jpg"
		// gives "photo", "/pics/a.tar.gz" gives "a.tar", and a segment with no dot is returned
		// whole. A null path, or one with no slash, returns null.
		String path = uri.getPath();
		if (path != null) {
			int lastSlashIndex = path.lastIndexOf('/');
			if (lastSlashIndex != -1) {
				String fileName = path.substring(lastSlashIndex + 1);
				int lastDotIndex = fileName.lastIndexOf('.');
				if (lastDotIndex != -1) {
					return fileName.substring(0, lastDotIndex);
				}
				return fileName;
			}
		}
		return null;
	}

	public Bitmap getBitmapToShare(String pageImageName) {
		// Looks up the exact name given, with no "_share" suffix added.
		return pictureStorageService
				.getBitmapFromInternalStorage(pageImageName,null);
	}
}
