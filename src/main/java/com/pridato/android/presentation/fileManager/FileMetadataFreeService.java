/*
 * Stores documents, folders and pages in a greenDAO database, using two DAOs taken from one
 * DaoSession. Most Observable-returning methods catch exceptions and emit them as onError instead
 * of throwing. A document is a FileMetadata row whose parentDir holds the path of the folder it
 * sits in. A folder is a row with isDir true, and its own path is its parentDir plus its name plus
 * "/". Pages are DrawingScreenMetadata rows tied to a document by fileMetadataId and numbered with
 * a string page number. The methods that add or remove pages write the page row first, then set
 * the document's page list and call update on it. Listing order comes from the "sort" string in
 * the "user" shared preferences.
 */
package com.pridato.android.presentation.fileManager;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.DrawingScreenMetadataDao;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.domain.FileMetadataDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import rx.Observable;
import rx.functions.Func1;

public class FileMetadataFreeService implements FileMetadataService {

    private final FileMetadataDao fileMetadataDao;
    private final DrawingScreenMetadataDao drawingScreenMetadataDao;
    private final DaoSession daoSession;
    /**
     * Used only to read the sort setting from shared preferences.
     */
    private final Context context;

    public FileMetadataFreeService(DaoSession daoSession, Context context) {
        this.daoSession = daoSession;
        this.fileMetadataDao = daoSession.getFileMetadataDao();
        this.drawingScreenMetadataDao = daoSession.getDrawingScreenMetadataDao();
        this.context = context;
    }

    @Override
    public Observable<Integer> getNumberOfFiles() {
        try {
            // Loads every row and counts them in memory, so folders are counted along with
            // documents. A failure is recorded to Crashlytics before it is emitted.
            return Observable.just(fileMetadataDao.loadAll().size());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return Observable.error(e);
        }
    }

    private String getSortFilterFromPreferences(){
        // Falls back to "nameASC" when no sort has been saved under the key.
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("sort", "nameASC");
    }

    @Override
    public Observable<FileMetadata> getAllDocumentsFromPath(String path)  {
        String sortSetting = getSortFilterFromPreferences();
        try {
            // Only direct children match, because a row's parentDir must equal the path exactly;
            // rows deeper in the tree are left out.
            QueryBuilder<FileMetadata> queryBuilderFileMetadata = fileMetadataDao.queryBuilder().where(FileMetadataDao.Properties.ParentDir.eq(path));
            // isDir descending is the primary order, so folders come before documents whatever the
            // chosen sort; the switch below only adds a secondary order.
            queryBuilderFileMetadata.orderDesc(FileMetadataDao.Properties.IsDir);
            // A setting that matches no case adds no secondary order, so rows within each group
            // come in whatever order the database returns them.
            switch (sortSetting){
                case "nameASC":
                    queryBuilderFileMetadata.orderAsc(FileMetadataDao.Properties.Name);
                    break;
                case "nameDESC":
                    queryBuilderFileMetadata.orderDesc(FileMetadataDao.Properties.Name);
                    break;
                case "createdASC":
                    queryBuilderFileMetadata.orderAsc(FileMetadataDao.Properties.CreationDate);
                    break;
                case "createdDESC":
                    queryBuilderFileMetadata.orderDesc(FileMetadataDao.Properties.CreationDate);
                    break;
                case "modifiedASC":
                    queryBuilderFileMetadata.orderAsc(FileMetadataDao.Properties.ModifiedDate);
                    break;
                case "modifiedDESC":
                    queryBuilderFileMetadata.orderDesc(FileMetadataDao.Properties.ModifiedDate);
                    break;
            }
            // The whole result is read into a list now, so the Observable emits a snapshot taken
            // when this method runs, not when it is subscribed.
            return Observable.from(queryBuilderFileMetadata.list());
        } catch (Exception e) {
            return Observable.error(e);
        }
    }



    @Override
    public Observable<FileMetadata> getDocumentById(String documentId) {
        try {
            // An unknown id makes load give null, and RxJava 1's just emits that null as an item
            // rather than an error.
            return Observable.just(fileMetadataDao.load(documentId));
        } catch (Exception e) {
            return Observable.error(e);
        }
    }


    @Override
    public FileMetadata createDocumentWithoutPages(String fileId, String originalFileName, String pathName, boolean isDir) {
        // Failures from insert reach the caller as exceptions. isDir comes from the caller, so
        // this can also insert folder rows without createFolder's duplicate and ".." checks.
        FileMetadata fileMetadata = new FileMetadata();
        fileMetadata.setId(fileId);

        fileMetadata.setName(originalFileName);
        fileMetadata.setParentDir(pathName);
        // Two separate Date objects are used, so the creation and modified times can differ by a
        // few milliseconds.
        fileMetadata.setCreationDate(new Date());
        fileMetadata.setModifiedDate(new Date());
        fileMetadata.setIsDir(isDir);
        fileMetadataDao.insert(fileMetadata);

        return fileMetadata;

    }

    @Override
    public Observable<FileMetadata> createDocumentWithPages(String documentId, String originalFileName, List<String> imagePaths, String pathName) {
        try {
            FileMetadata fileMetadata = new FileMetadata();
            fileMetadata.setId(documentId);

            fileMetadata.setName(originalFileName);
            fileMetadata.setParentDir(pathName);
            fileMetadata.setCreationDate(new Date());
            fileMetadata.setModifiedDate(new Date());
            fileMetadata.setIsDir(false);
            // The document row is inserted before any page. If a later page insert fails, rows
            // already written stay in the database and onError is emitted.
            fileMetadataDao.insert(fileMetadata);

            List<DrawingScreenMetadata> drawingScreenMetadataList = new ArrayList<>();

            // Pages are numbered from 1 in the order of imagePaths; for example, three paths give
            // the page numbers "1", "2" and "3".
            int pageNumber = 1;
            // Because each page id is its image path, a repeated path in the list, or a path
            // already used as a page id, makes insert throw and ends the call in onError.
            for (String imagePath : imagePaths) {
                DrawingScreenMetadata drawingScreenMetadata = new DrawingScreenMetadata();

                //the image path is used as the page id
                drawingScreenMetadata.setId(imagePath);
                drawingScreenMetadata.setImageName(imagePath);
                drawingScreenMetadata.setFileMetadataId(documentId);
                drawingScreenMetadata.setPageNumber(String.valueOf(pageNumber));

                // Every new page starts with an empty JSON array, "[]", for both its drawn paths
                // and its text boxes.
                String pathsJson = new Gson().toJson(new ArrayList<>());
                drawingScreenMetadata.setPathsMetadataInJson(pathsJson);

                String textBoxesJson = new Gson().toJson(new ArrayList<>());
                drawingScreenMetadata.setTextBoxesMetadataInJson(textBoxesJson);

                //setShareImageUpToDate to true initially. If any page changes, we can set it to false when saving the page changes
                drawingScreenMetadata.setShareImageUpToDate(true);

                drawingScreenMetadataDao.insert(drawingScreenMetadata);

                drawingScreenMetadataList.add(drawingScreenMetadata);
                pageNumber++;

            }

            // The returned document carries the page list built here, so callers see the new pages
            // without reloading it.
            fileMetadata.setDrawingScreenMetadataList(drawingScreenMetadataList);
            fileMetadataDao.update(fileMetadata);
            return Observable.just(fileMetadata);
        }catch (Exception e){
            return Observable.error(e);
        }
    }

    @Override
    public Observable<FileMetadata> createFolder(String folderName, String pathName) {
        try {
            // Unlike the document-creating methods, this sets neither an id nor a modified date on
            // the folder row.
            FileMetadata fileMetadata = new FileMetadata();

            fileMetadata.setName(folderName);
            fileMetadata.setParentDir(pathName);
            fileMetadata.setCreationDate(new Date());
            fileMetadata.setIsDir(true);

            QueryBuilder<FileMetadata> fileMetadataQueryBuilder = fileMetadataDao.queryBuilder();
            // The duplicate check looks only for a folder with the same name directly inside
            // pathName. A document with that name does not block the new folder.
            fileMetadataQueryBuilder.where(
                    FileMetadataDao.Properties.Name.eq(folderName),
                    fileMetadataQueryBuilder.and(
                            FileMetadataDao.Properties.ParentDir.eq(pathName),
                            FileMetadataDao.Properties.IsDir.eq(true)
                    )
            );

            //do not allow '..' as a folder name
            if(folderName.equals("..")){
                Exception e = new Exception("Cannot assign '..' as folder name");
                return Observable.error(e);
            }

            List<FileMetadata> fileMetadataList = fileMetadataQueryBuilder.list();

            // For example, creating "Math" in "/" when "/" already holds a folder "Math" yields
            // onError with "Folder already exists"; a document called "Math" there would not.
            if(fileMetadataList.size() == 0){
                //proceed
                fileMetadataDao.insert(fileMetadata);
                return Observable.just(fileMetadata);
            }else{
                Exception e = new Exception("Folder already exists");
                return Observable.error(e);
            }

        } catch (Exception e){
            return Observable.error(e);
        }
    }


    @Override
    public void updateFileMetadata(FileMetadata fileMetadata) {
        // Exceptions from update reach the caller directly.
        fileMetadataDao.update(fileMetadata);
    }

    @Override
    public Observable<FileMetadata> updateDocumentName(String documentId, String newDocumentName) {
        // Loaded outside the try, so an exception from load itself is thrown to the caller. A null
        // result for an unknown id fails on the next access, which is inside the try, and so
        // becomes onError.
        FileMetadata fileMetadata = fileMetadataDao.load(documentId);
        try {
            //check if the folder name already exists

            //first check for same names but for folders only
            QueryBuilder<FileMetadata> fileMetadataQueryBuilderForDuplicateFolderNames = fileMetadataDao.queryBuilder();
            // Only folders with the new name block the rename, and documents with that name do
            // not. Renaming a folder to its current name finds the folder itself, so that rename
            // fails too.
            fileMetadataQueryBuilderForDuplicateFolderNames.where(
                    FileMetadataDao.Properties.ParentDir.eq(fileMetadata.getParentDir()),
                    FileMetadataDao.Properties.Name.eq(newDocumentName),
                    FileMetadataDao.Properties.IsDir.eq(true)
            );

            if(!fileMetadataQueryBuilderForDuplicateFolderNames.list().isEmpty()){
                return Observable.error(new FolderExistsException("Folder already exists"));
            }
            else {
                //get all the files whose parentDir contains the path of the document
                List<FileMetadata> fileMetadataToUpdateWithNewDirectories = fileMetadataDao
                        .queryBuilder()
                        .where(FileMetadataDao.Properties.ParentDir
                                .like("%" + fileMetadata.getParentDir() + fileMetadata.getName() + "/%"))
                        .build()
                        .list();

                // Only a folder's descendants are rewritten; renaming a file changes its own row
                // alone. Example: renaming "Math" to "Algebra" under "/" turns "/Math/Week1/" into
                // "/Algebra/Week1/". Only paths that start with the folder's own path change, and
                // only that leading part: LIKE also matches it deeper down, in another case, or
                // with "_" standing for any character.
                String oldPath = fileMetadata.getParentDir() + fileMetadata.getName() + "/";
                if(fileMetadata.getIsDir()){
                    for(FileMetadata fileMetadataWithNewDirectory : fileMetadataToUpdateWithNewDirectories){
                        if(!fileMetadataWithNewDirectory.getParentDir().startsWith(oldPath)) continue;
                        // A row directly inside the renamed folder has an empty remainder: with
                        // oldPath "/Math/", its parentDir "/Math/" becomes "/Algebra/".
                        String newParentDir = fileMetadata.getParentDir() + newDocumentName + "/" + fileMetadataWithNewDirectory.getParentDir().substring(oldPath.length());
                        fileMetadataWithNewDirectory.setParentDir(newParentDir);
                        fileMetadataDao.update(fileMetadataWithNewDirectory);

                    }
                }

                // The modified date is refreshed only for the renamed row; its descendants keep
                // their own dates.
                fileMetadata.setName(newDocumentName);
                fileMetadata.setModifiedDate(new Date());
                fileMetadataDao.update(fileMetadata);

                return Observable.just(fileMetadata);
            }


        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    @Override
    public Observable<FileMetadata> updateDocumentDirectory(FileMetadata fileMetadata,  String newPathName) {
        try {
            // Only this row's parentDir changes. When the row is a folder, rows below it keep
            // their parentDirs, unlike in updateDocumentName. The passed object is changed before
            // update runs, so it holds the new path even if update throws.
            fileMetadata.setParentDir(newPathName);
            fileMetadataDao.update(fileMetadata);
            return Observable.just(fileMetadata);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    @Override
    public void updateDocumentModifiedDate(FileMetadata fileMetadata, Date lastUsed) {
        // A null document is ignored without an error.
        if (fileMetadata != null) {
            fileMetadata.setModifiedDate(lastUsed);
            fileMetadataDao.update(fileMetadata);
        }
    }

    @Override
    public Observable<FileMetadata> deleteDocument(FileMetadata fileMetadata) {
        try {
            // Each page row is deleted before the document row. When the row is a folder, nothing
            // stored beneath its path is touched here.
            List<DrawingScreenMetadata> drawingScreenMetadataList = fileMetadata.getDrawingScreenMetadataList();

            for(DrawingScreenMetadata drawingScreenMetadata: drawingScreenMetadataList){
                drawingScreenMetadataDao.delete(drawingScreenMetadata);
            }

            fileMetadataDao.delete(fileMetadata);

            return Observable.just(fileMetadata);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    @Override
    public Observable<List<DrawingScreenMetadata>> getPagesFromDocumentId(String documentId) {
        // If getDocumentById emits null, the map function throws, and RxJava turns that into
        // onError.
        return getDocumentById(documentId).map(new Func1<FileMetadata, List<DrawingScreenMetadata>>() {
            @Override
            public List<DrawingScreenMetadata> call(FileMetadata fileMetadata) {
                return fileMetadata.getDrawingScreenMetadataList();
            }
        });
    }

    @Override
    public DrawingScreenMetadata createSinglePage(String pageId, String fileId, String pathsJson, String textBoxesJson, String imagePath, String pageNumber) {
        // Id, number and JSON are stored exactly as given, unlike the methods that derive them.
        // The row is inserted but not added to the document's page list, and failures reach the
        // caller as exceptions.
        DrawingScreenMetadata drawingScreenMetadata = new DrawingScreenMetadata();

        drawingScreenMetadata.setId(pageId);

        drawingScreenMetadata.setTextBoxesMetadataInJson(textBoxesJson);
        drawingScreenMetadata.setPathsMetadataInJson(pathsJson);
        drawingScreenMetadata.setImageName(imagePath);
        drawingScreenMetadata.setFileMetadataId(fileId);
        drawingScreenMetadata.setPageNumber(pageNumber);

        //setShareImageUpToDate to true initially. If any page changes, we can set it to false when saving the page changes
        drawingScreenMetadata.setShareImageUpToDate(true);
        drawingScreenMetadataDao.insert(drawingScreenMetadata);

        return drawingScreenMetadata;
    }

    @Override
    public Observable<List<DrawingScreenMetadata>> createNewPagesToDocument(String fileId, List<String> imagePaths) {
        try {
            //update the file metadata, then return the updated drawingScreenMetadataList
            FileMetadata fileMetadata = fileMetadataDao.load(fileId);

            List<DrawingScreenMetadata> drawingScreenMetadataList = fileMetadata.getDrawingScreenMetadataList();

            //create new pages
            List<DrawingScreenMetadata> newDrawingScreenMetadataList = new ArrayList<>();
            //new pages are numbered after the highest page number in the current drawingScreenMetadataList
            int nextPageNumber = drawingScreenMetadataList.stream().mapToInt(drawingScreenMetadata -> Integer.parseInt(drawingScreenMetadata.getPageNumber())).max().orElse(0) + 1;

            for (String imagePath : imagePaths) {
                DrawingScreenMetadata drawingScreenMetadata = new DrawingScreenMetadata();

                //the image path is used as the page id
                drawingScreenMetadata.setId(imagePath);
                drawingScreenMetadata.setImageName(imagePath);
                drawingScreenMetadata.setFileMetadataId(fileId);
                drawingScreenMetadata.setPageNumber(String.valueOf(nextPageNumber));

                String pathsJson = new Gson().toJson(new ArrayList<>());
                drawingScreenMetadata.setPathsMetadataInJson(pathsJson);

                String textBoxesJson = new Gson().toJson(new ArrayList<>());
                drawingScreenMetadata.setTextBoxesMetadataInJson(textBoxesJson);

                //setShareImageUpToDate to true initially. If any page changes, we can set it to false when saving the page changes
                drawingScreenMetadata.setShareImageUpToDate(true);

                // Each row is inserted as soon as it is built. A failure on a later image leaves
                // the new pages already inserted in the table while onError is emitted.
                drawingScreenMetadataDao.insert(drawingScreenMetadata);

                newDrawingScreenMetadataList.add(drawingScreenMetadata);
                nextPageNumber++;
            }

            // The result is a new list holding the old pages first, in their stored order, then
            // the new ones in imagePaths order.
            List<DrawingScreenMetadata> newDrawingScreenMetadataListForReturn = new ArrayList<>(drawingScreenMetadataList);
            newDrawingScreenMetadataListForReturn.addAll(newDrawingScreenMetadataList);

            fileMetadata.setDrawingScreenMetadataList(newDrawingScreenMetadataListForReturn);
            fileMetadataDao.update(fileMetadata);

            //return the updated drawingScreenMetadataList
            return Observable.just(newDrawingScreenMetadataListForReturn);



        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    @Override
    public Observable<Void> updatePage(DrawingScreenMetadata drawingScreenMetadata) {
        try{
            drawingScreenMetadataDao.update(drawingScreenMetadata);
            // On success it emits a single null item, so subscribers get onNext(null) followed by
            // onCompleted. Failures are also recorded to Crashlytics.
            return Observable.just(null);
        }
        catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return Observable.error(e);
        }
    }

    @Override
    public void updatePagePaths(DrawingScreenMetadata drawingScreenMetadata, String pathsJson) {
        // A null page is ignored, here and in the two page setters below.
        if(drawingScreenMetadata != null){
            drawingScreenMetadata.setPathsMetadataInJson(pathsJson);
            drawingScreenMetadataDao.update(drawingScreenMetadata);
        }
    }

    @Override
    public void updatePageTextBoxes(DrawingScreenMetadata drawingScreenMetadata, String textBoxesJson) {
        if(drawingScreenMetadata != null){
            drawingScreenMetadata.setTextBoxesMetadataInJson(textBoxesJson);
            drawingScreenMetadataDao.update(drawingScreenMetadata);
        }
    }

    @Override
    public void updatePageNumber(DrawingScreenMetadata drawingScreenMetadata, int pageNumber) {
        if(drawingScreenMetadata != null){
            // Stored as a string, so 3 becomes "3"; createNewPagesToDocument later parses it back
            // with parseInt.
            drawingScreenMetadata.setPageNumber(String.valueOf(pageNumber));
            drawingScreenMetadataDao.update(drawingScreenMetadata);
        }
    }

    @Override
    public void deletePageFromDocument(String pageId, String fileId) {

        // An unknown pageId does nothing and raises no error. Otherwise the page row is deleted
        // first, and then the document is loaded by fileId so the page can be dropped from its
        // list.
        DrawingScreenMetadata drawingScreenMetadata = drawingScreenMetadataDao.load(pageId);

        if(drawingScreenMetadata != null){
            drawingScreenMetadataDao.delete(drawingScreenMetadata);

            //update the file metadata, remove the deleted drawingScreenMetadata
            FileMetadata fileMetadata = fileMetadataDao.load(fileId);

            // If fileId has no row, fileMetadata is null here and the exception reaches the caller
            // after the page row is already gone.
            List<DrawingScreenMetadata> drawingScreenMetadataList = fileMetadata.getDrawingScreenMetadataList();

            Iterator<DrawingScreenMetadata> iterator = drawingScreenMetadataList.iterator();
            while(iterator.hasNext()){
                DrawingScreenMetadata currentDrawingScreenMetadata = iterator.next();
                // Matches by id rather than by object identity, so a page object loaded separately
                // still matches. break stops after the first match.
                if(currentDrawingScreenMetadata.getId().equals(pageId)){
                    iterator.remove();
                    break;
                }
            }

            fileMetadata.setDrawingScreenMetadataList(drawingScreenMetadataList);
            fileMetadataDao.update(fileMetadata);
        }
    }

    @Override
    public Observable<Void> deletePage(DrawingScreenMetadata drawingScreenMetadata) {
        try {
            // Deletes only the page row and leaves the document's page list as it is, unlike
            // deletePageFromDocument.
            drawingScreenMetadataDao.delete(drawingScreenMetadata);
            return Observable.just(null);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    @Override
    public Observable<List<DrawingScreenMetadata>> recoverPage(DrawingScreenMetadata drawingScreenMetadata, FileMetadata fileMetadata) {
        try {
            // Reinserts the page under its old id, so the call ends in onError if a row with that
            // id still exists. The page is appended at the end of the list whatever its page
            // number.
            drawingScreenMetadataDao.insert(drawingScreenMetadata);

            List<DrawingScreenMetadata> drawingScreenMetadataList = fileMetadata.getDrawingScreenMetadataList();
            drawingScreenMetadataList.add(drawingScreenMetadata);
            fileMetadata.setDrawingScreenMetadataList(drawingScreenMetadataList);
            fileMetadataDao.update(fileMetadata);

            // The returned list is the document's own list, not a copy, so later changes to it
            // also show through fileMetadata.
            return Observable.just(drawingScreenMetadataList);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }
}
