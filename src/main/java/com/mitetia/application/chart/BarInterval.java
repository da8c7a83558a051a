/*
 * Describes a chart bar width as a Period count of a ChartInterval unit and does the calendar
 * arithmetic for bars of that width. Times are rounded down, rounded up, counted and stepped on a
 * grid anchored at BaseTime. Year, Month and Week are handled with calendar steps, and the sub-day
 * units and Day use fixed tick spans. Intervals that are not time-based, such as Tick and Volume,
 * use the caller's duration argument as an approximate bar length.
 */
package com.mitetia.application.chart;

import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.util.SortUtil;

public final class BarInterval implements Comparable<BarInterval> {

    /**
     * Default has the same Period and Interval as Bar15Minute but is a separate instance.
     */
    public static final BarInterval Default = new BarInterval(15, ChartInterval.Minute);
    public static final BarInterval Bar1Day = new BarInterval(1, ChartInterval.Day);
    public static final BarInterval Bar1Hour = new BarInterval(1, ChartInterval.Hour);
    public static final BarInterval Bar30Minute = new BarInterval(30, ChartInterval.Minute);
    public static final BarInterval Bar15Minute = new BarInterval(15, ChartInterval.Minute);
    public static final BarInterval Bar5Minute = new BarInterval(5, ChartInterval.Minute);
    public static final BarInterval Bar1Minute = new BarInterval(1, ChartInterval.Minute);
    public static final BarInterval Bar30Second = new BarInterval(30, ChartInterval.Second);
    public static final BarInterval Bar15Second = new BarInterval(15, ChartInterval.Second);
    public static final BarInterval Bar5Second = new BarInterval(5, ChartInterval.Second);
    public static final BarInterval Bar1Second = new BarInterval(1, ChartInterval.Second);
    /**
     * This is the grid origin for the rounding methods: midnight on 1 January 2000, so minute and
     * hour bars line up on clock boundaries.
     */
    public static final NDateTime BaseTime = new NDateTime(2000, 1, 1, 0, 0, 0, 0);
    public final int Period;
    public final ChartInterval Interval;
    /**
     * AnchorTime is public and mutable. It starts at the same moment as BaseTime but in a separate
     * object, and it takes part in equals and hashCode.
     */
    public NDateTime AnchorTime = new NDateTime(2000, 1, 1, 0, 0, 0, 0);
    
    /**
     * Writes Period and the Interval's string form joined by ';', for example the Period 15
     * followed by the minute unit's text.
     */
    public static String toSerializationString(BarInterval barInterval){
        return String.format("%s;%s", barInterval.Period, barInterval.Interval);
    }

    /**
     * A missing ';' part throws ArrayIndexOutOfBoundsException, and a non-numeric period throws
     * NumberFormatException.
     */
    public static BarInterval fromSerializationString(String serialized){
    	String[] arr = serialized.split(";");

		int period = Integer.valueOf(arr[0]);
    	// Day is kept when the second part does not name a ChartInterval constant.
    	ChartInterval interval = ChartInterval.Day;
    	try {
    		interval = ChartInterval.valueOf(arr[1]);
		} catch (IllegalArgumentException e){
			for (ChartInterval val : ChartInterval.values()){
				if (arr[1].equals(val.name())){
					interval =  val;
					break;
				}
			}
		}
    	return new BarInterval(period, interval);
    }

    public BarInterval(int period, ChartInterval interval) {
        Period = period;
        Interval = interval;
    }

    public String getAbbreviatedDescription(){
        return toString(true);
    }
   
    private boolean isIntraDayAnchored() {
    	return (Interval.getValue() < ChartInterval.Day.getValue()) && (AnchorTime != BaseTime);
    }
    
    /**
     * True for Second through Year and false for Tick, TickRange and Volume.
     */
    public boolean isTimeBased() {
        return (Interval == ChartInterval.Second)
                || (Interval == ChartInterval.Minute)
                || (Interval == ChartInterval.Hour)
                || (Interval == ChartInterval.Day)
                || (Interval == ChartInterval.Week)
                || (Interval == ChartInterval.Month)
                || (Interval == ChartInterval.Year);
    }

    /**
     * Also true for the non-time units Tick, TickRange and Volume, because only Day, Week, Month
     * and Year are excluded.
     */
    public boolean isIntraDay() {
        return (Interval != ChartInterval.Day)
                && (Interval != ChartInterval.Week)
                && (Interval != ChartInterval.Month)
                && (Interval != ChartInterval.Year);
    }

    /**
     * Calculates the number of intervals between the specified points in time.
     * 
     * @param from
     *            Beginning point in time.
     * @param to
     *            Ending point in time.
     * @param duration
     *            THe approximate amount of time used for calculation when the
     *            interval is not based on time. Used to overcome the effects of
     *            different forms of time keeping, such as leap years and months
     *            of irregular day count. This only affects intervals that are
     *            not directly based on time, such as Volume, Tick and TickRange.
     * @return The signed number of intervals needed to get from 'from' to 'to'.
     */
    public int intervalsBetween(NDateTime from, NDateTime to, NTimeSpan duration) {
        // Both ends snap to their bar starts first, so a partial bar at either end does not change
        // the count.
        NDateTime fromBegin = roundDownToInterval(from, duration);
        NDateTime toBegin = roundDownToInterval(to, duration);

        // In the case of month and year we have to do calculations in terms of
        // months and years separately. We don't have this problem when going
        // to a sub-day level.
        if (Interval == ChartInterval.Month) {
            int fromYears = fromBegin.getYear();
            int toYears = toBegin.getYear();

            int fromMonths = fromBegin.getMonth();
            int toMonths = toBegin.getMonth();

            // For example, from Nov 2012 to Feb 2013 gives 1*12 + 2 - 11 = 3 months, which is 1
            // bar when Period is 3.
            int months = (toYears - fromYears) * 12 + toMonths - fromMonths;
            // Integer division truncates toward zero, so a backward span gives a negative count
            // rounded toward zero.
            return months / Period;
        } else if (Interval == ChartInterval.Year) {
            int fromYears = fromBegin.getYear();
            int toYears = toBegin.getYear();

            return (toYears - fromYears) / Period;
        } else {
            NTimeSpan interval = toBegin.Subtract(fromBegin);
            NTimeSpan interval2 = getTimeSpan(duration);

            // Also covers Day and Week. For a non-time interval with a zero duration, the long
            // division throws ArithmeticException.
            return (int) (interval.getTicks() / interval2.getTicks());
        }
    }

    /**
     * Calculates the number of intervals between the specified points
     * in time as a floating point value.
     * 
     * @param from
     *            Beginning point in time.
     * @param to
     *            Ending point in time.
     * @param duration
     *            THe approximate amount of time used for calculation when the
     *            interval is not based on time. Used to overcome the effects of
     *            different forms of time keeping, such as leap years and months
     *            of irregular day count. This only affects intervals that are
     *            not directly based on time, such as Volume, Tick and TickRange.
     * @return The signed number of intervals needed to get from 'from' to 'to'.
     */
    public float intervalsBetweenF(NDateTime from, NDateTime to, NTimeSpan duration) {
        // Unlike intervalsBetween, the ends are not rounded, so a partial bar shows up as a
        // fraction.
        if (Interval == ChartInterval.Year) {
            NTimeSpan timeSpan = to.Subtract(from);
            // 365.2425 is the mean Gregorian year length in days.
            return (float) (timeSpan.getTotalDays() / (Period * (365.2425)));
        }
        if (Interval == ChartInterval.Month) {
            NTimeSpan timeSpan = to.Subtract(from);
            // 30.436875 is 365.2425 / 12, the mean month length.
            return (float) (timeSpan.getTotalDays() / (Period * (30.436875)));
        }

        NTimeSpan interval = to.Subtract(from);
        NTimeSpan interval2 = getTimeSpan(duration);

        return (float) ((double) interval.getTicks() / interval2.getTicks());
    }
    
    /**
     * For time-based intervals this returns the start of the bar containing the time, not the
     * closer boundary.
     */
    public NDateTime roundToNearestInterval(NDateTime time, NTimeSpan duration) {
        // We don't do any rounding unless the interval is time-based.
        if (!isTimeBased()) {
            return time;
        }

        return roundDownToInterval(time, duration);
    }

    public NDateTime roundUpToInterval(NDateTime time, NTimeSpan duration) {
        // We don't do any rounding unless the interval is time-based.
        if (!isTimeBased()) {
            return time;
        }

        NDateTime roundedDown = roundDownToInterval(time, duration);
        if (Interval == ChartInterval.Year) {
            // A time already on a boundary is returned unchanged, and only a time strictly after
            // it moves up one full period.
            if (time.compareTo(roundedDown) > 0) {
                return roundedDown.AddYears(Period);
            } else {
                return roundedDown;
            }
        } else if (Interval == ChartInterval.Month) {
            if (time.compareTo(roundedDown) > 0) {
                return roundedDown.AddMonths(Period);
            } else {
                return roundedDown;
            }
        } else if (Interval == ChartInterval.Week) {
            if (time.compareTo(roundedDown) > 0) {
                return roundedDown.AddDays(7 * Period);
            } else {
                return roundedDown;
            }
        } else {
            NTimeSpan interval = getTimeSpan(duration);
            // This is the ceiling counterpart of the floor in roundDownToInterval. With 15-minute
            // bars, 10:37 becomes 10:45 and 10:30 stays 10:30.
            long ticks = (long) (Math.ceil((time.getTicks() - BaseTime.getTicks()) / (double) interval.getTicks()) * interval.getTicks());
            return new NDateTime(BaseTime.getTicks() + ticks);
        }
    }

    public NDateTime roundDownToInterval(NDateTime time, NTimeSpan duration) {
        // Don't do any rounding unless the interval is time-based.
        if (!isTimeBased()) {
            // Returns a new object rather than time itself, because getNextIntervalTime increments
            // the result in place.
            return new NDateTime(time);
        }

        if (Interval == ChartInterval.Year) {
            int years = time.getYear();
            int baseYears = BaseTime.getYear();

            // floorMod keeps the offset non-negative. With Period 5, 2013 gives 2013 - 3 = 2010,
            // and 1998 gives 1998 - 3 = 1995.
            return new NDateTime(years - Math.floorMod(years - baseYears, Period), 1, 1, 0, 0, 0);
        } else if (Interval == ChartInterval.Month) {
            int years = time.getYear();
            int months = time.getMonth();

            int baseYears = BaseTime.getYear();
            int baseMonths = BaseTime.getMonth();

            // This counts whole months since January 2000. With Period 3, May 2013 gives 13*12 + 5
            // - 1 = 160, and 160 mod 3 = 1 moves back to 1 April 2013.
            int intervals = (years - baseYears) * 12 + months - baseMonths;
            return (new NDateTime(time.getYear(), time.getMonth(), 1, 0, 0, 0)).AddMonths(-Math.floorMod(intervals, Period));
        } else if (Interval == ChartInterval.Week) {
            // Both times are first moved to a Monday, so multi-week bars stay aligned on the same
            // Mondays as BaseTime's week.
            NDateTime baseWeek = roundToWeek(BaseTime);
            NDateTime week = roundToWeek(time);

            NTimeSpan weekLength = new NTimeSpan(7, 0, 0, 0, 0);
            return week.AddTicks(-Math.floorMod(week.getTicks() - baseWeek.getTicks(), weekLength.getTicks() * Period));
        } else {
            NTimeSpan interval = getTimeSpan(duration);
            // With 15-minute bars, 10:37 is 42 whole spans after the 00:00 base, which gives
            // 10:30.
            long ticks = (long) (Math.floor((time.getTicks() - BaseTime.getTicks()) / (double) interval.getTicks()) * interval.getTicks());
            return new NDateTime(BaseTime.getTicks() + ticks);
        }
    }

    public NDateTime roundToWeek(NDateTime date) {
        /*
         * Round to nearest Monday
         * Monday =1
         * Tuesday =2
         * Wednesday = 3
         * Thrusday =4
         * Friday = 5
         * Saturday = 6
         * Sunday = 0
         */
        int dayOfWeek = date.getDayOfWeek().getValue();
        int dayToAdd = 0;
        // With the numbering above, Sunday and Saturday move forward to the following Monday,
        // Tuesday through Friday move back to the preceding Monday, and Monday stays put.
        switch(dayOfWeek){
	        case 0: dayToAdd = 1;
	                break;
	        case 2: dayToAdd = -1;
                    break;
	        case 3: dayToAdd = -2;
                    break;
	        case 4: dayToAdd = -3;
                    break;
	        case 5: dayToAdd = -4;
                    break;
	        case 6: dayToAdd = 2;
	                break;
	        default: dayToAdd = 0;
        }
        // The time of day is dropped before the shift, so the result is always midnight.
        return (new NDateTime(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0)).AddDays(dayToAdd);
    }

    /**
     * Returns the start of the bar after the one containing from. For example, 10:37 with
     * 15-minute bars gives 10:45.
     */
    public NDateTime getNextIntervalTime(NDateTime from, NTimeSpan duration) {
        NDateTime datetime = roundDownToInterval(from, duration);

        if (Interval == ChartInterval.Year) {
            datetime.incrementYears(Period);
        } else if (Interval == ChartInterval.Month) {
            datetime.incrementMonths(Period);
        } else if (Interval == ChartInterval.Week) {
            datetime.incrementDays(7 * Period);
        } else if (Interval == ChartInterval.Day) {
            datetime.incrementDays(Period);
        } else {
            NTimeSpan interval = getTimeSpan(duration);
            datetime.increment(interval);
        }

        return datetime;
    }

    /**
     * Moves by value whole bars. For example, value 2 with a one-week Period adds 14 days, and a
     * negative value moves backward.
     */
    public NDateTime addIntervals(NDateTime from, int value, NTimeSpan duration) {
        if (Interval == ChartInterval.Year) {
            return from.AddYears(value * Period);
        } else if (Interval == ChartInterval.Month) {
            return from.AddMonths(value * Period);
        } else if (Interval == ChartInterval.Week) {
            return from.AddDays(value * 7 * Period);
        } else if (Interval == ChartInterval.Day) {
            return from.AddDays(value * Period);
        } else {
            NTimeSpan interval = getTimeSpan(duration);
            return from.AddTicks(interval.getTicks() * value);
        }
    }

    /**
     * Fractional bars are split into a whole calendar step plus a remainder measured in days or
     * ticks.
     */
    public NDateTime addIntervals(NDateTime from, float value, NTimeSpan duration) {
        if (Interval == ChartInterval.Year) {
            value = value * Period;
            // For example, value 1.5 with Period 1 adds one year and then (int)(0.5 * 365.2425) =
            // 182 days.
            return from.AddYears((int) Math.floor(value)).AddDays((int) ((value - Math.floor(value)) * 365.2425));
        } else if (Interval == ChartInterval.Month) {
            // Months are moved entirely in whole days using the mean month length, with the
            // fraction truncated.
            return from.AddDays((int) (value * Period * (30.436875)));
        } else if (Interval == ChartInterval.Week) {
            NTimeSpan timeSpan = new NTimeSpan(7, 0, 0, 0);
            value = value * Period;
            return from.AddDays((int) Math.floor(value) * 7).AddTicks((long) ((value - Math.floor(value)) * timeSpan.getTicks()));
        } else if (Interval == ChartInterval.Day) {
            NTimeSpan timeSpan = new NTimeSpan(1, 0, 0, 0);
            value = value * Period;
            int days = (int) Math.floor(Math.abs(value));

            // Java's % keeps the sign, so -1.25 days becomes -1 whole day plus -0.25 of a day in
            // ticks, giving -1.25 days in total.
            return from.AddDays((value < 0 ? -1 : 1) * days).AddTicks((long) ((value % 1) * timeSpan.getTicks()));
        } else {
            NTimeSpan interval = getTimeSpan(duration);
            return from.AddTicks((long) ((double) interval.getTicks() * value));
        }
    }

    /**
     * Returns the fixed length of one bar for Second through Week, and returns otherwise for
     * non-time units.
     */
    private NTimeSpan getTimeSpan(NTimeSpan otherwise) {
        if (!isTimeBased()) {
            return otherwise;
        }

        if (Interval == ChartInterval.Second) {
            return new NTimeSpan(0, 0, Period);
        } else if (Interval == ChartInterval.Minute) {
            return new NTimeSpan(0, Period, 0);
        } else if (Interval == ChartInterval.Hour) {
            return new NTimeSpan(Period, 0, 0);
        } else if (Interval == ChartInterval.Day) {
            return new NTimeSpan(Period, 0, 0, 0, 0);
        } else if (Interval == ChartInterval.Week) {
            return new NTimeSpan(Period * 7, 0, 0, 0, 0);
        } else {
            // Month and Year have no fixed length and get Zero, and each caller in this class
            // handles those two units before using this span.
            return NTimeSpan.Zero;
        }
    }
    
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Gives text such as the Period 15 followed by the localized unit name, using the short unit
     * name when abbreviated is true.
     */
    public String toString(boolean abbreviated) {

        String interval = abbreviated ? Interval.getAbbrDescr() : Interval.getDescr();
        return String.format("%d %s", Period, interval);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BarInterval that = (BarInterval) o;

        if (Period != that.Period) return false;
        if (Interval != that.Interval) return false;
        // Two intervals with the same Period and unit but different anchors are not equal.
        if (!AnchorTime.equals(that.AnchorTime)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal objects hash alike.
        int result = Interval.hashCode();
        result = 31 * result + Period;
        result = 31 * result + AnchorTime.hashCode();
        return result;
    }

    @Override
    public int compareTo(BarInterval other) {
        // Any interval sorts after null.
        if (other == null) {
            return 1;
        }

        // Orders first by the unit's declaration order (Tick through Year) and then by Period.
        // AnchorTime is ignored, so differing anchors can compare as 0.
        if (Interval  == other.Interval ) {
            return SortUtil.compare(Period, other.Period);
        } else {
            return Interval.compareTo(other.Interval);
        }
    }
}
