/*
 * Builds EditImagePresenter instances for Dagger from three providers, one per constructor
 * argument. get() asks each provider for a value on every call and passes the three through
 * newInstance, so each call yields a new presenter and no instance is kept here. create wraps the
 * providers in a new factory, while newInstance calls the constructor directly with the same three
 * arguments.
 */
package com.pridato.android.presentation.editScreen;

import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EditImagePresenter_Factory implements Factory<EditImagePresenter> {
  private final Provider<FileMetadataService> fileMetadataServiceProvider;

  private final Provider<PictureStorageService> pictureStorageServiceProvider;

  private final Provider<FileIdGenerator> mFileIdGeneratorProvider;

  public EditImagePresenter_Factory(Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> mFileIdGeneratorProvider) {
    this.fileMetadataServiceProvider = fileMetadataServiceProvider;
    this.pictureStorageServiceProvider = pictureStorageServiceProvider;
    this.mFileIdGeneratorProvider = mFileIdGeneratorProvider;
  }

  @Override
  public EditImagePresenter get() {
    // Arguments are passed by position in the order fileMetadataService, pictureStorageService,
    // fileIdGenerator, matching the presenter constructor.
    return newInstance(fileMetadataServiceProvider.get(), pictureStorageServiceProvider.get(), mFileIdGeneratorProvider.get());
  }

  public static EditImagePresenter_Factory create(
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> mFileIdGeneratorProvider) {
    return new EditImagePresenter_Factory(fileMetadataServiceProvider, pictureStorageServiceProvider, mFileIdGeneratorProvider);
  }

  // Lets callers that already hold the three services build a presenter without going through
  // providers.
  public static EditImagePresenter newInstance(FileMetadataService fileMetadataService,
      PictureStorageService pictureStorageService, FileIdGenerator mFileIdGenerator) {
    return new EditImagePresenter(fileMetadataService, pictureStorageService, mFileIdGenerator);
  }
}
