/*
 * Maps a moment in time to the trading date it belongs to. The constructor parses a
 * semicolon-separated exception string into per-weekday and per-date change times and into
 * non-trading weekdays and dates. getTradeDate picks the change time for the day (date exception
 * first, then weekday, then the default), moves to the next date once that time has passed, then
 * skips forward over non-trading days. The maps and sets are filled only during construction and
 * only read afterwards.
 */
package com.mitetia.api;

import com.mitetia.Log;
import com.mitetia.datetime.DayOfWeek;
import com.mitetia.datetime.NDateTime;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Determines the trade date of a point in time, taking into account the day change time,
 * per-weekday and per-date change time exceptions and non-trading days.
 */
public final class TradeDate
{
    private static final String TAG = "tradeDate";

    /**
     * Date keys in the exception string are eight digits: year, month, then day.
     */
    private static final SimpleDateFormat ExceptionDateFormat = NDateTime.createDateFormat("yyyyMMdd");
    private static final SimpleDateFormat ExceptionTimeFormat = NDateTime.createDateFormat("HH:mm");

    /**
     * Only the time-of-day part of each stored change time is used, since toTime pins the date to
     * 1 January 2000.
     */
    private final Map<DayOfWeek, NDateTime> mChangeTimeWeekDays;
    private final Map<NDateTime, NDateTime> mChangeTimeDays;
    /**
     * Weekdays and dates marked N; getTradeDate rolls any trade date landing on one of them
     * forward a day.
     */
    private final Set<DayOfWeek> mNonTradingWeekDays;
    private final Set<NDateTime> mNonTradingDays;
    private final NDateTime mDayChangeTime;

    public TradeDate(NDateTime dayChangeTime, String exceptions)
    {
        mChangeTimeWeekDays = new HashMap<DayOfWeek, NDateTime>();
        mChangeTimeDays = new HashMap<NDateTime, NDateTime>();
        mNonTradingWeekDays = new HashSet<DayOfWeek>();
        mNonTradingDays = new HashSet<NDateTime>();

        mDayChangeTime = dayChangeTime;

        // E.g Mon=09:30;Tue=10:30;Sat=N;20160210=08:30
        String[] segments = exceptions.split(";");
        for(String segment : segments)
        {
            String[] values = segment.split("=");
            // A segment without exactly one '=' is logged with the whole exception string and
            // skipped; an empty exception string splits into one empty segment and so is logged
            // too.
            if (values.length == 2)
            {
                if (values[0].equalsIgnoreCase("mon"))
                {
                    parseExceptionWeekDay(values[1], DayOfWeek.Monday);
                }
                else if (values[0].equalsIgnoreCase("tue"))
                {
                    parseExceptionWeekDay(values[1], DayOfWeek.Tuesday);
                }
                else if (values[0].equalsIgnoreCase("wed"))
                {
                    parseExceptionWeekDay(values[1], DayOfWeek.Wednesday);
                }
                else if (values[0].equalsIgnoreCase("thu"))
                {
                    parseExceptionWeekDay(values[1], DayOfWeek.Thursday);
                }
                else if (values[0].equalsIgnoreCase("fri"))
                {
                    parseExceptionWeekDay(values[1], DayOfWeek.Friday);
                }
                else if (values[0].equalsIgnoreCase("sat"))
                {
                    parseExceptionWeekDay(values[1], DayOfWeek.Saturday);
                }
                else if (values[0].equalsIgnoreCase("sun"))
                {
                    parseExceptionWeekDay(values[1], DayOfWeek.Sunday);
                }
                else
                {
                    // Any key that is not a weekday abbreviation is tried as a date, and the
                    // segment is dropped without a log when toDate yields null.
                    NDateTime exceptionDate = toDate(values[0]);
                    if (exceptionDate != null)
                    {
                        parseExceptionDay(values[1], exceptionDate);
                    }
                }
            }
            else
            {
                Log.e(TAG, "TradeDate(), Exception is in invalid format: '" + exceptions + "'");
            }
        }
    }

    private static NDateTime toDate(String dateTime)
    {
        return NDateTime.from(dateTime, ExceptionDateFormat);
    }

    private static NDateTime toTime(String dateTime)
    {
        // Expects hours and minutes split by one colon, e.g. "08:30" gives 8 and 30; another part
        // count or a non-numeric part gives null, which callers ignore.
        String[] parts = dateTime.split(":");

        if(parts.length == 2)
        {
            try
            {
                Integer hours = Integer.parseInt(parts[0]);
                Integer minutes = Integer.parseInt(parts[1]);

                return new NDateTime(2000, 1, 1, hours, minutes, 0);
            }
            catch (NumberFormatException ex)
            {
                return null;
            }
        }

        return null;
    }

    private void parseExceptionWeekDay(String time, DayOfWeek dayOfWeek)
    {
        // Only the leading uppercase N is checked, so "N" and "No" both mark the day as
        // non-trading.
        if (time.startsWith("N"))
        {
            mNonTradingWeekDays.add(dayOfWeek);
        }
        else
        {
            NDateTime dateTime = toTime(time);
            if (dateTime != null)
            {
                mChangeTimeWeekDays.put(dayOfWeek, dateTime);
            }
        }
    }

    private void parseExceptionDay(String time, NDateTime safeExceptionDate)
    {
        if (time.startsWith("N"))
        {
            mNonTradingDays.add(safeExceptionDate);
        }
        else
        {
            NDateTime dateTime = toTime(time);
            if (dateTime != null)
            {
                mChangeTimeDays.put(safeExceptionDate, dateTime);
            }
        }
    }

    public NDateTime getTradeDate(NDateTime dateTime)
    {
        NDateTime tradeDate = dateTime.getDate();
        NDateTime dayChangeTime = mDayChangeTime;
        // The key is the calendar date of the input, so its time part never affects which
        // exception applies.
        if (mChangeTimeDays.size() > 0 && mChangeTimeDays.containsKey(dateTime.getDate()))
        {
            dayChangeTime = mChangeTimeDays.get(dateTime.getDate());
        }
        else if (mChangeTimeWeekDays.size() > 0 && mChangeTimeWeekDays.containsKey(dateTime.getDayOfWeek()))
        {
            dayChangeTime = mChangeTimeWeekDays.get(dateTime.getDayOfWeek());
        }

        // Only moments strictly after the change time roll forward: with a 17:00 change time,
        // 17:30 on the 10th gives the 11th, while exactly 17:00 stays on the 10th.
        if (dateTime.compareTo(dateTime.getDate().Add(dayChangeTime.getTimeOfDay())) > 0)
        {
            tradeDate = tradeDate.AddDays(1);
        }

        // just in case of incorrect data from server
        boolean isContinue = true;
        while (isContinue)
        {
            // Cleared before each check, so a date that is neither excluded date nor weekday ends
            // the loop, and a check that throws is logged and returns the current date; with Sat
            // and Sun marked N, a Saturday result advances to Monday.
            isContinue = false;
            try
            {
                if (mNonTradingDays.size() > 0 && mNonTradingDays.contains(tradeDate))
                {
                    tradeDate = tradeDate.AddDays(1);
                    isContinue = true;
                }
                else if (mNonTradingWeekDays.size() > 0 && mNonTradingWeekDays.contains(tradeDate.getDayOfWeek()))
                {
                    tradeDate = tradeDate.AddDays(1);
                    isContinue = true;
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "getTradeDate(), Error.", ex);
            }
        }

        return tradeDate;
    }
}
