package com.pridato.android.presentation.drawingScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the bitmap at its own size from the top-left corner, then a rounded overlay and a rounded
 * border over the whole view.
 */
public class CustomRectView extends View {
    private final Paint overlayPaint;
    private final Paint borderPaint;
    private final Bitmap bitmap;
    private int overlayColor;
    private int borderColor;

    public CustomRectView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        this.overlayPaint = new Paint();
        this.overlayPaint.setStyle(Paint.Style.FILL);
        this.borderPaint = new Paint();
        this.borderPaint.setStyle(Paint.Style.STROKE);
        // Both colours hold the int default 0 until setOverlay is called, and that default is the
        // border colour set here.
        this.borderPaint.setColor(this.borderColor);
    }

    /**
     * @param overlayColor The color of the overlay. Should be an ARGB color (@see Color.argb) and have transparency like 0x99000000
     * @param borderColor  The color of the stroke
     * @param borderWidth  The width of the stroke
     */
    public void setOverlay(int overlayColor, int borderColor, float borderWidth) {
        this.overlayColor = overlayColor;
        this.borderColor = borderColor;
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStrokeWidth(borderWidth);
        // Schedules onDraw so the new colours and stroke width appear.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, null);
        int width = getWidth();
        int height = getHeight();

        // Initial size of the rect, in this case the size of the view
        RectF rect = new RectF(0, 0, width, height);
        // Draw the overlay rectangle
        this.overlayPaint.setColor(this.overlayColor);
        // Corner radius is 10 px on both axes, the same as the border.
        canvas.drawRoundRect(rect , 10 , 10 , this.overlayPaint);
        // A stroke is centred on the rect's edge, so half of it would fall outside the view. E.g.
        // stroke width 4 on a 100x50 view gives inset 2 and rect (2, 2, 98, 48).
        float inset = this.borderPaint.getStrokeWidth() / 2;
        // Reset the rect and update it with the inset value of the border paint,
        // that is added to the border of the overlay rect
        rect.set(inset, inset, width - inset, height - inset);
        // Draw the border
        canvas.drawRoundRect(rect , 10 , 10 , this.borderPaint);
    }
}
