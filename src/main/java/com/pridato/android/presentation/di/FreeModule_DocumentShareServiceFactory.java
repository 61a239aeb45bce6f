/*
 * Adapts FreeModule.documentShareService to Dagger's Factory interface. get asks the module for a
 * new service on every call, and the static method throws NullPointerException if the module
 * returns null. ApplicationComponentImpl wraps this factory in DoubleCheck so one instance is
 * shared.
 */
package com.pridato.android.presentation.di;

import com.pridato.android.presentation.drawingScreen.DocumentShareService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FreeModule_DocumentShareServiceFactory implements Factory<DocumentShareService> {
    private final FreeModule module;

    public FreeModule_DocumentShareServiceFactory(FreeModule module) {
        this.module = module;
    }

    @Override
    public DocumentShareService get() {
        return documentShareService(module);
    }

    public static FreeModule_DocumentShareServiceFactory create(FreeModule module) {
        return new FreeModule_DocumentShareServiceFactory(module);
    }

    public static DocumentShareService documentShareService(FreeModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.documentShareService());
    }
}
