/*
 * Represents a daily session between two SessionTimes; a start later than the end means the
 * session wraps past midnight. A range without bounds, or with equal start and end, counts as
 * empty, and contains and intersects treat it as the whole day. Sessions are built from two times
 * or from "hh:mm-hh:mm" text, and encoded writes that same text form back out. Sorting puts
 * overnight sessions first, then orders by start time.
 */
package com.mitetia.application.chart;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

public class SessionTimeRange implements Comparable<SessionTimeRange>{

    public static final String TAG = SessionTimeRange.class.getSimpleName();

    public static final SessionTimeRange Empty = new SessionTimeRange();

    private final Range<SessionTime> mRange;

    public SessionTimeRange() {

        mRange = Range.empty();
    }

    public SessionTimeRange(SessionTime from, SessionTime to) {

        mRange = Range.of(from, to);
    }

    //from "hh:mm-hh:mm"
    public SessionTimeRange(String sessionTime) {

        // Collected in a local variable so that the final field is assigned exactly once, after
        // every branch.
        Range<SessionTime> tempRange;

        String[] time = sessionTime.split("-");

        if(time.length != 2) {

            Log.e(TAG, "SessionTimeRange(), encoding is invalid: '" + sessionTime +"'. Expected hh:mm-hh:mm");
            tempRange = Range.empty();
        }
        else {

            String[] fromTime = time[0].split(":");
            String[] toTime = time[1].split(":");

            if(fromTime.length != 2 || toTime.length != 2) {

                Log.e(TAG, "SessionTimeRange(), encoding is invalid: '" + sessionTime +"'. Expected hh:mm-hh:mm");
                tempRange = Range.empty();

            }
            else {
                // Catches NumberFormatException from non-numeric parts such as "9a:00", logs it
                // and falls back to an empty range.
                try {


                    int fromHour = Integer.valueOf(fromTime[0]);
                    int fromMinute = Integer.valueOf(fromTime[1]);
                    int toHour = Integer.valueOf(toTime[0]);
                    int toMinute = Integer.valueOf(toTime[1]);

                    // Bounds are checked here, so a bad value is logged instead of reaching the
                    // throwing SessionTime constructor.
                    if(fromHour < 0 || fromHour > 23 || fromMinute < 0 || fromMinute > 59
                            || toHour < 0 || toHour > 23 || toMinute < 0 || toMinute > 59) {

                        Log.e(TAG, "SessionTimeRange(), encoding is invalid: '" + sessionTime +"'. Expected hh:mm-hh:mm");
                        tempRange = Range.empty();
                    }
                    else {
                        tempRange = Range.of(new SessionTime(fromHour, fromMinute), new SessionTime(toHour, toMinute));
                    }
                }
                catch (Exception e) {

                    Log.e(TAG, "SessionTimeRange(), encoding is invalid: '" + sessionTime +"'. Expected hh:mm-hh:mm", e);
                    tempRange = Range.empty();
                }
            }
        }

        mRange = tempRange;
    }

    /**
     * Equal ends such as 09:00-09:00 count as empty, which isAllInclusive then reads as the whole
     * day.
     */
    public boolean isEmpty() { return mRange.isEmpty() || mRange.start().equals(mRange.end()); }
    public boolean isAllInclusive() { return isEmpty(); }
    public boolean isOvernight() { return mRange.start().compareTo(mRange.end()) == 1; }

    public SessionTime startTime() { return isEmpty() ? SessionTime.Empty : mRange.start(); }
    public SessionTime endTime() { return isEmpty() ? SessionTime.Empty : mRange.end(); }

    public boolean contains(NDateTime time) {

        if(isAllInclusive()) return true;

        return contains(new SessionTime(time));
    }

    public boolean contains(SessionTime time) {

        if(isAllInclusive()) return true;

        // Day sessions are half-open, so 09:00-17:00 holds 09:00 and 16:59 but not 17:00. The
        // overnight branch below keeps the same ends, so 22:00-06:00 holds 23:00 and 05:59 but not
        // 06:00 or 12:00.
        if(mRange.start().compareTo(mRange.end()) <= 0) {
            return ((time.compareTo(mRange.start()) >= 0) && (time.compareTo(mRange.end()) < 0));
        }

        //Overnight
        return ((time.compareTo(mRange.start()) >= 0) || (time.compareTo(mRange.end()) < 0));
    }

    /**
     * Tests each range's ends against the other range, so overlap is found even when one range
     * lies wholly inside the other, e.g. 10:00-11:00 within 09:00-17:00.
     */
    public boolean intersects(SessionTimeRange other) {

        return isAllInclusive() || other.isAllInclusive()
                || contains(other.startTime())
                || contains(other.endTime())
                || other.contains(mRange.start())
                || other.contains(mRange.end());
    }

    /**
     * Swapping the ends gives the rest of the day because both forms are half-open: 09:00-17:00
     * reverses to 17:00-09:00, which covers exactly the times the original excludes.
     */
    public SessionTimeRange reversed() { return  new SessionTimeRange(mRange.end(), mRange.start()); }

    /**
     * Writes the zero-padded hh:mm-hh:mm form that the String constructor parses.
     */
    public String encoded() {

        return String.format("%02d:%02d-%02d:%02d",mRange.start().getHour(), mRange.start().getMinute(), mRange.end().getHour(), mRange.end().getMinute());
    }

    @Override
    public String toString() {

        return mRange.toString();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        SessionTimeRange that = (SessionTimeRange) o;

        return (mRange != null ? mRange.equals(that.mRange) : that.mRange == null);
    }

    @Override
    public int hashCode() {
        return mRange != null ? mRange.hashCode() : 0;
    }

    @Override
    public int compareTo(SessionTimeRange o) {

        if(equals(o)) return 0;

        // For example, 22:00-06:00 sorts before 08:00-16:00, and two day sessions are ordered by
        // their start times.
        if(isOvernight() && !o.isOvernight()) return -1;
        if(!isOvernight() && o.isOvernight()) return 1;

        if(isOvernight() && o.isOvernight()) {

            return mRange.start().compareTo(o.mRange.start());
        }

        return mRange.start().compareTo(o.mRange.start());
    }
}
