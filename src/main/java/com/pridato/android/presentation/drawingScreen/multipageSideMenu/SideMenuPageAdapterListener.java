package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

public interface SideMenuPageAdapterListener {
	void onPageClick(int pageIndex);

	/**
	 * selectedPagePosition is the new position of the page that was current before the drag.
	 */
	void onPagesReordered(int selectedPagePosition);
}
