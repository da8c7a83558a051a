/*
 * Draws a price axis along one side of a chart pane. paint fills the gutter, chooses how many
 * price intervals lie between labels so labels do not overlap, then walks prices downward from the
 * top of the plot range, drawing a tick and a formatted label at each one that falls inside it.
 * Each paint records the tick positions for getScaleBreakPositions and the widest label for
 * getOptimalScaleWidth, asking for a re-render through PaintArgs when that width changes. Drawing
 * goes into whatever rectangle setBoundingRect last stored.
 */
package com.mitetia.t4android.chart.scales;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import com.mitetia.application.chart.scales.ChartPriceScale;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.PerformanceTimer;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.List;

public class PriceScaleRenderer implements IValueScaleRenderer
{
	private static final String TAG = "PriceScaleRenderer";

	private final ChartPriceScale mValueScale;
	private final IValueScale.Position mPosition;

	private final Paint labelPaint;
	private final Paint mManualModeGutterPaint;

	private RectF mBoundingRect = new RectF();
	private boolean mPaintScale = true;
	private double mLabelPrice = 0;
	private Integer mForcedLabelStepping = null;
	private Float[] mMajorIntervalPositions = new Float[0];
	private boolean mManualingLabelStepping = false;
	private boolean mScaleAlert = false;

	private boolean mAutoScaleMode = true;

	/**
	 * Starts at 100 and after each paint holds the rounded-up widest label plus padding, never
	 * below 100 because that width starts at 100.
	 */
	private int mOptimalScaleWidth = 100;

	private final Rect mLabelTextBounds = new Rect();

	public PriceScaleRenderer(Context context, ChartPriceScale valueScale, IValueScale.Position position)
	{
		mValueScale = valueScale;
		mPosition = position;

		labelPaint = new Paint();
		labelPaint.setColor(Colors.priceForegroundColor());
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setAntiAlias(false);
		labelPaint.setTextAlign(position == IValueScale.Position.Right ? Paint.Align.LEFT : Paint.Align.RIGHT);
		labelPaint.setTypeface(Typeface.SANS_SERIF);
		
		mManualModeGutterPaint = new Paint();
		mManualModeGutterPaint.setColor(Colors.chartGutterColor());
		mManualModeGutterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mManualModeGutterPaint.setAntiAlias(false);

		float density = context.getResources().getDisplayMetrics().density;
		// Scales 12 density-independent units to pixels, plus half a pixel; at density 2 the text
		// size is 24.5.
		float labelTextSize = 12 * density + 0.5f;
		labelPaint.setTextSize(labelTextSize);
	}

	public PriceScaleRenderer setAutoMode(boolean value)
	{
		mAutoScaleMode = value;
		return this;
	}

	public int getOptimalScaleWidth()
	{
		return mOptimalScaleWidth;
	}

	public float getLabelHeight()
	{
		// Measures the height of the digit 0 with a fresh Rect on each call.
		Rect bounds = new Rect();
		labelPaint.getTextBounds("0", 0, 1, bounds);
		return bounds.height();
	}

	public void setBoundingRect(RectF rect)
	{
		// The gradient is rebuilt only when the coordinates change; the caller's RectF object
		// itself is kept, not a copy of it.
		if (!mBoundingRect.equals(rect))
		{
			mBoundingRect = rect;

			// Runs horizontally from light gray at the right edge to white one third of the width
			// beyond the left edge, clamped outside that span.
			Shader shader = new LinearGradient(rect.right, 0, rect.left - rect.width() / 3, 0, Color.LTGRAY, Color.WHITE, Shader.TileMode.CLAMP);
			mManualModeGutterPaint.setShader(shader);
		}
	}

	public RectF getBoundingRect()
	{
		return mBoundingRect;
	}

	public void setPaintScale(boolean paintScale)
	{
		mPaintScale = paintScale;
	}

	public boolean getPaintScale()
	{
		return mPaintScale;
	}

	public Float[] getScaleBreakPositions()
	{
		return mMajorIntervalPositions;
	}

	public String formatScaleValue(double value) {
		return PriceFormat.convertPriceToDisplayFormat(value, mValueScale.getMarket());
	}

	@Override
	public void paint(Canvas canvas, PaintArgs args) {
		final PerformanceTimer paintTimer = new PerformanceTimer(true);

		if(!mPaintScale)
		{
			return;
		}

		// The finally block restores the canvas even when drawing throws; exceptions are logged
		// and swallowed so one failed frame does not propagate.
		canvas.save();

		try
		{
			if(mAutoScaleMode == true)
			{
				canvas.drawRect(mBoundingRect, args.GutterPaint);
			}
			else
			{
				canvas.drawRect(mBoundingRect, mManualModeGutterPaint);
			}

			double intervalValue = mValueScale.getIntervalValue();
			Range<Float> plotRange = mValueScale.getPlotRange();
			float intervalSize = mValueScale.getIntervalSize();

			if (!plotRange.isEmpty())
			{
				// Spaces labels 1.3 times the font height, rounded up: a 16 px font gives
				// ceil(20.8) = 21 px; at 5 px per interval, ceil(21 / 5) = 5 intervals per label.
				float labelHeight = (float)Math.ceil(Math.abs(labelPaint.getFontMetrics().bottom - labelPaint.getFontMetrics().top) * LABEL_HEIGHT_RATIO);
				int labelStepping = (int)Math.ceil(labelHeight / intervalSize);
				double labelPrice = mLabelPrice;

				PerformanceTimer labelCullingTimer = new PerformanceTimer(true);
				if(!mManualingLabelStepping && mForcedLabelStepping == null)
				{
					// Rounds the stepping up to a preferred value for the current interval and
					// derives the base price labels are aligned to.
					LabelStepping ls = computeOptimizedLabelCulling(labelStepping, labelPrice, intervalValue);
					labelStepping = ls.Step;
					labelPrice = ls.BasePrice;

					mScaleAlert = false;
				}
				labelCullingTimer.stop();

				//draw labels for each of the prices from starting price and descending by step value * intervals of this pane
				double startPrice = mValueScale.getPositionValue(plotRange.start(), true);
				double endPrice = mValueScale.getPositionValue(plotRange.end(), true);
				// Snaps the first label to a multiple of the step above the base price: with base
				// 0, interval 1, stepping 5 and a start price of 103.4, ceil gives 104, 104 / 5 =
				// 20.8 rounds to 21, so the first label is 105, which may lie just outside the
				// plot range and is skipped by the contains check.
				double startPriceIntervalCenter = Math.round(Math.ceil((startPrice - labelPrice) / intervalValue) / labelStepping) * labelStepping * intervalValue + labelPrice;

				List<Float> majorIntervalPositions = new ArrayList<Float>();

				PerformanceTimer drawTimer = new PerformanceTimer(true);

				int iterations = 0;

				double stepValue = labelStepping * intervalValue;
				float longestLabel = 100;

				// Prices descend while still at or above the bottom price; the loop depends on
				// stepValue being positive.
				for(double price = startPriceIntervalCenter; price >= endPrice; price -= stepValue)
				{
					iterations++;
					float positionValue = mValueScale.getValuePosition(price);

					if(!plotRange.contains(positionValue))
					{
						continue;
					}

					majorIntervalPositions.add(positionValue);

					String label = PriceFormat.convertPriceToDisplayFormat(price, mValueScale.getMarket());

					labelPaint.setAlpha(255);

					// Labels within 1.5 label heights of either end fade linearly: with a 20 px
					// label height the zone is 30 px, so a label 15 px from the start is drawn at
					// alpha 127. Alpha is reset to 255 beforehand so a fade does not carry over to
					// the next label.
					float heightFade = labelHeight * 1.5f;
					float diffStart = Math.abs(positionValue - plotRange.start());
					if (diffStart < heightFade)
					{
						labelPaint.setAlpha((int)((diffStart / heightFade) * 255));
					}
					else
					{
						float diffEnd = Math.abs(positionValue - plotRange.end());
						if(diffEnd < heightFade)
						{
							labelPaint.setAlpha((int)((diffEnd / heightFade) * 255));
						}
					}

					// The tick is a third of the label height long and text begins twice that far
					// from the edge: 21 px gives a 6.93 px tick and a 13.86 px indent.
					float lengthX = labelHeight * 0.33f;
					float indentX = lengthX * 2.0f;

					labelPaint.getTextBounds(label, 0, label.length(), mLabelTextBounds);
					if(mPosition == IValueScale.Position.Left)
					{
						canvas.drawLine(mBoundingRect.right - lengthX, positionValue, mBoundingRect.right, positionValue, args.BorderPaint);
						// Subtracting the text bounds' center, which lies above the baseline and
						// so is negative, centers the label vertically on its tick.
						canvas.drawText(label, mBoundingRect.right - indentX, positionValue - mLabelTextBounds.exactCenterY(), labelPaint);
					}
					else
					{
						canvas.drawLine(mBoundingRect.left, positionValue, mBoundingRect.left + lengthX, positionValue, args.BorderPaint);
						canvas.drawText(label, mBoundingRect.left + indentX, positionValue - mLabelTextBounds.exactCenterY(), labelPaint);
					}
					longestLabel = Math.max(longestLabel, mLabelTextBounds.width() + indentX * 1.5f);
				}

				drawTimer.stop();

				mMajorIntervalPositions = majorIntervalPositions.toArray(new Float[majorIntervalPositions.size()]);

				if(mOptimalScaleWidth != (int)Math.ceil(longestLabel))
				{
					mOptimalScaleWidth = (int)Math.ceil(longestLabel);
					args.setReRender();
				}

				paintTimer.stop();

				if(paintTimer.elapsedMilliseconds() > 50 || iterations > 50)
				{
					Log.e(TAG, String.format("PriceScaleRenderer.paint(),        time: %dms, iterations: %d, Start/End Prices: %f/%f, Plot Range: %s", paintTimer.elapsedMilliseconds(), iterations, startPriceIntervalCenter, endPrice, plotRange));
					Log.d(TAG, String.format("         labelCullingTimer: %dms", labelCullingTimer.elapsedMilliseconds()));
					Log.d(TAG, String.format("                paintTimer: %dms", drawTimer.elapsedMilliseconds()));
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "paint(), Error", e);
		}
		finally
		{
			canvas.restore();
		}
	}

	private static class LabelStepping {
		public final int Step;
		public final double BasePrice;

		public LabelStepping(int labelStepping, double labelPrice)
		{
			Step = labelStepping;
			BasePrice = labelPrice;
		}
	}
	/**
	 * Only when the integer part of the interval value is 1, 5 or 25 is the stepping rounded up to
	 * a multiplier from a table row times a power of ten; the row used is the stepping's
	 * magnitude, capped at the last row. With interval 1, stepping 3 becomes 5, and stepping 7
	 * fits no multiplier so it moves to the next magnitude and becomes 10. With interval 25,
	 * stepping 3 becomes 4 and stepping 12 uses row {2, 4, 8} and becomes 20. Any other interval
	 * value keeps the stepping unchanged.
	 */
	private LabelStepping computeOptimizedLabelCulling(int labelStepping, double labelPrice, double intervalValue)
	{
		int[][] multipliers = new int[0][0];
		switch((int)intervalValue)
		{
		case 1 :
			multipliers = new int[][] { {1, 2, 5} };
			break;
		case 5:
			multipliers = new int[][] { {1, 2, 5} };
			break;
		case 25:
			multipliers = new int[][] { {1, 4, 8} , {2, 4, 8}};
			break;
		}

		if(multipliers.length > 0)
		{

			//find next highest pretty label stepping
			int mag = (int)Math.floor(Math.log10(labelStepping));
			int multiplier = 0;
			for(int i = 0; i < multipliers[Math.min(mag, multipliers.length-1)].length; i++)
			{
				int mult = multipliers[Math.min(mag, multipliers.length-1)][i];
				if(labelStepping <= mult * Math.pow(10, mag))
				{
					multiplier = mult;
					break;
				}
			}
			if(multiplier == 0)
			{
				multiplier = multipliers[Math.min(mag+1, multipliers.length-1)][0];
				mag++;
			}

			labelStepping = multiplier * (int)Math.pow(10, mag);
		}

		double intervalPrice = labelStepping * intervalValue;
		// Aligns the base price down to a whole multiple of the price spanned by one label step,
		// so labels land on multiples of that step.
		labelPrice = Math.floor(mLabelPrice / intervalPrice) * intervalPrice;

		return new LabelStepping(labelStepping, labelPrice);
	}

	public String getFormattedScaleValue(double scalePoint) {
		return PriceFormat.convertPriceToDisplayFormat(scalePoint, mValueScale.getMarket());
	}

	public void paintTrackLabel(PaintArgs args, double scalePoint, Color trackColor) {
	}

}
