/*
 * Dagger Factory for DrawingScreenMetadataDao. get pulls a DaoSession from its provider and passes
 * it to AppModule.providesDrawingScreenMetadataDao, which returns that session's DAO. The factory
 * itself holds no DAO.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.domain.DrawingScreenMetadataDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesDrawingScreenMetadataDaoFactory implements Factory<DrawingScreenMetadataDao> {
  private final AppModule module;

  /**
   * Queried on every get call. The DAO returned belongs to whichever session this provider gives
   * back.
   */
  private final Provider<DaoSession> daoSessionProvider;

  public AppModule_ProvidesDrawingScreenMetadataDaoFactory(AppModule module,
      Provider<DaoSession> daoSessionProvider) {
    this.module = module;
    this.daoSessionProvider = daoSessionProvider;
  }

  @Override
  public DrawingScreenMetadataDao get() {
    // The session is resolved before the module is called, so a failure to open the database
    // surfaces here.
    return providesDrawingScreenMetadataDao(module, daoSessionProvider.get());
  }

  public static AppModule_ProvidesDrawingScreenMetadataDaoFactory create(AppModule module,
      Provider<DaoSession> daoSessionProvider) {
    return new AppModule_ProvidesDrawingScreenMetadataDaoFactory(module, daoSessionProvider);
  }

  /**
   * Static form that needs no factory instance. A null from the module throws instead of being
   * returned.
   */
  public static DrawingScreenMetadataDao providesDrawingScreenMetadataDao(AppModule instance,
      DaoSession daoSession) {
    return Preconditions.checkNotNullFromProvides(instance.providesDrawingScreenMetadataDao(daoSession));
  }
}
