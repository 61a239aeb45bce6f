/*
 * Contract the presenter drives: methods it calls to push pages, initial strokes and text boxes,
 * toasts and shareable files into the screen, plus hooks it registers callbacks on or subscribes
 * to so that screenshots are saved and edited strokes and text boxes are persisted.
 */
package com.pridato.android.presentation.drawingScreen;

import android.graphics.Bitmap;

import com.pridato.android.presentation.domain.CustomPath;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.TextBoxMetadata;
import com.pridato.android.presentation.internal.functions.FunctionOne;
import com.pridato.android.presentation.picture.ShareFileFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

interface DrawingScreenView {

	void setupView();
	void refreshSideMenu(boolean reload, boolean scroll);
	void close();

	void showToast(String message);

	void setDrawingScreenPages(List<DrawingScreenMetadata> pages,boolean reload,boolean isUpdatingSideMenu);


    void setPages(List<DrawingScreenMetadata> pages);


	void processShare(File file, ShareFileFormat shareFileFormat);

	/**
	 * The callback's result type is Void; the presenter's callbacks return null.
	 */
	void setOnProcessContentScreenshotAsJpeg(FunctionOne<Void, Bitmap> functionOne);

	void setOnProcessContentScreenshotAsPDF(FunctionOne<Void, byte[]> functionOne);

	Observable<ArrayList<CustomPath>> onSaveCustomPaths();

	Observable<List<TextBoxMetadata>> onSaveCustomEditTexts();


	void renderTextOnImageContent(float x, float y);

	void addInitialDrawingsToView(ArrayList<CustomPath> customPaths);

	void addInitialTextBoxesToView(List<TextBoxMetadata> textBoxMetadata);
}
