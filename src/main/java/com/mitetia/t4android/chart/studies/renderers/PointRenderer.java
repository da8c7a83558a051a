/*
 * Draws a study data field as separate markers, either squares or circles, at each point's time
 * and value position. The setters set the data source, bar offset, color, stroke width, marker
 * size and style, and each returns this. paintToContext fetches the points for the plot time
 * range, expanded when there is an offset, and shifts x by the offset in pixels. It skips points
 * without a value and draws one outlined marker per point using one reused RectF and Paint.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IStudyPointRenderer;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

public class PointRenderer implements IStudyPointRenderer {
	
	private static final String TAG = "HorizontalLineRenderer";
	
	private IDataSource<? extends IDataPointValue> mDataSrc;
    private DataField mField;
    /**
     * Only Box and Circle draw anything; any other style draws no markers.
     */
    private PointStyle mPointStyle = PointStyle.Box;
    /**
     * Half-size in raw pixels, not scaled by density; a marker is 2 * size + 1 pixels across.
     */
    private int mPointSize = 2;
    /**
     * Shift in bar periods, turned into pixels at paint time.
     */
    private int mOffset = 0;
    private boolean mHidden = false;
    
    /**
     * Sized once per paint and moved to each point, so the loop allocates nothing.
     */
    private final RectF mRectF;
    private final Paint mPointPaint;
    
    
    public PointRenderer() {
    	
    	mRectF = new RectF();
    	
    	mPointPaint = new Paint();
    	mPointPaint.setColor(Color.BLUE);
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setAntiAlias(true);
        mPointPaint.setStrokeWidth(1);
    }

    @Override
    public IStudyPointRenderer setHidden(boolean hidden) {
        mHidden = hidden;
        return this;
    }

    @Override
    public IStudyPointRenderer updateDateSource(IDataSource<? extends IDataPointValue> dataSrc, DataField field) {
        mDataSrc = dataSrc;
        mField = field;
        return this;
    }

    public int getOffset() {
        return mOffset;
    }

    @Override
    public IStudyPointRenderer setOffset(int periods) {
        mOffset = periods;
        return this;
    }

    @Override
    public IStudyPointRenderer setColor(int color) {
    	mPointPaint.setColor(color);
        return this;
    }

    @Override
    public IStudyPointRenderer setStrokeWidth(float width) {
        final float widthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width,
                T4Application.getContext().getResources().getDisplayMetrics());
        // The dp width is converted to pixels and floored: 1 dp at density 2.625 gives 2.625,
        // drawn as a 2 px stroke.
        mPointPaint.setStrokeWidth((float) Math.floor(widthPx));
        return this;
    }

    @Override
    public IStudyPointRenderer setPointSize(int pixels) {
        mPointSize = pixels;
        return this;
    }

    @Override
    public IStudyPointRenderer setPointStyle(PointStyle style) {
        mPointStyle = style;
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
        
        canvas.save();
        try {
        	
        	// Negative offsets move markers left: -2 periods at a 6.3 px interval gives -12.6,
        	// which rounds to -13.
        	float offs = Math.round(mOffset * paintArgs.timeScale.getIntervalSize());
        	
        	// Define plot range:
        	Range<NDateTime> plotRange = paintArgs.getPlotTimeRange();
            // The range is expanded with the time scale's range for mOffset periods only when
            // there is an offset.
            if (mOffset != 0) {
                plotRange = plotRange.expanded(paintArgs.timeScale.getPlotTimeRange(mOffset));
            }
        	
            float x, y;
            double dv;
            
            final int ps = mPointSize;
			// With ps 2 the box is 5 by 5. offsetTo(x - 2, y - 2) then puts its left and top edges
			// 2 px before the point and its right and bottom edges 3 px after.
			mRectF.set(0, 0, 2 * ps + 1, 2 * ps + 1);

			Iterable<? extends IDataPointValue> pvs = mDataSrc.getPointsBetween(plotRange, RangeType.Extended);
            for (IDataPointValue pv : pvs) {
            	
                x = paintArgs.timeScale.getTimePosition(pv.getTime()) + offs;
                
                final Double value = mField.getDataPointValue(pv);
                // A missing value only skips its own marker, since no marker depends on the
                // previous point.
                if (value == null) {
                    continue;
                }
                dv = value;
				y = paintArgs.valueScale.getValuePosition(dv);
                
                switch (mPointStyle) {
                    case Box: {
                        mRectF.offsetTo(x - ps, y - ps);
                        canvas.drawRect(mRectF, mPointPaint);
                        break;
                    }
                    case Circle: {
                        mRectF.offsetTo(x - ps, y - ps);
                        // drawOval inscribes the circle in the same box, so both styles share one
                        // size and placement.
                        canvas.drawOval(mRectF, mPointPaint);
                        break;
                    }
                    default:
                }
            }
        	
        } catch (Exception err) {
        	Log.e(TAG, "paint(), Error", err);
			
        } finally {
        	// Restoring in finally keeps the save paired even after a caught exception.
        	canvas.restore();
        }
    }
}
