/*
 * An ImageView subclass that lets the user draw strokes over the displayed image, redraws stored
 * strokes on every frame, and deletes a stroke or text box after a press-and-hold. onMeasure
 * derives the image's on-screen bounds from the image matrix. onTouchEvent uses those bounds to
 * reject outside touches, collects points and drives actionDown, actionMove and actionUp, which
 * preview a smoothed path and hand the finished stroke to the activity as an UndoElement. The
 * hold-to-delete is armed through startProgressIndicator: a background thread advances
 * currentAngle and posts redraws to the main looper, and onDraw deletes once the angle reaches
 * 360. State is shared through static flags of this class, DrawingScreenContentView and
 * DrawingScreenActivity. The activity, content view, zoom listener and loader setters must be
 * called before touches arrive.
 */
package com.pridato.android.presentation.drawingScreen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.rey.material.widget.ImageView;
import com.pridato.android.presentation.CustomLoading;
import com.pridato.android.presentation.domain.CustomEditText;
import com.pridato.android.presentation.domain.CustomPath;
import com.pridato.android.presentation.domain.DeleteTextBox;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageSizeAwareImageView extends ImageView {

    private static final Log log = LogFactory.getLog(ImageSizeAwareImageView.class);

    /**
     * Scratch buffer for the image matrix's nine values, refilled on each measure.
     */
    private final float[] mCurrentMatrixValues = new float[9];

    /**
     * On-screen size and top-left corner of the displayed image, in view pixels. They stay -1
     * until a measure pass runs with a drawable set, and withinImageContent treats a non-positive
     * size as unknown.
     */
    private int mImageContentWidth = -1;
    private int mImageContentHeight = -1;
    private int mImageContentX = -1;
    private int mImageContentY = -1;

    /**
     * End point of the preview path so far; actionMove uses it as the quadratic control point.
     */
    private float mCurX = 0, mCurY = 0;

    /**
     * Stored strokes that reDrawPaths paints on every frame and that the delete gesture hit-tests.
     */
    public ArrayList<CustomPath> mPaths;

    /**
     * Static, so every instance shares it. It is set when a second finger goes down and cleared
     * only on the next ACTION_DOWN; while it is set no stroke starts or commits.
     */
    public static boolean fromZoom = false;

    public CustomPath currentPath;

    /**
     * Static. It becomes ZOOM on a second finger and returns to NONE on any lift or outside touch;
     * onDraw hides the preview while it is ZOOM.
     */
    public static DrawingScreenContentView.TouchMode mCurrentTouchMode = DrawingScreenContentView.TouchMode.NONE;

    private CustomEditText customEditText;

    /**
     * Press position, which also centers the delete hit square and the arc once
     * startProgressIndicator overwrites it.
     */
    private float mStartX = 0, mStartY = 0;

    private Paint mPaint;

    private Path drawingPath;

    private DrawingScreenActivity drawingScreenActivity;

    private DrawingScreenContentView drawingScreenContentView;

    private ZoomListener onZoomListener;

    private CustomLoading mCustomLoading;

    /**
     * Half the side of the hit square around the press point, so 20 gives a 40 by 40 square.
     */
    private final float offset = 20;

    /**
     * Arc angle in degrees, written by the background thread and read on the main thread by
     * onDraw.
     */
    private float currentAngle = 0;

    /**
     * actionMove turns on the live preview. actionUp tells the arc thread to stop.
     * drawProgressIndicator arms the pending delete, and startedDrawArcThread keeps a second arc
     * thread from starting.
     */
    private boolean actionMove = false, actionUp = false, drawProgressIndicator = false, startedDrawArcThread = false;

    /**
     * Set when the arc starts. It hides the preview and blocks a stroke commit until a qualifying
     * move clears it.
     */
    private boolean fromDrawProgressIndicator = false;

    /**
     * Dead zone of 12 pixels each way around the press point; moves inside it neither draw nor
     * stop the arc.
     */
    private RectF rect;

    /**
     * Raw touch points of the current gesture, in view coordinates.
     */
    private ArrayList<Point> pointList;

    private ToolType mToolType = ToolType.DRAW;

    private float mScale;

    private PaintOptions mPaintOption;

    private DeleteTextBox deleteTextBoxListener;

    public ImageSizeAwareImageView(Context context) {
        super(context);
        initPaint();
    }

    public ImageSizeAwareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ImageSizeAwareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void resetPaths() {
        mPaths.clear();
    }

    /**
     * Shared setup for all three constructors; setWillNotDraw(false) ensures onDraw is called for
     * this view.
     */
    private void initPaint() {
        mPaths = new ArrayList<>();
        pointList = new ArrayList<>();
        mPaintOption = new PaintOptions(Color.BLACK, 2f);
        drawingPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mPaint.setAntiAlias(true);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        // The content size is the intrinsic size times the matrix scale, and the origin is the
        // matrix translation. For example, a 1000 by 800 drawable at scale 0.5 with translation
        // (40, 0) gives content 500 by 400 at (40, 0).
        getImageMatrix().getValues(mCurrentMatrixValues);

        //Calculate size of content
        mImageContentWidth = Math.round(drawable.getIntrinsicWidth() * mCurrentMatrixValues[Matrix.MSCALE_X]);
        mImageContentHeight = Math.round(drawable.getIntrinsicHeight() * mCurrentMatrixValues[Matrix.MSCALE_Y]);

        mImageContentX = Math.round(mCurrentMatrixValues[Matrix.MTRANS_X]);
        mImageContentY = Math.round(mCurrentMatrixValues[Matrix.MTRANS_Y]);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stored strokes are painted first, then the live preview on top. The preview shows only
        // during a qualifying move, with no arc, zoom or text-to-speech active.
        reDrawPaths(canvas);
        if (actionMove
                && !fromDrawProgressIndicator
                && !drawProgressIndicator
                && mCurrentTouchMode != DrawingScreenContentView.TouchMode.ZOOM
                && !DrawingScreenActivity.textToSpeechIsActive) {
            changeColor(mPaintOption);
            canvas.drawPath(drawingPath, mPaint);
        }

        // A full circle while still armed means the hold completed, so whatever lies near the
        // press point is deleted.
        if (drawProgressIndicator && currentAngle >= 360) {
            // Cleared at once, so the frames the arc thread still posts delete nothing more.
            drawProgressIndicator = false;
            deleteLineOrTextBox();
            mCustomLoading.hideLoadingIndicator();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The touch point is tested as a zero-size rect. Leaving the image ends the gesture like a
        // lift: the arc flags are reset, actionUp runs, and the event is reported as unhandled.
        if (!withinImageContent(new Rect((int) x, (int) y, (int) x, (int) y))) {
            android.util.Log.d(DrawingScreenActivity.class.getName(), "renderEditTextOnScreen: the touch position is not within an image");
            actionMove = false;
            drawProgressIndicator = false;
            startedDrawArcThread = false;
            actionUp = true;
            actionUp();
            mCurrentTouchMode = DrawingScreenContentView.TouchMode.NONE;
            return false;
        }
        // Every in-image point is recorded before the switch, the down point included, so
        // actionDown already finds it in pointList.
        pointList.add(new Point((int) x, (int) y));

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartX = x;
                mStartY = y;
                // Cleared before actionDown, which starts no stroke while it is set.
                fromZoom = false;
                actionDown(x, y);
                drawProgressIndicator = false;
                currentAngle = 0;
                actionUp = false;
                rect = new RectF(mStartX - 12, mStartY - 12, mStartX + 12, mStartY + 12);
                onZoomListener.onActionDown(event);
                break;

            case MotionEvent.ACTION_MOVE:
                onZoomListener.onActionMove(event);
                // A move draws only outside the dead zone, with one finger, with DRAW or
                // HIGHLIGHTER, outside DELETE mode, and not during a zoom or drag. The fromDrawing
                // value set here is what lets actionUp commit.
                if (DrawingScreenContentView.currentMode != Mode.DELETE
                        && !fromZoom
                        && event.getPointerCount() <= 1
                        && !rect.contains(x, y)
                        && DrawingScreenContentView.mCurrentTouchMode != DrawingScreenContentView.TouchMode.DRAG
                        && (mToolType == ToolType.DRAW || mToolType == ToolType.HIGHLIGHTER)) {
                    actionMove = true;
                    drawProgressIndicator = false;
                    fromDrawProgressIndicator = false;
                    stopProgressIndicator();
                    DrawingScreenContentView.fromDrawing = true;
                } else {
                    DrawingScreenContentView.fromDrawing = false;
                }
                // Once a move leaves the dead zone, the zone becomes an empty rect that contains
                // no point, so the arc stays stopped. For example, after a press at (100,100), a
                // move to (110,105) stays inside and a move to (113,100) leaves.
                if (!rect.contains(x, y)) {
                    rect = new RectF(0, 0, 0, 0);
                    stopProgressIndicator();
                }

                // The preview path grows on every move, even on moves that don't draw; onDraw
                // decides whether to show it.
                actionMove(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                onZoomListener.onActionPointerDown(event);
                // A second finger switches to zoom, and fromZoom then blocks strokes until the
                // next press.
                mCurrentTouchMode = DrawingScreenContentView.TouchMode.ZOOM;
                fromZoom = true;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            // Any finger lift ends the gesture: the arc stops, the stroke is committed if it
            // qualifies, and the document is updated.
            case MotionEvent.ACTION_POINTER_UP:
                actionMove = false;
                drawProgressIndicator = false;
                startedDrawArcThread = false;
                actionUp = true;
                mCustomLoading.setVisibility(GONE);
                stopProgressIndicator();
                actionUp();
                mCurrentTouchMode = DrawingScreenContentView.TouchMode.NONE;
                onZoomListener.onActionPointerUp(event);
                drawingScreenContentView.getDrawingActivity().updateDocument();
                break;

            case MotionEvent.ACTION_CANCEL:
                break;

            case MotionEvent.ACTION_OUTSIDE:
                break;
        }

        invalidate();
        return true;
    }

    // start the path
    private void actionDown(float x, float y) {

        // Builds the new stroke's CustomPath from pointList, which normally holds just the down
        // point. It records that point's offset from the image origin, the orientation and the
        // content size so reDrawPaths can remap the stroke later. The preview path is reset
        // whether or not a stroke starts.
        if (!fromZoom
                && DrawingScreenContentView.mCurrentTouchMode != DrawingScreenContentView.TouchMode.DRAG
                && (mToolType == ToolType.DRAW || mToolType == ToolType.HIGHLIGHTER)
                && !DrawingScreenActivity.textToSpeechIsActive) {
            RectF boundRect = new RectF();
            Path currentPath =  getPath(pointList);
            currentPath.computeBounds(boundRect, true);
            float previousRectY = (boundRect.top - mImageContentY);
            float previousRectX = (boundRect.left - mImageContentX);
            this.currentPath = new CustomPath(mPaintOption, pointList, getResources().getConfiguration().orientation, mImageContentWidth, mImageContentHeight, previousRectX, previousRectY);
        }

        drawingPath.reset();
        drawingPath.moveTo(x, y);
        mCurX = x;
        mCurY = y;
    }

    //move the path
    private void actionMove(float x, float y) {
        // This is quadratic smoothing: the previous point is the control point and the curve ends
        // halfway to the new one. A move from (10,10) to (20,30) ends the segment at (15,20), and
        // actionUp adds the last half with lineTo.
        drawingPath.quadTo(mCurX, mCurY, (x + mCurX) / 2, (y + mCurY) / 2);
        mCurX = x;
        mCurY = y;
    }

    private void actionUp() {
        // The stroke is committed only if a qualifying move set fromDrawing and a stroke was
        // started (a finger that left the image has already committed its stroke). Otherwise the
        // lift just hides the indicator.
        if (!fromDrawProgressIndicator
                && !fromZoom
                && DrawingScreenContentView.mCurrentTouchMode != DrawingScreenContentView.TouchMode.DRAG
                && (mToolType == ToolType.DRAW || mToolType == ToolType.HIGHLIGHTER)
                && !DrawingScreenActivity.textToSpeechIsActive
                && DrawingScreenContentView.fromDrawing
                && currentPath != null) {
            drawingPath.lineTo(mCurX, mCurY);

            // if the path is a single dot, extend it slightly so it gets drawn
            if (mStartX == mCurX && mStartY == mCurY) {
                drawingPath.lineTo(mCurX , mCurY+2);
                drawingPath.lineTo(mCurX+1 , mCurY+2);
                drawingPath.lineTo(mCurX +1 , mCurY);
            }
            // A fresh options object, so later setColor or setStrokeWidth calls change it rather
            // than the object handed to the committed stroke's constructor.
            mPaintOption = new PaintOptions(mPaintOption.getColor(), mPaint.getStrokeWidth());
            UndoElement undoElement = new UndoElement();
            undoElement.setCustomPath(currentPath);
            drawingScreenActivity.addNewUndoElement(undoElement);
            DrawingScreenActivity.wasModified = true;
            DrawingScreenActivity.changesMade = true;
            drawingScreenActivity.updateLastBackupDate();
        } else {
            mCustomLoading.hideLoadingIndicator();
        }
        // A new list is assigned instead of clearing the old one, so whatever holds the old list
        // keeps its points. Setting currentPath to null stops a second actionUp in the same
        // gesture from committing again.
        pointList = new ArrayList<>();
        currentPath = null;
        DrawingScreenContentView.fromDrawing = false;
    }

    public void addPaths(ArrayList<CustomPath> points) {
        mPaths.addAll(points);
    }

    public void deletePaths() {
        mPaths.clear();
    }

    public void reDrawView() {
        invalidate();
    }

    /**
     * Stores the current content size as every stroke's recorded size, so translatePath afterwards
     * scales by 1.
     */
    public void relocatePaths() {
        for (CustomPath customPath : mPaths) {
            customPath.setPreviousWidth(mImageContentWidth);
            customPath.setPreviousHeight(mImageContentHeight);
        }
    }

    private void reDrawPaths(Canvas canvas) {

        if (!mPaths.isEmpty()) {
            for (CustomPath customPath : mPaths) {
                // The one shared Paint is reconfigured per stroke. Stored strokes are straight
                // segments between points, unlike the smoothed preview, and only strokes recorded
                // in another orientation are remapped.
                changeColor(customPath.getPaint());
                Path tmpPath = getPath(customPath.getPointsList());
                if (getResources().getConfiguration().orientation != customPath.getOrientation()) {
                    translatePath(tmpPath, customPath);
                }
                canvas.drawPath(tmpPath, mPaint);
            }
        }
    }

    public ArrayList<CustomPath> getPaths() {
        return mPaths;
    }

    public int getImageContentX() {
        return mImageContentX;
    }

    public int getImageContentY() {
        return mImageContentY;
    }

    public int getImageContentHeight() {
        return mImageContentHeight;
    }

    public int getImageContentWidth() {
        return mImageContentWidth;
    }

    /**
     * Scale is the current content size over the recorded size, so 800 over 400 gives 2. Both
     * branches move the path's top-left bound to the image origin plus the offset times the scale.
     * An offset of (50, 20) at scale 2 with origin (40, 0) gives (140, 40).
     */
    private void translatePath(Path path, CustomPath customPath) {
        float scaleX = mImageContentWidth / customPath.getPreviousWidth();
        float scaleY = mImageContentHeight / customPath.getPreviousHeight();

        Matrix matrixTran = new Matrix();
        Matrix matrixScale = new Matrix();
        RectF boundRect = new RectF();

        path.computeBounds(boundRect, true);

        float currentRectY = customPath.getRelativeY() * scaleY;
        float currentRectX = customPath.getRelativeX() * scaleX;
        float dy, dx;

        if (customPath.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            dx = boundRect.left - currentRectX;
            dx = -dx;
            dx += mImageContentX;

            dy = boundRect.top - currentRectY;
            dy = mImageContentY - dy;
        } else {
            dx = currentRectX - boundRect.left;
            dx += mImageContentX;

            dy = boundRect.top - currentRectY;
            dy = -dy;
            dy += mImageContentY;
        }

        matrixTran.setTranslate(dx, dy);
        path.transform(matrixTran);
        // Bounds are taken again after the move, so the scale pivots on the new top-left corner
        // and that corner stays put.
        path.computeBounds(boundRect, false);

        matrixScale.setScale(scaleX, scaleY, boundRect.left, boundRect.top);

        path.transform(matrixScale);
    }

    /**
     * Builds a polyline with moveTo for the first point and lineTo for the rest; an empty list
     * gives an empty path.
     */
    private Path getPath(ArrayList<Point> pointList) {
        Path path = new Path();
        boolean firstDot = true;
        for (Point point : pointList) {
            if (firstDot) {
                path.moveTo(point.x, point.y);
                firstDot = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        return path;
    }

    public void setTextBoxesDrawingScreen(DrawingScreenContentView drawingScreenContentView){
        this.drawingScreenContentView = drawingScreenContentView;
    }

    public void setDrawingScreenActivity(DrawingScreenActivity drawingScreenActivity) {
        this.drawingScreenActivity = drawingScreenActivity;
    }

    public void setToolType(ToolType toolType) {
        this.mToolType = toolType;
    }

    public void setTouchedTextView(CustomEditText customEditText) {
        this.customEditText = customEditText;
    }

    public void setStrokeWidth(float strokeWidth) {
        mPaintOption.setStrokeWidth(strokeWidth);
    }

    /**
     * Replaces only the alpha, so 150 keeps red, green and blue and sets alpha to 150.
     */
    public void setTransparency(int transparency) {
        int color = mPaintOption.getColor();
        int colorChangedAlpha = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
        mPaintOption.setColor(colorChangedAlpha);
    }

    public void setColor(int color) {
        mPaintOption.setColor(color);
        // A highlighter always gets alpha 150, other tools full opacity, whatever alpha the given
        // color had. setToolType does not reapply this, so the tool must be set first.
        if (mToolType == ToolType.HIGHLIGHTER) {
            setTransparency(150);
        } else {
            setTransparency(255);
        }
    }

    public void setDeleteTextBoxListener(DeleteTextBox deleteTextBoxListener) {
        this.deleteTextBoxListener = deleteTextBoxListener;
    }

    public void setOnZoomListener(ZoomListener onZoomListener) {
        this.onZoomListener = onZoomListener;
    }

    public void setCustomLoading(CustomLoading customLoading) {
        this.mCustomLoading = customLoading;
    }

    /**
     * Resets the arc state exactly as ACTION_DOWN does.
     */
    public void setActionDown() {
        drawProgressIndicator = false;
        currentAngle = 0;
        actionUp = false;
    }

    private void deleteLineOrTextBox() {
        RectF rect = new RectF(mStartX - offset, mStartY - offset, mStartX + offset, mStartY + offset);

        switch (mToolType) {

            // Deletes the last touched text box, if there is one.
            case TEXT:
                deleteTextBox(customEditText);
                break;

            case DRAW:
            case HIGHLIGHTER:
                // Only the first stored stroke with a point in the square is deleted, by its
                // undo-list index. A stroke that findUndoElement does not find (-1) is skipped,
                // and the search continues with the next stroke.
                int indexToDelete = -1;

                for (CustomPath path : mPaths) {
                    for (Point point : path.getPointsList()) {
                        if (rect.contains(point.x, point.y)) {
                            indexToDelete = DrawingScreenActivity.findUndoElement(drawingScreenActivity.undoElements, path, null);
                            break;
                        }
                    }
                    if (indexToDelete != -1) {
                        break;
                    }
                }
                if (indexToDelete != -1) {
                    drawingScreenActivity.deleteUndoElement(indexToDelete);
                    DrawingScreenActivity.wasModified = true;
                    DrawingScreenActivity.changesMade = true;
                    drawingScreenActivity.updateLastBackupDate();
                }
        }
    }

    /**
     * Returns true if any stored stroke has a point in the same 40 by 40 square that
     * deleteLineOrTextBox uses; startProgressIndicator uses it to decide whether to arm.
     */
    private boolean checkIfLine() {
        boolean isLine = false;
        RectF rect = new RectF(mStartX - offset, mStartY - offset, mStartX + offset, mStartY + offset);

        for (CustomPath path : mPaths) {
            for (Point point : path.getPointsList()) {
                if (rect.contains(point.x, point.y)) {
                    isLine = true;
                    break;
                }
            }
            if (isLine) {
                break;
            }
        }
        return isLine;
    }

    /**
     * Passes the box to the listener and forgets it as the touched box; null does nothing.
     */
    public void deleteTextBox(CustomEditText customEditText) {
        if (customEditText != null) {
            deleteTextBoxListener.onDeleteTextBox(customEditText);
            this.customEditText = null;
        }
    }

    /**
     * Setting actionUp to true makes a running arc thread leave its loop at its next check.
     */
    public void stopProgressIndicator() {
        drawProgressIndicator = false;
        startedDrawArcThread = false;
        actionUp = true;
        mCustomLoading.hideLoadingIndicator();
    }

    /**
     * The press position is stored first so that checkIfLine tests the new point. The delete is
     * armed near a stored stroke or when isPath is set, and the thread starts only if none is
     * running.
     */
    public void startProgressIndicator(float startX, float startY, float scale, boolean isPath) {
        mStartX = startX;
        mStartY = startY;
        mScale = scale;

        mCustomLoading.drawProgressIndicator = true;
        if (checkIfLine() || isPath) {
            drawProgressIndicator = true;
            if (!startedDrawArcThread)
            {
                fromDrawProgressIndicator = true;
                showProgressIndicator();
            }
        }
    }

    /**
     * Shows the loader on the main thread, then a background thread adds 3 degrees every 12 ms
     * until a lift, posting a loader update and a redraw each step. From 0, reaching 360 takes 120
     * steps, about 1.44 s, and the loop ends at 363.
     */
    public void showProgressIndicator() {

        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        mCustomLoading.updateLoading(currentAngle, mStartX, mStartY, mScale);
                        mCustomLoading.setVisibility(VISIBLE);
                    }
                });

        Thread thread = new Thread(() -> {
            startedDrawArcThread = true;
            while (currentAngle <= 360 && !actionUp) {
                currentAngle += 3;
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                mCustomLoading.updateLoading(currentAngle, mStartX, mStartY, mScale);
                            }
                        });

                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                ImageSizeAwareImageView.this.invalidate();
                            }
                        });

                try {
                    Thread.sleep(12);
                } catch (InterruptedException e) {
                    android.util.Log.d("ImageSizeAwareImageView", String.valueOf(e));
                }
            }
            // On exit the thread clears the running flags, including the activity's static
            // startedThread.
            DrawingScreenActivity.startedThread = false;
            startedDrawArcThread = false;
            drawProgressIndicator = false;
        });
        thread.start();
    }

    public boolean withinImageContent(Rect rect) {

        if (mImageContentHeight <= 0 || mImageContentWidth <= 0) {
            //Size is not known
            return true;
        }

        // The right and bottom edges count as inside, so content at x 40 with width 500 accepts
        // touches from x 40 to 540.
        Rect contentRect = new Rect(mImageContentX,
                mImageContentY,
                mImageContentX + mImageContentWidth,
                mImageContentY + mImageContentHeight);

        return contentRect.contains(rect);
    }

    /**
     * Copies color and width into the single shared Paint; one of these calls precedes every
     * drawPath.
     */
    private void changeColor(PaintOptions paintOption) {
        mPaint.setColor(paintOption.getColor());
        mPaint.setStrokeWidth(paintOption.getStrokeWidth());
    }
}
