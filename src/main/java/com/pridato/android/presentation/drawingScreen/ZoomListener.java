/*
 * Receives the touch events the image view forwards for each gesture phase; every finger lift goes
 * to onActionPointerUp.
 */
package com.pridato.android.presentation.drawingScreen;

import android.view.MotionEvent;

public interface ZoomListener {

    void onActionDown(MotionEvent event);

    void onActionMove(MotionEvent event);

    void onActionPointerDown(MotionEvent event);

    void onActionPointerUp(MotionEvent event);
}
