/*
 * Draws a small tag on a scale: a rectangle with a pointed right edge, filled and outlined with
 * the chart's gutter and border paints, with text centered inside. Callers set text and colors
 * through chainable setters, call getSize to measure the tag, then setBounds to place it before
 * paint. getSize caches the measured size until setText supplies new text. paint borrows the
 * shared paints from PaintArgs, recolors them for the tag, and sets their color back afterward.
 */
package com.mitetia.t4android.chart.scales;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.IRenderer;
import com.mitetia.t4android.chart.PaintArgs;

public class ScaleHintRenderer implements IRenderer
{
	private String mSummaryText;
	private int mAlpha = 255;
	private Rect mTextRect = new Rect();
	private Rect mBoundRect = new Rect();

	private final Path mPath = new Path();

	private final Paint mHintPaint;
	private final Paint mLabelPaint;


	private int mBackColor;
	private int mBorderColor;

	/**
	 * Null means the size must be measured again on the next getSize call.
	 */
	private Point mSize = null;

	public ScaleHintRenderer()
	{
		mHintPaint = new Paint();
		mHintPaint.setColor(Color.WHITE);
		mHintPaint.setStyle(Paint.Style.FILL);
		mHintPaint.setAntiAlias(true);

		mLabelPaint = new Paint();
		mLabelPaint.setColor(Color.BLACK);
		mLabelPaint.setStyle(Paint.Style.FILL);
		mLabelPaint.setAntiAlias(true);
		mLabelPaint.setTextAlign(Paint.Align.LEFT);
		mLabelPaint.setTypeface(Typeface.SANS_SERIF);
		mLabelPaint.setTextSize(14f);
	}

	public ScaleHintRenderer setText(String text)
	{
		mSummaryText = text;
		mSize = null;
		return this;
	}

	public ScaleHintRenderer setColor(int backColor)
	{
		mBackColor = backColor;
		return this;
	}

	public ScaleHintRenderer setColors(int backColor, int borderColor)
	{
		mBackColor = backColor;
		mBorderColor = borderColor;
		return this;
	}

	public ScaleHintRenderer setAlpha(int alpha)
	{
		mAlpha = alpha;
		return this;
	}

	public void getSize(Point retval)
	{
		if(mSize == null)
		{
			// Falls back to density 1 when no application context is available.
			float density = T4Application.getContext() == null ? 1 : T4Application.getContext().getResources().getDisplayMetrics().density;

			float labelTextSize = 14 * density + 0.5f;
			// This replaces the constructor's 14 px size, and the text bounds measured below are
			// what paint uses to center the text, so getSize must run after setText and before
			// paint.
			mLabelPaint.setTextSize(labelTextSize);

			int xPad = (int)(8 * density);

			Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
			float labelHeight = Math.abs(fm.bottom - fm.top);
			mLabelPaint.getTextBounds(mSummaryText, 0, mSummaryText.length(), mTextRect);
			// Width is the text width plus padding on both sides, height the font height plus 0.8
			// of the padding: at density 2 the padding is 16, so 80 px of text gives 112, and a 38
			// px font gives (int)50.8 = 50.
			mSize = new Point(mTextRect.width() + xPad * 2, (int)(labelHeight + xPad * 0.8f)); 
		}
		retval.set(mSize.x, mSize.y);
	}
	
	public void setBounds(int left, int top, int right, int bottom)
	{
		mBoundRect.set(left, top, right, bottom);
	}

	@Override
	public void paint(Canvas canvas, PaintArgs args)
	{
		// An empty rectangle, the state before setBounds is called, draws nothing.
		if(mBoundRect.height() > 0)
		{
			int gutterColor = args.GutterPaint.getColor();
			int borderColor = args.BorderPaint.getColor();
			// A color of 0 leaves the shared paint's own color in place, so fully transparent
			// black cannot be chosen as a tag color.
			if(mBackColor != 0)
				args.GutterPaint.setColor(mBackColor);
			if(mBorderColor != 0)
				args.BorderPaint.setColor(mBorderColor);

			args.GutterPaint.setAlpha(mAlpha);
			args.BorderPaint.setAlpha(mAlpha);
			mLabelPaint.setAlpha(mAlpha);

			mPath.rewind();
			mPath.moveTo(mBoundRect.left, mBoundRect.top);
			mPath.lineTo(mBoundRect.right, mBoundRect.top);
			// The point sticks out past the right edge by half the height at its vertical center:
			// a 50 px tall tag points 25 px beyond its right edge.
			mPath.lineTo(mBoundRect.right + mBoundRect.height() / 2, mBoundRect.exactCenterY());
			mPath.lineTo(mBoundRect.right, mBoundRect.bottom);
			mPath.lineTo(mBoundRect.left, mBoundRect.bottom);
			mPath.close();

			canvas.drawPath(mPath, args.GutterPaint);
			canvas.drawPath(mPath, args.BorderPaint);

			canvas.drawText(mSummaryText, mBoundRect.exactCenterX() - mTextRect.exactCenterX(), mBoundRect.exactCenterY() - mTextRect.exactCenterY(), mLabelPaint);

			// Colors go back to their earlier values, but alpha is set to fully opaque rather than
			// to what the shared paints had before.
			args.GutterPaint.setColor(gutterColor);
			args.BorderPaint.setColor(borderColor);
			args.GutterPaint.setAlpha(255);
			args.BorderPaint.setAlpha(255);
			mLabelPaint.setAlpha(255);
		}
	}
}
