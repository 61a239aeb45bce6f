/*
 * Supplies AndroidPictureStorageService for Dagger. Each get pulls an Application from the stored
 * provider and passes it to the constructor, so every call builds a new service. create wraps a
 * provider, and newInstance builds directly from an Application.
 */
package com.pridato.android.presentation.picture;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidPictureStorageService_Factory implements Factory<AndroidPictureStorageService> {
  private final Provider<Application> applicationProvider;

  public AndroidPictureStorageService_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AndroidPictureStorageService get() {
    return newInstance(applicationProvider.get());
  }

  public static AndroidPictureStorageService_Factory create(
      Provider<Application> applicationProvider) {
    return new AndroidPictureStorageService_Factory(applicationProvider);
  }

  public static AndroidPictureStorageService newInstance(Application application) {
    return new AndroidPictureStorageService(application);
  }
}
