/*
 * Dagger Factory that turns a DaoSession into the file metadata DAO. get fetches the session from
 * its provider, then AppModule.providesFileMetadataDao returns that session's FileMetadataDao.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.domain.FileMetadataDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesFileMetadataDaoFactory implements Factory<FileMetadataDao> {
  private final AppModule module;

  /**
   * Queried on each get call. The DAO belongs to whichever session the provider returns.
   */
  private final Provider<DaoSession> daoSessionProvider;

  public AppModule_ProvidesFileMetadataDaoFactory(AppModule module,
      Provider<DaoSession> daoSessionProvider) {
    this.module = module;
    this.daoSessionProvider = daoSessionProvider;
  }

  @Override
  public FileMetadataDao get() {
    return providesFileMetadataDao(module, daoSessionProvider.get());
  }

  public static AppModule_ProvidesFileMetadataDaoFactory create(AppModule module,
      Provider<DaoSession> daoSessionProvider) {
    return new AppModule_ProvidesFileMetadataDaoFactory(module, daoSessionProvider);
  }

  /**
   * Throws if the session yields a null DAO instead of passing null on.
   */
  public static FileMetadataDao providesFileMetadataDao(AppModule instance, DaoSession daoSession) {
    return Preconditions.checkNotNullFromProvides(instance.providesFileMetadataDao(daoSession));
  }
}
