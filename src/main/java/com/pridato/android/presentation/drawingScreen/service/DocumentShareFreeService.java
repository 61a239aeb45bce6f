/*
 * Implements DocumentShareService with every operation refused. PDF export and content-view
 * rendering both throw FreeVersionLimitationException without reading any argument, so callers
 * must handle that exception.
 */
package com.pridato.android.presentation.drawingScreen.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.pridato.android.presentation.drawingScreen.DocumentShareService;
import com.pridato.android.presentation.drawingScreen.DrawingScreenContentView;
import com.pridato.android.presentation.internal.FreeVersionLimitationException;

import java.util.List;

public class DocumentShareFreeService implements DocumentShareService {

	@Override
	public byte[] processPDF(Context context, List<Bitmap> pageBitmaps, boolean all) {
		throw new FreeVersionLimitationException();
	}

	@Override
	public Bitmap createBitmapFromContentView(Context context, DrawingScreenContentView contentView, int width, int height, boolean orientation, double scaleDifference) {
		throw new FreeVersionLimitationException();
	}
}
