/*
 * Draws one trade fill on a chart as an X-shaped mark centred on the fill's time and price.
 * Nothing is drawn when no fill is set, when the fill is busted, or when its point falls outside
 * the plot area. The fill's side picks the colour: bid colour for buys, offer colour for sells,
 * black otherwise. The cross is painted twice: first a wider, fainter white outline, then the
 * coloured cross on top of it.
 */
package com.mitetia.t4android.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.chartdata.FillDataPoint;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.definitions.BuySell;

public class FillPaint implements IRenderer {
    @SuppressWarnings("unused")
    private static final String TAG = "FillPaint";

    /**
     * While this is null, paint returns at once and draws nothing.
     */
    private FillDataPoint mFill = null;
    private FillHandle mFillHandle = FillHandle.Mark;
    /**
     * Alpha from 0 to 255 for the coloured cross; the white outline uses this value minus 80,
     * clamped at 0.
     */
    private int mAlpha = 0xff;
    private boolean mRegisterForTouch = true;

    private final IValueFormatter mPriceFormatter;
    private final Paint mPaint;

    /**
     * Kept as a field so paint can reuse it on every call without allocating a new rectangle.
     */
    private final RectF mRect1 = new RectF();
    private final RectF mRect2 = new RectF();
    private final RectF mRect3 = new RectF();
    private final RectF mRect4 = new RectF();

    public FillPaint(IValueFormatter ValueFormatter) {
        mPriceFormatter = ValueFormatter;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    /**
     * Each setter returns this so that calls can be chained.
     */
    public FillPaint setFillDataPoint(FillDataPoint FillDataPoint) { mFill = FillDataPoint;  return this; }
    public FillPaint setFillHandle(FillHandle FillHandle) { mFillHandle = FillHandle;  return this; }
    public FillPaint setAlpha(int Alpha) { mAlpha = Alpha;  return this; }
    public FillPaint setRegisterForTouch(boolean RegisterForTouch) { mRegisterForTouch = RegisterForTouch;  return this; }


    public enum FillHandle {
        Mark,
        Detail
    }


    @Override
    public void paint(Canvas canvas, PaintArgs paintArgs) {
        if (null == mFill || mFill.getIsBusted()) return;
        
        float timePosition = paintArgs.timeScale.getTimePosition(mFill.getTime());
        float pricePosition = paintArgs.valueScale.getValuePosition(mFill.getPrice().getDoubleValue());
        // Both coordinates are tested against the plot rectangle, so a fill scrolled off either
        // axis is skipped.
        if(!paintArgs.PlotAreaRect.contains(timePosition, pricePosition)) return;

        float intervalSize = paintArgs.timeScale.getIntervalSize();
        // The radius grows with bar width but never drops below 3 dp; at density 2 with an
        // interval of 20 it is max(6, 5) = 6, and with an interval of 40 it is 10.
        float FillRadius = Math.max(3.0f * paintArgs.DisplayDensity, intervalSize / 4.0f);

        int FillColour = Color.BLACK;
        if (mFill.getSide().equals(BuySell.Buy)) {
            FillColour = AppSettings.instance.getDisplaySettings().BidColor;
        } else if (mFill.getSide().equals(BuySell.Sell)) {
            FillColour = AppSettings.instance.getDisplaySettings().OfferColor;
        }

        // Wider, translucent white cross as an outline behind the coloured mark.
        mRect1.set(timePosition - FillRadius, pricePosition - FillRadius, timePosition + FillRadius, pricePosition + FillRadius);
        mPaint.setColor(Color.WHITE);
        // For example, an alpha of 255 gives 175, and an alpha of 50 clamps to 0.
        mPaint.setAlpha(Math.max(0, mAlpha - 80));
        mPaint.setStrokeWidth(3.5f * paintArgs.DisplayDensity);
        // Square caps extend each line past its ends by half the stroke width, so the outline
        // shows beyond the butt-capped coloured lines.
        mPaint.setStrokeCap(Paint.Cap.SQUARE);

        // Drawing the two diagonals of the rectangle forms the X.
        canvas.drawLine(mRect1.left, mRect1.top, mRect1.right, mRect1.bottom, mPaint);
        canvas.drawLine(mRect1.left, mRect1.bottom, mRect1.right, mRect1.top, mPaint);

        mPaint.setColor(FillColour);
        mPaint.setAlpha(mAlpha);
        mPaint.setStrokeWidth(2.0f * paintArgs.DisplayDensity);
        mPaint.setStrokeCap(Paint.Cap.BUTT);

        canvas.drawLine(mRect1.left, mRect1.top, mRect1.right, mRect1.bottom, mPaint);
        canvas.drawLine(mRect1.left, mRect1.bottom, mRect1.right, mRect1.top, mPaint);
    }

}
