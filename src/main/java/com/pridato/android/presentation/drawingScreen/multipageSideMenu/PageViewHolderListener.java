/*
 * Callback a page cell uses to report a tap with its index.
 */
package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

public interface PageViewHolderListener {
	void pageClick(int pageIndex);
}
