/*
 * Declares storage operations for documents, folders and their pages, in get, create, update and
 * delete groups plus page recovery. FileManagerPresenter_Factory hands an implementation to the
 * presenter. Page ids, page numbers and image names all travel as strings, and folders are
 * FileMetadata rows marked as directories.
 */
package com.pridato.android.presentation.fileManager;

import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.FileMetadata;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Storage contract for documents, folders and pages. Observable methods report failures as
 * onError; the rest return or act directly. The pathName argument of both document-creating methods
 * is stored as the parent directory by FileMetadataFreeService.
 */
public interface FileMetadataService {
    //GET types
    Observable<Integer> getNumberOfFiles();
    /**
     * Emits each direct child of the path. In FileMetadataFreeService, folders come first,
     * followed by the order from the saved sort setting.
     */
    Observable<FileMetadata> getAllDocumentsFromPath(String path) ;
    Observable<FileMetadata> getDocumentById(String documentId);
    Observable<List<DrawingScreenMetadata>> getPagesFromDocumentId(String documentId);

    //CREATE types
    FileMetadata createDocumentWithoutPages(String documentId, String originalFileName, String pathName, boolean isDir);
    /**
     * Each imageList entry becomes a page id and image name, numbered from 1 in list order.
     */
    Observable<FileMetadata> createDocumentWithPages(String documentId, String originalFileName, List<String> imageList, String pathName);
    /**
     * Fails when a folder with that name already sits in pathName, or when the name is "..".
     */
    Observable<FileMetadata> createFolder(String folderName, String pathName);
    DrawingScreenMetadata createSinglePage(String pageId, String fileId, String pathsJson, String textBoxesJson, String imagePath, String pageNumber);
    /**
     * Appends pages numbered after the current highest page number and returns the old and new
     * pages together.
     */
    Observable<List<DrawingScreenMetadata>> createNewPagesToDocument(String fileId, List<String> newPagesList);

    //UPDATE types
    void updateFileMetadata(FileMetadata updatedFileMetadata);
    /**
     * For a folder, also rewrites the parentDir of rows beneath it so they follow the new path.
     */
    Observable<FileMetadata> updateDocumentName(String documentId, String newDocumentName);
    Observable<FileMetadata> updateDocumentDirectory(FileMetadata fileMetadata, String newPathName);
    void updateDocumentModifiedDate(FileMetadata fileMetadata, Date lastUsed);

    Observable<Void> updatePage(DrawingScreenMetadata drawingScreenMetadata);
    void updatePagePaths(DrawingScreenMetadata drawingScreenMetadata, String pathsJson);
    void updatePageTextBoxes(DrawingScreenMetadata drawingScreenMetadata, String textBoxesJson);
    void updatePageNumber(DrawingScreenMetadata drawingScreenMetadata, int pageNumber);

    //DELETE types
    Observable<FileMetadata> deleteDocument(FileMetadata fileMetadata);
    void deletePageFromDocument(String pageId, String fileId);
    /**
     * Removes only the page row, whereas deletePageFromDocument also drops the page from its
     * document's list.
     */
    Observable<Void> deletePage(DrawingScreenMetadata drawingScreenMetadata);

    //RECOVER
    Observable<List<DrawingScreenMetadata>> recoverPage(DrawingScreenMetadata drawingScreenMetadata, FileMetadata fileMetadata);

}
