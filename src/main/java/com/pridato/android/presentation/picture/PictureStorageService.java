/*
 * Declares the picture storage operations: external saves that emit the written File,
 * internal-storage saves, copies, removal and URI lookups keyed by file name, and a bitmap decode
 * that takes optional DecodeOptions.
 */
package com.pridato.android.presentation.picture;

import android.graphics.Bitmap;

import java.io.File;
import java.net.URI;

import rx.Observable;

public interface PictureStorageService {
    Observable<File> saveInExternalStorage(byte[] bytes, String extension, String name);
    Observable<File> saveInExternalStorage(Bitmap bitmap, String name);
    Observable<Void> saveUriInInternalStorage(URI uri, String name);
    boolean saveBitmapInInternalStorage(Bitmap bitmap, String name);
    Observable<Void> removeFromInternalStorage(String name);
    Bitmap getBitmapFromInternalStorage(String name, DecodeOptions decodeOptions);
    Observable<URI> getUriFromInternalStorage(String name);
    Observable<Void> copyInInternalStorage(String fromName, String toName);

    /**
     * Holds the target size used to compute downsampling and whether to decode with the
     * lower-memory pixel format. The getters are package-private, so only this package reads them.
     */
    class DecodeOptions {
        private final int targetHeight;
        private final int targetWidth;
        private final boolean worseQuality;

        /**
         * Height comes before width, unlike the usual width-by-height order.
         */
        public DecodeOptions(int targetHeight, int targetWidth, boolean useWorseQuality) {
            this.targetHeight = targetHeight;
            this.targetWidth = targetWidth;
            this.worseQuality = useWorseQuality;
        }

        int getTargetHeight() {
            return targetHeight;
        }

        int getTargetWidth() {
            return targetWidth;
        }

        boolean isWorseQuality() {
            return worseQuality;
        }
    }
}
