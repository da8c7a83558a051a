/*
 * Draws one tagged marker on a value axis at a tracked value: a filled, outlined, arrow-shaped box
 * with the value's text inside. The setters set the value, text, colours and an optional fixed
 * alpha, and each returns this so calls can be chained. paintToContext reads the Canvas and
 * PaintArgs from the ChartPaintContext, maps the value to a y pixel through the value scale, and
 * draws the box on the side given by the scale position. The box fades out near the top and bottom
 * of the bounding rect unless a fixed alpha is set. The path, the scratch rect and the three
 * paints are reused and changed on every call.
 */
package com.mitetia.t4android.chart.scales;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;

public class TrackLabelRenderer implements ITrackLabelRenderer {

  private static final String TAG = "TrackLabelRenderer";
  /**
   * Scales the font's top-to-bottom height to get the box height; for example, a 20 px font gives
   * ceil(27.0) = 27 px.
   */
  private float TRACK_LABEL_HEIGHT_RATIO = 1.35f;
  /**
   * When this is null, paintToContext draws nothing.
   */
  private Double mTrackValue = null;
  /**
   * When this is empty, the label text comes from mValueFormatter instead.
   */
  private String mTrackText = "";
  /**
   * When this is null, alpha is derived from the distance to the bounding rect edges; otherwise it
   * is used as is.
   */
  private Integer mFixedAlpha = null;

  /**
   * Rebuilt with rewind() on each paint instead of being allocated again, as is mLabelScratchRect.
   */
  private final Path mPath = new Path();
  private final Rect mLabelScratchRect = new Rect();

  /**
   * By default the value is formatted with Double.toString, so 1.5 becomes "1.5".
   */
  private IValueFormatter mValueFormatter = (v) -> Double.toString(v);

  private final Paint mBorderPaint;
  private final Paint mFillPaint;
  private final Paint mLabelPaint;

  public TrackLabelRenderer() {
    mBorderPaint = new Paint();
    mBorderPaint.setColor(Color.BLACK);
    mBorderPaint.setStyle(Paint.Style.STROKE);
    mBorderPaint.setAntiAlias(true);
    mBorderPaint.setStrokeWidth(2.0f);

    mFillPaint = new Paint();
    mFillPaint.setColor(Color.DKGRAY);
    mFillPaint.setStyle(Paint.Style.FILL);
    mFillPaint.setAntiAlias(true);
    mFillPaint.setStrokeWidth(2.0f);

    mLabelPaint = new Paint();
    mLabelPaint.setColor(Color.BLACK);
    mLabelPaint.setStyle(Paint.Style.FILL);
    mLabelPaint.setAntiAlias(false);
    mLabelPaint.setTypeface(Typeface.SANS_SERIF);
    // Without an application context the label keeps Paint's default text size; otherwise the size
    // is 12 scaled by display density, plus 0.5 px.
    if (T4Application.getContext() != null) {
      mLabelPaint.setTextSize((T4Application.getContext().getResources().getDisplayMetrics().density * 12.0f) + 0.5f);
    }
  }

  @Override
  public ITrackLabelRenderer setValueFormatter(IValueFormatter formatter) {
    mValueFormatter = formatter;
    return this;
  }

  @Override
  public ITrackLabelRenderer setTrackValue(Double trackValue) {
    mTrackValue = trackValue;
    // Clearing the text makes paint fall back to the formatter for this value.
    mTrackText = "";
    return this;
  }

  @Override
  public ITrackLabelRenderer setTrackValue(Double trackValue, String displayText) {
    mTrackValue = trackValue;
    // An empty displayText also makes paint fall back to the formatter.
    mTrackText = displayText;
    return this;
  }

  @Override
  public ITrackLabelRenderer setBorderColor(int color) {
    mBorderPaint.setColor(color);
    return this;
  }

  @Override
  public ITrackLabelRenderer setFillColor(int color) {
    mFillPaint.setColor(color);
    return this;
  }

  @Override
  public ITrackLabelRenderer setFixedAlpha(Integer alpha) {
    mFixedAlpha = alpha;
    return this;
  }

  @Override
  public void paintToContext(ChartPaintContext paintContext) {
    // Both objects are required; if either is missing, the call logs and draws nothing.
    Canvas canvas = (Canvas) paintContext.getObject("canvas");
    if (canvas == null) {
      Log.e(TAG, "paintToContext(), No canvas present in the chart paint context.");
      return;
    }
    PaintArgs paintArgs = (PaintArgs) paintContext.getObject("paint_args");
    if (paintArgs == null) {
      Log.e(TAG, "paintToContext(), No paint args present in the chart paint context.");
      return;
    }
    if (mTrackValue == null) {
      return;
    }
    // A value that maps outside the plot range is skipped entirely.
    float y = paintArgs.valueScale.getValuePosition(mTrackValue);
    if (!paintArgs.valueScale.getPlotRange().contains(y)) {
      return;
    }

    canvas.save();
    try {
      // From here on, any exception is logged and not rethrown, and restore still runs in finally.
      String label = !mTrackText.isEmpty() ? mTrackText : mValueFormatter.formatValue(mTrackValue);
      final Paint.FontMetrics fontMetrics = mLabelPaint.getFontMetrics();
      final float labelHeight = (float) Math.ceil(Math.abs(fontMetrics.bottom - fontMetrics.top) * TRACK_LABEL_HEIGHT_RATIO);
      final float halfHeight = labelHeight / 2f;
      final float trapezoidHeight = labelHeight * 0.33f;
      // The fade zone is 1.25 label heights. With labelHeight 27 it is 33.75 px, so a y that is 10
      // px from the top gives alpha (10 / 33.75) * 255 = 75.
      final float alphaRange = labelHeight * 1.25f;
      float deltaY = Math.abs(y - paintArgs.BoundingRect.top);
      int alpha = 255;
      // if we have to fade, calculate the new alpha.
      if (mFixedAlpha != null) {
        alpha = mFixedAlpha;
      } else if (deltaY < alphaRange) {
        alpha = (int) ((deltaY / alphaRange) * 255f);
      } else {
        deltaY = Math.abs(y - paintArgs.BoundingRect.bottom);
        if (deltaY < alphaRange) {
          alpha = (int) ((deltaY / alphaRange) * 255f);
        }
      }

      // Right-side scale: a short stub runs from the left edge to a point at trapezoidHeight, and
      // the box widens to full height at 1.55 * trapezoidHeight and ends one density pixel short
      // of the right edge.
      if (paintArgs.ValueScalePosition == IValueScale.Position.Right) {
        final float x = paintArgs.BoundingRect.left;
        final float x1 = paintArgs.BoundingRect.right - (paintArgs.DisplayDensity * 1f);
        mPath.rewind();
        mPath.moveTo(paintArgs.BoundingRect.left, y);
        mPath.lineTo(paintArgs.BoundingRect.left + trapezoidHeight, y);
        mPath.lineTo(x + (trapezoidHeight * 1.55f), y - halfHeight);
        mPath.lineTo(x1, y - halfHeight);
        mPath.lineTo(x1, y + halfHeight);
        mPath.lineTo(x + (trapezoidHeight * 1.55f), y + halfHeight);
        mPath.lineTo(x + trapezoidHeight, y);

        // Alpha is applied to both paints before drawing, and the fill is drawn first so the
        // border stays on top.
        mFillPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
        canvas.drawPath(mPath, mFillPaint);
        canvas.drawPath(mPath, mBorderPaint);

        mLabelPaint.setTextAlign(paintArgs.ValueScalePosition == IValueScale.Position.Right ? Paint.Align.LEFT : Paint.Align.RIGHT);
        mLabelPaint.getTextBounds(label, 0, label.length(), mLabelScratchRect);
        // setColor also replaces the alpha, so setAlpha must follow it or the fade would be lost.
        mLabelPaint.setColor(GraphicsUtil.getContrastingTextColor(mFillPaint.getColor()));
        mLabelPaint.setAlpha(alpha);
        // The text starts where the box reaches full height; subtracting exactCenterY of the text
        // bounds centres the glyphs vertically on y.
        canvas.drawText(label, x + (trapezoidHeight * 1.55f), y - mLabelScratchRect.exactCenterY(), mLabelPaint);
      } else {
        // Left-side scale mirrors the shape: the stub reaches the right edge, and the box spans
        // from the left edge to right - 1.55 * trapezoidHeight.
        final float x = paintArgs.BoundingRect.left;
        mPath.rewind();
        mPath.moveTo(paintArgs.BoundingRect.right - trapezoidHeight, y);
        mPath.lineTo(paintArgs.BoundingRect.right - (trapezoidHeight * 1.55f), y + halfHeight);
        mPath.lineTo(x, y + halfHeight);
        mPath.lineTo(x, y - halfHeight);
        mPath.lineTo(paintArgs.BoundingRect.right - (trapezoidHeight * 1.55f), y - halfHeight);
        mPath.lineTo(paintArgs.BoundingRect.right - trapezoidHeight, y);
        mPath.lineTo(paintArgs.BoundingRect.right, y);

        mFillPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
        canvas.drawPath(mPath, mFillPaint);
        canvas.drawPath(mPath, mBorderPaint);

        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.getTextBounds(label, 0, label.length(), mLabelScratchRect);
        mLabelPaint.setColor(GraphicsUtil.getContrastingTextColor(mFillPaint.getColor()));
        mLabelPaint.setAlpha(alpha);
        // The text is centred horizontally within the full-height part of the box.
        canvas.drawText(label, (x + paintArgs.BoundingRect.right - (trapezoidHeight * 1.55f)) / 2f, y - mLabelScratchRect.exactCenterY(), mLabelPaint);
      }
    } catch (Exception e) {
      Log.e(TAG, "paint(), Error.", e);
    } finally {
      canvas.restore();
    }
  }

  /**
   * Ignores its argument; the border stroke width stays at the 2 px set in the constructor.
   */
  @Override
  public ITrackLabelRenderer setBorderWidth(Float borderWidth) {
    return this;
  }

  /**
   * Ignores its arguments; the bounds are read from PaintArgs.BoundingRect at paint time.
   */
  @Override
  public ITrackLabelRenderer setBounds(float width, float height, float valueScalePadding, float bottomScalePadding) {
    return this;
  }

  /**
   * Ignores its argument; the side is read from PaintArgs.ValueScalePosition at paint time.
   */
  @Override
  public ITrackLabelRenderer setPosition(IValueScale.Position position) {
    return this;
  }
}
