package com.mitetia.t4android.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Renders a simple animated circular spinner 
 */
public class LoadingSpinnerRenderer implements IRenderer
{

    private static final String TAG = "LoadingSpinnerRenderer";

    private boolean mHidden = true;
    private RectF mBoundRect = new RectF();
    private float mAnimationStep = 0f;

    private final RectF mR1 = new RectF();
    private final Paint mLinePaint = new Paint();

    //construct
    public LoadingSpinnerRenderer(){
        // A grey 8 px stroke. The stroke centers on the oval edge, so half of it extends past the
        // square.
        mLinePaint.setColor(Color.rgb(128, 128, 128));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(8);
    }

    /**
     * A fraction of a full turn: 0.25 starts the arc at 90 degrees, and 1.25 lands in the same
     * place.
     */
    public void setAnimationInterval(float value){
        mAnimationStep = value;
    }

    /**
     * Gets or sets the bounding rectangle the spinner renders into
     * @return
     */
    public RectF getBoundingRect(){
        return mBoundRect;
    }

    public LoadingSpinnerRenderer setBoundingRect(RectF rect){
        mBoundRect.set(rect);
        return this;
    }

    /**
     * Sets whether spinner is hidden and not rendered to canvas
     * @param hide - true to hide the spinner, false to show it
     */
    public LoadingSpinnerRenderer setHidden(boolean hide){
        mHidden = hide;
        return this;
    }

    /**
     * Renders the spinner to the canvas
     * @param canvas
     */
    @Override
    public void paint(Canvas canvas, PaintArgs args){
        // The spinner starts hidden with an empty rect, so nothing draws until both are set.
        if(mBoundRect.isEmpty() || mHidden)
            return;

        paintCircleSpinner(canvas, args);
    }

    private void paintCircleSpinner(Canvas canvas, PaintArgs args)
    {
        // The side of the largest square anchored at the top-left corner: a 100x60 rect gives
        // 60x60.
        final float side = Math.min(mBoundRect.width(), mBoundRect.height());

        //yes, i just need square!
        mR1.set(
                mBoundRect.left, mBoundRect.top,
                mBoundRect.left + side, mBoundRect.top + side);

        mLinePaint.setAlpha(0xFF);
        // An 80-degree arc whose start angle rotates with the animation step.
        canvas.drawArc(mR1, 360f * mAnimationStep, 80f, false, mLinePaint);
    }


    private void paintBouncyLines(Canvas canvas, PaintArgs args)
    {
        float width = mBoundRect.width() / 5f;
        float height = mBoundRect.height() / 2f;

        float offset = mAnimationStep;

        //draw and bounce in step
        for(int i = 0; i < 3; i++) {
            // Up to 1 the offset is used as it is. Above 1 it falls back as 1 minus the fraction,
            // so 1.25 gives 0.75.
            final float alpha = offset > 1 ? (1f - (offset % 1)) : offset;         //current bounce position of the line
            final float h = alpha * height;

            mR1.set(i * 2 * width, mBoundRect.top + height - h, i * 2 * width + width, mBoundRect.top + height - h + height);

            //draw the line
            canvas.drawRect(mR1, mLinePaint);

            // Each line runs a third of a cycle behind the previous one.
            offset += 0.333333333f;
        }
    }


}
