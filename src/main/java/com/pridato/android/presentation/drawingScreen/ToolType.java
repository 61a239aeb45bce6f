/*
 * Active tool; DRAW and HIGHLIGHTER record strokes, and TEXT makes a completed hold delete a text
 * box.
 */
package com.pridato.android.presentation.drawingScreen;

public enum ToolType {

    TEXT,

    DRAW,

    HIGHLIGHTER;
}
