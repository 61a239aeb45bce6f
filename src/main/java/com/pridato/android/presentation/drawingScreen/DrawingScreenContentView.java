/*
 * Hosts the drawing content as child views that can be zoomed and panned through one shared
 * matrix, and turns touches into long-press delete, drag, pinch-zoom and single-tap actions.
 * dispatchTouchEvent maps each event into content space with the inverse matrix before the
 * children see it, and onTouchEvent maps it back to view space and sends it by action to the down,
 * pointer-down, move and up handlers. The handlers share a matrix snapshot taken at each down,
 * per-gesture flags and static mode fields that other classes can read. Every change to
 * mCurrentMatrix must be followed by a refresh of mCurrentMatrixInverse, or the touch mapping
 * drifts from what is drawn. setDrawingActivity and setImageView must be called before the first
 * touch reaches onTouchEvent.
 */
package com.pridato.android.presentation.drawingScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pridato.android.presentation.internal.KeyboardUtil;

public class DrawingScreenContentView extends RelativeLayout implements ZoomListener {

    /**
     * Pixel tolerance used three ways: how far a finger must travel to count as a move, how far a
     * text-tool drag must go, and the least finger spacing that counts as a pinch.
     */
    private static final float MOVE_THRESHOLD = 10;
    /**
     * These static fields are shared by every instance and are written from the gesture handlers
     * and the long-press thread.
     */
    public static TouchMode mCurrentTouchMode = TouchMode.NONE;
    public static Mode currentMode = Mode.NONE;
    /**
     * Published by zoomTo after each clamp, so readers outside this class see the last pinch
     * scale.
     */
    public static float currentScale = 0f;
    /**
     * Keeps the long-press polling thread alive; pointer down and up clear it to end that thread.
     */
    public static boolean startedThread = false;
    public static boolean fromDrawing = false;
    private float mOldDistBetweenTouches = 1f;
    /**
     * Caps zoom relative to the fit scale; with minScale 0.5 the maximum is 2.0.
     */
    private static final float MAX_SCALE_MULTIPLIER = 4.0f;
    private DrawingScreenActivity mDrawingActivity;
    /**
     * Start time of the current press; 0 means no long press is pending, which the polling thread
     * checks.
     */
    long pressStartTime = 0;
    private float initialX;
    private float initialY;
    boolean fromActionUp = false;
    /**
     * Scale that fits the whole bitmap in the view; it stays 1.0 until calculateMinScale runs
     * after layout.
     */
    private float minScale = 1.0f;
    private PointF mLastMoveTouchPoint;
    private OnTouchListener mOnTouchListener;
    private boolean isZoomEnabled = true;
    private ImageSizeAwareImageView mImageView;
    /**
     * View transform for the children; getScale reads only its X scale, so every method here
     * scales both axes equally.
     */
    private Matrix mCurrentMatrix = new Matrix();
    private final Matrix mCurrentMatrixInverse = new Matrix();
    /**
     * Snapshot taken at down or pinch start; drag and zoom rebuild the matrix from it on each move
     * instead of adding to the last move.
     */
    private final Matrix mMatrixAtActionDown = new Matrix();
    private final PointF mStartTouchPoint = new PointF();
    private PointF mMiddleTouchPoint = new PointF();
    private String TAG = DrawingScreenContentView.class.getSimpleName();
    /**
     * Per-gesture flags reset on each down; handleActionUp uses the drag and zoom flags to tell a
     * tap from a gesture.
     */
    private boolean isMoveMode = false, isDragMode = false, isZoomMode = false;

    public DrawingScreenContentView(Context context) {
        super(context);
    }

    public DrawingScreenContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingScreenContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measures each non-GONE child again with this layout's own specs after the normal
     * RelativeLayout pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v.getVisibility() != GONE) {
                measureChild(v, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Applies the zoom and pan matrix to all children; save and restore keep the transform from
     * leaking into later drawing on the same canvas.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(mCurrentMatrix);   // <-- Matrix setting view transformation.
        super.dispatchDraw(canvas);
        canvas.restore();
    }


    /**
     * These ZoomListener callbacks all feed the event into onTouchEvent, so external callers get
     * the same handling as direct touches.
     */
    @Override
    public void onActionMove(MotionEvent event) {
        onTouchEvent(event);
    }

    @Override
    public void onActionDown(MotionEvent event) {
        onTouchEvent(event);
    }

    @Override
    public void onActionPointerDown(MotionEvent event) {
        onTouchEvent(event);
    }

    @Override
    public void onActionPointerUp(MotionEvent event) {
        onTouchEvent(event);
    }

    /**
     * Maps the touch into content coordinates with the inverse matrix, so children get points that
     * match where they were drawn.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float[] points = new float[2];
        points[0] = ev.getX();
        points[1] = ev.getY();
        mapPointsToCurrentMatrixInverse(points);
        ev.setLocation(points[0], points[1]);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Receives the event already in content coordinates from dispatchTouchEvent and restores view
     * coordinates before the gesture logic runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Requires setDrawingActivity to have been called; every touch closes the pickers first.
        mDrawingActivity.hidePickers();

        // Captured before the remapping below, so this point stays in content coordinates and is
        // what taps and the long-press indicator use.
        PointF touchPoint = new PointF(event.getX(), event.getY());

        // Applying the forward matrix undoes the inverse mapping, so the handlers work in view
        // pixels.
        float[] eventCoords = new float[]{event.getX(), event.getY()};
        mapPointsToCurrentMatrix(eventCoords);
        event.setLocation(eventCoords[0], eventCoords[1]);

        Log.d(DrawingScreenContentView.class.getName(), String.format("OnTouchEvent[x: %s, y: %s]", event.getX(), event.getY()));

        KeyboardUtil.setLastPositionTouch(event.getX(), event.getY());

        // Handle touch events here
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(event, touchPoint);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handleActionUp(event, touchPoint);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(event, touchPoint);
                break;
        }

        invalidate();

        // Always consumes the event, so later events of the gesture keep coming here.
        return true;
    }

    /**
     * Starts a gesture by recording its origin, clearing the flags, arming long-press detection
     * and snapshotting the matrix.
     */
    private void handleActionDown(MotionEvent event, PointF touchPoint) {
        initialX = event.getX();
        initialY = event.getY();

        isMoveMode = false;
        isDragMode = false;
        isZoomMode = false;

        pressStartTime = System.currentTimeMillis();
        // Long press is only watched for the drawing tools; text and other tools never enter
        // DELETE mode this way.
        if (DrawingScreenActivity.currentTool == ToolType.DRAW || DrawingScreenActivity.currentTool == ToolType.HIGHLIGHTER) {
            detectLongPress(touchPoint.x, touchPoint.y, event);
        }
        mImageView.setActionDown();
        fromActionUp = false;
        Log.d(TAG, String.format("OnTouchEvent[x: %s, y: %s] ACTION_DOWN", event.getX(), event.getY()));
        mMatrixAtActionDown.set(mCurrentMatrix);
        mStartTouchPoint.set(event.getX(), event.getY());
        // Only the text tool is put straight into DRAG; for other tools the move handler sees NONE
        // unless a pinch sets ZOOM.
        if (DrawingScreenActivity.currentTool == ToolType.TEXT) {
            mCurrentTouchMode = TouchMode.DRAG;
        }

        // Carries the static fromDrawing value into the activity when the press starts;
        // handleActionUp overwrites fromDelete on release.
        mDrawingActivity.fromDelete = fromDrawing;

        mLastMoveTouchPoint = null;
    }

    /**
     * A second finger cancels any pending long press and may start a pinch.
     */
    private void handlePointerDown(MotionEvent event) {
        startedThread = false;
        pressStartTime = 0;
        Log.d(TAG, String.format("OnTouchEvent[x1: %s, x2: %s, y1: %s, y2: %s] ACTION_POINTER_DOWN", event.getX(0), event.getX(1), event.getY(0), event.getY(1)));

        mOldDistBetweenTouches = distanceBetweenPoints(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
        // Fingers closer than 10 px keep the earlier mode, so no zoom starts and the old snapshot
        // stays.
        if (mOldDistBetweenTouches > MOVE_THRESHOLD) {
            mMatrixAtActionDown.set(mCurrentMatrix);
            mMatrixAtActionDown.set(mCurrentMatrix);
            mMiddleTouchPoint = calculateMiddlePointBetweenPoints(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
            mCurrentTouchMode = TouchMode.ZOOM;
            Log.d(TAG, String.format("OnTouchEvent[x1: %s, x2: %s, y1: %s, y2: %s] currentTouchMode = ZOOM", event.getX(0), event.getX(1), event.getY(0), event.getY(1)));
        }
    }

    /**
     * Handles one move step: marks MOVE for the drawing tools, then applies drag or pinch from the
     * snapshot and clamps the result to the view.
     */
    private boolean handleActionMove(MotionEvent event, PointF touchPoint) {

        float currentX = event.getX();
        float currentY = event.getY();

        float deltaX = currentX - initialX;
        float deltaY = currentY - initialY;

        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        // Once a drawing-tool finger drifts more than 10 px from the down point, MOVE mode makes
        // the long-press thread skip DELETE.
        if (distance > MOVE_THRESHOLD && (DrawingScreenActivity.currentTool == ToolType.DRAW || DrawingScreenActivity.currentTool == ToolType.HIGHLIGHTER)) {
            if (!isMoveMode) {
                currentMode = Mode.MOVE;
                isMoveMode = true;
            }
        }

        if (mCurrentTouchMode == TouchMode.DRAG && isZoomEnabled) {
            float dx = event.getX() - mStartTouchPoint.x;
            float dy = event.getY() - mStartTouchPoint.y;

            mImageView.stopProgressIndicator();

            Log.d(TAG, String.format("OnTouchEvent[eventX: %s, eventY: %s, dx: %s, dy: %s] ACTION_MOVE currentTouchMode = DRAG", event.getX(), event.getY(), dx, dy));

            // Movement within 10 px on both axes is ignored, so a shaky tap does not pan.
            if (Math.abs(dx) < MOVE_THRESHOLD && Math.abs(dy) < MOVE_THRESHOLD) {
                return true;
            }

            // No dragging while at the minimum scale
            if (getValue(mCurrentMatrix, Matrix.MSCALE_X) == minScale) {
                return true;
            }

            if (mLastMoveTouchPoint == null) {
                Log.d(TAG, "OnTouchEvent ACTION_MOVE currentTouchMode = DRAG mLastMoveTouchPoint was null");
                mLastMoveTouchPoint = new PointF(event.getX(), event.getY());
            }

            // Rebuilds from the snapshot, so for tools other than text the matrix simply returns
            // to its state at the down.
            mCurrentMatrix.set(mMatrixAtActionDown);

            if (DrawingScreenActivity.currentTool == ToolType.TEXT) {
                isDragMode = true;
                mCurrentMatrix.postTranslate(dx, dy);
            }

            mCurrentMatrix.invert(mCurrentMatrixInverse);
            mLastMoveTouchPoint.set(event.getX(), event.getY());
        } else if (mCurrentTouchMode == TouchMode.ZOOM && isZoomEnabled) {
            // A pinch needs two pointers; one left on screen makes this move a no-op.
            if (event.getPointerCount() <= 1) {
                return true;
            }

            float distanceBetweenTouches = distanceBetweenPoints(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
            Log.d(TAG, String.format("OnTouchEvent[eventX: %s, eventY: %s, distance: %s] ACTION_MOVE currentTouchMode = ZOOM", event.getX(), event.getY(), distanceBetweenTouches));
            if (distanceBetweenTouches > MOVE_THRESHOLD) {
                isZoomMode = true;
                // Scale is relative to the spacing at pinch start: fingers 100 px apart moving to
                // 150 px give 1.5 applied to the snapshot.
                float scaleBy = distanceBetweenTouches / mOldDistBetweenTouches;
                zoomTo(scaleBy, mMiddleTouchPoint.x, mMiddleTouchPoint.y);
            }
        }
        // Runs after every drag or zoom step so the content cannot be panned past the view edges.
        fitToViewSize(mCurrentMatrix);

        // For tools other than text the touch mode lasts a single move event, so DRAG or ZOOM does
        // not carry over to the next move.
        if (DrawingScreenActivity.currentTool != ToolType.TEXT) {
            mCurrentTouchMode = TouchMode.NONE;
        }

        return true;
    }

    /**
     * Runs for the last finger up and also for a secondary finger up, so lifting one finger of a
     * pinch ends the whole gesture.
     */
    private void handleActionUp(MotionEvent event, PointF touchPoint) {
        startedThread = false;
        pressStartTime = 0;
        fromActionUp = true;
        // Tells the activity whether this press ended as a long-press delete.
        if (currentMode == Mode.DELETE) {
            mDrawingActivity.fromDelete = true;
        } else {
            mDrawingActivity.fromDelete = false;
        }

        // A release counts as a tap only for the text tool and only if this gesture neither zoomed
        // nor dragged; the point is in content coordinates.
        if (mOnTouchListener != null && DrawingScreenActivity.currentTool == ToolType.TEXT && !isZoomMode && !isDragMode) {
            mOnTouchListener.onSingleTap(touchPoint.x, touchPoint.y);
        }
        mImageView.stopProgressIndicator();
        mCurrentTouchMode = TouchMode.NONE;
        currentMode = Mode.NONE;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        this.mOnTouchListener = listener;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        isZoomEnabled = zoomEnabled;
    }

    /**
     * The post defers the fit-scale setup until the view has a size, since calculateMinScale
     * divides the view's width and height by the bitmap's; non-bitmap drawables leave minScale at
     * its default.
     */
    public void setImageView(ImageSizeAwareImageView imageView) {
        mImageView = imageView;
        post(() -> {
            Drawable drawable = mImageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                calculateMinScale(bitmap);
            }
        });
    }

    public void setDrawingActivity(DrawingScreenActivity drawingScreenActivity) {
        mDrawingActivity = drawingScreenActivity;
    }

    public DrawingScreenActivity getDrawingActivity() {
        return mDrawingActivity;
    }

    /**
     * Converts a view-pixel length into content units by dividing by the current scale;
     * getScaledDimension is the reverse.
     */
    private float getRealDimension(float dimension) {
        return dimension / getScale(mCurrentMatrix);
    }

    private float getScaledDimension(float dimension) {
        return dimension * getScale(mCurrentMatrix);
    }

    private float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    private float getValue(Matrix matrix, int valueIndex) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[valueIndex];
    }

    public float getViewWidth() {
        return getMeasuredWidth();
    }

    public float getViewHeight() {
        return getMeasuredHeight();
    }

    /**
     * Returns the live transform object, so changes made by callers act directly on what this view
     * draws.
     */
    @Override
    public Matrix getMatrix() {
        return mCurrentMatrix;
    }

    /**
     * Maps a content-space point into view pixels without changing the input.
     */
    public PointF multiplyByMatrix(PointF point) {
        float[] returnedPoints = new float[2];
        float[] currentPositions = new float[]{point.x, point.y};
        // Map the point using the current matrix
        mCurrentMatrix.mapPoints(returnedPoints, currentPositions);
        return new PointF(returnedPoints[0], returnedPoints[1]);
    }

    /**
     * Keeps the passed object itself as the transform and rebuilds the inverse so touch mapping
     * matches it.
     */
    public void updateMatrix(Matrix matrix) {
        mCurrentMatrix = matrix;
        mCurrentMatrix.invert(mCurrentMatrixInverse);
    }

    /**
     * Polls on a background thread until startedThread is cleared by pointer down or up. It fires
     * after 700 ms, or 900 ms for a mouse, only with one pointer and outside MOVE mode; resetting
     * pressStartTime to 0 makes it fire once per press.
     */
    private void detectLongPress(float x, float y, MotionEvent event) {
        if (!startedThread) {
            long timerDiff = 700;
            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) timerDiff = 900;
            long finalTimerDiff = timerDiff;
            // Read now: the event is recycled once it has been dispatched.
            int pointerCount = event.getPointerCount();
            // Set before the thread starts, so a lift that comes first ends it.
            startedThread = true;
            new Thread(() -> {
                while (startedThread) {
                    // Fires when a press older than the threshold has not been released; a press
                    // started at 0 ms triggers on the first check after 700 ms.
                    if (pressStartTime > 0 && System.currentTimeMillis() - pressStartTime > finalTimerDiff && !fromActionUp) {

                        if (pointerCount == 1) {
                            // A press that has already moved past the threshold stays a stroke and
                            // never becomes a delete.
                            if (currentMode != Mode.MOVE) {
                                Log.d(TAG, "detectLongPress on line, mode = DELETE");
                                currentMode = Mode.DELETE;
                                mImageView.startProgressIndicator(x, y, getScale(mCurrentMatrix), false);

                                // Clearing the start time stops further triggers, but the loop
                                // keeps running until startedThread is cleared.
                                pressStartTime = 0;
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Both mapping helpers change the array in place and return that same array.
     */
    private float[] mapPointsToCurrentMatrix(float[] points) {
        mCurrentMatrix.mapPoints(points);
        return points;
    }

    private float[] mapPointsToCurrentMatrixInverse(float[] points) {
        mCurrentMatrixInverse.mapPoints(points);
        return points;
    }

    private float distanceBetweenPoints(PointF point, PointF point1) {
        return (float) Math.sqrt(Math.pow(point.x - point1.x, 2) + Math.pow(point.y - point1.y, 2));
    }

    /**
     * Equals the plain average of the coordinates: (10, 40) and (30, 20) give (20, 30).
     */
    private PointF calculateMiddlePointBetweenPoints(PointF point1, PointF point2) {
        float middleX = (point1.x > point2.x) ? point2.x + (point1.x - point2.x) / 2 : point1.x + (point2.x - point1.x) / 2;
        float middleY = (point1.y > point2.y) ? point2.y + (point1.y - point2.y) / 2 : point1.y + (point2.y - point1.y) / 2;
        return new PointF(middleX, middleY);
    }

    /**
     * Clamps the translation so the content, taken to be the size of this view, covers it with no
     * gap at any edge. Example: width 1000, scale 2, MTRANS_X -1500 puts the right edge at 500;
     * the right branch then shifts by 500 so MTRANS_X becomes -1000 and the right edge sits at
     * 1000.
     */
    private void fitToViewSize(Matrix matrix) {
        float deltaY = 0, deltaX = 0;

        final float leftImageBound = getRealDimension(getValue(matrix, Matrix.MTRANS_X));
        final float rightImageBound = getRealDimension(getValue(matrix, Matrix.MTRANS_X)) - getRealDimension(getViewWidth());

        final float topImageBound = getRealDimension(getValue(matrix, Matrix.MTRANS_Y));
        final float bottomImageBound = getRealDimension(getValue(matrix, Matrix.MTRANS_Y)) - getRealDimension(getViewHeight());

        final float scaledLeftImageBound = 0 - getRealDimension(0);
        final float scaledTopImageBound = 0 - getRealDimension(0);
        final float scaledRightImageBound = getViewWidth() * -1;
        final float scaledBottomImageBound = getViewHeight() * -1;

        // A left edge to the right of the view's left side is snapped back to 0; otherwise the
        // right edge is checked against the view's right side.
        if (leftImageBound > scaledLeftImageBound) {
            deltaX = -1 * leftImageBound;

        } else if (rightImageBound < scaledRightImageBound) {
            deltaX = scaledRightImageBound - rightImageBound;
        }


        if (topImageBound > scaledTopImageBound) {
            deltaY = (-1 * topImageBound);
        } else if (bottomImageBound < scaledBottomImageBound) {
            deltaY = scaledBottomImageBound - bottomImageBound;
        }

        // The deltas are computed in content units, so they are scaled back to pixels before
        // translating.
        matrix.postTranslate(getScaledDimension(deltaX), getScaledDimension(deltaY));
        matrix.invert(mCurrentMatrixInverse);
    }


    /**
     * Sets the matrix to the snapshot scaled about the pivot, then clamps it; it depends on
     * mMatrixAtActionDown holding the gesture's start state.
     */
    public void zoomTo(float scale, float pivotX, float pivotY) {
        mCurrentMatrix.set(mMatrixAtActionDown);

        // Only the text tool actually scales; for other tools the matrix returns to the snapshot,
        // and only the image view's fromZoom flag is cleared.
        if (DrawingScreenActivity.currentTool == ToolType.TEXT) {
            mCurrentMatrix.postScale(scale, scale, pivotX, pivotY);
        } else {
            ImageSizeAwareImageView.fromZoom = false;
        }
        limitZoom(mCurrentMatrix);
        mCurrentMatrix.invert(mCurrentMatrixInverse);
        currentScale = getScale(mCurrentMatrix);
    }

    /**
     * Keeps the X scale within minScale and four times minScale by rescaling about the view
     * center: with minScale 0.5, a scale of 2.5 gets factor 0.8 and ends at 2.0.
     */
    private void limitZoom(Matrix matrix) {
        // Get the current scale factor
        float[] values = new float[9];
        matrix.getValues(values);
        float currentScale = values[Matrix.MSCALE_X];

        // Calculate the maximum allowed scale
        float maxScale = minScale * MAX_SCALE_MULTIPLIER;

        // Limit the zoom level
        if (currentScale < minScale) {
            float scaleFactor = minScale / currentScale;
            matrix.postScale(scaleFactor, scaleFactor, getWidth() / 2f, getHeight() / 2f);
        } else if (currentScale > maxScale) {
            float scaleFactor = maxScale / currentScale;
            matrix.postScale(scaleFactor, scaleFactor, getWidth() / 2f, getHeight() / 2f);
        }
    }


    /**
     * Fits the whole bitmap: a 1080x1920 view and a 2160x2880 bitmap give min(0.5, 0.667) = 0.5.
     */
    private void calculateMinScale(Bitmap bitmap) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        final float scaleFactor = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        minScale = scaleFactor;
        // setScale also clears any translation, so the fitted content starts at the top-left, and
        // the image view gets this same matrix object.
        mCurrentMatrix.setScale(scaleFactor, scaleFactor);
        mCurrentMatrix.invert(mCurrentMatrixInverse);
        mImageView.setImageMatrix(mCurrentMatrix);
    }


    /**
     * NONE means no pan or pinch is active; DRAG pans from the snapshot; ZOOM scales about the
     * pinch midpoint.
     */
    public enum TouchMode {NONE, DRAG, ZOOM}

    /**
     * Called on release of a text-tool tap, with coordinates in content space.
     */
    public interface OnTouchListener {
        void onSingleTap(float x, float y);
    }


}
