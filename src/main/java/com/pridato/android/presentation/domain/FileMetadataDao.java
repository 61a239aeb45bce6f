/*
 * Maps FileMetadata objects to rows of the FILE_METADATA table for greenDAO, keyed by a string id.
 * bindValues writes an entity's fields into statement slots and readEntity rebuilds entities from
 * cursor rows; both follow the column order of Properties and createTable. Unlike the page DAO, it
 * keeps the DaoSession and hands it to every entity it attaches.
 */
package com.pridato.android.presentation.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "FILE_METADATA".
*/
public class FileMetadataDao extends AbstractDao<FileMetadata, String> {

    public static final String TABLENAME = "FILE_METADATA";

    /**
     * Properties of entity FileMetadata.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The dates are declared as Date but stored in INTEGER columns, and isDir and
         * numberOfWorksheets use primitive types, matching their NOT NULL columns.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property ParentDir = new Property(2, String.class, "parentDir", false, "PARENT_DIR");
        public final static Property CreationDate = new Property(3, Date.class, "creationDate", false, "CREATION_DATE");
        public final static Property ModifiedDate = new Property(4, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property IsDir = new Property(5, boolean.class, "isDir", false, "IS_DIR");
        public final static Property NumberOfWorksheets = new Property(6, int.class, "numberOfWorksheets", false, "NUMBER_OF_WORKSHEETS");
    }

    /**
     * Set only by the session constructor; with the single-argument constructor it stays null, and
     * attachEntity passes that null on.
     */
    private DaoSession daoSession;


    public FileMetadataDao(DaoConfig config) {
        super(config);
    }
    
    public FileMetadataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NAME, PARENT_DIR, IS_DIR and NUMBER_OF_WORKSHEETS are NOT NULL, so inserting a row
        // without them fails; the two dates may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_METADATA\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"PARENT_DIR\" TEXT NOT NULL ," + // 2: parentDir
                "\"CREATION_DATE\" INTEGER," + // 3: creationDate
                "\"MODIFIED_DATE\" INTEGER," + // 4: modifiedDate
                "\"IS_DIR\" INTEGER NOT NULL ," + // 5: isDir
                "\"NUMBER_OF_WORKSHEETS\" INTEGER NOT NULL );"); // 6: numberOfWorksheets
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_METADATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileMetadata entity) {
        // After the old bindings are cleared, id and the two dates are bound only when non-null
        // and otherwise stay NULL. Name and parent dir are bound unconditionally, so an entity
        // needs both set before it is saved.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getParentDir());
 
        Date creationDate = entity.getCreationDate();
        if (creationDate != null) {
            // A date is stored as its millisecond count since the epoch; for example, new
            // Date(1500) is stored as 1500, and readEntity rebuilds it with new Date(1500).
            stmt.bindLong(4, creationDate.getTime());
        }
 
        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            stmt.bindLong(5, modifiedDate.getTime());
        }
        // isDir is written as 1 or 0, and numberOfWorksheets as its int value widened to long.
        stmt.bindLong(6, entity.getIsDir() ? 1L: 0L);
        stmt.bindLong(7, entity.getNumberOfWorksheets());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileMetadata entity) {
        // Same binding as the DatabaseStatement overload, for the Android statement type; the two
        // must stay identical.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getParentDir());
 
        Date creationDate = entity.getCreationDate();
        if (creationDate != null) {
            stmt.bindLong(4, creationDate.getTime());
        }
 
        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            stmt.bindLong(5, modifiedDate.getTime());
        }
        stmt.bindLong(6, entity.getIsDir() ? 1L: 0L);
        stmt.bindLong(7, entity.getNumberOfWorksheets());
    }

    @Override
    protected final void attachEntity(FileMetadata entity) {
        // After greenDAO's own attach step, the entity is given the session this DAO belongs to.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public FileMetadata readEntity(Cursor cursor, int offset) {
        // Name and parent dir are read without a NULL check, relying on their NOT NULL columns;
        // isDir becomes true for any non-zero value.
        FileMetadata entity = new FileMetadata( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // parentDir
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // creationDate
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // modifiedDate
            cursor.getShort(offset + 5) != 0, // isDir
            cursor.getInt(offset + 6) // numberOfWorksheets
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FileMetadata entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the
        // constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setParentDir(cursor.getString(offset + 2));
        entity.setCreationDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setModifiedDate(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setIsDir(cursor.getShort(offset + 5) != 0);
        entity.setNumberOfWorksheets(cursor.getInt(offset + 6));
     }
    
    @Override
    protected final String updateKeyAfterInsert(FileMetadata entity, long rowId) {
        // The SQLite row id is ignored because the string id is the key.
        return entity.getId();
    }
    
    @Override
    public String getKey(FileMetadata entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FileMetadata entity) {
        // An entity counts as keyed once its id is non-null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
