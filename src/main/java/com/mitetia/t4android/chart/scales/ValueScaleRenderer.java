/*
 * Draws a vertical value axis for one ValueScale inside a bounding rect: first a gutter fill,
 * then, for linear scales, tick marks and labels at multiples of the scale interval. Painting also
 * records every tick's y position for getScaleBreakPositions and measures the widest label. When
 * that width changes, it is stored as the optimal scale width and a re-render is requested through
 * PaintArgs, so the layout can resize the axis on the next pass.
 */
package com.mitetia.t4android.chart.scales;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.ValueFormatter;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.MathUtil;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.List;

public class ValueScaleRenderer implements IValueScaleRenderer {

  private static final String TAG = "ValueScaleRenderer";

  private final IValueScale.Position mPosition;
  private final ValueScale mValueScale;
  /**
   * Reported until the first linear paint has measured the labels; after that it is the ceiling of
   * the widest label plus room for the tick.
   */
  private int mOptimalScaleWidth = 100; // cold start
  /**
   * setBoundingRect stores the caller's rect itself, so later changes the caller makes to it move
   * the axis.
   */
  private RectF mBoundingRect = new RectF();

  /**
   * Holds the y position of every tick from the last linear paint, whether or not it was labelled.
   */
  private Float[] mMajorIntervalPositions = new Float[0];
  private boolean mPaintScale = true;

  private final Rect mLabelTextBounds = new Rect();
  private final Paint mLabelPaint;

  public ValueScaleRenderer(Context ctx, ValueScale valueScale, IValueScale.Position position) {
    mValueScale = valueScale;
    mPosition = position;
    mLabelPaint = new Paint();
    mLabelPaint.setColor(Colors.priceForegroundColor());
    mLabelPaint.setStyle(Paint.Style.FILL);
    mLabelPaint.setAntiAlias(false);
    // Text grows away from the plot: it is left-aligned on a right axis and right-aligned on a
    // left one.
    mLabelPaint.setTextAlign(mPosition == IValueScale.Position.Right ? Paint.Align.LEFT : Paint.Align.RIGHT);
    mLabelPaint.setTypeface(Typeface.SANS_SERIF);
    mLabelPaint.setTextSize((ctx.getResources().getDisplayMetrics().density * 12.0f) + 0.5f);
  }

  @Override
  public int getOptimalScaleWidth() {
    return mOptimalScaleWidth;
  }

  @Override
  public float getLabelHeight() {
    // Returns the height of the glyph bounds of "0", measured into a new Rect on each call.
    Rect labelHeightRect = new Rect();
    mLabelPaint.getTextBounds("0", 0, 1, labelHeightRect);
    return labelHeightRect.height();
  }

  @Override
  public void setBoundingRect(RectF boundingRect) { mBoundingRect = boundingRect; }

  @Override
  public RectF getBoundingRect() { return mBoundingRect; }

  @Override
  public void setPaintScale(boolean paintScale) { mPaintScale = paintScale; }

  @Override
  public boolean getPaintScale() { return mPaintScale; }

  @Override
  public String formatScaleValue(double scaleValue) {
    return formatLabel(scaleValue);
  }

  @Override
  public Float[] getScaleBreakPositions() {
    return mMajorIntervalPositions;
  }

  @Override
  public void paint(Canvas canvas, PaintArgs paintArgs) {
    // The gutter is filled even when mPaintScale is false.
    canvas.drawRect(mBoundingRect, paintArgs.GutterPaint);

    if (mPaintScale) {
      if (!mValueScale.isLogarithmic()) {
        paintLinearScale(canvas, paintArgs);
      } else {
        paintLogScale(canvas, paintArgs);
      }
    }
  }

  private void paintLogScale(Canvas canvas, PaintArgs paintArgs) {
  }

  private void paintLinearScale(Canvas canvas, PaintArgs paintArgs) {
    // This returns before save, so there is nothing to restore.
    if (mValueScale.getPlotRange().isEmpty()) {
      return; // noop
    }
    canvas.save();
    try {
      final Range<Float> plotRange = mValueScale.getPlotRange();
      final Range<Double> range = mValueScale.getScaleValueRange();
      final double scaleInterval = mValueScale.getScaleInterval();
      // The tick index bounds below divide by the interval; returning here still runs the restore
      // in finally.
      if (scaleInterval == 0.0) {
        Log.e(TAG, "paintLinearScale(), scaleInterval is invalid (0.0).");
        return;
      }
      // Pixels per scale interval. A plot of 0..400 px over values 100..120 with interval 0.5
      // gives 400 / 20 * 0.5 = 10 px per tick.
      final double ticsPerUnit = Math.abs(plotRange.end() - plotRange.start()) / Math.abs(range.end() - range.start()) * scaleInterval;
      final Paint.FontMetrics fontMetrics = mLabelPaint.getFontMetrics();
      final float labelHeight = (float) Math.ceil(Math.abs(fontMetrics.bottom - fontMetrics.top) * 1.3f);
      // Each label gets its own height plus 2 px: with labelHeight 26 and 10 px ticks, ceil(28 /
      // 10) = 3, so every third tick index is labelled.
      final int yLabelEvery = (int) Math.ceil((labelHeight + 2f) / ticsPerUnit);

      final List<Float> yPositions = new ArrayList<>();
      // widest label plus its tick and padding
      float compensate = 0f;
      // Tick indices run from the range start to the range end divided by the interval, rounded by
      // MathUtil.round to the configured display decimals and cast to int; values 100..120 at
      // interval 0.5 give indices 200 to 240.
      for (int i = (int) MathUtil.round(range.start() / scaleInterval, mValueScale.Config.DisplayDecimals); i <= (int) MathUtil.round(range.end() / scaleInterval, mValueScale.Config.DisplayDecimals); i++) {
        final double valueF = i * scaleInterval;
        final float y = mValueScale.getValuePosition(valueF);
        yPositions.add(y);
        // encode out at the appropriate intervals
        if (i % yLabelEvery == 0) {
          // Labels are chosen by index, so labelled values are multiples of yLabelEvery *
          // scaleInterval and do not shift when the range start changes.
          if (mValueScale.Config.RenderScale) {
            final float tickLength = 0.33f * labelHeight;
            // right align  right        // left align
            //  )-| y    or   |-( y
            String s = formatLabel(valueF);
            mLabelPaint.getTextBounds(s, 0, s.length(), mLabelTextBounds);
            // Left axis: the tick sits at the right edge, and the right-aligned text ends two tick
            // lengths in; the right axis mirrors this from the left edge.
            if (mPosition == IValueScale.Position.Left) {
              canvas.drawLine(mBoundingRect.right - tickLength, y, mBoundingRect.right, y, paintArgs.BorderPaint);
              canvas.drawText(s, mBoundingRect.right - (tickLength * 2f), y - mLabelTextBounds.exactCenterY(), mLabelPaint);
            } else {
              canvas.drawLine(mBoundingRect.left, y, mBoundingRect.left + tickLength, y, paintArgs.BorderPaint);
              canvas.drawText(s, mBoundingRect.left + (tickLength * 2f), y - mLabelTextBounds.exactCenterY(), mLabelPaint);
            }
            // The width needed is the text width plus three tick lengths; a 40 px label with
            // tickLength 8.58 needs 65.74, which is stored as 66.
            compensate = Math.max(compensate, mLabelTextBounds.width() + 1.5f * (tickLength * 2f)); // tad extra room
          }
        }
      }
      mMajorIntervalPositions = new Float[yPositions.size()];
      yPositions.toArray(mMajorIntervalPositions);

      // Only a change calls setReRender, so repeated paints with the same widest label settle
      // without further re-renders; with RenderScale off, compensate stays 0 and the width becomes
      // 0.
      if (mOptimalScaleWidth != (int) Math.ceil(compensate)) {
        mOptimalScaleWidth = (int) Math.ceil(compensate);
        paintArgs.setReRender();
      }
    } catch (Exception e) {
      Log.e(TAG, "paint(), Error", e);
    } finally {
      canvas.restore();
    }
  }

  private String formatLabel(double value) {
    return ValueFormatter.formatValue(mValueScale, value);
  }
}
