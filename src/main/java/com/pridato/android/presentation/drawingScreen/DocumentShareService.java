/*
 * Declares two operations: rendering a DrawingScreenContentView into a Bitmap of a given size,
 * with optional rotation and scale, and turning a list of bitmaps into PDF bytes.
 */
package com.pridato.android.presentation.drawingScreen;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public interface DocumentShareService {

    Bitmap createBitmapFromContentView(Context context, DrawingScreenContentView contentView,
                                       int width,
                                       int height,
                                       boolean shouldRotateContent,
                                       double canvasUnlimitedScale);

    public byte[] processPDF(Context context, List<Bitmap> bitmapList, boolean shouldRotateContent);
}
