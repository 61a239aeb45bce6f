/*
 * Adapts AppModule.providesPictureStorageService to Dagger's Factory interface. get reads the
 * Application from its provider at call time and passes it to the static method, which throws
 * NullPointerException if the module returns null. Nothing is cached here, so every get calls the
 * module again; ApplicationComponentImpl wraps this factory in DoubleCheck so that one service is
 * kept.
 */
package com.pridato.android.presentation.di;

import android.app.Application;

import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesPictureStorageServiceFactory implements Factory<PictureStorageService> {
    private final AppModule module;

    private final Provider<Application> applicationProvider;

    public AppModule_ProvidesPictureStorageServiceFactory(AppModule module,
                                                          Provider<Application> applicationProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
    }

    @Override
    public PictureStorageService get() {
        return providesPictureStorageService(module, applicationProvider.get());
    }

    /**
     * The constructor builds the same factory, so calling it directly gives the same result.
     */
    public static AppModule_ProvidesPictureStorageServiceFactory create(AppModule module,
                                                                        Provider<Application> applicationProvider) {
        return new AppModule_ProvidesPictureStorageServiceFactory(module, applicationProvider);
    }

    public static PictureStorageService providesPictureStorageService(AppModule instance,
                                                                      Application application) {
        return Preconditions.checkNotNullFromProvides(instance.providesPictureStorageService(application));
    }
}
