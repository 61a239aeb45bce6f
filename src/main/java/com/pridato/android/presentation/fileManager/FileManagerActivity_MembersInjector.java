/*
 * Sets a FileManagerActivity's mPresenter and mNavigator fields from two providers. injectMembers
 * asks each provider for one value per call and passes it to the matching static setter. Those
 * setters assign the fields directly, so neither field can be private to the activity.
 */
package com.pridato.android.presentation.fileManager;

import com.pridato.android.presentation.Navigator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FileManagerActivity_MembersInjector implements MembersInjector<FileManagerActivity> {
  private final Provider<FileManagerPresenter> mPresenterProvider;

  private final Provider<Navigator> mNavigatorProvider;

  public FileManagerActivity_MembersInjector(Provider<FileManagerPresenter> mPresenterProvider,
      Provider<Navigator> mNavigatorProvider) {
    this.mPresenterProvider = mPresenterProvider;
    this.mNavigatorProvider = mNavigatorProvider;
  }

  public static MembersInjector<FileManagerActivity> create(
      Provider<FileManagerPresenter> mPresenterProvider,
      Provider<Navigator> mNavigatorProvider) {
    return new FileManagerActivity_MembersInjector(mPresenterProvider, mNavigatorProvider);}

  @Override
  public void injectMembers(FileManagerActivity instance) {
    // The presenter is injected before the navigator; whether get returns a new or a shared
    // instance depends on the provider.
    injectMPresenter(instance, mPresenterProvider.get());
    injectMNavigator(instance, mNavigatorProvider.get());
  }

  public static void injectMPresenter(FileManagerActivity instance,
      FileManagerPresenter mPresenter) {
    instance.mPresenter = mPresenter;
  }

  public static void injectMNavigator(FileManagerActivity instance, Navigator mNavigator) {
    instance.mNavigator = mNavigator;
  }
}
