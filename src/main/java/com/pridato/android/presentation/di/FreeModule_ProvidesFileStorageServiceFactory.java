/*
 * Adapts FreeModule.providesFileStorageService to Dagger's Factory interface. get reads a
 * DaoSession and a Context from the two providers at call time and passes them to the static
 * method. That method calls the module and throws NullPointerException if it returns null. The
 * factory caches nothing, so each get builds a new service; ApplicationComponentImpl wraps it in
 * DoubleCheck, which keeps the first instance.
 */
package com.pridato.android.presentation.di;

import android.content.Context;

import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.fileManager.FileMetadataService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FreeModule_ProvidesFileStorageServiceFactory implements Factory<FileMetadataService> {
    private final FreeModule module;

    private final Provider<DaoSession> daoSessionProvider;

    private final Provider<Context> contextProvider;

    public FreeModule_ProvidesFileStorageServiceFactory(FreeModule module,
                                                        Provider<DaoSession> daoSessionProvider, Provider<Context> contextProvider) {
        this.module = module;
        this.daoSessionProvider = daoSessionProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public FileMetadataService get() {
        // The DAO session is read before the Context on every call.
        return providesFileStorageService(module, daoSessionProvider.get(), contextProvider.get());
    }

    public static FreeModule_ProvidesFileStorageServiceFactory create(FreeModule module,
                                                                      Provider<DaoSession> daoSessionProvider, Provider<Context> contextProvider) {
        return new FreeModule_ProvidesFileStorageServiceFactory(module, daoSessionProvider, contextProvider);
    }

    /**
     * Can be used without a factory instance when both dependencies are already at hand.
     */
    public static FileMetadataService providesFileStorageService(FreeModule instance,
                                                                 DaoSession daoSession, Context context) {
        return Preconditions.checkNotNullFromProvides(instance.providesFileStorageService(daoSession, context));
    }
}
