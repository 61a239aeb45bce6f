package com.pridato.android.presentation.fileManager;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pridato.android.presentation.di.DatabaseUpgradeHelper;
import com.pridato.android.presentation.domain.DaoMaster;
import com.pridato.android.presentation.domain.DaoSession;
import com.pridato.android.presentation.domain.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's own database file and picture storage, as a test fills and reads them. Rows get
 * creation and modification dates a minute apart, in the order they are made.
 */
final class Store {
    final Application app = RuntimeEnvironment.getApplication();
    final DaoSession session = new DaoMaster(new DatabaseUpgradeHelper(app, "SnapTypeDb").getWritableDb()).newSession();
    final FileMetadataFreeService service = new FileMetadataFreeService(session, app);
    private long clock = 1_700_000_000_000L;

    FileMetadata folder(String name, String parentDir) {
        return dated(service.createFolder(name, parentDir).toBlocking().single());
    }

    /** A worksheet with one page per colour, each page image a picture of that colour. */
    FileMetadata worksheet(String name, String parentDir, int... pageColours) {
        List<String> images = new ArrayList<>();
        for (int colour : pageColours) {
            String image = UUID.randomUUID().toString();
            write(file(image), 80, 60, colour);
            images.add(image);
        }
        return dated(service.createDocumentWithPages(UUID.randomUUID().toString(), name, images, parentDir).toBlocking().single());
    }

    void touch(FileMetadata fileMetadata) {
        fileMetadata.setModifiedDate(new Date(clock += 60_000));
        service.updateFileMetadata(fileMetadata);
    }

    private FileMetadata dated(FileMetadata fileMetadata) {
        fileMetadata.setCreationDate(new Date(clock += 60_000));
        touch(fileMetadata);
        return fileMetadata;
    }

    /** A JPEG outside the app's storage, as a picker or the camera hands it over. */
    File image(String name, int width, int height, int colour) {
        File file = new File(app.getExternalCacheDir(), name);
        write(file, width, height, colour);
        return file;
    }

    private static void write(File file, int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    long rows() {
        return session.getFileMetadataDao().count();
    }

    long pages() {
        return session.getDrawingScreenMetadataDao().count();
    }

    /** Every row as stored now, read afresh. */
    List<FileMetadata> all() {
        session.clear();
        return session.getFileMetadataDao().loadAll();
    }

    /** Read as bytes: the native BitmapFactory.decodeFile needs java.io opened to it. */
    Bitmap pageImage(FileMetadata fileMetadata, int index) {
        try {
            byte[] bytes = Files.readAllBytes(file(fileMetadata.getDrawingScreenMetadataList().get(index).getImageName()).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
