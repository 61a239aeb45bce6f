/*
 * Dagger Factory for FileIdGenerator. Each get call runs AppModule.providesFileIdGenerator, which
 * creates a new UUIDFileIdGenerator.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.fileManager.FileIdGenerator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesFileIdGeneratorFactory implements Factory<FileIdGenerator> {
  /**
   * No other dependency is needed, so only the module is held.
   */
  private final AppModule module;

  public AppModule_ProvidesFileIdGeneratorFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public FileIdGenerator get() {
    return providesFileIdGenerator(module);
  }

  public static AppModule_ProvidesFileIdGeneratorFactory create(AppModule module) {
    return new AppModule_ProvidesFileIdGeneratorFactory(module);
  }

  /**
   * Wraps the module call in checkNotNullFromProvides, which throws instead of returning null.
   */
  public static FileIdGenerator providesFileIdGenerator(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesFileIdGenerator());
  }
}
