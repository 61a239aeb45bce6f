package com.pridato.android.presentation.di;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridato.android.presentation.Navigator;
import com.pridato.android.presentation.domain.DaoMaster;
import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.domain.DrawingScreenMetadataDao;
import com.pridato.android.presentation.domain.FileMetadataDao;
import com.pridato.android.presentation.drawingScreen.DrawingScreenPresenter;
import com.pridato.android.presentation.editScreen.EditImagePresenter;
import com.pridato.android.presentation.fileManager.FileIdGenerator;
import com.pridato.android.presentation.fileManager.FileManagerPresenter;
import com.pridato.android.presentation.fileManager.FileMetadataService;
import com.pridato.android.presentation.fileManager.impl.UUIDFileIdGenerator;
import com.pridato.android.presentation.picture.AndroidPictureStorageService;
import com.pridato.android.presentation.picture.PictureStorageService;

import dagger.Provides;

import javax.inject.Singleton;

import org.greenrobot.greendao.database.Database;

/**
 * Provides application-level dependencies in the App dependency graph.
 */
@dagger.Module
public class AppModule {
  /**
   * Held for the module's lifetime; it is used to open the database and to reach
   * SharedPreferences.
   */
  private final Application mApplication;

  public AppModule(Application application) {
    mApplication = application;
  }

  @Provides
  @Singleton
  Application providesApplication() {
    return mApplication;
  }

    @Provides @Singleton
    Navigator providesNavigator() {
        return new Navigator();
    }

    @Provides
    @Singleton
    PictureStorageService providesPictureStorageService(Application application) {
        return new AndroidPictureStorageService(application);
    }

    @Provides
    @Singleton
    FileIdGenerator providesFileIdGenerator() {
        // A single generator instance is shared by all three presenters below.
        return new UUIDFileIdGenerator();
    }

    /**
     * Creates or upgrades the database.
     *
     * Singleton, only one object created for the lifetime of the DB.
     */
    @Provides
    @Singleton
    DaoSession providesDaoSession() {
        // Any SQLiteException, not only a downgrade, leads to the in-memory fallback.
        try {
            DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(mApplication, "SnapTypeDb");
            // Opening here runs any create or upgrade step, so errors from those surface inside
            // this try.
            Database db = helper.getWritableDb();
            DaoMaster daoMaster = new DaoMaster(db);
            return daoMaster.newSession();
        } catch (SQLiteException e) {
            // Handle database downgrade or other error
            if (e.getMessage() != null && e.getMessage().contains("Can't downgrade database")) {
                Log.e("DatabaseError", "Database downgrade detected: " + e.getMessage());
                // Store the error flag in SharedPreferences
                android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
                // The flag is only set here, never cleared; apply() writes it asynchronously.
                prefs.edit().putBoolean("database_downgrade_detected", true).apply();
            } else {
                Log.e("DatabaseError", "Database could not be opened: " + e.getMessage(), e);
            }

            // Fall back to an in-memory database
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(mApplication, null);
            Database db = helper.getWritableDb();
            DaoMaster daoMaster = new DaoMaster(db);
            return daoMaster.newSession();
        }
    }

    /**
     * Extract the file meta data table from the database.
     *
     * @param daoSession the db
     * @return db specific to the file metatdata table
     */
    @Provides
    @Singleton
    FileMetadataDao providesFileMetadataDao(DaoSession daoSession) {
        // Comes from the one shared session, so all users see the same DAO.
        return daoSession.getFileMetadataDao();
    }

  /**
   * Extract the drawing screen meta data table from the database.
   *
   * @param daoSession the db
   * @return db specific to the drawing screen metadata table
   */
    @Provides @Singleton
    DrawingScreenMetadataDao providesDrawingScreenMetadataDao(DaoSession daoSession) {
        return daoSession.getDrawingScreenMetadataDao();
    }

    /** Provides the application context. */
    @Provides
    @Singleton
    Context providesContext(Application application) {
        // The application context rather than an activity, so singletons can hold it without
        // keeping an activity alive.
        return application.getApplicationContext();
    }

    /**
     * Presenter for the drawing screen.
     */
    @Provides
    @Singleton
    DrawingScreenPresenter providesDrawingScreenPresenter(FileMetadataService metaDataService,
                                                          PictureStorageService pictureService,
                                                          FileIdGenerator fileIdGenerator) {
        // Singleton scope: every injection site in the component gets this same presenter.
        return new DrawingScreenPresenter(metaDataService, pictureService, fileIdGenerator);
    }

    /**
     * Presenter for the image editing screen.
     */
    @Provides
    @Singleton
    EditImagePresenter providesEditImagePresenter(FileMetadataService metaDataService,
                                                          PictureStorageService pictureService,
                                                          FileIdGenerator fileIdGenerator) {
        // Takes the same three shared services as the other presenters.
        return new EditImagePresenter(metaDataService, pictureService, fileIdGenerator);
    }
    /**
     * Presenter for the file manager screen.
     */
    @Provides
    @Singleton
    FileManagerPresenter providesFileManagerPresenter(FileMetadataService metaDataService,
                                                      PictureStorageService pictureService,
                                                      FileIdGenerator fileIdGenerator) {
        return new FileManagerPresenter(metaDataService, pictureService, fileIdGenerator);
    }

}
