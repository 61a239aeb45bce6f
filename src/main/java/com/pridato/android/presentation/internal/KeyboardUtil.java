/*
 * Moves a drawing screen's image view and its TextView children up while the soft keyboard covers
 * the focused text, and back down when the keyboard closes. A global-layout listener on the
 * window's decor view, active between enable() and disable(), compares the visible display frame
 * with the screen height on every layout pass. The shift amount comes from the last touch point,
 * which callers store through the static setLastPositionTouch, so that point is shared by every
 * instance. hideKeyboard is a separate static helper.
 */
package com.pridato.android.presentation.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pridato.android.presentation.drawingScreen.DrawingScreenContentView;
import com.pridato.android.presentation.drawingScreen.ImageSizeAwareImageView;

public class KeyboardUtil {

    /**
     * Extra pixels of margin kept below the focused text field when checking whether it falls
     * behind the keyboard.
     */
    private final int BOTTOM_SPACE = 10;
    private View decorView;
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private DrawingScreenContentView contentView;
    private ImageSizeAwareImageView imageSizeAwareImageView;
    private static PointF lastPositionTouch;

    public KeyboardUtil(Activity act, DrawingScreenContentView contentView, ImageSizeAwareImageView imageSizeAwareImageView) {
        decorView = act.getWindow().getDecorView();
        // Reads contentView through the outer field when it runs, so the constructor can assign
        // that field after building the listener; the image view is captured from the parameter
        // instead.
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);

                        Context context = decorView.getContext();
                        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                        // Pixels hidden below the visible frame; any positive value is treated as
                        // the keyboard being open.
                        int keypadHeight = screenHeight - r.bottom;

                        if (keypadHeight > 0) {

                            float calculatedValue = calculateNeededShiftUpValue(screenHeight, r);

                            // the keyboard is visible so shift up whole content view
                            imageSizeAwareImageView.setTranslationY(calculatedValue);

                            // Only TextView children move up, by the same offset as the image
                            // view, so the text stays aligned over it.
                            int count = KeyboardUtil.this.contentView.getChildCount();
                            for (int i = 0; i < count; i++) {
                                View view = KeyboardUtil.this.contentView.getChildAt(i);

                                if (view instanceof TextView) {
                                    int[] locationOnScreen = new int[2];
                                    view.getLocationOnScreen(locationOnScreen);

                                    view.setTranslationY(calculatedValue);
                                }
                            }
                        } else {
                            // the keyboard is not visible. Need shift down content view

                            int count = KeyboardUtil.this.contentView.getChildCount();

                            // Keyboard closed: every child, not only TextViews, and the image view
                            // return to zero translation.
                            imageSizeAwareImageView.setTranslationY(0);

                            for (int i = 0; i < count; i++) {
                                KeyboardUtil.this.contentView.getChildAt(i).setTranslationY(0);
                            }
                        }
            }
        };

        this.contentView = contentView;
        this.imageSizeAwareImageView = imageSizeAwareImageView;
    }
    /**
     * No shifting happens until this is called; disable removes the same listener instance.
     */
    public void enable() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }
    public void disable() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }
    public static void setLastPositionTouch(float x, float y) {
        lastPositionTouch = new PointF(x, y);
    }
    /**
     * Returns zero or a negative offset for setTranslationY. Example: content top 100, touch y
     * 900, field height 50, plus BOTTOM_SPACE 10 gives 1060; with r.bottom 1000 the overflow is
     * 60, plus measured height 50, so it returns -110.
     */
    private float calculateNeededShiftUpValue(int screenHeight, Rect r) {
            if (lastPositionTouch == null) {
                return 0;
            }
            int count = contentView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = contentView.getChildAt(i);

                // The first focused TextView that overflows decides the result; if the focused one
                // fits, the loop goes on and the method returns 0.
                if (view instanceof TextView && view.hasFocus()) {
                    float contentViewModifiedYValue = contentView.getTop() + lastPositionTouch.y;
                    float overallLastPositionTouch = contentViewModifiedYValue + view.getHeight() + BOTTOM_SPACE;
                    if (overallLastPositionTouch > r.bottom) {
                        return -1 * (overallLastPositionTouch - r.bottom + view.getMeasuredHeight());
                    }
                }
            }

            return 0;
    }

    /**
     * Does nothing when activity is null or no view has focus, because the window token comes from
     * the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if(activity != null && activity.getCurrentFocus() != null){
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
