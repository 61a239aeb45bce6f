/*
 * Builds FileManagerPresenter instances for Dagger from three providers held since construction.
 * Each get() asks every provider for its current value and hands the three results to newInstance,
 * which calls the presenter constructor. create is a static form of the constructor. newInstance
 * lets code that already holds the three services build a presenter without providers.
 */
package com.pridato.android.presentation.fileManager;

import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileManagerPresenter_Factory implements Factory<FileManagerPresenter> {
  private final Provider<FileMetadataService> fileMetadataServiceProvider;

  private final Provider<PictureStorageService> pictureStorageServiceProvider;

  private final Provider<FileIdGenerator> fileIdGeneratorProvider;

  public FileManagerPresenter_Factory(Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> fileIdGeneratorProvider) {
    this.fileMetadataServiceProvider = fileMetadataServiceProvider;
    this.pictureStorageServiceProvider = pictureStorageServiceProvider;
    this.fileIdGeneratorProvider = fileIdGeneratorProvider;
  }

  @Override
  public FileManagerPresenter get() {
    // Each call builds a new presenter. Whether the services are shared between presenters depends
    // only on how each provider is scoped.
    return newInstance(fileMetadataServiceProvider.get(), pictureStorageServiceProvider.get(), fileIdGeneratorProvider.get());
  }

  public static FileManagerPresenter_Factory create(
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> fileIdGeneratorProvider) {
    return new FileManagerPresenter_Factory(fileMetadataServiceProvider, pictureStorageServiceProvider, fileIdGeneratorProvider);
  }

  public static FileManagerPresenter newInstance(FileMetadataService fileMetadataService,
      PictureStorageService pictureStorageService, FileIdGenerator fileIdGenerator) {
    return new FileManagerPresenter(fileMetadataService, pictureStorageService, fileIdGenerator);
  }
}
