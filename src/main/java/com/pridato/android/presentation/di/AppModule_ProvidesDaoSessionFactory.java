/*
 * Dagger Factory for the DaoSession. get calls AppModule.providesDaoSession, which opens the
 * SnapTypeDb database. If SQLite throws, it returns a session on an in-memory database instead.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.domain.DaoSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesDaoSessionFactory implements Factory<DaoSession> {
  private final AppModule module;

  public AppModule_ProvidesDaoSessionFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public DaoSession get() {
    // Each call runs the whole open sequence in the module again, including a new upgrade helper.
    return providesDaoSession(module);
  }

  public static AppModule_ProvidesDaoSessionFactory create(AppModule module) {
    return new AppModule_ProvidesDaoSessionFactory(module);
  }

  /**
   * checkNotNullFromProvides throws on a null session rather than passing it on.
   */
  public static DaoSession providesDaoSession(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesDaoSession());
  }
}
