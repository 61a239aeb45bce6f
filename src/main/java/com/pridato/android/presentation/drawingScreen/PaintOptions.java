package com.pridato.android.presentation.drawingScreen;

import java.io.Serializable;

/**
 * Colour and stroke width of a drawn path; stored with the path in its JSON.
 */
public class PaintOptions implements Serializable {
    private int color;
    private float strokeWidth;

    public PaintOptions(int color, float strokeWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
