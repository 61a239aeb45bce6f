/*
 * Sets the activity's presenter field from a Dagger provider. injectMembers asks the provider for
 * a presenter on each call and passes it to the static injectPresenter, which writes the field
 * directly, so that field must stay reachable from this package.
 */
package com.pridato.android.presentation.editScreen;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EditImageActivity_MembersInjector implements MembersInjector<EditImageActivity> {
  private final Provider<EditImagePresenter> presenterProvider;

  public EditImageActivity_MembersInjector(Provider<EditImagePresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<EditImageActivity> create(
      Provider<EditImagePresenter> presenterProvider) {
    return new EditImageActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(EditImageActivity instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(EditImageActivity instance, EditImagePresenter presenter) {
    instance.presenter = presenter;
  }
}
