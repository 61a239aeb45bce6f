package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

public interface SideMenuPageAdapterListener {
	void onPageClick(int pageIndex);

	/**
	 * animatedPageIndex is the new position of the page that was current before the drag.
	 */
	void onPagesReordered(int animatedPageIndex);
}
