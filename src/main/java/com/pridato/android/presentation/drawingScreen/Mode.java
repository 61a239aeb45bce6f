/*
 * Screen edit modes; while DELETE is current, moves over the image draw no stroke.
 */
package com.pridato.android.presentation.drawingScreen;

public enum Mode {

    NONE,
    DELETE,
    MOVE;
}
