/*
 * Ties the two DAO classes to one greenDAO database. The constructor registers both DAOs,
 * newSession builds sessions from that registry, and the nested helpers create the tables on a new
 * file or, in DevOpenHelper, wipe and recreate them on upgrade. The helpers compare SCHEMA_VERSION
 * with the file's stored version to choose between onCreate and onUpgrade.
 */
package com.pridato.android.presentation.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry point to the database: schema version 5, with the FILE_METADATA and
 * DRAWING_SCREEN_METADATA tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this sends every existing file through onUpgrade on its next open, and with
     * DevOpenHelper that deletes all rows.
     */
    public static final int SCHEMA_VERSION = 5;

    /** Creates all tables. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DrawingScreenMetadataDao.createTable(db, ifNotExists);
        FileMetadataDao.createTable(db, ifNotExists);
    }

    /** Drops all tables. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DrawingScreenMetadataDao.dropTable(db, ifExists);
        FileMetadataDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // A DAO that is not registered here is missing from daoConfigMap and so from every
        // session.
        registerDaoClass(DrawingScreenMetadataDao.class);
        registerDaoClass(FileMetadataDao.class);
    }

    public DaoSession newSession() {
        // With session scope, loading the same row twice in one session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates all tables on a new database; subclasses decide how to upgrade.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false makes CREATE fail if a table already exists; this is fine because
            // onCreate runs only on a file that has no schema version yet.
            createAllTables(db, false);
        }
    }

    /** Drops and recreates all tables on upgrade: for development and the in-memory fallback. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Passing true lets a file that lacks one of the tables still upgrade; every row is
            // lost.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
