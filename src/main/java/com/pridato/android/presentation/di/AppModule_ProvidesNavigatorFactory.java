/*
 * Dagger Factory for Navigator. get delegates to AppModule.providesNavigator, which returns a
 * fresh Navigator on every call.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.Navigator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesNavigatorFactory implements Factory<Navigator> {
  private final AppModule module;

  public AppModule_ProvidesNavigatorFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Navigator get() {
    return providesNavigator(module);
  }

  public static AppModule_ProvidesNavigatorFactory create(AppModule module) {
    return new AppModule_ProvidesNavigatorFactory(module);
  }

  /**
   * A null from the module throws here rather than entering the graph.
   */
  public static Navigator providesNavigator(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesNavigator());
  }
}
