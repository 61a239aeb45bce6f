/*
 * One undo entry holding a stroke or a text box. The image view fills only the stroke and passes
 * the entry to the activity, whose undo list deleteLineOrTextBox later searches by path.
 */
package com.pridato.android.presentation.drawingScreen;

import com.pridato.android.presentation.domain.CustomEditText;
import com.pridato.android.presentation.domain.CustomPath;

public class UndoElement {

  private CustomPath customPath;

  private CustomEditText customEditText;

    public CustomPath getCustomPath() {
        return customPath;
    }

    public void setCustomPath(CustomPath customPath) {
        this.customPath = customPath;
    }

    public void setCustomEditText(CustomEditText customEditText) {
        this.customEditText = customEditText;
    }

    public CustomEditText getCustomEditText() {
        return customEditText;
    }
}
