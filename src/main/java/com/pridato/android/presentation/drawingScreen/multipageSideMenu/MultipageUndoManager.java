/*
 * Keeps the metadata of deleted pages on a last-in, first-out stack, so deletions are undone most
 * recent first. Callers push on delete, pop on undo, and can read or clear the whole history.
 */
package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

import com.pridato.android.presentation.domain.DrawingScreenMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MultipageUndoManager {
	private final Stack<DrawingScreenMetadata> pagesStack = new Stack<>();

	public void registerUndoAction(DrawingScreenMetadata pageToDelete) {
		pagesStack.push(pageToDelete);
	}

	public DrawingScreenMetadata undo() {
		if (canUndo()) {
			return pagesStack.pop();
		}
		return null;
	}

	public boolean canUndo() {
		return pagesStack.size() > 0;
	}

	public List<DrawingScreenMetadata> getAllDeletedPages() {
		List<DrawingScreenMetadata> pagesToDelete;
		if (!pagesStack.isEmpty()) {
			// The copy is in push order, oldest deletion first, and changing it does not affect
			// the stack.
			pagesToDelete = new ArrayList<>(pagesStack);
		} else {
			pagesToDelete = new ArrayList<>();
		}
		return pagesToDelete;
	}

	public void resetUndoManager() {
		pagesStack.clear();
	}
}
