/*
 * Fills the three dependency fields of a DrawingScreenActivity through Dagger's MembersInjector
 * contract. The injector holds a Provider for each dependency from construction, and injectMembers
 * pulls one instance from each Provider and writes it straight into the activity. The static
 * create factory builds the injector, and the per-field static inject methods set a single field
 * without needing an injector instance. Because the fields are assigned directly, the activity's
 * fields must be visible from this package.
 */
package com.pridato.android.presentation.drawingScreen;

import com.pridato.android.presentation.Navigator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DrawingScreenActivity_MembersInjector implements MembersInjector<DrawingScreenActivity> {
    private final Provider<DrawingScreenPresenter> mDrawingScreenPresenterProvider;

    private final Provider<Navigator> mNavigatorProvider;

    private final Provider<DocumentShareService> mDocumentShareServiceProvider;

    public DrawingScreenActivity_MembersInjector(Provider<DrawingScreenPresenter> mDrawingScreenPresenterProvider, Provider<Navigator> mNavigatorProvider, Provider<DocumentShareService> mDocumentShareServiceProvider) {
        this.mDrawingScreenPresenterProvider = mDrawingScreenPresenterProvider;
        this.mNavigatorProvider = mNavigatorProvider;
        this.mDocumentShareServiceProvider = mDocumentShareServiceProvider;
    }

    public static MembersInjector<DrawingScreenActivity> create(Provider<DrawingScreenPresenter> mDrawingScreenPresenterProvider, Provider<Navigator> mNavigatorProvider, Provider<DocumentShareService> mDocumentShareServiceProvider) {
        return new DrawingScreenActivity_MembersInjector(mDrawingScreenPresenterProvider, mNavigatorProvider, mDocumentShareServiceProvider);
    }

    @Override
    public void injectMembers(DrawingScreenActivity instance) {
        // Each call asks every Provider again, so whether one object is reused across activities
        // depends on each Provider. Injection runs in the order presenter, navigator, then share
        // service.
        injectMDrawingScreenPresenter(instance, mDrawingScreenPresenterProvider.get());
        injectMNavigator(instance, mNavigatorProvider.get());
        injectMDocumentShareService(instance, mDocumentShareServiceProvider.get());
    }

    public static void injectMDrawingScreenPresenter(DrawingScreenActivity instance, DrawingScreenPresenter mDrawingScreenPresenter) {
        instance.mDrawingScreenPresenter = mDrawingScreenPresenter;
    }

    public static void injectMNavigator(DrawingScreenActivity instance, Navigator mNavigator) {
        instance.mNavigator = mNavigator;
    }

    public static void injectMDocumentShareService(DrawingScreenActivity instance, DocumentShareService mDocumentShareService) {
        instance.mDocumentShareService = mDocumentShareService;
    }
}
