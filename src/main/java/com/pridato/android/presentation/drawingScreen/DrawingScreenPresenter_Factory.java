/*
 * Builds DrawingScreenPresenter instances for dependency injection. The three Providers are stored
 * as given and queried only inside get(), so each get() call obtains the metadata service, picture
 * storage and id generator from them and constructs a new presenter. newInstance constructs one
 * directly from ready instances, and create is the static way to obtain the factory itself.
 */
package com.pridato.android.presentation.drawingScreen;

import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DrawingScreenPresenter_Factory implements Factory<DrawingScreenPresenter> {
  private final Provider<FileMetadataService> fileMetadataServiceProvider;

  private final Provider<PictureStorageService> pictureStorageServiceProvider;

  private final Provider<FileIdGenerator> mFileIdGeneratorProvider;

  public DrawingScreenPresenter_Factory(
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> mFileIdGeneratorProvider) {
    this.fileMetadataServiceProvider = fileMetadataServiceProvider;
    this.pictureStorageServiceProvider = pictureStorageServiceProvider;
    this.mFileIdGeneratorProvider = mFileIdGeneratorProvider;
  }

  @Override
  public DrawingScreenPresenter get() {
    // Arguments follow the presenter constructor's order: metadata service, picture storage, id
    // generator.
    return newInstance(fileMetadataServiceProvider.get(), pictureStorageServiceProvider.get(), mFileIdGeneratorProvider.get());
  }

  public static DrawingScreenPresenter_Factory create(
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> mFileIdGeneratorProvider) {
    return new DrawingScreenPresenter_Factory(fileMetadataServiceProvider, pictureStorageServiceProvider, mFileIdGeneratorProvider);
  }

  public static DrawingScreenPresenter newInstance(FileMetadataService mFileMetadataService,
      PictureStorageService pictureStorageService, FileIdGenerator fileIdGenerator) {
    return new DrawingScreenPresenter(mFileMetadataService, pictureStorageService, fileIdGenerator);
  }
}
