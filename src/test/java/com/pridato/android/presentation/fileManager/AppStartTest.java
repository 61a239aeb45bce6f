/*
 * Starts the app from the launcher intent the package manager reports and follows it to the file
 * manager. The first screen, AuthActivity, must finish itself and forward to FileManagerActivity.
 * The file manager is then built from that forwarded intent and checked for a presenter, a running
 * Firebase and an empty list. Its window is then drawn into a bitmap and saved as a PNG.
 */
package com.pridato.android.presentation.fileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridato.android.presentation.Auth.AuthActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher activity opens the file manager. Run alone it is the README's start
 * command, printing the screen it lands on and writing target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensTheFileManager() throws Exception {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // so the next line would then fail with a NullPointerException rather than an assertion
        // message.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pridato.android");
        assertEquals(AuthActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume. AuthActivity does not stay on screen; it asks to
        // finish and records the next activity on its shadow.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, launch).setup().get();
        assertTrue(auth.isFinishing());
        // getNextStartedActivity removes and returns the intent the shadow recorded, or null if
        // none was started.
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric does not launch a started activity by itself, so the file manager is built
        // from the captured intent, keeping any extras AuthActivity put on it.
        FileManagerActivity fileManager = Robolectric.buildActivity(FileManagerActivity.class, next).setup().get();
        System.out.println("Started: " + fileManager.getClass().getName());
        assertNotNull(fileManager.mPresenter);
        // Firebase was started by its init provider, from the app's own resources.
        assertFalse(FirebaseApp.getApps(fileManager).isEmpty());
        assertNotNull(FirebaseCrashlytics.getInstance());
        // No documents exist in this test's storage, so the adapter holds no rows.
        assertEquals(0, fileManager.mFilesViewAdapter.getItemCount());

        View root = fileManager.getWindow().getDecorView();
        // The decor view has its laid-out size after setup(). createBitmap throws
        // IllegalArgumentException if either size is zero. NATIVE graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory, and mkdirs() creates
        // the screenshots folder when it is missing.
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }
}
