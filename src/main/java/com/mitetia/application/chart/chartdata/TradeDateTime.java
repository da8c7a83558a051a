/*
 * Identifies a moment by trade date and time together. Ordering compares the trade date first and
 * the time second. Two instances are equal only when both parts match, and hashCode hashes the
 * same two fields so it agrees with equals.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;

import java.util.Objects;

public class TradeDateTime implements Comparable<TradeDateTime> {

    public static final String TradeDateFormat = "MM/dd/yyyy";

    public static final String TimeFormat = "MM/dd/yyyy hh:mm:ss.S a";

    public static final String ShortTimeFormat = "MM/dd hh:mm:ss.S a";

    public final NDateTime TradeDate;

    public final NDateTime Time;

    public TradeDateTime(NDateTime tradeDate, NDateTime time) {
        TradeDate = tradeDate;
        Time = time;
    }

    @Override
    public int compareTo(TradeDateTime other) {
        // The trade date dominates: a time on a later trade date sorts after every time on an
        // earlier trade date, even if its clock time is earlier; Time only breaks ties.
        int tradeDateC = TradeDate.compareTo(other.TradeDate);

        if (tradeDateC == 0) {
            return Time.compareTo(other.Time);
        }

        return tradeDateC;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof TradeDateTime) {
            TradeDateTime other = (TradeDateTime) o;
            return TradeDate.equals(other.TradeDate) && Time.equals(other.Time);
        }

        // Reached only for an argument that is not a TradeDateTime; Object.equals compares
        // identity, which already failed above, so the result is false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(TradeDate, Time);
    }

    @Override
    public String toString() {
        // Prints the trade date as zero-padded month/day/year, then a separator, then the time as
        // month/day and hour:minute:second with three-digit milliseconds; the time's year is left
        // out.
        return String.format("%02d/%02d/%04d", TradeDate.getMonth(), TradeDate.getDay(), TradeDate.getYear()) +
                " | " +
                String.format("%02d/%02d %02d:%02d:%02d.%03d", Time.getMonth(), Time.getDay(), Time.getHour(), Time.getMinute(), Time.getSecond(), Time.getMillisecond());
    }

}
