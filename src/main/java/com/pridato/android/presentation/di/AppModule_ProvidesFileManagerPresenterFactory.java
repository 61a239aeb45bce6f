/*
 * Dagger Factory for the file manager presenter. get resolves the metadata service, picture
 * storage and id generator providers, then calls AppModule.providesFileManagerPresenter, which
 * wraps them in a new FileManagerPresenter. Static helpers mirror this for callers that hold their
 * own module and dependencies.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileManagerPresenter;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesFileManagerPresenterFactory implements Factory<FileManagerPresenter> {
  private final AppModule module;

  /**
   * Consulted on each get call rather than once at construction.
   */
  private final Provider<FileMetadataService> fileMetadataServiceProvider;

  private final Provider<PictureStorageService> pictureStorageServiceProvider;

  private final Provider<FileIdGenerator> fileIdGeneratorProvider;

  /**
   * Stores the module and providers. Resolving them is deferred to get.
   */
  public AppModule_ProvidesFileManagerPresenterFactory(AppModule module,
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> fileIdGeneratorProvider) {
    this.module = module;
    this.fileMetadataServiceProvider = fileMetadataServiceProvider;
    this.pictureStorageServiceProvider = pictureStorageServiceProvider;
    this.fileIdGeneratorProvider = fileIdGeneratorProvider;
  }

  @Override
  public FileManagerPresenter get() {
    // Arguments are evaluated in order: metadata service, picture storage, then id generator. Only
    // after all three succeed is the module called.
    return providesFileManagerPresenter(module, fileMetadataServiceProvider.get(), pictureStorageServiceProvider.get(), fileIdGeneratorProvider.get());
  }

  public static AppModule_ProvidesFileManagerPresenterFactory create(AppModule module,
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> fileIdGeneratorProvider) {
    return new AppModule_ProvidesFileManagerPresenterFactory(module, fileMetadataServiceProvider, pictureStorageServiceProvider, fileIdGeneratorProvider);
  }

  /**
   * Throws rather than returning null if the module yields no presenter.
   */
  public static FileManagerPresenter providesFileManagerPresenter(AppModule instance,
      FileMetadataService metaDataService, PictureStorageService pictureService,
      FileIdGenerator fileIdGenerator) {
    return Preconditions.checkNotNullFromProvides(instance.providesFileManagerPresenter(metaDataService, pictureService, fileIdGenerator));
  }
}
