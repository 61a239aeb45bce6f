/*
 * Plain entity for one drawing page as stored by DrawingScreenMetadataDao. It holds the page's
 * text boxes and paths as JSON strings, an image name, the id of the owning file record, a page
 * number kept as text and a nullable flag for the shared image.
 */
package com.pridato.android.presentation.domain;

import java.util.UUID;

public class DrawingScreenMetadata {
    private String id;

    private String textBoxesMetadataInJson;
    private String pathsMetadataInJson;

    private String imageName;

    private String fileMetadataId;
    private String pageNumber;

    /**
     * A Boolean rather than a boolean, so null can mean an unset value and is stored as NULL
     * instead of 0 or 1.
     */
    private Boolean shareImageUpToDate;


    /**
     * A new page gets a random UUID string as its id, so it already has a key before its first
     * insert.
     */
    public DrawingScreenMetadata() {
        this.id = UUID.randomUUID().toString();
    }

    /**
     * DrawingScreenMetadataDao.readEntity calls this with column values in table order; any
     * argument may be null when its column is NULL.
     */
    public DrawingScreenMetadata(String id, String textBoxesMetadataInJson, String pathsMetadataInJson, String imageName, String fileMetadataId, String pageNumber, Boolean shareImageUpToDate) {
        this.id = UUID.randomUUID().toString();
        this.id = id;
        this.textBoxesMetadataInJson = textBoxesMetadataInJson;
        this.pathsMetadataInJson = pathsMetadataInJson;
        this.imageName = imageName;
        this.fileMetadataId = fileMetadataId;
        this.pageNumber = pageNumber;
        this.shareImageUpToDate = shareImageUpToDate;
    }

    @Override
    public String toString() {
        // Builds a readable summary; id and textBoxesMetadataInJson are shown in single quotes,
        // and the other values appear unquoted.
        return "DrawingScreenMetadata{" +
                "id='" + id + '\'' +
                ", textBoxesMetadataInJson='" + textBoxesMetadataInJson + '\'' +
                ", pathsMetadataInJson=" + pathsMetadataInJson +
                ", imageName=" + imageName +
                ", fileMetadataId=" + fileMetadataId +
                ", shareImageUpToDate=" + shareImageUpToDate +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTextBoxesMetadataInJson() {
        return textBoxesMetadataInJson;
    }

    public void setTextBoxesMetadataInJson(String textBoxesMetadataInJson) {
        this.textBoxesMetadataInJson = textBoxesMetadataInJson;
    }

    public String getPathsMetadataInJson() {
        return pathsMetadataInJson;
    }

    public void setPathsMetadataInJson(String pathsMetadataInJson) {
        this.pathsMetadataInJson = pathsMetadataInJson;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getFileMetadataId() {
        return fileMetadataId;
    }

    public void setFileMetadataId(String fileMetadataId) {
        this.fileMetadataId = fileMetadataId;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Boolean getShareImageUpToDate() {
        return shareImageUpToDate;
    }

    public void setShareImageUpToDate(Boolean shareImageUpToDate) {
        this.shareImageUpToDate = shareImageUpToDate;
    }

}
