/*
 * Lets an ItemTouchHelper reorder the page list by vertical drag only. Each move and the end of
 * the drag are forwarded to a listener.
 */
package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SideMenuItemMoveCallback extends ItemTouchHelper.Callback {

	private final SideMenuItemMoveCallbackListener mListener;

	public SideMenuItemMoveCallback(SideMenuItemMoveCallbackListener listener) {
		mListener = listener;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Swipe flags are zero and swiping is disabled, so items can only be dragged up or down.
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		final int swipeFlags = 0;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		if (mListener != null) {
			// Can run several times during one drag. Returning true tells ItemTouchHelper the move
			// was applied.
			mListener.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
		}
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// Runs when the dragged item is released, so the end of the drag is reported after all its
		// moves.
		if (mListener != null) {
			mListener.onDragComplete();
		}
	}
}
