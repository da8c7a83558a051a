/*
 * Holds a time of day as hour and minute, uses NDateTime for hour and minute arithmetic, and
 * parses "hh:mm" text. The shared Empty instance (00:00) acts as a sentinel. addMinutes and
 * AddHours return it unchanged when they are called on that very instance, and valueOf returns it
 * when the text does not split into two parts on ':'. Ordering and hashing both combine hour and
 * minute into a single number.
 */
package com.mitetia.application.chart;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.SortUtil;

public class SessionTime implements Comparable<SessionTime> {
    private static String TAG = SessionTime.class.getSimpleName();

    public static SessionTime Empty = new SessionTime(0,0);

    private final byte mHour;
    private final byte mMinute;

    public SessionTime(int hour, int minute) {
        if(hour < 0 || hour > 23) {

            throw new IllegalArgumentException("Hour must be between 0 and 23.");
        }

        if(minute < 0 || minute > 59) {

            throw new IllegalArgumentException("Minute must be between 0 and 59.");
        }

        mHour = (byte)hour;
        mMinute = (byte)minute;
    }

    /**
     * Takes hour and minute without range checks and relies on NDateTime for them; the date and
     * seconds are dropped.
     */
    public SessionTime(NDateTime time) {

        mHour = (byte) time.getHour();
        mMinute = (byte) time.getMinute();
    }

    public SessionTime addMinutes(int minutes) {

        if(this == Empty) return Empty;

        // A fixed date anchors the shift, and only the hour and minute of the result are kept, so
        // 23:30 plus 45 minutes gives 00:15.
        NDateTime time = new NDateTime(2000, 1, 1, mHour, mMinute, 0);
        time = time.AddMinutes(minutes);

        return new SessionTime(time);
    }

    public SessionTime AddHours(int hours) {

        if(this == Empty) return Empty;

        NDateTime time = new NDateTime(2000, 1, 1, mHour, mMinute, 0);
        time = time.AddHours(hours);

        return new SessionTime(time);
    }

    public NDateTime toDateTime(NDateTime date) {

        return new NDateTime(date.getYear(), date.getMonth(), date.getDay(), mHour, mMinute, 0);
    }

    public int getHour() { return mHour;}
    public int getMinute() { return mMinute;}

    @Override
    public String toString() {

        return String.format("%02d:%02d", mHour, mMinute);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        SessionTime that = (SessionTime) o;

        if (mHour != that.mHour) return false;

        return mMinute == that.mMinute;
    }

    @Override
    public int hashCode() {

        return mHour*31 + mMinute;
    }


    @Override
    public int compareTo(SessionTime o) {
        if(o == null) return 1;
        if(this == o) return 0;

        // The hour goes in bits 8 and up and the minute (at most 59) in the bits below, so 09:30
        // becomes 9*256+30 = 2334 and numeric order matches clock order.
        long p = (((long) mHour) << 8) | mMinute;
        long q = (((long) o.mHour) << 8) | o.mMinute;
        return SortUtil.compare(p, q);
    }

    public static SessionTime valueOf(String time) {

        String splitTime[] = time.split(":");

        if(splitTime.length == 2) {

            // Non-numeric parts throw NumberFormatException and out-of-range values throw from the
            // constructor; only a wrong part count returns Empty.
            int hour = Integer.parseInt(splitTime[0]);
            int minute = Integer.parseInt(splitTime[1]);

            return new SessionTime(hour, minute);
        }

        Log.e(TAG, "valueOf(), Invalid session time format '%s'. Expected hh:mm", time);
        return Empty;
    }

}
