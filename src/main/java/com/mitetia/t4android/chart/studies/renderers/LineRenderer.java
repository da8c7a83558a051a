/*
 * Draws one study data field as a polyline over the chart's time axis. The setters set the data
 * source, a horizontal offset in bar periods, and the color, stroke width and dash style of one
 * reused Paint; each returns this so calls can chain. paintToContext reads the canvas and
 * PaintArgs from the context and maps each point's time and value to pixels through the time and
 * value scales. It builds one Path and strokes it with a single drawPath call, and points that
 * have no value split the line into separate subpaths.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IStudyLineRenderer;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

public class LineRenderer implements IStudyLineRenderer {

    private static final String TAG = "LineRenderer";

    /**
     * Set by updateDataSource; while this or mField is null, painting logs an error and draws
     * nothing.
     */
    private IDataSource<? extends IDataPointValue> mDataSrc;
    private DataField mField;
    /**
     * Shift in whole bar periods, turned into pixels only at paint time.
     */
    private int mOffset = 0;
    private boolean mHidden = false;

    private final Paint mLinePaint;
    /**
     * Reused on every paint and cleared with rewind first, so nothing from the previous frame is
     * left in it.
     */
    private final Path mLinePath;

    // Lifecycle
    
    public LineRenderer() {
    	
    	mLinePaint = new Paint();
    	mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(1);
        
    	mLinePath = new Path();
    }

    @Override
    public IStudyLineRenderer setHidden(boolean hidden) {
        mHidden = hidden;
        return this;
    }

    @Override
    public IStudyLineRenderer updateDataSource(IDataSource<? extends IDataPointValue> dataSrc, DataField field) {
        mDataSrc = dataSrc;
        mField = field;
        return this;
    }

    // Setup
    
    @Override
    public IStudyLineRenderer setOffset(int periods) {
        mOffset = periods;
        return this;
    }

    @Override
    public IStudyLineRenderer setColor(int color) {
        mLinePaint.setColor(color);
        return this;
    }

    @Override
    public IStudyLineRenderer setWidth(float width) {
    	// The given width is in density-independent pixels.
        final float widthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width,
                T4Application.getContext().getResources().getDisplayMetrics());
        // The dp width is converted to pixels and floored: 1.5 dp at density 2.0 gives 3 px, and 1
        // dp at density 1.5 gives 1.5, which floors to 1 px.
        mLinePaint.setStrokeWidth((float) Math.floor(widthPx));
        return this;
    }

    @Override
    public IStudyLineRenderer setLineStyle(IChartRenderer.LineStyle style) {
        // A style other than these three leaves the current path effect in place.
        if (style == IChartRenderer.LineStyle.Solid) {
            mLinePaint.setPathEffect(null);
        } else if (style == IChartRenderer.LineStyle.Dashed) {
            // Dash pattern in pixels: 10 on, then 5 off, starting at phase 0.
            float intervals[] = new float[]{10, 5};
            mLinePaint.setPathEffect(new DashPathEffect(intervals, 0));
        } else if (style == IChartRenderer.LineStyle.Dotted) {
            float intervals[] = new float[]{2, 4};
            // 2 px dots with 4 px gaps, with the pattern starting one pixel in.
            mLinePaint.setPathEffect(new DashPathEffect(intervals, 1));
        }
        return this;
    }

    // Chart Render
    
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
        
        // Restoring in finally keeps save and restore paired even when drawing throws and the
        // exception is only logged.
        canvas.save();
        try {
        	
        	// Pixel shift for the offset, rounded to whole pixels: 3 periods at an interval size
        	// of 7.4 px gives 22.2, so the line is drawn 22 px later.
        	float offs = Math.round(mOffset * paintArgs.timeScale.getIntervalSize());
        	
        	// Define plot range:
        	Range<NDateTime> plotRange = paintArgs.getPlotTimeRange();
            // Only when there is an offset is the fetched range expanded with the time scale's
            // range for mOffset periods.
            if (mOffset != 0) {
                plotRange = plotRange.expanded(paintArgs.timeScale.getPlotTimeRange(mOffset));
            }
        	        	
            // Define path:
            mLinePath.rewind();
            float x;
            float y;
            double dv;
            // True whenever the next valid point must start a new subpath, which happens at the
            // first point and after any gap.
            boolean isMove = true;
            
			Iterable<? extends IDataPointValue> pvs = mDataSrc.getPointsBetween(plotRange, RangeType.Extended);
			for (IDataPointValue pv : pvs) {
            	
				x = paintArgs.timeScale.getTimePosition(pv.getTime()) + offs;
				
				Number v = mField.getDataPointValue(pv);
				// A missing value ends the current run. For example, values 5, null, 7 give two
				// moveTo calls and no segment across the gap.
				if (v == null) {
				    isMove = true;
				    continue;
				}
				dv = v.doubleValue();
				y = paintArgs.valueScale.getValuePosition(dv);
                
				if (isMove) {
				    mLinePath.moveTo(x, y);
				    isMove = false;
				} else {
				    mLinePath.lineTo(x, y);
				}
            }
        	
			// Drawn once after the loop; with no valid points the path stays empty and nothing
			// visible is drawn.
			canvas.drawPath(mLinePath, mLinePaint);
        	
        } catch (Exception err) {
        	Log.e(TAG, "paint(), Error", err);
			
        } finally {
        	canvas.restore();
        }
    }
}
