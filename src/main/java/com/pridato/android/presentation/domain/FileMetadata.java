package com.pridato.android.presentation.domain;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.greendao.DaoException;

/**
 * A worksheet or a folder (isDir). Folders count their worksheets in numberOfWorksheets; a
 * worksheet's pages are its DrawingScreenMetadata rows, loaded once and then kept.
 */
public class FileMetadata {
    private String id;
    private String name;
    private String parentDir;
    private Date creationDate;
    private Date modifiedDate;
    private boolean isDir;
    private int numberOfWorksheets;

    private List<DrawingScreenMetadata> drawingScreenMetadataList;

    /** Used to resolve the page list; set when the entity is attached to a session. */
    private transient DaoSession daoSession;

    /**
     * Assigns a fresh random UUID, so a new row has its key before the first insert.
     */
    public FileMetadata() {
        this.id = UUID.randomUUID().toString();
    }

    public FileMetadata(String id, String name, String parentDir, Date creationDate, Date modifiedDate, boolean isDir, int numberOfWorksheets) {
        this.id = id;
        this.name = name;
        this.parentDir = parentDir;
        this.creationDate = creationDate;
        this.modifiedDate = modifiedDate;
        this.isDir = isDir;
        this.numberOfWorksheets = numberOfWorksheets;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentDir() {
        return parentDir;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public boolean getIsDir() {
        return isDir;
    }

    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    public int getNumberOfWorksheets() {
        return numberOfWorksheets;
    }

    public void setNumberOfWorksheets(int numberOfWorksheets) {
        this.numberOfWorksheets = numberOfWorksheets;
    }

    /**
     * The pages of this worksheet, queried on first access and kept afterwards, so callers that add
     * or remove pages change this same list.
     */
    public List<DrawingScreenMetadata> getDrawingScreenMetadataList() {
        if (drawingScreenMetadataList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DrawingScreenMetadata> pages = daoSession.getDrawingScreenMetadataDao()._queryFileMetadata_DrawingScreenMetadataList(id);
            synchronized (this) {
                if (drawingScreenMetadataList == null) {
                    drawingScreenMetadataList = pages;
                }
            }
        }
        return drawingScreenMetadataList;
    }

    public void setDrawingScreenMetadataList(List<DrawingScreenMetadata> drawingScreenMetadataList) {
        this.drawingScreenMetadataList = drawingScreenMetadataList;
    }
}
