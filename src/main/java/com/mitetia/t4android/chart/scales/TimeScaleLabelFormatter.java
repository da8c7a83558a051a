/*
 * Chooses the text formats and spacing of time-axis labels and ticks from the bar interval and the
 * horizontal zoom. computeLabeling picks time and date patterns, measures worst-case sample
 * strings with the given paints, then walks paired tables of label and tick spacings for the first
 * label spacing wide enough on screen. The getters and the two format methods report the last
 * computeLabeling result; the format methods need it to have run first, because the formatters
 * start out null.
 */
package com.mitetia.t4android.chart.scales;

import android.graphics.Paint;
import android.graphics.Rect;

import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.datetime.NDateTime;

import java.text.SimpleDateFormat;

public class TimeScaleLabelFormatter
{
	/**
	 * Keeps 100 until computeLabeling replaces it with the measured width of the sample time
	 * label.
	 */
	private float mLabelWidth = 100;

	public float getLabelWidth()
	{
		return mLabelWidth;
	}

	private float mDateLabelWidth = 100;

	public float getDateLabelWidth()
	{
		return mDateLabelWidth;
	}

	private SimpleDateFormat mTimeLabelFormatter;
	public String formatTimeLabel(NDateTime value)
	{
		return value.toString(mTimeLabelFormatter);
	}

	private SimpleDateFormat mDateLabelFormatter;
	public String formatDateLabel(NDateTime value)
	{
		return value.toString(mDateLabelFormatter);
	}

	private int mTickMarkInterval;
	public int getTickMarkInterval()
	{
		return mTickMarkInterval;
	}

	private int mLabelInterval;
	public int getLabelInterval()
	{
		return mLabelInterval;
	}

	 /**
	  * Each label table is read with its tick table at the same index, so the two must keep the
	  * same length and order; entries are in units of the chart interval type.
	  */
	 private static final int[] lblintvls_second = new int[]{10,15,20,30,60,120,240,480,720,1440};
	 private static final int[] ticintvls_second = new int[]{1,1, 2, 5,10, 10, 10, 10, 10,  20};
	
	 private static final int[] lblintvls_minute = new int[]{10,15,20,30,60,120,240,480,720,1440};
	 private static final int[] ticintvls_minute = new int[]{1,1, 2, 5,10, 10, 10, 10, 10,  20};
	
	 private static final int[] lblintvls_hour = new int[]{1,2, 4,8,12, 24, 48, 120};
	 private static final int[] ticintvls_hour = new int[]{1,1, 1,1, 1,  4,  6,  12};
	
	 private static final int[] lblintvls_day = new int[]{1,5,10,15};
	 private static final int[] ticintvls_day = new int[]{1,1, 1, 3};
	
	 private static final int[] lblintvls_week = new int[]{1,2,4,6};
	 private static final int[] ticintvls_week = new int[]{1,2,4,6};
	
	 private static final int[] lblintvls_month = new int[]{1,2,4,6};
	 private static final int[] ticintvls_month = new int[]{1,2,4,6};

	public void computeLabeling(Paint labelPaint, Paint dateLabelPaint, BarInterval interval, float pixelsPerBar)
	{
		// Sample strings made of digits, together with the literal letters MMM, are measured to
		// estimate the widest label each format can produce.
		String maxTimeLabel = "00:00";//Math worse case time
		String maxDateLabel = "MMM 0, 00";//Math worse case date
		String dateFormat = null;
		String timeFormat = null;

		if(interval.Interval == ChartInterval.Second)
		{
			dateFormat = "MMM d, yy";
			timeFormat = "HH:mm:ss";
			maxTimeLabel = "00:00:00";//Math worse case time
		}
		else if(interval.Interval == ChartInterval.Minute || interval.Interval == ChartInterval.Hour)
		{
			dateFormat = "MMM d, yy";
			timeFormat = "HH:mm";
		}
		else if(interval.Interval == ChartInterval.Day)
		{
			dateFormat = "MMM yy";
			timeFormat = "dd";
			maxTimeLabel = "00";//Math worse case day
			maxDateLabel = "MMM 00";//Math worse case date for first bar of month
		}
		else if(interval.Interval == ChartInterval.Week || interval.Interval == ChartInterval.Month)
		{
			dateFormat = "yyyy";
			timeFormat = "MMM";
			maxTimeLabel = "MMM";//Math worse case month
			maxDateLabel = "0000";
		}
		else
		{
			dateFormat = "MMM d, yy";
			timeFormat = "HH:mm";
		}

		Rect timeRect = new Rect();
		labelPaint.getTextBounds(maxTimeLabel, 0, maxTimeLabel.length(), timeRect);

		Rect dateRect = new Rect();
		dateLabelPaint.getTextBounds(maxDateLabel, 0, maxDateLabel.length(), dateRect);

		// Interval types not matched below keep the minute tables.
		int[] lblintvls = lblintvls_minute;
		int[] ticintvls = ticintvls_minute;

		if(interval.Interval == ChartInterval.Second)
		{
			lblintvls = lblintvls_second;
			ticintvls = ticintvls_second;
		}
		else if(interval.Interval == ChartInterval.Minute)
		{
			lblintvls = lblintvls_minute;
			ticintvls = ticintvls_minute;
		}
		else if(interval.Interval == ChartInterval.Hour)
		{
			lblintvls = lblintvls_hour;
			ticintvls = ticintvls_hour;
		}
		else if(interval.Interval == ChartInterval.Day)
		{
			lblintvls = lblintvls_day;
			ticintvls = ticintvls_day;
		}
		else if(interval.Interval == ChartInterval.Week)
		{
			lblintvls = lblintvls_week;
			ticintvls = ticintvls_week;
		}
		else if(interval.Interval == ChartInterval.Month)
		{
			lblintvls = lblintvls_month;
			ticintvls = ticintvls_month;
		}


		int labelInterval = 10;
		int tickInterval = 1;
		// When no entry is wide enough, the loop ends holding the last, largest pair.
		for(int i = 0; i < lblintvls.length; i++)
		{
			labelInterval = lblintvls[i];
			tickInterval = ticintvls[i];

			// Converts the spacing to bars with integer division and requires it to exceed 1.5
			// times the time label width. With 5-minute bars at 10 px each and a 40 px label, 30
			// minutes is 6 bars = 60 px, which is not more than 60, so 60 minutes (12 bars, 120
			// px) is chosen with a 10-minute tick.
			if(timeRect.width() * 1.5 < (lblintvls[i]/interval.Period) * pixelsPerBar)
			{
				break;
			}

		}

		mTimeLabelFormatter = NDateTime.createDateFormat(timeFormat);
		mDateLabelFormatter = NDateTime.createDateFormat(dateFormat);

		mLabelWidth = timeRect.width();
		mDateLabelWidth = dateRect.width();

		// Stores both spacings in bars with a minimum of 1: with 30-minute bars, a 10-minute tick
		// gives 10 / 30 = 0, which becomes 1.
		mTickMarkInterval = Math.max(1, tickInterval / interval.Period);
		mLabelInterval = Math.max(1, labelInterval / interval.Period);
	}
}
