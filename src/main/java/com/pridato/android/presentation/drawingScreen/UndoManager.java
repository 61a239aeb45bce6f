package com.pridato.android.presentation.drawingScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshots of a page's strokes and text boxes. Registering a snapshot drops the ones that could be
 * redone; undo never goes back past the first (initial) snapshot.
 */
public class UndoManager {
    private final List<List<UndoElement>> states = new ArrayList<>();
    private int current = -1;
    private boolean initialActionAdded = false;

    public void registerUndoAction(List<UndoElement> elements) {
        while (states.size() > current + 1) {
            states.remove(states.size() - 1);
        }
        states.add(new ArrayList<>(elements));
        current++;
    }

    public boolean canUndo() {
        return current > 0;
    }

    public void undo() {
        if (canUndo()) {
            current--;
        }
    }

    public boolean canRedo() {
        return current < states.size() - 1;
    }

    public void redo() {
        if (canRedo()) {
            current++;
        }
    }

    /**
     * A mutable copy of the current snapshot, empty when there is none.
     */
    public List<UndoElement> getElements() {
        return current >= 0 ? new ArrayList<>(states.get(current)) : new ArrayList<>();
    }

    public boolean isInitialActionAdded() {
        return initialActionAdded;
    }

    public void setInitialActionAdded(boolean initialActionAdded) {
        this.initialActionAdded = initialActionAdded;
    }

    public void resetUndoManager() {
        states.clear();
        current = -1;
        initialActionAdded = false;
    }
}
