/*
 * Draws pivot-point study levels as horizontal lines, with an optional value label in an
 * arrow-shaped box at the right of the plot area. paintToContext checks visibility, the data
 * source, the canvas and the PaintArgs, and returns on an empty source. mDrawHistorical then picks
 * the mode: either one line at the last point's level across the plot area, or a stepped line
 * where each level runs to the next point whose level differs. In both modes the last point goes
 * to paintLabel, which draws the box only when it fits the width it is given.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IStudyPivotPointRender;
import com.mitetia.application.chart.render.LabelPosition;
import com.mitetia.application.chart.studies.computations.PP;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

public class PivotPointRenderer implements IStudyPivotPointRender {
	
	private static final String TAG = "PivotPointRenderer";

	private IDataSource<? extends IDataPointValue> mDataSrc;
	private DataField mField;
	private NDateTime mExtendTo = null;
	/**
	 * When true, x comes from the trade date scale instead of the time scale; the two-argument
	 * updateDateSource resets it to true.
	 */
	private boolean mAlignToTradeDate = true;
	/**
	 * Chooses between paintHistoricalPivotPointLines and paintPivotPointLines.
	 */
	private boolean mDrawHistorical = false;
	private LabelPosition mLabelPosition = LabelPosition.Right;
	private boolean mHidden = false;
	
	private final Paint mLinePaint;
	private final Paint mLabelPaint;
	private final Paint mLblBkgPaint;
	/**
	 * Path and rectangle buffers are reused on each paint, and each is rewound or reset before
	 * use.
	 */
	private final Path mLinePath;
	private final Path mLblPath;
	private final RectF mLblRect;
	private final Rect mLblTextBounds;
	
	public PivotPointRenderer() {
		
		final Resources res = T4Application.getContext().getResources();
		final float density = res.getDisplayMetrics().density;
    	
    	mLinePaint = new Paint();
    	mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1);
        
        mLabelPaint = new Paint();
        mLabelPaint.setColor(Color.BLUE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTypeface(Typeface.SANS_SERIF);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // 12 dp text size with 0.5 added, so density 2.0 gives 24.5 px.
        mLabelPaint.setTextSize(12 * density + 0.5f);
                	    	
    	mLblBkgPaint = new Paint();
    	// The label background is a lightened form of the line color, and setColor recomputes it
    	// so all three paints stay matched.
    	mLblBkgPaint.setColor(GraphicsUtil.lightenColor(Color.BLUE, 180));
    	mLblBkgPaint.setStyle(Paint.Style.FILL);
    	mLblBkgPaint.setAntiAlias(false);
        
    	mLinePath = new Path();
    	mLblPath = new Path();
    	mLblRect = new RectF();
    	mLblTextBounds = new Rect();
	}

	@Override
	public IStudyPivotPointRender setHidden(boolean hidden) {
		mHidden = hidden;
        return this;
	}

	@Override
	public IStudyPivotPointRender updateDateSource(IDataSource<? extends IDataPointValue> dataSrc, DataField field) {
		mDataSrc = dataSrc;
        mField = field;
        mAlignToTradeDate = true;
        return this;
	}

	@Override
	public IStudyPivotPointRender updateDateSource(IDataSource<? extends IDataPointValue> dataSrc, DataField field,
			boolean alignToTradeDate) {
		mDataSrc = dataSrc;
        mField = field;
        mAlignToTradeDate = alignToTradeDate;
        return this;
	}

	@Override
	public IStudyPivotPointRender setDrawHistoricalValues(boolean drawHistorical) {
		mDrawHistorical = drawHistorical;
        return this;
	}

	@Override
	public IStudyPivotPointRender setColor(int color) {
		mLinePaint.setColor(color);
		mLabelPaint.setColor(color);
		mLblBkgPaint.setColor(GraphicsUtil.lightenColor(color, 180));
        return this;
	}

	@Override
	public IStudyPivotPointRender setWidth(float width) {
		final float widthPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, width,
				T4Application.getContext().getResources().getDisplayMetrics());
        // Only the line stroke takes this width; the label text size is fixed in the constructor.
        mLinePaint.setStrokeWidth((float) Math.floor(widthPx));
        
        return this;
	}

	@Override
	public IStudyPivotPointRender setLabelPosition(LabelPosition pos) {
		mLabelPosition = pos;
        return this;
	}

	
	@Override
	public void paintToContext(ChartPaintContext context) {
		
		if (mHidden) {
            return;
        }
        
        if (mDataSrc == null || mField == null) {
			Log.e(TAG, "paintToContext(), Data source not defined.");
			return;
		}
        
        final Canvas canvas = (Canvas) context.getObject("canvas");
		if (canvas == null) {
			Log.e(TAG, "paintToContext(), No canvas present in the chart paint context.");
			return;
		}
		
        final PaintArgs paintArgs = (PaintArgs) context.getObject("paint_args");
		if (paintArgs == null) {
			Log.e(TAG, "paintToContext(), No paint args present in the chart paint context.");
			return;
		}
		
		// An empty source has no last point for either mode to draw.
		if (mDataSrc == null  || mDataSrc.getCount() == 0) {
			return;
		}
		
		if (mDrawHistorical) {
			paintHistoricalPivotPointLines(canvas, paintArgs);
		} else {
			paintPivotPointLines(canvas, paintArgs);
		}
	}
	
	private void paintPivotPointLines(Canvas canvas, PaintArgs paintArgs) {
		
		canvas.save();
        
        try {
        	
        	mLinePath.rewind();
        	
        	// Only the newest value is drawn. A last point that is not a PP.PPValue throws here,
        	// and the catch below logs it.
        	PP.PPValue pvLast = (PP.PPValue) mDataSrc.getLast();
        	
        	Double val = mField.getDataPointValue(pvLast);
        	if (val != null) {
        		float y = paintArgs.valueScale.getValuePosition(val);
            	// The level is drawn only when it lies strictly inside the plot area. On or past
            	// the top or bottom edge the path stays empty, and no label is drawn either.
            	if (y > paintArgs.PlotAreaRect.top && y < paintArgs.PlotAreaRect.bottom) {
            		mLinePath.moveTo(paintArgs.PlotAreaRect.left, y);
                	mLinePath.lineTo(paintArgs.PlotAreaRect.right, y);
            	}
        	}
        	
        	if (!mLinePath.isEmpty()) {
        		canvas.drawPath(mLinePath, mLinePaint);
        		
        		if (mLabelPosition == LabelPosition.Right) {
        			// Float.MAX_VALUE lets the label be drawn at any width, since the line spans
        			// the whole plot area.
        			paintLabel(canvas, paintArgs, pvLast, Float.MAX_VALUE);
        		}
			}
        	
        } catch (Exception err) { 
        	Log.e(TAG, "paintPivotPointLines(), Error", err);
		} finally {
			canvas.restore();
		}
	}
    
	private void paintHistoricalPivotPointLines(Canvas canvas, PaintArgs paintArgs) {
        
        canvas.save();
        
        try {
            
            final Range<NDateTime> plotRange = paintArgs.getPlotTimeRange();
            
            // Get last point first to use for the label:
			final IDataPointValue lastDpv = mDataSrc.getLast();
            
            // Define path:
            mLinePath.rewind();
            float x, y;
            float yPrev = 0;
            float xPrev = 0;
			// Horizontal room the final level gives the label. It stays 0, and no label is drawn,
			// when the last point is not among the fetched points.
			float xl = 0; // space available for the label
            
            boolean isFirst = true;
            IDataPointValue pvPrev = null;
            
            final Iterable<? extends IDataPointValue> pvs = mDataSrc.getPointsBetween(plotRange, RangeType.Extended);
			for (final IDataPointValue pv : pvs) {
                
                final Double val = mField.getDataPointValue(pv);
                if (val == null) {
                    // A missing value stops the walk, so no later point is drawn; the previous
                    // level is still carried to the right edge below.
                    break;
                }
                
                y = paintArgs.valueScale.getValuePosition(val);
                
                if (mAlignToTradeDate) {
                	x = paintArgs.tradeDateScale.getTradeDatePosition(pv.getTime());
                } else {
                	x = paintArgs.timeScale.getTimePosition(pv.getTime());
                }
                
                // For the last point, this is its distance from the previous x; it is replaced
                // below when the final level reaches the right edge.
                if (pv == lastDpv) {
                	xl = x - xPrev;
                }
                
                if (!isFirst) {
                    // A level change ends the old level at the new x and jumps to the new y
                    // without a vertical joint. Levels at x=10 and then a different one at x=60
                    // give a segment from 10 to 60 at the first y; equal levels add nothing, so
                    // the segment just continues.
                    if (y != yPrev) {
                        mLinePath.lineTo(x, yPrev);
                        mLinePath.moveTo(x, y);
                    }
                } else {
                    mLinePath.moveTo(x, y);
                    isFirst = false;
                }
                
                yPrev = y;
                pvPrev = pv;
                xPrev = x;
            }
            
            // The last drawn level is carried to the plot area's right edge. If it belongs to the
            // last point, xl becomes that span: a last point at x=400 with the edge at 500 gives
            // 100 px for the label.
            if (!isFirst && xPrev < paintArgs.PlotAreaRect.right) {
                mLinePath.lineTo(paintArgs.PlotAreaRect.right, yPrev);
                if (pvPrev != null && pvPrev == lastDpv) {
                	xl = paintArgs.PlotAreaRect.right - xPrev;
                }
            }
            
            canvas.drawPath(mLinePath, mLinePaint);
            
            if (mLabelPosition == LabelPosition.Right && xl > 0) {
            	paintLabel(canvas, paintArgs, lastDpv, xl);
			}
            
        } catch (Exception err) {
        	Log.e(TAG, "paintHistoricalPivotPointLines(), Error", err);
			
        } finally {
        	canvas.restore();
        }
    }
	
	/**
	 * Draws "name: value" for dpv in a box whose right side sits at a fixed limit inside the plot
	 * area, centered vertically on the value's y. Nothing is drawn unless the box's rectangular
	 * part is narrower than maxWidth.
	 */
	private void paintLabel(Canvas canvas, PaintArgs paintArgs, final IDataPointValue dpv, float maxWidth) {
		
		final Double val = mField.getDataPointValue(dpv);
		final float y = paintArgs.valueScale.getValuePosition(val);
    	
		final String txt = mField.getName() + ": " + mField.getFormattedDataPointValue(dpv);
    	mLabelPaint.getTextBounds(txt, 0, txt.length(), mLblTextBounds);
		// Horizontal padding of 4.5 px per density unit on each side of the text.
		final float hpad = paintArgs.DisplayDensity * 4.5f;
        
        final Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        // Half of the full font height from top to bottom, used as the box's half height.
        final float hh = Math.abs(fm.bottom - fm.top) / 2;
		final float rightLimit = paintArgs.PlotAreaRect.right - paintArgs.PlotAreaMargin - paintArgs.DisplayDensity;

        // Width of the arrow point on the left. The rectangle starts swBox further right, so the
        // point and rectangle together span the text plus both paddings: with 80 px of text,
        // density 2 and hh 14, hpad is 9, swBox is about 9.33, the rectangle is about 88.67 px and
        // the whole shape is 98 px.
        final float swBox = 2 * hh / 3;
		mLblRect.set(rightLimit - mLblTextBounds.width() - 2 * hpad + swBox, y - hh, rightLimit, y + hh);

		if (mLblRect.width() < maxWidth) {
			mLblPath.rewind();
			// The outline starts at the arrow tip, left of the rectangle at its vertical center,
			// then runs round the rectangle.
			mLblPath.moveTo(mLblRect.left - swBox, mLblRect.centerY());
			mLblPath.lineTo(mLblRect.left, mLblRect.top);
			mLblPath.lineTo(mLblRect.right, mLblRect.top);
			mLblPath.lineTo(mLblRect.right, mLblRect.bottom);
			mLblPath.lineTo(mLblRect.left, mLblRect.bottom);
			mLblPath.close();
			// Filled with the background paint first, then outlined with the line paint.
			canvas.drawPath(mLblPath, mLblBkgPaint);
			canvas.drawPath(mLblPath, mLinePaint);
	        // Subtracting the bounds' exact center puts the text's visual middle on the box's
	        // center line; the CENTER alignment handles horizontal centering.
	        canvas.drawText(txt, mLblRect.centerX(), mLblRect.centerY() - mLblTextBounds.exactCenterY(), mLabelPaint);
		}
	}
}
