/*
 * Receives each row move during a drag, then the drag's end.
 */
package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

public interface SideMenuItemMoveCallbackListener {
	void onRowMoved(int fromPosition, int toPosition);

	void onDragComplete();
}
