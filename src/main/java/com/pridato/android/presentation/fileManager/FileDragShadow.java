package com.pridato.android.presentation.fileManager;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Builds a drag shadow three times the size of the dragged view, with the touch point at its
 * centre.
 */
public class FileDragShadow extends View.DragShadowBuilder {
    private Point mShadowSize;

    public FileDragShadow(View view) {
        super(view);
    }

    @Override
    public void onProvideShadowMetrics (Point outShadowSize, Point outShadowTouchPoint) {
        int shadowSizeFactor = 3;
        int width = getView().getWidth();
        int height = getView().getHeight();

        // For example, a 40x20 view gives a 120x60 shadow and a touch point of (60, 30).
        width *= shadowSizeFactor;
        height *= shadowSizeFactor;

        outShadowSize.set(width, height);
        mShadowSize = outShadowSize;

        // Sets the touch point's position to be in the middle of the drag shadow
        outShadowTouchPoint.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // This recovers the 3x factor from the stored shadow size. It relies on
        // onProvideShadowMetrics having run first to set mShadowSize.
        float scaleX = (float)mShadowSize.x / getView().getWidth();
        float scaleY = (float)mShadowSize.y / getView().getHeight();
        canvas.scale(scaleX, scaleY);
        getView().draw(canvas);
    }
}
