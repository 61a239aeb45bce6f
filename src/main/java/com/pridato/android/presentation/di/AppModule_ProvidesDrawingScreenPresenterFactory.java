/*
 * Dagger Factory for the drawing screen presenter. get resolves its three dependency providers and
 * hands the results to AppModule.providesDrawingScreenPresenter, which constructs a new
 * DrawingScreenPresenter from them. The static create and providesDrawingScreenPresenter methods
 * let callers build the factory or call the module directly, and both keep the same null check.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.drawingScreen.DrawingScreenPresenter;
import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesDrawingScreenPresenterFactory implements Factory<DrawingScreenPresenter> {
  private final AppModule module;

  /**
   * Supplies the metadata service. It is read on every get call and never cached here.
   */
  private final Provider<FileMetadataService> fileMetadataServiceProvider;

  private final Provider<PictureStorageService> pictureStorageServiceProvider;

  private final Provider<FileIdGenerator> mFileIdGeneratorProvider;

  /**
   * Only stores the module and the providers. Nothing is resolved until get is called.
   */
  public AppModule_ProvidesDrawingScreenPresenterFactory(AppModule module,
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> mFileIdGeneratorProvider) {
    this.module = module;
    this.fileMetadataServiceProvider = fileMetadataServiceProvider;
    this.pictureStorageServiceProvider = pictureStorageServiceProvider;
    this.mFileIdGeneratorProvider = mFileIdGeneratorProvider;
  }

  @Override
  public DrawingScreenPresenter get() {
    // Java evaluates arguments left to right, so the metadata service, picture storage and id
    // generator are obtained in that order before the presenter is built.
    return providesDrawingScreenPresenter(module, fileMetadataServiceProvider.get(), pictureStorageServiceProvider.get(), mFileIdGeneratorProvider.get());
  }

  public static AppModule_ProvidesDrawingScreenPresenterFactory create(AppModule module,
      Provider<FileMetadataService> fileMetadataServiceProvider,
      Provider<PictureStorageService> pictureStorageServiceProvider,
      Provider<FileIdGenerator> mFileIdGeneratorProvider) {
    return new AppModule_ProvidesDrawingScreenPresenterFactory(module, fileMetadataServiceProvider, pictureStorageServiceProvider, mFileIdGeneratorProvider);
  }

  /**
   * Throws if the module returns null, so a presenter that enters the graph is never null.
   */
  public static DrawingScreenPresenter providesDrawingScreenPresenter(AppModule instance,
      FileMetadataService metaDataService, PictureStorageService pictureService,
      FileIdGenerator fileIdGenerator) {
    return Preconditions.checkNotNullFromProvides(instance.providesDrawingScreenPresenter(metaDataService, pictureService, fileIdGenerator));
  }
}
