/*
 * Test helper that reproduces a cold start under Robolectric. It resolves the package's launcher
 * intent, runs AuthActivity through setup(), then builds FileManagerActivity from whatever intent
 * AuthActivity started.
 */
package com.pridato.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pridato.android.presentation.Auth.AuthActivity;
import com.pridato.android.presentation.fileManager.FileManagerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a person does: the launcher activity, then the screen it opens.
 */
public final class Launch {
    private Launch() {
    }

    public static ActivityController<FileManagerActivity> fileManager() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, launch).setup().get();
        // The file manager is built from this exact intent, extras included, so it sees whatever
        // the sign-in screen passed on.
        Intent next = shadowOf(auth).getNextStartedActivity();
        return Robolectric.buildActivity(FileManagerActivity.class, next).setup();
    }
}
