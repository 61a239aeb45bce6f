/*
 * Maps DrawingScreenMetadata objects to rows of the DRAWING_SCREEN_METADATA table for greenDAO,
 * keyed by the string id. Writes go through bindValues, which copies each field into a statement
 * slot. Reads go through readEntity, which rebuilds an entity from a cursor row starting at a
 * column offset. Properties, createTable, bindValues and readEntity all share one column order, so
 * a new column has to be added in the same position in each. The per-file page query is built once
 * and then reused with a new parameter on each call.
 */
package com.pridato.android.presentation.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "DRAWING_SCREEN_METADATA".
*/
public class DrawingScreenMetadataDao extends AbstractDao<DrawingScreenMetadata, String> {

    public static final String TABLENAME = "DRAWING_SCREEN_METADATA";

    /**
     * Properties of entity DrawingScreenMetadata.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 match the column order of createTable; the fourth argument marks Id as
         * the primary key, and the last gives the SQL column name used in queries.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property TextBoxesMetadataInJson = new Property(1, String.class, "textBoxesMetadataInJson", false, "TEXT_BOXES_METADATA_IN_JSON");
        public final static Property PathsMetadataInJson = new Property(2, String.class, "pathsMetadataInJson", false, "PATHS_METADATA_IN_JSON");
        public final static Property ImageName = new Property(3, String.class, "imageName", false, "IMAGE_NAME");
        public final static Property FileMetadataId = new Property(4, String.class, "fileMetadataId", false, "FILE_METADATA_ID");
        public final static Property PageNumber = new Property(5, String.class, "pageNumber", false, "PAGE_NUMBER");
        public final static Property ShareImageUpToDate = new Property(6, Boolean.class, "shareImageUpToDate", false, "SHARE_IMAGE_UP_TO_DATE");
    }

    /**
     * Built lazily by _queryFileMetadata_DrawingScreenMetadataList and then reused for every file
     * id.
     */
    private Query<DrawingScreenMetadata> fileMetadata_DrawingScreenMetadataListQuery;


    public DrawingScreenMetadataDao(DaoConfig config) {
        super(config);
    }
    
    public DrawingScreenMetadataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing. Every column except ID
        // accepts NULL, and the Boolean flag is stored as INTEGER.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DRAWING_SCREEN_METADATA\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TEXT_BOXES_METADATA_IN_JSON\" TEXT," + // 1: textBoxesMetadataInJson
                "\"PATHS_METADATA_IN_JSON\" TEXT," + // 2: pathsMetadataInJson
                "\"IMAGE_NAME\" TEXT," + // 3: imageName
                "\"FILE_METADATA_ID\" TEXT," + // 4: fileMetadataId
                "\"PAGE_NUMBER\" TEXT," + // 5: pageNumber
                "\"SHARE_IMAGE_UP_TO_DATE\" INTEGER);"); // 6: shareImageUpToDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRAWING_SCREEN_METADATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DrawingScreenMetadata entity) {
        // Clearing first matters because greenDAO reuses compiled statements: when a field below
        // is null its slot is skipped, so it binds as NULL instead of keeping the previous
        // entity's value. Slots are 1-based, so column ordinal 0 (id) goes to slot 1.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String textBoxesMetadataInJson = entity.getTextBoxesMetadataInJson();
        if (textBoxesMetadataInJson != null) {
            stmt.bindString(2, textBoxesMetadataInJson);
        }
 
        String pathsMetadataInJson = entity.getPathsMetadataInJson();
        if (pathsMetadataInJson != null) {
            stmt.bindString(3, pathsMetadataInJson);
        }
 
        String imageName = entity.getImageName();
        if (imageName != null) {
            stmt.bindString(4, imageName);
        }
 
        String fileMetadataId = entity.getFileMetadataId();
        if (fileMetadataId != null) {
            stmt.bindString(5, fileMetadataId);
        }
 
        String pageNumber = entity.getPageNumber();
        if (pageNumber != null) {
            stmt.bindString(6, pageNumber);
        }
 
        Boolean shareImageUpToDate = entity.getShareImageUpToDate();
        if (shareImageUpToDate != null) {
            // true is written as 1 and false as 0; readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(7, shareImageUpToDate ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DrawingScreenMetadata entity) {
        // Same binding as the DatabaseStatement overload, for the plain Android statement type;
        // both must stay in step with the column order.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String textBoxesMetadataInJson = entity.getTextBoxesMetadataInJson();
        if (textBoxesMetadataInJson != null) {
            stmt.bindString(2, textBoxesMetadataInJson);
        }
 
        String pathsMetadataInJson = entity.getPathsMetadataInJson();
        if (pathsMetadataInJson != null) {
            stmt.bindString(3, pathsMetadataInJson);
        }
 
        String imageName = entity.getImageName();
        if (imageName != null) {
            stmt.bindString(4, imageName);
        }
 
        String fileMetadataId = entity.getFileMetadataId();
        if (fileMetadataId != null) {
            stmt.bindString(5, fileMetadataId);
        }
 
        String pageNumber = entity.getPageNumber();
        if (pageNumber != null) {
            stmt.bindString(6, pageNumber);
        }
 
        Boolean shareImageUpToDate = entity.getShareImageUpToDate();
        if (shareImageUpToDate != null) {
            stmt.bindLong(7, shareImageUpToDate ? 1L: 0L);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of the row segment that starts at offset; a NULL id yields
        // null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public DrawingScreenMetadata readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset + 6 in table order into the full constructor. NULL
        // columns become null fields, and for the flag a stored 1 gives true, 0 gives false and
        // NULL gives null.
        DrawingScreenMetadata entity = new DrawingScreenMetadata( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // textBoxesMetadataInJson
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pathsMetadataInJson
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imageName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fileMetadataId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pageNumber
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // shareImageUpToDate
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DrawingScreenMetadata entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the
        // constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTextBoxesMetadataInJson(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPathsMetadataInJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImageName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFileMetadataId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPageNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setShareImageUpToDate(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    @Override
    protected final String updateKeyAfterInsert(DrawingScreenMetadata entity, long rowId) {
        // The row id from SQLite is ignored because the key is the string id the entity already
        // holds.
        return entity.getId();
    }
    
    @Override
    public String getKey(DrawingScreenMetadata entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DrawingScreenMetadata entity) {
        // An entity counts as keyed as soon as its id is non-null, which the no-argument
        // DrawingScreenMetadata constructor already ensures.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells greenDAO that an existing entity object can be refilled from a row, as the second
        // readEntity does.
        return true;
    }
    
    /** Lists the DrawingScreenMetadata rows whose FILE_METADATA_ID equals the given id. */
    public List<DrawingScreenMetadata> _queryFileMetadata_DrawingScreenMetadataList(String fileMetadataId) {
        // The query is built once, under the lock so that two threads cannot both build it; its
        // condition on FILE_METADATA_ID gets its actual value as parameter 0 on each call.
        synchronized (this) {
            if (fileMetadata_DrawingScreenMetadataListQuery == null) {
                QueryBuilder<DrawingScreenMetadata> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.FileMetadataId.eq(null));
                fileMetadata_DrawingScreenMetadataListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter does
        // not disturb other threads using the shared query. For example, id "a" lists every page
        // row whose FILE_METADATA_ID is "a".
        Query<DrawingScreenMetadata> query = fileMetadata_DrawingScreenMetadataListQuery.forCurrentThread();
        query.setParameter(0, fileMetadataId);
        return query.list();
    }

}
