/*
 * Holds one process-wide DrawingScreenCallback. getInstance creates the manager lazily under a
 * lock, while setCallback and getCallback use a plain field, so getCallback returns null until a
 * callback is set.
 */
package com.pridato.android.presentation.fileManager.GoogleDrive;

public class DrawingScreenCallbackManager {
    private static DrawingScreenCallbackManager instance;
    private DrawingScreenCallback callback;

    private DrawingScreenCallbackManager() {
        // private constructor to prevent instantiation
    }

    public static synchronized DrawingScreenCallbackManager getInstance() {
        if (instance == null) {
            instance = new DrawingScreenCallbackManager();
        }
        return instance;
    }

    public void setCallback(DrawingScreenCallback callback) {
        this.callback = callback;
    }

    public DrawingScreenCallback getCallback() {
        return callback;
    }
}
