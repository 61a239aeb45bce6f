/*
 * Stores and reads the app's pictures. Bytes or bitmaps are written to the app-specific external
 * Pictures directory. Files in the private internal files directory are copied, deleted and looked
 * up by name, and stored bitmaps are decoded with optional downsampling. All paths come from the
 * injected Application's context. Most Observable-returning methods do their I/O during the call
 * and return an already settled just, error or empty Observable; removal deletes the file only on
 * subscription. Failures in the internal-storage stream copies are sent to Crashlytics and
 * Analytics before being emitted as errors.
 */
package com.pridato.android.presentation.picture;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;

public class AndroidPictureStorageService implements PictureStorageService {
    private String TAG = "AndroidPictureStorageService";
    private final Application application;

    @Inject
    public AndroidPictureStorageService(Application application) {
        this.application = application;
    }

    /**
     * Replaces each backslash, slash, colon, asterisk, question mark, double quote, angle bracket
     * and pipe with an underscore, so "a/b:c" becomes "a_b_c" and the result holds no path
     * separator; a null name throws.
     */
    private String sanitizeFileName(String name) {
         return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    @Override
    public Observable<File> saveInExternalStorage(byte[] bytes, String extension, String name) {
        // getExternalFilesDir returns null when external storage is unavailable; that case, or a
        // failed mkdirs, falls through to the error at the end.
        final File directory = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory != null && (directory.exists() || directory.mkdirs())) {
            final String fileName = sanitizeFileName(name);
            try {
                // A file with the same name and extension is truncated and overwritten by the
                // FileOutputStream below.
                final File file = new File(directory, fileName + "." + extension);
                if (!file.exists()) {
                    file.createNewFile();
                }

                // The finally block closes the stream even if write throws; an IOException from
                // close is caught by the outer catch and becomes an error Observable.
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    os.write(bytes);
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
                return Observable.just(file);
            } catch(IOException e) {
                return Observable.error(e);
            }
        }
        // When directory is null, the message ends in "null".
        return Observable.error(new IOException("Failed to create storage directory: " + directory));
    }

    @Override
    public Observable<File> saveInExternalStorage(Bitmap bitmap, String name) {
        final File directory = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory != null && (directory.exists() || directory.mkdirs())) {
                final String fileName = sanitizeFileName(name);
            try {
                final File file = new File(directory, fileName + ".jpg");
                if (!file.exists()) {
                    file.createNewFile();
                }
                final FileOutputStream os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.close();
                return Observable.just(file);
            } catch(IOException e) {
                return Observable.error(e);
            }
        }
        return Observable.error(new IOException("Failed to create storage directory: " + directory));
    }

    @Override
    public Observable<Void> saveUriInInternalStorage(final URI uri, final String name) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application.getApplicationContext());
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Only the path part of the URI is used, so the scheme is ignored and the URI must
            // point to a local file.
            inputStream = new FileInputStream(uri.getPath());
            outputStream = application.getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE);


            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream, and only len bytes are written because the last
            // chunk is usually partial.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            // A single null item signals success for the Void type.
            return Observable.just(null);
        } catch (IOException e) {
            crashlytics.recordException(e);
            firebaseAnalytics.logEvent("error_cant_save_in_internal_storage", new Bundle());
            return Observable.error(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                crashlytics.recordException(e);
                firebaseAnalytics.logEvent("error_closing_inputStream", new Bundle());
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                crashlytics.recordException(e);
                firebaseAnalytics.logEvent("error_closing_outputStream", new Bundle());
            }
        }
    }

    @Override
    public boolean saveBitmapInInternalStorage(Bitmap bitmap, String name) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = application.getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Observable<Void> removeFromInternalStorage(final String name) {
        return getUriFromInternalStorage(name)
            .flatMap(new Func1<URI, Observable<Void>>() {
                @Override
                public Observable<Void> call(URI uri) {
                    if (uri == null) {
                        return Observable.error(new IllegalStateException("URI is null for file: " + name));
                    } else if (new File(uri).delete()) {
                        return Observable.just(null);
                    } else {
                        return Observable.error(new IllegalStateException("Cannot remove a file: " + name));
                    }
                }
            });
    }

    @Override
    public Bitmap getBitmapFromInternalStorage(String name, DecodeOptions decodeOptions) {
        FileInputStream inputStream = null;
        try {
            final File filesDir = application.getApplicationContext().getFilesDir();
            final File file = new File(filesDir, name);
            if (!file.exists()) {
                Log.e(TAG, "File not found: " + name);
                return null;
            }
            inputStream = application.getApplicationContext().openFileInput(name);
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // ARGB_8888 uses 4 bytes per pixel; RGB_565 uses 2 and drops alpha, halving memory.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (decodeOptions != null) {
                if (decodeOptions.isWorseQuality()) {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }

                // Bounds-only pass on a separate stream to compute the sample size
                FileInputStream secondPassInputStream = null;
                try {
                    // With inJustDecodeBounds set, decodeStream returns null and only fills
                    // outWidth and outHeight.
                    options.inJustDecodeBounds = true;
                    secondPassInputStream = application.getApplicationContext().openFileInput(name);
                    BitmapFactory.decodeStream(secondPassInputStream, null, options);
                    options.inSampleSize = calculateInSampleSize(options, decodeOptions.getTargetWidth(), decodeOptions.getTargetHeight());
                } finally {
                    try {
                        if (secondPassInputStream != null) {
                            secondPassInputStream.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot close the decoding input stream: " + name);
                    }
                }
            }
            // Must be reset here, or the real decode would also return null after the bounds pass.
            options.inJustDecodeBounds = false;
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                Log.e(TAG, "Cannot process a bitmap for name: " + name);
                return null;
            }
            return bitmap;
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.valueOf(e));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, String.valueOf(e));
            }
        }
        return null;
    }

    /**
     * Rounds each ratio of source size to target and returns the larger. For a 4000x3000 image and
     * a 1000x1000 target, 4.0 and 3.0 give 4. BitmapFactory treats values of 1 or less as 1 and
     * may round others down to a power of two. A ratio below 0.5 rounds to 0, and a zero target
     * gives Infinity, which Math.round turns into Integer.MAX_VALUE.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final float width = options.outWidth;
        int widthSampling = Math.round(width / reqWidth);
        int heightSampling = Math.round(((float) height) / reqHeight);
        if (widthSampling > heightSampling) {
            return widthSampling;
        }
        return heightSampling;
    }

    @Override
    public Observable<URI> getUriFromInternalStorage(String name) {
        final File file = application.getApplicationContext().getFileStreamPath(name);
        if (file != null && file.exists()) {
            return Observable.just(file.toURI());
        } else {
            return Observable.empty();
        }
    }

    @Override
    public Observable<Void> copyInInternalStorage(String sourceName, String destinationName) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application.getApplicationContext());
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = application.getApplicationContext().openFileInput(sourceName);
            outputStream = application.getApplicationContext().openFileOutput(destinationName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return Observable.just(null);
        } catch (IOException e) {
            crashlytics.recordException(e);
            firebaseAnalytics.logEvent("error_cant_copy_in_internal_storage", new Bundle());
            return Observable.error(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                crashlytics.recordException(e);
                firebaseAnalytics.logEvent("error_closing_inputStream_copy", new Bundle());
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                crashlytics.recordException(e);
                firebaseAnalytics.logEvent("error_closing_outputStream_copy", new Bundle());
            }
        }
    }
}
