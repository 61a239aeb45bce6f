/*
 * Dagger Factory for the image editing presenter. get asks each of its three providers for a value
 * and passes them to AppModule.providesEditImagePresenter, which builds a new EditImagePresenter.
 * It takes the same metadata service, picture storage and id generator as the drawing and file
 * manager presenters.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.editScreen.EditImagePresenter;
import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesEditImagePresenterFactory implements Factory<EditImagePresenter> {
  private final AppModule module;

  /**
   * Read anew on each get. Any reuse of the service depends on how this provider behaves, not on
   * this class.
   */
  private final Provider<FileMetadataService> fileMetadataServiceProvider;

  private final Provider<PictureStorageService> pictureStorageServiceProvider;

  private final Provider<FileIdGenerator> fileIdGeneratorProvider;

  /**
   * Keeps references only. No dependency is created at construction time.
   */
  public AppModule_ProvidesEditImagePresenterFactory(AppModule module,
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> fileIdGeneratorProvider) {
    this.module = module;
    this.fileMetadataServiceProvider = fileMetadataServiceProvider;
    this.pictureStorageServiceProvider = pictureStorageServiceProvider;
    this.fileIdGeneratorProvider = fileIdGeneratorProvider;
  }

  @Override
  public EditImagePresenter get() {
    // The providers run left to right, so a failure in the picture storage provider stops the call
    // before the id generator is requested.
    return providesEditImagePresenter(module, fileMetadataServiceProvider.get(), pictureStorageServiceProvider.get(), fileIdGeneratorProvider.get());
  }

  public static AppModule_ProvidesEditImagePresenterFactory create(AppModule module,
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> fileIdGeneratorProvider) {
    return new AppModule_ProvidesEditImagePresenterFactory(module, fileMetadataServiceProvider, pictureStorageServiceProvider, fileIdGeneratorProvider);
  }

  /**
   * Callable without a factory instance. checkNotNullFromProvides turns a null presenter into an
   * exception.
   */
  public static EditImagePresenter providesEditImagePresenter(AppModule instance,
      FileMetadataService metaDataService, PictureStorageService pictureService,
      FileIdGenerator fileIdGenerator) {
    return Preconditions.checkNotNullFromProvides(instance.providesEditImagePresenter(metaDataService, pictureService, fileIdGenerator));
  }
}
