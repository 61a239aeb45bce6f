/*
 * Builds the application's Dagger object graph. Builder collects the modules, and
 * ApplicationComponentImpl turns every binding into a provider once, at construction; it then uses
 * those providers to fill the activities' fields on each inject call. Every provider is wrapped in
 * DoubleCheck, so each binding is created at most once per component and then shared. The three
 * presenters therefore receive the same file metadata, picture storage and file ID services, and
 * DrawingScreenActivity and FileManagerActivity get the same Navigator. No module method runs
 * until an inject call first asks for its value.
 */
package com.pridato.android.presentation.di;

import android.app.Application;
import android.content.Context;

import com.pridato.android.presentation.Navigator;
import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.drawingScreen.DocumentShareService;
import com.pridato.android.presentation.drawingScreen.DrawingScreenActivity;
import com.pridato.android.presentation.drawingScreen.DrawingScreenActivity_MembersInjector;
import com.pridato.android.presentation.drawingScreen.DrawingScreenPresenter;
import com.pridato.android.presentation.editScreen.EditImageActivity;
import com.pridato.android.presentation.editScreen.EditImageActivity_MembersInjector;
import com.pridato.android.presentation.editScreen.EditImagePresenter;
import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileManagerActivity;
import com.pridato.android.presentation.fileManager.FileManagerActivity_MembersInjector;
import com.pridato.android.presentation.fileManager.FileManagerPresenter;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent {
    private DaggerApplicationComponent() {
    }

    /**
     * Entry point for creating the component; appModule must be set before build is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AppModule appModule;

        private FreeModule freeModule;

        private Builder() {
        }

        /**
         * Rejects null at once with NullPointerException, so the failure does not wait until
         * build.
         */
        public Builder appModule(AppModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        public Builder freeModule(FreeModule freeModule) {
            this.freeModule = Preconditions.checkNotNull(freeModule);
            return this;
        }

        /**
         * Throws IllegalStateException when appModule was never set, because the Application,
         * Context, DAO session and presenters all come from it. freeModule is optional and
         * defaults to a new FreeModule.
         */
        public ApplicationComponent build() {
            Preconditions.checkBuilderRequirement(appModule, AppModule.class);
            if (freeModule == null) {
                this.freeModule = new FreeModule();
            }
            return new ApplicationComponentImpl(appModule, freeModule);
        }
    }

    private static final class ApplicationComponentImpl implements ApplicationComponent {
        private final ApplicationComponentImpl applicationComponentImpl = this;

        /**
         * Each provider field is assigned once in initialize and read only by the inject helpers.
         */
        private Provider<DaoSession> providesDaoSessionProvider;

        private Provider<Application> providesApplicationProvider;

        private Provider<Context> providesContextProvider;

        private Provider<FileMetadataService> providesFileStorageServiceProvider;

        private Provider<PictureStorageService> providesPictureStorageServiceProvider;

        private Provider<FileIdGenerator> providesFileIdGeneratorProvider;

        private Provider<DrawingScreenPresenter> providesDrawingScreenPresenterProvider;

        private Provider<Navigator> providesNavigatorProvider;

        private Provider<DocumentShareService> documentShareServiceProvider;

        private Provider<FileManagerPresenter> providesFileManagerPresenterProvider;

        private Provider<EditImagePresenter> providesEditImagePresenterProvider;

        private ApplicationComponentImpl(AppModule appModuleParam,
                                         FreeModule freeModuleParam) {
            initialize(appModuleParam, freeModuleParam);
        }

        /**
         * Order matters: each provider is assigned before any factory that takes it, because
         * create receives the field's current value. For example, moving the Context line above
         * the Application line would hand the Context factory null.
         */
        @SuppressWarnings("unchecked")
        private void initialize(final AppModule appModuleParam, final FreeModule freeModuleParam) {
            this.providesDaoSessionProvider = DoubleCheck.provider(AppModule_ProvidesDaoSessionFactory.create(appModuleParam));
            this.providesApplicationProvider = DoubleCheck.provider(AppModule_ProvidesApplicationFactory.create(appModuleParam));
            this.providesContextProvider = DoubleCheck.provider(AppModule_ProvidesContextFactory.create(appModuleParam, providesApplicationProvider));
            // The FreeModule file metadata service depends on the DAO session and Context that
            // AppModule supplies, so it is built after both of them.
            this.providesFileStorageServiceProvider = DoubleCheck.provider(FreeModule_ProvidesFileStorageServiceFactory.create(freeModuleParam, providesDaoSessionProvider, providesContextProvider));
            this.providesPictureStorageServiceProvider = DoubleCheck.provider(AppModule_ProvidesPictureStorageServiceFactory.create(appModuleParam, providesApplicationProvider));
            this.providesFileIdGeneratorProvider = DoubleCheck.provider(AppModule_ProvidesFileIdGeneratorFactory.create(appModuleParam));
            // Because this provider is memoized, every DrawingScreenActivity injected by this
            // component receives the same presenter instance, including an activity that is
            // recreated. The same holds for the file manager and edit presenters.
            this.providesDrawingScreenPresenterProvider = DoubleCheck.provider(AppModule_ProvidesDrawingScreenPresenterFactory.create(appModuleParam, providesFileStorageServiceProvider, providesPictureStorageServiceProvider, providesFileIdGeneratorProvider));
            this.providesNavigatorProvider = DoubleCheck.provider(AppModule_ProvidesNavigatorFactory.create(appModuleParam));
            this.documentShareServiceProvider = DoubleCheck.provider(FreeModule_DocumentShareServiceFactory.create(freeModuleParam));
            this.providesFileManagerPresenterProvider = DoubleCheck.provider(AppModule_ProvidesFileManagerPresenterFactory.create(appModuleParam, providesFileStorageServiceProvider, providesPictureStorageServiceProvider, providesFileIdGeneratorProvider));
            this.providesEditImagePresenterProvider = DoubleCheck.provider(AppModule_ProvidesEditImagePresenterFactory.create(appModuleParam, providesFileStorageServiceProvider, providesPictureStorageServiceProvider, providesFileIdGeneratorProvider));
        }

        @Override
        public void inject(DrawingScreenActivity activity) {
            injectDrawingScreenActivity(activity);
        }

        @Override
        public void inject(FileManagerActivity activity) {
            injectFileManagerActivity(activity);
        }

        @Override
        public void inject(EditImageActivity target) {
            injectEditImageActivity(target);
        }

        /**
         * Values are fetched in this order, so the first injection creates the presenter and its
         * three services before the navigator and the share service.
         */
        private DrawingScreenActivity injectDrawingScreenActivity(DrawingScreenActivity instance) {
            DrawingScreenActivity_MembersInjector.injectMDrawingScreenPresenter(instance, providesDrawingScreenPresenterProvider.get());
            DrawingScreenActivity_MembersInjector.injectMNavigator(instance, providesNavigatorProvider.get());
            DrawingScreenActivity_MembersInjector.injectMDocumentShareService(instance, documentShareServiceProvider.get());
            return instance;
        }

        /**
         * The navigator is the same instance that DrawingScreenActivity receives.
         */
        private FileManagerActivity injectFileManagerActivity(FileManagerActivity instance) {
            FileManagerActivity_MembersInjector.injectMPresenter(instance, providesFileManagerPresenterProvider.get());
            FileManagerActivity_MembersInjector.injectMNavigator(instance, providesNavigatorProvider.get());
            return instance;
        }

        /**
         * Only the presenter is injected here; the activity gets no navigator or share service.
         */
        private EditImageActivity injectEditImageActivity(EditImageActivity instance) {
            EditImageActivity_MembersInjector.injectPresenter(instance, providesEditImagePresenterProvider.get());
            return instance;
        }
    }
}
