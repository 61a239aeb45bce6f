/*
 * Supplies the free-flavour bindings, a document share service and a file metadata service, each
 * scoped as a singleton within the component.
 */
package com.pridato.android.presentation.di;

import android.content.Context;

import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.drawingScreen.DocumentShareService;
import com.pridato.android.presentation.drawingScreen.service.DocumentShareFreeService;
import com.pridato.android.presentation.fileManager.FileMetadataFreeService;
import com.pridato.android.presentation.fileManager.FileMetadataService;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class FreeModule {

    @Provides
    @Singleton
    DocumentShareService documentShareService() {
        return new DocumentShareFreeService();
    }

    /**
     * The DAO session and Context are not built here; the component takes them from AppModule's
     * bindings.
     */
    @Provides
    @Singleton
    FileMetadataService providesFileStorageService(DaoSession daoSession, Context context) {
        return new FileMetadataFreeService(daoSession, context);
    }


}
