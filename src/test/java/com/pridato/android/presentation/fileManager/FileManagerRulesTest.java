/*
 * Calls the file metadata service and the file manager presenter directly, without the screen, on
 * storage filled through a Store. Refusals are read from the error an Observable ends with. The
 * presenter is built on the same service with a view proxy that does nothing. Deleting runs off
 * the calling thread, so its result is polled with FileManagerJobsTest.eventually(). Several tests
 * check rows, page entries and image files together to see that an operation touched exactly the
 * expected items.
 */
package com.pridato.android.presentation.fileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.pridato.android.R;
import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.fileManager.impl.UUIDFileIdGenerator;
import com.pridato.android.presentation.picture.AndroidPictureStorageService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rx.Observable;

/**
 * The rules the file manager's jobs rest on, on the app's database and picture storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerRulesTest {
    private final Store store = new Store();
    /**
     * The same service object the Store holds, so rows written through the store and through the
     * service share one database.
     */
    private final FileMetadataFreeService service = store.service;

    @Test
    public void namesRefusedForFoldersAndRenames() {
        // ".." is refused before any row exists, so the check does not depend on existing content.
        assertEquals(store.app.getString(R.string.parent_folder_exception_message), error(service.createFolder("..", "/")));
        store.worksheet("Maths", "/", Color.RED);
        // A worksheet named Maths does not block a folder named Maths.
        FileMetadata maths = store.folder("Maths", "/");
        assertEquals(store.app.getString(R.string.folder_already_exists), error(service.createFolder("Maths", "/")));
        // The same name under a different parent is allowed.
        store.folder("Maths", "/Maths/");
        FileMetadata art = store.folder("Art", "/");

        assertEquals("Folder already exists", error(service.updateDocumentName(art.getId(), "Maths")));
        // A refused rename leaves the stored name as it was.
        assertEquals("Art", service.getDocumentById(art.getId()).toBlocking().single().getName());
        assertEquals("Numbers", service.updateDocumentName(maths.getId(), "Numbers").toBlocking().single().getName());
        // Four rows: the Maths worksheet, the renamed Numbers folder, /Maths/Maths and Art.
        assertEquals(4, store.rows());
    }

    @Test
    public void deletingAFolderRemovesEverythingBeneathItAndNothingElse() {
        FileMetadata maths = store.folder("Maths", "/");
        store.folder("Algebra", "/Maths/");
        FileMetadata quiz = store.worksheet("Quiz", "/Maths/Algebra/", Color.RED, Color.BLUE);
        store.worksheet("Sheet", "/Maths/", Color.RED);
        // /Other/Maths/ also contains "Maths/", but it is a different branch. The delete must
        // match paths by their prefix from the root, not by any "Maths/" inside them.
        store.folder("Maths", "/Other/");
        FileMetadata kept = store.worksheet("Kept", "/Other/Maths/", Color.GREEN);
        String quizPage = quiz.getDrawingScreenMetadataList().get(1).getImageName();

        presenter().deleteDocumentOrFolder(maths);
        // Two rows are left, /Other/Maths and Kept; the /Other folder itself was never created.
        FileManagerJobsTest.eventually(() -> assertEquals(2, store.rows()));
        List<String> left = new ArrayList<>();
        for (FileMetadata row : store.all()) {
            left.add(row.getParentDir() + row.getName());
        }
        left.sort(null);
        assertEquals(Arrays.asList("/Other/Maths", "/Other/Maths/Kept"), left);
        // Only Kept's single page entry remains. Quiz's two and Sheet's one are gone.
        assertEquals(1, store.pages());
        assertFalse(store.file(quizPage).exists());
        assertTrue(store.file(kept.getDrawingScreenMetadataList().get(0).getImageName()).exists());
    }

    @Test
    public void freeBuildAllowsOnlyTheFirstItem() {
        FileManagerPresenter presenter = presenter();
        // The presenter allows adding while storage is empty. One item of either kind, folder or
        // worksheet, uses up the limit.
        assertTrue(presenter.canAddMoreDocuments());
        FileMetadata folder = store.folder("Maths", "/");
        assertFalse(presenter.canAddMoreDocuments());
        service.deleteDocument(folder).toBlocking().single();
        store.worksheet("Essay", "/", Color.RED);
        assertFalse(presenter.canAddMoreDocuments());
    }

    @Test
    public void duplicatingAWorksheetWhosePageImageIsGoneFinishes() throws Exception {
        FileMetadata quiz = store.worksheet("Quiz", "/", Color.RED, Color.BLUE);
        // The first page's image file is deleted before duplicating.
        store.file(quiz.getDrawingScreenMetadataList().get(0).getImageName()).delete();
        FileManagerPresenter presenter = presenter();
        // Runs on its own thread so a duplicate that never returns is caught by the 10 s join
        // timeout instead of stalling the test.
        Thread duplicate = new Thread(() -> presenter.duplicate(quiz, "Quiz copy"));
        duplicate.start();
        duplicate.join(10000);
        assertFalse(duplicate.isAlive());
        // The copy was stored even though one source image was missing.
        assertEquals(2, store.rows());
    }

    @Test
    public void renameRewritesThePathsOfTheFolderDescendantsOnly() {
        FileMetadata math = store.folder("Math", "/");
        store.worksheet("a", "/Math/", Color.RED);
        store.folder("Week1", "/Math/");
        store.worksheet("b", "/Math/Week1/", Color.RED);
        store.folder("Math", "/Math/Week1/");
        store.worksheet("c", "/Math/Week1/Math/", Color.RED);
        store.folder("Math", "/Other/");
        store.worksheet("d", "/Other/Math/", Color.RED);
        store.folder("algebra", "/");
        store.worksheet("e", "/algebra/", Color.RED);

        // Worked example for renaming Math to Algebra. a: /Math/ becomes /Algebra/. b:
        // /Math/Week1/ becomes /Algebra/Week1/. c: /Math/Week1/Math/ becomes /Algebra/Week1/Math/,
        // so only the leading segment changes. d under /Other/Math/ and e under /algebra/ keep
        // their paths.
        service.updateDocumentName(math.getId(), "Algebra").toBlocking().single();
        assertEquals("/Algebra/ /Algebra/Week1/ /Algebra/Week1/Math/ /Other/Math/ /algebra/", parentsOf("a b c d e"));
    }

    /**
     * For each space-separated name in the order given, collects the parent directory of every row
     * with that name, joined with single spaces.
     */
    private String parentsOf(String names) {
        List<FileMetadata> rows = store.all();
        List<String> parents = new ArrayList<>();
        for (String name : names.split(" ")) {
            for (FileMetadata row : rows) {
                if (row.getName().equals(name)) {
                    parents.add(row.getParentDir());
                }
            }
        }
        return String.join(" ", parents);
    }

    /** The presenter on the app's services, with a view that does nothing. */
    private FileManagerPresenter presenter() {
        // The proxy answers every view call with null. That works only while the presenter calls
        // view methods that return void or an object; a primitive return type would throw a
        // NullPointerException.
        FileManagerPresenter presenter = new FileManagerPresenter(service, new AndroidPictureStorageService(store.app), new UUIDFileIdGenerator());
        presenter.setFileManagerView((FileManagerView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FileManagerView.class}, (proxy, method, args) -> null));
        return presenter;
    }

    /**
     * toBlocking().single() rethrows an Observable's error as a RuntimeException, wrapping checked
     * exceptions. The cause's message is used when there is one. An Observable that emits instead
     * of failing raises an AssertionError.
     */
    private static String error(Observable<?> refused) {
        try {
            refused.toBlocking().single();
        } catch (RuntimeException e) {
            return (e.getCause() != null ? e.getCause() : e).getMessage();
        }
        throw new AssertionError("not refused");
    }
}
