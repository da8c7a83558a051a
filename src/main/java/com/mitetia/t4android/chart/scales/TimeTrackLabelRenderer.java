/*
 * Draws a callout on the time axis for one tracked moment, showing its time and date in a box
 * whose pointer rises to the axis at that moment's x position. Chained setters store the moment,
 * the label formatter, colours and a base alpha, and paint reads them together with the time scale
 * and bounds carried in PaintArgs. A formatter has to be set before a non-null track time is
 * painted, because paint calls it directly; any exception is logged and the callout is skipped for
 * that frame. The box fades as it nears the right edge and is drawn only when the value scale sits
 * on the right.
 */
package com.mitetia.t4android.chart.scales;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.IRenderer;
import com.mitetia.t4android.chart.PaintArgs;

public class TimeTrackLabelRenderer  implements IRenderer {
   	
	private static final String TAG = "TimeTrackLabelRenderer";
	
	float TRACK_LABEL_HEIGHT_RATIO = 1.35f;
	
	/**
	 * While this is null, paint draws nothing.
	 */
	private NDateTime mTrackTime = null;
	
	/**
	 * Base alpha from setAlpha, multiplied into the edge fade on every paint.
	 */
	private int mAlpha = 255;
	
	private TimeScaleLabelFormatter mLabelFormatter = null;
    
	/**
	 * Reused through rewind on each paint rather than allocated per frame.
	 */
	private final Path mPath = new Path();
	
	/**
	 * Hold the pixel bounds of the time text and the date text.
	 */
	private final Rect mScratchRect1 = new Rect();
    private final Rect mScratchRect2 = new Rect();
	
    private final Paint mBorderPaint; 
    {
    	mBorderPaint = new Paint();
    	mBorderPaint.setColor(Color.BLACK);
    	mBorderPaint.setStyle(Paint.Style.STROKE);
    	mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStrokeWidth(2); // TODO: convert by density
    }
    
    private final Paint mFillPaint; 
    {
    	mFillPaint = new Paint();
    	mFillPaint.setColor(Color.DKGRAY);
    	mFillPaint.setStyle(Paint.Style.FILL);
    	mFillPaint.setAntiAlias(true);
        mFillPaint.setStrokeWidth(2); // TODO: convert by density
    }
    
    private final Paint mLabelPaint; 
    {
    	mLabelPaint = new Paint();
    	mLabelPaint.setColor(Color.BLACK);
    	mLabelPaint.setStyle(Paint.Style.FILL);
    	mLabelPaint.setAntiAlias(false);
    	mLabelPaint.setTextAlign(Paint.Align.CENTER);
    	mLabelPaint.setTypeface(Typeface.SANS_SERIF);
        
        // Text size is set only when an application context exists; otherwise the Paint keeps its
        // default size.
        if (T4Application.getContext() != null){
			float density = T4Application.getContext().getResources().getDisplayMetrics().density;
	        mLabelPaint.setTextSize(density * 12.0f + 0.5f);
		}
    }
    
    public TimeTrackLabelRenderer setTimeFormatter(TimeScaleLabelFormatter formatter){
    	mLabelFormatter = formatter;
    	return this;
    }


    public TimeTrackLabelRenderer setTrackTime(NDateTime date){
    	mTrackTime = date;
    	return this;
    }
    
    public TimeTrackLabelRenderer setBorderColor(int color) {
    	mBorderPaint.setColor(color);
    	return this;
    }
    
    public TimeTrackLabelRenderer setFillColor(int color) {
    	mFillPaint.setColor(color);
    	return this;
    }
    
    /**
     * paint later overwrites the fill and border alpha with this value scaled by the edge fade.
     */
    public TimeTrackLabelRenderer setAlpha(int alpha) {
    	mAlpha = alpha;
    	mFillPaint.setAlpha(alpha);
    	mBorderPaint.setAlpha(alpha);
    	return this;
    }
    
	@Override
	public void paint(Canvas canvas, PaintArgs args) {
	
		if(mTrackTime == null) {
			return;
		}
		
    	float trackPos = args.timeScale.getTimePosition(mTrackTime);
        // A track time that maps outside the plot area draws nothing.
        if (!args.timeScale.getPlotRange().contains(trackPos)) {
        	return;
        }
        try {
			String timeLabel = mLabelFormatter.formatTimeLabel(mTrackTime);
			String dateLabel = mLabelFormatter.formatDateLabel(mTrackTime);
			
			//TODO: calclulate MAX() proper height 
			
		    mLabelPaint.getTextBounds(timeLabel, 0, timeLabel.length(), mScratchRect1);
		    mLabelPaint.getTextBounds(dateLabel, 0, dateLabel.length(), mScratchRect2);
			
		    Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
            // Compute the desired tick mark height for this row of labels.
            float tickHeight = (float)Math.ceil( Math.abs( fm.bottom - fm.top ) * 1.55f ) * 0.33f;
            // Height of the short tick marks
            float shortTickHeight =  tickHeight*0.5f;
            
            float timeLabelY = args.BoundingRect.top + mScratchRect1.height() + tickHeight + shortTickHeight;
            // The vertical space for the date labels is between the centerline and the bottom of the chart.
            float dateLabelY = mScratchRect1.height() + timeLabelY + mLabelPaint.getFontSpacing();
			
            // Six density units cast to whole pixels, so density 2.5 gives 15 px each side.
            float padX = (int)(6 * args.DisplayDensity);
            // The wider of the two labels sets the box width.
            float labelWidth = Math.max(mScratchRect1.width(), mScratchRect2.width());//use both time and date
            float boxWidth = labelWidth + (padX * 2);
            float boxWidthHalf = boxWidth/2;
			
            // Within half a box width of the right edge, alpha drops linearly; with boxWidth 80,
            // fadeDelta is 40, and dx 10 gives alpha 63.
            float fadeDelta = boxWidth * 0.5f;//have fade in kick in when hit first box
            int alpha = 255;
            float dx = Math.abs(trackPos - args.BoundingRect.right);
            if(dx < fadeDelta) {
            	alpha = (int)((dx/fadeDelta)*255);
            }
            
            if(args.ValueScalePosition == IValueScale.Position.Right) {

		        float gutterWidth = args.BoundingRect.right;
		        
		        float top = args.BoundingRect.top;
		        // Pulled up by two density units from the bottom of the bounds.
		        float bottom = args.BoundingRect.bottom - (2 * args.DisplayDensity);
	
		        // Label box with a pointer up to the track position
		        mPath.rewind();
	            // Outline runs from the axis down to the pointer tip, out to the box's right side
	            // at the time label line, down, across, up the left side and back to the tip.
	            mPath.moveTo(trackPos, top);
	            mPath.lineTo(trackPos, top + tickHeight);
	            mPath.lineTo(trackPos + boxWidthHalf, timeLabelY);
	            mPath.lineTo(trackPos + boxWidthHalf, bottom);
	            mPath.lineTo(trackPos - boxWidthHalf, bottom);
	            mPath.lineTo(trackPos - boxWidthHalf, timeLabelY);
	            mPath.lineTo(trackPos, top + tickHeight);
	            mPath.close();
	           
	            // The fade scales any alpha given through setAlpha on every paint.
	            mFillPaint.setAlpha(alpha * mAlpha / 255);
	            mBorderPaint.setAlpha(alpha * mAlpha / 255);
	            // The text fades only with the edge, ignoring the base alpha from setAlpha.
	            mLabelPaint.setAlpha(alpha);
	            
	                        
	            canvas.drawPath(mPath, mFillPaint);
	            canvas.drawPath(mPath, mBorderPaint);
	            
	            // The time baseline sits one font spacing above the date baseline, on the same
	            // line the axis uses for time labels.
	            canvas.drawText(timeLabel, trackPos, dateLabelY - mLabelPaint.getFontSpacing(), mLabelPaint);	
	            canvas.drawText(dateLabel, trackPos, dateLabelY, mLabelPaint);	
            }

        } catch (Exception e) {
        	Log.e(TAG, "paint(), Error.", e);
		}
	}

}
