package com.pridato.android.presentation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pridato.android.presentation.drawingScreen.PaintOptions;

/**
 * The rendering and animation logic for the custom loading circle.
 * Displays a progress animation of the loading indicator in a custom circular view.
 */
public class CustomLoading extends View {

    private int SIZE = 280;
    private int START_ANGLE = -90;
    private int OFFSET = 30;
    private int mReduce = 0;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private Paint progressIndicatorPaint;
    private Path mPath;
    private Matrix matrix2;
    private Matrix matrix;
    private RectF arcRectF;

    private float mCurrentAngle;
    private PaintOptions mPaintOption;

    public boolean drawProgressIndicator = true;

    /**
     * Reused and mutated on every updateLoading call rather than reallocated.
     */
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    public CustomLoading(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    public CustomLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CustomLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public CustomLoading(Context context) {
        super(context);
        initPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // A SIZE-square centred in the view. For example, a 400x400 view gives (60, 60, 340, 340).
        // Integer division drops odd halves. The rect stays null until the first size change, so
        // updateLoading skips it before then.
        arcRectF = new RectF(mWidth / 2 - SIZE / 2, mHeight / 2 - SIZE / 2, mWidth / 2 + SIZE / 2, mHeight / 2 + SIZE / 2);
    }

    private void initPaint() {

        matrix2 = new Matrix();
        matrix = new Matrix();
        mPaintOption = new PaintOptions(Color.BLACK, (float) 2.0);
        mPath = new Path();

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setAntiAlias(true);


        progressIndicatorPaint = new Paint();
        progressIndicatorPaint.setColor(Color.RED);
        progressIndicatorPaint.setStyle(Paint.Style.STROKE);
        progressIndicatorPaint.setAntiAlias(true);
        progressIndicatorPaint.setStrokeWidth(22);

        // Makes sure onDraw runs for this view.
        setWillNotDraw(false);
    }

    /**
     * Update the loading circle animation based on current position, angle and scale.
     * @param angle the current angle of the loading circle.
     * @param tX the x-coordinate of the center of the loading circle.
     * @param tY the y-coordinate of the center of the loading circle.
     * @param scale the scale factor to apply to the loading circle.
     * */
    public void updateLoading(float angle, float tX, float tY, float scale) {
        mCurrentAngle = angle;
        // Larger scales shrink the view by mReduce and thin the stroke. For example, scale 3.0
        // gives 125/3 = 41 plus 40, so mReduce is 81 and the width 17. Values of exactly 1.8, 2.7
        // or 3.3 match no branch and keep the previous mReduce and stroke width. Below 1.8 only
        // mReduce resets.
        if (scale > 2.7 && scale < 3.3) {
            mReduce = (int) (125 / scale) + 40;
            progressIndicatorPaint.setStrokeWidth(17);
        } else if (scale > 3.3) {
            mReduce = (int) (125 / scale) + 80;
            progressIndicatorPaint.setStrokeWidth(14);
        } else if (scale > 1.8 && scale < 2.7) {
            mReduce = (int) (125 / scale) + 20;
            progressIndicatorPaint.setStrokeWidth(19);
        } else if (scale < 1.8) {
            mReduce = 0;
        }

        // Centres the view on (tX, tY). For example, tX 500 with mReduce 0 gives a left margin of
        // 500 - 140 - 15 = 345 and a width of 310.
        params.leftMargin = (int) tX - SIZE / 2 - OFFSET / 2 + mReduce / 2;
        params.topMargin = (int) tY - SIZE / 2 - OFFSET / 2 + mReduce / 2;
        params.width = SIZE + OFFSET - mReduce;
        params.height = SIZE + OFFSET - mReduce;

        if (arcRectF != null) {
            // Arc bounds are in view-local coordinates. Width 310 and mReduce 0 give left 15 and
            // right 295, leaving half of OFFSET on each side for the stroke.
            arcRectF.left = params.width / 2 - SIZE / 2 + mReduce / 2;
            arcRectF.top = params.height / 2 - SIZE / 2 + mReduce / 2;
            arcRectF.right = params.width / 2 + SIZE / 2 - mReduce / 2;
            arcRectF.bottom = params.height / 2 + SIZE / 2 - mReduce / 2;
        }

        // Keeps the indicator above sibling views before the new bounds are applied.
        this.bringToFront();
        this.setLayoutParams(params);
        invalidate();
    }

    /**
     * Hides the loading indicator by setting its visibility to GONE.
     */
    public void hideLoadingIndicator() {
         // Nothing in this class sets drawProgressIndicator back to true, so a caller must do that
         // before the indicator can draw again.
         mCurrentAngle = START_ANGLE;
         drawProgressIndicator = false;
         setVisibility(View.GONE);
    }

    /**
     * Called to draw the loading indicator onto the canvas.
     * @param canvas the canvas on which the view will be drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawProgressIndicator) {
            // START_ANGLE -90 begins at twelve o'clock and mCurrentAngle is the clockwise sweep,
            // so 180 draws the right half.
            canvas.drawArc(arcRectF, START_ANGLE, mCurrentAngle, false, progressIndicatorPaint);
        }
    }
}
