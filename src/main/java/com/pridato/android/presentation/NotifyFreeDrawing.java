/*
 * Declares one callback, onFirstDraw, that receives a boolean first-draw flag.
 */
package com.pridato.android.presentation;

public interface NotifyFreeDrawing {
     void onFirstDraw(boolean firstDraw);
}
