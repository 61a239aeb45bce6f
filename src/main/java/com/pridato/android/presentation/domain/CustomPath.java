/*
 * Holds one drawn path as its paint options and ordered list of points, together with an
 * orientation, the width and height recorded with it, and a relative x and y position. Paint and
 * point list are fixed at construction, while orientation, previous width and previous height can
 * be replaced through setters.
 */
package com.pridato.android.presentation.domain;

import android.graphics.Point;

import com.pridato.android.presentation.drawingScreen.PaintOptions;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomPath implements Serializable {
    private final PaintOptions paint;
    private final ArrayList<Point> pointList;
    private int orientation;

    private float previousWidth;

    public float getRelativeX() {
        return relativeX;
    }

    public float getRelativeY() {
        return relativeY;
    }

    private float previousHeight;
    /**
     * relativeX and relativeY have getters but no setters, so code outside this package can only
     * set them through the constructor.
     */
    float relativeX;
    float relativeY;

    public float getPreviousHeight() {
        return previousHeight;
    }

    public void setPreviousHeight(int previousHeight) {
        this.previousHeight = previousHeight;
    }

    public CustomPath(PaintOptions paintOptions, ArrayList<Point> pointList, int orientation, float previousWidth, float previousHeight, float relativeX, float relativeY) {
        this.paint = paintOptions;
        this.pointList = pointList;
        this.orientation = orientation;
        this.previousWidth = previousWidth;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
        this.previousHeight = previousHeight;
    }


    public float getPreviousWidth() {
        return previousWidth;
    }

    public void setPreviousWidth(float previousWidth) {
        this.previousWidth = previousWidth;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns the same list object the constructor received, so adding or removing points through
     * it changes this path.
     */
    public ArrayList<Point> getPointsList() {
        return pointList;
    }

    public PaintOptions getPaint() {
        return paint;
    }
}
