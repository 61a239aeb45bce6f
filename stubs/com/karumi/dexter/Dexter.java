// Stand-in for the Dexter 2.x permission library's static API (initialize / isRequestOngoing /
// checkPermission), which no served version has; written from the app's callers only.
// checkPermission asks the Context given to initialize whether the permission is held and calls
// the listener's granted or denied callback synchronously. It never shows a system dialog and
// never asks for a rationale. Without initialize it answers denied.
package com.karumi.dexter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.PermissionListener;

public final class Dexter {

    private static Context context;
    private static boolean requestOngoing;

    private Dexter() {
    }

    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** True only while a check is being answered. */
    public static synchronized boolean isRequestOngoing() {
        return requestOngoing;
    }

    public static void checkPermission(PermissionListener listener, String permission) {
        Context ctx;
        synchronized (Dexter.class) {
            if (requestOngoing) {
                return;
            }
            requestOngoing = true;
            ctx = context;
        }
        try {
            boolean granted = ctx != null
                    && ctx.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                listener.onPermissionGranted(new PermissionGrantedResponse());
            } else {
                listener.onPermissionDenied(new PermissionDeniedResponse());
            }
        } finally {
            synchronized (Dexter.class) {
                requestOngoing = false;
            }
        }
    }
}
