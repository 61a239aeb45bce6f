/*
 * Builds the greenDAO session for the two entity tables. For each DAO it copies that DAO's config
 * from the shared map, gives the copy an identity scope of the requested type, creates the DAO on
 * it and registers it under its entity class. The session therefore owns its own entity caches
 * while the configs in the map stay untouched, and clear() empties only this session's caches.
 */
package com.pridato.android.presentation.domain;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig drawingScreenMetadataDaoConfig;
    private final DaoConfig fileMetadataDaoConfig;

    private final DrawingScreenMetadataDao drawingScreenMetadataDao;
    private final FileMetadataDao fileMetadataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map must hold a config for both DAO classes; a missing entry makes get return null
        // and the clone call fail.
        drawingScreenMetadataDaoConfig =  daoConfigMap.get(DrawingScreenMetadataDao.class).clone();
        drawingScreenMetadataDaoConfig.initIdentityScope(type);

        fileMetadataDaoConfig = daoConfigMap.get(FileMetadataDao.class).clone();
        fileMetadataDaoConfig.initIdentityScope(type);

        drawingScreenMetadataDao = new DrawingScreenMetadataDao(drawingScreenMetadataDaoConfig, this);
        fileMetadataDao = new FileMetadataDao(fileMetadataDaoConfig, this);

        // Registering by entity class lets the session's generic methods find the DAO that handles
        // each entity type.
        registerDao(DrawingScreenMetadata.class, drawingScreenMetadataDao);
        registerDao(FileMetadata.class, fileMetadataDao);
    }
    
    public void clear() {
        drawingScreenMetadataDaoConfig.clearIdentityScope();
        fileMetadataDaoConfig.clearIdentityScope();
    }

    public DrawingScreenMetadataDao getDrawingScreenMetadataDao() {
        return drawingScreenMetadataDao;
    }

    public FileMetadataDao getFileMetadataDao() {
        return fileMetadataDao;
    }

}
