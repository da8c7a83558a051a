/*
 * Maps chart times to horizontal pixel positions and back, for scrolling and zooming a bar chart.
 * It keeps a descending set of known bar times: index 0 is the latest time, and higher fractional
 * indices reach further back. Between known times it interpolates, and beyond them it extrapolates
 * by bar interval using an average spacing. The scroll state is a pair: mScrollTime is drawn at
 * plotEnd - mScrollOffset. commitScroll re-anchors that pair so the scroll time sits at the plot's
 * right edge with zero offset. Every scroll or zoom change then reports the visible time range to
 * the registered handlers.
 */
package com.mitetia.application.chart.scales;

import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.MarketModeDataPoint;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.collections.TreeSet;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.definitions.MarketMode;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TimeScale manages a collection of DateTime's, along with a scroll/zoom transform for mapping time to points.
 */
public final class TimeScale {

    public static final String TAG = "TimeScale";

    /**
     * Callback run by onScaleExpanded with the visible time range from getPlotTimeRange, after
     * each committed scroll, zoom or reset.
     */
    public interface IScaleScrollHandler
    {
        void onScroll(TimeScale scale, Range<NDateTime> timeRange);
    }

    /**
     * Base pixel width of one index step before zoom and display scaling; getIntervalSize
     * multiplies it by mZoomLevel and mDMScale.
     */
    private final float mIntervalSize = 20.0F;
    private float mZoomLevel = 1;
    private float mDMScale = 1;
    /**
     * Bounds applied only by zoomScale; setZoomLevel clamps to its own wider range of 0.01 to 20.
     */
    private final float mMinZoomLevel = .05F;
    private final float mMaxZoomLevel = 5.0F;

    /**
     * Paired with mScrollOffset: getTimePosition draws mScrollTime at mPlotRange.end() -
     * mScrollOffset.
     */
    private NDateTime mScrollTime;
    private float mScrollOffset;
    private float mExtraMargin;

    /**
     * The reversed comparator keeps the set newest-first, so first() is the latest time and last()
     * the earliest, and get(i) counts back in time from index 0.
     */
    private final TreeSet<NDateTime> mTimePoints = new TreeSet<NDateTime>(new Comparator<NDateTime>() {
        public int compare(NDateTime left, NDateTime right) {
            return right.compareTo(left);
        }
    });
    /**
     * Set once the scroll has snapped to the last bar of loaded data, so later data loads do not
     * pull the view back to the end.
     */
    private boolean mScaleDataInitialized = false;
    /**
     * MaxValue marks "no bar seen yet"; setToBarDataSeries compares its old and new positions to
     * keep following the newest bar.
     */
    private NDateTime mLastBarTime;
    private Range<NDateTime> mDataTimeRange = new Range<NDateTime>();
    private Range<NDateTime> mScaleDateRange = new Range<NDateTime>();
    /**
     * While this is empty, commitScroll, setToBarDataSeries and getPlotTimeRange do nothing or
     * return an empty range.
     */
    private Range<Float> mPlotRange = Range.empty();
    private float mScaleHeight = 30;

    private TimeScaleConfig mConfig = new TimeScaleConfig();
    private TimeScaleBreakMethod mBreakMethod = TimeScaleBreakMethod.OpenMarket;

    /**
     * A copy-on-write list lets a handler register or unregister during onScroll without breaking
     * the iteration in onScaleExpanded.
     */
    private List<IScaleScrollHandler> mScrollHandlers = new CopyOnWriteArrayList<IScaleScrollHandler>();

    BarInterval mBarInterval = BarInterval.Default;
    SessionTimeRange mSession = SessionTimeRange.Empty;

    /**
     * Average spacing between time points, recomputed on a series reset; it is passed to every
     * BarInterval rounding and extrapolation call so gaps beyond the known points get a plausible
     * width.
     */
    public NTimeSpan mAvgInterval = NTimeSpan.Zero;

    /**
     * Generation IDs of the last series list, in order; any change in count or value makes
     * setToBarDataSeries rebuild the scale.
     */
    List<String> mSeriesGenerationIDs = new ArrayList<String>();

    /**
     * The plot range is still empty here, so setDefaultScale leaves the offset at 0 and
     * commitScroll returns early.
     */
    public TimeScale() {
        setDefaultScale();
    }
    public TimeScale(BarInterval interval, NDateTime now, Range<Float> plotRange) {
        mBarInterval = interval;
        mPlotRange = plotRange;
        setDefaultScale(now);
    }

    /**
     * Display density multiplier folded into getIntervalSize, so every pixel conversion scales
     * with it.
     */
    public void setDMScale(float scale) {
        Log.d(TAG, "setDMScale(), scale: " + scale);
        mDMScale = scale;
    }

    public void setConfig(TimeScaleConfig config) {
        mConfig = config;
    }

    /**
     * Chooses how setToBarDataSeries builds the time points: from actual bar times, from generated
     * interval times that skip closed market periods, or by leaving them untouched.
     */
    public enum TimeScaleBreakMethod {
        OpenMarket(0),
        ContinuousScale(1),
        BreakAllGaps(2);

        private static Map<Integer, TimeScaleBreakMethod> map = new HashMap<Integer, TimeScaleBreakMethod>();
        static {
            for (TimeScaleBreakMethod gm : TimeScaleBreakMethod.values())
                map.put(gm.getValue(), gm);
        }

        private final int value;
        TimeScaleBreakMethod(int value) {this.value = value;}

        public int getValue() {return value;}

        /**
         * Reverse lookup through the static map; an unknown value yields null.
         */
        public static TimeScaleBreakMethod get(int value) {return map.get(value);}
    }

    public static class TimeScaleConfig extends Configurable {
        /**
         * Percentage of the plot width left free to the right of the scroll time, used by
         * setDefaultScale and scrollTo.
         */
        @PropertyConfig(name = "chart_time_scale_default_margin_name", description = "chart_time_scale_default_margin_descr", idx = 0)
        @NumberFormatF(displayDecimals = 0, minValue = 0, maxValue = 50, increment = 5)
        @DefaultValue("0")
        public int DefaultScaleMargin = 0;           // 0 to 50%

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_time_scale");
        }

        @Override
        public String configID() {
            return "TimeScale$TimeScaleConfig";
        }
    }

    /**
     * The contains check stops a handler from being notified twice per scroll.
     */
    public void registerForScroll(IScaleScrollHandler handler) {
        if (!mScrollHandlers.contains(handler))
            mScrollHandlers.add(handler);
    }

    public void unregisterForScroll(IScaleScrollHandler handler) {
        if (mScrollHandlers.contains(handler))
            mScrollHandlers.remove(handler);
    }

    public Range<NDateTime> getDataTimeRange () {
        return mDataTimeRange;
    }

    /**
     * For example, zoom 1.5 and DM scale 2 give 1.5 * 20 * 2 = 60 pixels per index step.
     */
    public float getIntervalSize () {return mZoomLevel * mIntervalSize * mDMScale;}

    public NTimeSpan getAvgInterval() {
        return mAvgInterval;
    }

    public BarInterval getBarInterval() {
        return mBarInterval;
    }

    /**
     * Only a real change re-anchors the scroll, keeping the same time at the new right edge.
     */
    public void setPlotRange(Range<Float> range) {
        if (!mPlotRange.equals(range)) {
            mPlotRange = range;
            commitScroll();
        }
    }

    public Range<Float> getPlotRange() {
        return mPlotRange;
    }

    public float getExtraMargin() {
        return mExtraMargin;
    }

    public void setExtraMargin(float mExtraMargin) {
        this.mExtraMargin = mExtraMargin;
    }

    /**
     * getPlotTimeRange puts the older edge first, so start() is the leftmost visible time; it is
     * rounded down to a bar boundary.
     */
    public NDateTime getEarliestVisibleTime ()
    {
        Range<NDateTime> timeRange = getPlotTimeRange();

        return mBarInterval.roundDownToInterval(timeRange.start(), mAvgInterval);
    }

    public NDateTime getScrollTime() {
        return mScrollTime;
    }

    public float getScrollOffset() {
        return mScrollOffset;
    }

    /**
     * The set is newest-first, so last() is the oldest known time.
     */
    public NDateTime getEarliestScaleDate() {
        return mTimePoints.last();
    }

    public void scrollTo(NDateTime time) {
        scrollTo(time, true);
    }

    /**
     * With no data, the current time serves as the end.
     */
    public void scrollToEnd() {
        if (mTimePoints.size() > 0)
            scrollTo(mTimePoints.first(), true);
        else
            scrollTo(NDateTime.now(), true);
    }

    /**
     * The offset puts the scroll time one interval plus the extra margin in from the right edge,
     * plus the configured share of the remaining width. With a plot of 0..1000, no extra margin,
     * interval 20 and a margin of 10, this gives 980 * 10 / 100 + 20 = 118 pixels.
     */
    private void scrollTo(NDateTime time, boolean commit) {
        mScrollTime = time;

        mScrollOffset = (mPlotRange.end() - mPlotRange.start() - mExtraMargin - getIntervalSize()) * mConfig.DefaultScaleMargin / 100 + getIntervalSize() + mExtraMargin;

        if (commit)
            commitScroll();
    }
    /**
     * Unlike scrollBy, this re-anchors the scroll time and notifies handlers at once.
     */
    public void scrollScale(float scroll)
    {
        mScrollOffset += scroll;
        commitScroll(true);
    }

    /**
     * Multiplicative, so repeated pinches compound, clamped to 0.05..5; the scroll anchor is kept,
     * so zoom pivots about the right edge.
     */
    public void zoomScale(final float multiple) {
        float zoomLevel = mZoomLevel * multiple;
        zoomLevel = Math.min(zoomLevel, mMaxZoomLevel);
        zoomLevel = Math.max(zoomLevel, mMinZoomLevel);
        mZoomLevel = zoomLevel;

        onScaleExpanded();
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * NaN falls back to 1 before clamping.
     */
    public void setZoomLevel(float level) {
        if (Float.isNaN(level))
            level = 1;

        mZoomLevel = level;
        mZoomLevel = Math.min(mZoomLevel, 20.0F);
        mZoomLevel = Math.max(mZoomLevel, 0.01F);

        onScaleExpanded();
    }

    /**
     * Clearing the flag lets the next data load snap the scroll to its last bar again.
     */
    public void reset() {
        mScaleDataInitialized = false;
        setDefaultScale(NDateTime.now());
    }

    public void reset(BarInterval interval, SessionTimeRange session) {
        mScaleDataInitialized = false;
        reset(interval, session, NDateTime.now());
    }

    public void reset(BarInterval interval, SessionTimeRange session, NDateTime now) {
        mScaleDataInitialized = false;
        mBarInterval = interval;
        mSession = session;
        setDefaultScale(now);
    }

    public void setToBarDataSeries (List<BarDataSeries> series)
    {
        setToBarDataSeries(series, false);
    }

    /**
     * Wraps a single series as a one-element list.
     */
    public void setToBarDataSeries (BarDataSeries series, boolean reset)
    {
        List<BarDataSeries> c = new ArrayList<BarDataSeries>();
        c.add(series);
        setToBarDataSeries(c, reset);
    }

    /**
     * Rebuilds the time points from the given series using the current break method. It keeps the
     * view following the newest bar if that bar was visible, then either scrolls to the end (on
     * reset) or re-anchors the scroll. Errors are logged and swallowed, so state may be left
     * partly updated.
     */
    public void setToBarDataSeries (List<BarDataSeries> series, boolean reset) {
        if (mPlotRange.isEmpty())
            return;

        if (series.size() > 0) {
            if (series.get(0).getCount() > 0)
                Log.d(TAG, "setToBarDataSeries(), reset: " + reset + ", series count: " + series.get(0).getCount() + ", last: " + series.get(0).getLast().getTime());
            else
                Log.d(TAG, "setToBarDataSeries(), reset: " + reset + ", series count: " + series.get(0).getCount());
        }
        else {
            Log.d(TAG, "setToBarDataSeries(), reset: " + reset + ", No Data");
        }

        // A caller's non-reset request is upgraded to a reset when the series count or any
        // generation ID differs from the previous call.
        if (!reset) {
            if(series.size() == mSeriesGenerationIDs.size()) {
                for (int i = 0; i < series.size(); ++i) {
                    if (!Objects.equals(series.get(i).getGenerationID(), mSeriesGenerationIDs.get(i))) {
                        Log.d(TAG, "setToBarDataSeries(), Forcing scale reset due to non-matching data series generation id's.");
                        reset = true;
                        break;
                    }
                }
            }
            else {
                Log.d(TAG, "setToBarDataSeries(), Forcing scale reset do to new data series set.");
                reset = true;
            }
        }
        // IDs are recorded before the emptiness checks, so even an empty list is remembered for
        // the next comparison.
        mSeriesGenerationIDs.clear();

        for (int i = 0; i < series.size(); ++i)
            mSeriesGenerationIDs.add(series.get(i).getGenerationID());

        if (series == null || series.size() == 0)
            return;

        // The union of all series time ranges; later steps use it to trim and extend the points.
        mDataTimeRange = Range.empty();
        for (BarDataSeries s : series)
            mDataTimeRange = mDataTimeRange.expanded(s.getTimeRange());
        if (mDataTimeRange.isEmpty())
            return;

        try
        {
            // Taken before the points change: if the previous newest bar was on screen, the view
            // keeps tracking new bars further down.
            boolean scrolledToLastBar = getPlotTimeRange().contains(mLastBarTime);

            // Bar times are used directly unless the data is intraday, time-based, in a fully
            // inclusive session and a single series. Any non-empty series without market-mode data
            // also falls back to bar times, because closed periods cannot be derived from it.
            boolean forceReset = !(mBarInterval.compareTo(BarInterval.Bar1Day) < 0 &&
                    mSession.isAllInclusive() &&
                    series.size() <= 1 &&
                    mBarInterval.isTimeBased());

            for (BarDataSeries s : series) {
                if (!s.isEmpty() && s.getModeData().isEmpty())
                    forceReset = true;
            }

            if (forceReset || mBreakMethod == TimeScaleBreakMethod.BreakAllGaps) {
                // Seeding with the scroll time lets the branch below treat the set as freshly
                // reset.
                if (reset) {
                    mTimePoints.clear();
                    mTimePoints.add(mScrollTime);

                    Log.d(TAG, "SetToBarDataSeries(), Reset scale.");
                }

                // A set holding only its seed point means no data has been applied yet, so the
                // points are rebuilt from scratch.
                if (mTimePoints.size() == 1 || reset) {
                    if (!mScaleDataInitialized && mTimePoints.size() == 1) {
                        if (series.get(0).getCount() > 0) {
                            scrollTo(series.get(0).get(series.get(0).getCount() - 1).getTime(), false);

                            Log.d(TAG, "setToBarDataSeries(), Resetting scroll position to: " + series.get(0).get(series.get(0).getCount() - 1).getTime());

                            mScaleDataInitialized = true;
                        }
                    }
                    NDateTime lastTime = NDateTime.MinValue;
                    NDateTime firstTime = mTimePoints.get(0);
                    mTimePoints.clear();

                    // Every bar time from every series goes in; the set drops duplicate times
                    // shared across series.
                    for (BarDataSeries s : series) {
                        for (IBarDataPoint dp : s) {
                            mTimePoints.add(dp.getTime());
                        }
                    }

                    // Keeps at least one point, so first() and last() remain usable by the index
                    // math.
                    if (mTimePoints.size() == 0)
                        mTimePoints.add(firstTime);
                }
                else {
                    // Incremental update: points older than the data start are dropped from the
                    // oldest end, and points newer than the data end from the newest end.
                    NDateTime lastTime = mTimePoints.last();
                    while (mDataTimeRange.start().compareTo(lastTime) > 0) {
                        mTimePoints.remove(lastTime);
                        lastTime = mTimePoints.last();
                    }
                    NDateTime firstTime = mTimePoints.first();
                    while (mDataTimeRange.end().compareTo(firstTime) < 0) {
                        mTimePoints.remove(firstTime);
                        firstTime = mTimePoints.first();
                    }

                    // Built from oldest to newest; bars are then added only where the data reaches
                    // beyond this range at either end, so existing points are reused.
                    Range<NDateTime> scaleRange = Range.of(mTimePoints.last(), mTimePoints.first());
                    for (BarDataSeries s : series) {
                        if (mDataTimeRange.start().compareTo(scaleRange.start()) < 0) {
                            Iterable<IBarDataPoint> traceData = s.getPointsBetween(Range.of(mDataTimeRange.start(), scaleRange.start()), RangeType.Enclosed);
                            for (IBarDataPoint dp : traceData)
                                mTimePoints.add(dp.getTime());
                        }
                        if (mDataTimeRange.end().compareTo(scaleRange.end()) > 0) {
                            Iterable<IBarDataPoint> traceData = s.getPointsBetween(Range.of(scaleRange.end(), mDataTimeRange.end()), RangeType.Enclosed);
                            for (IBarDataPoint dp : traceData)
                                mTimePoints.add(dp.getTime());
                        }
                    }
                }

                // The loop walks from the oldest point upward over at most 200 points, giving up
                // to 199 gaps. Points 60000 ms apart give 60000 ms, one minute.
                if (reset) {
                    NDateTime prevTime = NDateTime.MinValue;
                    int count = 0;
                    long totalInterval = 0;

                    // Average the spacing of up to 200 time points, starting from the earliest end of the scale.
                    for (int i = mTimePoints.size() - 1; i >= 0 && i >= mTimePoints.size() - 200; --i) {
                        NDateTime time = mTimePoints.get(i);
                        if (!prevTime.equals(NDateTime.MinValue)) {
                            totalInterval += Math.abs(prevTime.Subtract(time).getTotalMilliseconds());
                            count++;
                        }
                        prevTime = time;
                    }

                    if (totalInterval > 0)
                        mAvgInterval = NTimeSpan.fromMilliseconds(totalInterval / count);
                    else
                        mAvgInterval = NTimeSpan.Zero;

                    Log.d(TAG, "setToBarDataSeries(), AvgInterval: " + mAvgInterval);
                }
            }
            else if (mBreakMethod == TimeScaleBreakMethod.OpenMarket) {
                // Generated interval times come from the first series; its bars decide whether a
                // closed-period slot is kept.
                BarDataSeries open = series.get(0);

                if (!mScaleDataInitialized && mTimePoints.size() == 1) {
                    if (open.getCount() > 0) {
                        scrollTo(open.get(open.getCount() - 1).getTime(), false);
                        mScaleDataInitialized = true;
                    }
                }

                // The scale is reseeded with the data end, rounded to the nearest bar boundary,
                // and the steps below build outward from it.
                mTimePoints.clear();
                mTimePoints.add(mBarInterval.roundToNearestInterval(mDataTimeRange.end(), NTimeSpan.Zero));

                // Each later series narrows the list: each of its closed periods is condensed
                // against each current one, only non-empty results are kept, and the list is
                // replaced each round.
                List<Range<NDateTime>> marketClosed = new ArrayList<Range<NDateTime>>();
                marketClosed.addAll(getMarketClosedPeriods(series.get(0).getModeData()));

                for (int i = 1; i < series.size(); ++i) {
                    BarDataSeries o = series.get(i);

                    List<Range<NDateTime>> thisMarketClosed = new ArrayList<Range<NDateTime>>();
                    List<Range<NDateTime>> seriesSessionRanges = getMarketClosedPeriods(o.getModeData());

                    for (Range<NDateTime> tr1 : seriesSessionRanges) {

                        for (int j = 0; j < marketClosed.size(); ++j) {
                            Range<NDateTime> condensed = tr1.condensed(marketClosed.get(j));
                            if (!condensed.isEmpty())
                                thisMarketClosed.add(condensed);
                        }
                    }

                    marketClosed = thisMarketClosed;
                }

                // Expands each closed period into the bar-boundary times inside it, rounding the
                // start up and the end down. Periods that round to empty or to a single instant
                // are skipped.
                Set<NDateTime> closedPeriodData = new HashSet<NDateTime>();
                for (Range<NDateTime> tr : marketClosed) {
                    Range<NDateTime> interval = Range.of(mBarInterval.roundUpToInterval(tr.start(), NTimeSpan.Zero), mBarInterval.roundDownToInterval(tr.end(), NTimeSpan.Zero));
                    if (interval.isEmpty() || interval.start().equals(interval.end()))
                        continue;

                    NDateTime time = interval.start();
                    while (time.compareTo(interval.end()) <= 0) {
                        closedPeriodData.add(time);

                        time = mBarInterval.getNextIntervalTime(time, NTimeSpan.Zero);
                    }
                }

                // oldStart is set only when the seed is the sole point; it is removed at the end
                // unless a real bar sits exactly on it.
                NDateTime oldStart = NDateTime.MinValue;
                if (mTimePoints.size() == 1)
                    oldStart = mTimePoints.first();

                NDateTime oldEnd = mTimePoints.last();
                NDateTime first = mTimePoints.first();

                NDateTime seriesStart = series.get(0).getTimeRange().start();
                NDateTime seriesEnd = series.get(0).getTimeRange().end();

                // If data starts before the seed, interval times from the rounded-up series start
                // up to the seed are filled in; otherwise the walk runs forward from the seed to
                // the series end. A time inside a closed period is kept only when the first series
                // has a bar exactly at that time.
                if (seriesStart.compareTo(oldEnd) <= 0) {
                    NDateTime newStart = mBarInterval.roundUpToInterval(seriesStart, NTimeSpan.Zero);
                    for (NDateTime time = newStart; time.compareTo(oldEnd) < 0; time = mBarInterval.getNextIntervalTime(time, NTimeSpan.Zero)) {
                        if (!closedPeriodData.contains(time))
                            mTimePoints.add(time);
                        else {
                            IBarDataPoint nearestPoint = open.getNearestTo(time);
                            if (nearestPoint != null && nearestPoint.getTime().equals(time))
                                mTimePoints.add(time);
                        }
                    }
                }
                else {
                    for (NDateTime time = oldEnd; time.compareTo(seriesEnd) <= 0; time = mBarInterval.getNextIntervalTime(time, NTimeSpan.Zero)) {
                        if (!closedPeriodData.contains(time))
                            mTimePoints.add(time);
                        else {
                            IBarDataPoint nearestPoint = open.getNearestTo(time);
                            if (nearestPoint != null && nearestPoint.getTime().equals(time))
                                mTimePoints.add(time);
                        }
                    }
                }

                // Fills forward from the newest point to the series end, skipping closed-period
                // times with no exception for bars.
                if (seriesEnd.compareTo(first) >= 0) {
                    for (NDateTime time = first; time.compareTo(seriesEnd) <= 0; time = mBarInterval.getNextIntervalTime(time, NTimeSpan.Zero)) {
                        if (!closedPeriodData.contains(time))
                            mTimePoints.add(time);
                    }
                }

                if (!oldStart.equals(NDateTime.MinValue)) {
                    IBarDataPoint nearestPoint = open.getNearestTo(oldStart);
                    if (nearestPoint != null && !nearestPoint.getTime().equals(oldStart))
                        mTimePoints.remove(oldStart);
                }
            }
            else if (mBreakMethod == TimeScaleBreakMethod.ContinuousScale) {
                // The points are left as they are; only the flag is set, so a later break-method
                // switch will not snap the scroll.
                mScaleDataInitialized = true;
            }

            // Prefers the latest "BaseDataPoint" time any series provides, falling back to the end
            // of the data range.
            NDateTime latestBarTime = NDateTime.MinValue;
            for (BarDataSeries s : series) {
                IBarDataPoint bdp = (IBarDataPoint) s.getExData("BaseDataPoint");
                if (bdp != null && bdp.getTime().compareTo(latestBarTime) > 0)
                    latestBarTime = bdp.getTime();
            }
            if (latestBarTime.equals(NDateTime.MinValue))
                latestBarTime = mDataTimeRange.end();

            if(scrolledToLastBar) {
                if (latestBarTime.equals(NDateTime.MinValue))
                    latestBarTime = mDataTimeRange.end();

                float oldIndex = getTimePosition(mLastBarTime);
                float newIndex = getTimePosition(latestBarTime);

                // Adding the pixel shift of the newest bar moves everything by the same amount. If
                // the old last bar sat at x = 980 and the new one would sit at 1000, the offset
                // grows by 20 and the new bar is drawn at 980.
                mScrollOffset += -oldIndex + newIndex;
            }

            if (series.size() > 0)
                mLastBarTime = latestBarTime;
            else
                mLastBarTime = NDateTime.MaxValue;

            // A reset jumps to the newest point; otherwise the shifted offset is folded back into
            // the scroll time.
            if (reset)
                scrollToEnd();
            else
                commitScroll(false);
        }
        catch (Exception e) {
            Log.e(TAG, "setToBarDataSeries(), Error.", e);
        }
    }

    /**
     * Walks the mode points in order, skipping Undefined ones. A change from Open to any other
     * mode starts a period, and the next Open closes it, giving a range from the closing time to
     * the reopening time. The walk starts as if Open, so a series beginning closed opens a period
     * at its first point. A period still closed at the end of the data is not returned.
     */
    private List<Range<NDateTime>> getMarketClosedPeriods(DataSeries<MarketModeDataPoint> timeModeData) {
        List<Range<NDateTime>> results = new ArrayList<Range<NDateTime>>();

        MarketMode previousMode = MarketMode.Open;
        NDateTime previousTime = NDateTime.MinValue;
        for (MarketModeDataPoint mmdp : timeModeData) {
            if (mmdp.Mode == MarketMode.Undefined)
                continue;

            if (mmdp.Mode != MarketMode.Open && previousMode == MarketMode.Open)
                previousTime = mmdp.Time;
            else if (mmdp.Mode == MarketMode.Open && previousMode != MarketMode.Open)
                results.add(Range.of(previousTime, mmdp.Time));

            previousMode = mmdp.Mode;
        }

        return results;
    }

    /**
     * Equivalent to a margin of 0.
     */
    public Range<NDateTime> getPlotTimeRange() {
        return getPlotTimeRange(0);
    }

    /**
     * Returns the visible times with the older (left) edge as start and the right edge as end. The
     * margin shifts the right-edge index and is added again to the left edge.
     */
    public Range<NDateTime> getPlotTimeRange(int margin)
    {
        if(mPlotRange.isEmpty())
            return Range.empty();

        // Number of index steps that fit across the plot; for example, a width of 1000 at 20
        // pixels per step gives 50.
        float quadrantIntervalCount = (mPlotRange.end() - mPlotRange.start()) / getIntervalSize();

        // Index of the time at the right edge: by getTimePosition, the scroll time is
        // mScrollOffset pixels to the left of that edge.
        float indexStart = getTimeIndex(mScrollTime) - mScrollOffset / getIntervalSize();
        indexStart += margin;
        NDateTime startTime = getIndexTime (indexStart);
        NDateTime endTime = getIndexTime(indexStart + quadrantIntervalCount + margin);
        return new Range<NDateTime>(endTime, startTime);
    }

    /**
     * Converts a time to a fractional index into the newest-first points. Times between two known
     * points interpolate by ticks; times past either end are measured in bar intervals from the
     * nearest end point, and beyond the oldest point they are offset by the set size minus one.
     */
    public float getTimeIndex(NDateTime time)
    {
        float fraction;
        float baseIndex = 0;
        float index;

        Range<Integer> boundingIndex = mTimePoints.boundingIndexOf(time);

        // Return 0 is recorded time range is empty
        if (boundingIndex.isEmpty())
            index = 0;
        else if (boundingIndex.start().equals(Integer.MIN_VALUE))
            index = mBarInterval.intervalsBetweenF(time, mTimePoints.first(), mAvgInterval);
        else if (boundingIndex.end().equals(Integer.MAX_VALUE)) {
            // Past the oldest point, the index continues from size - 1; for 10 points and 2
            // intervals beyond the oldest, this gives 10 + 2 - 1 = 11.
            index = mBarInterval.intervalsBetweenF(time, mTimePoints.last(), mAvgInterval);
            baseIndex = mTimePoints.size();
            fraction = 1;

            index = baseIndex + index - fraction;
        }
        else {
            // An exact match returns its own index.
            if (boundingIndex.start().equals(boundingIndex.end()))
                return boundingIndex.start();

            NDateTime start = mTimePoints.get(boundingIndex.start());
            NDateTime end = mTimePoints.get(boundingIndex.end());

            // For bounding indices 3 and 4 holding 10:05 and 10:00, a time of 10:02 gives fraction
            // (0 - 2) / (0 - 5) = 0.4 and index 4 - 0.4 = 3.6.
            baseIndex = (float) (boundingIndex.end());

            // Calculate the fraction of the index by taking the ratio of the time interval:
            //   findRange = time - start
            //   recordedRange = end - start
            fraction = (float) ((double) (end.getTicks() - time.getTicks()) / (double) (end.getTicks() - start.getTicks()));

            index = baseIndex - fraction;
        }

        return index;
    }

    /**
     * Inverse of getTimeIndex, extrapolating by bar intervals at both ends and interpolating by
     * ticks between known points.
     */
    public NDateTime getIndexTime(float index)
    {
        NDateTime end;
        NDateTime startTime;
        NDateTime recordedTime;

        if (index < 0) {
            // If the index is lower than 0 then extrapolate the time based on BarInterval
            return mBarInterval.addIntervals(mTimePoints.first(), -index, mAvgInterval);
        }

        if (index >= (mTimePoints.size() - 1)) {
            // If the index is greater that the highest recorded time range index then extrapolate the time based on BarInterval.
            return mBarInterval.addIntervals(mTimePoints.last(), -(index - (float) (mTimePoints.size()) + 1), mAvgInterval);
        }

        // Whole indices return the stored time exactly, with no tick rounding.
        if ((index % 1.0) == 0)
            return mTimePoints.get((int) index);

        // Grab the start and end time from the recorded time range.
        startTime = mTimePoints.get( (int) Math.floor(index) );
        end = mTimePoints.get( (int) Math.ceil(index) );

        // Calculate the new time by taking the ratio of the remaining fraction
        // multiplied by the recorded time range.
        //   time = (index - (int)(index)) * recordedRange;
        recordedTime = startTime.AddTicks(-(long) ((double) (startTime.getTicks() - end.getTicks()) * (index - (int) (index))));

        return recordedTime;
    }

    /**
     * Older times have larger indices and are drawn further left; the scroll time lands at plotEnd
     * - mScrollOffset.
     */
    public float getTimePosition(NDateTime time) {
        float scrollIndex = getTimeIndex(mScrollTime);
        float deltaIndex = getTimeIndex(time) - scrollIndex;

        float deltaX = deltaIndex * getIntervalSize();
        return mPlotRange.end() - deltaX - mScrollOffset;
    }

    /**
     * Reverses getTimePosition relative to the scroll time; with roundIndex set, the result snaps
     * to a whole index, and so to a stored time where one exists.
     */
    public NDateTime getPositionTime(float position, boolean roundIndex) {
        float scrollPosition = getTimePosition(mScrollTime);

        float deltaX = position - scrollPosition;
        float deltaIndex = deltaX / getIntervalSize();
        float scrollIndex = getTimeIndex(mScrollTime);
        float positionIndex = scrollIndex - deltaIndex;

        if (roundIndex)
            positionIndex = Math.round(positionIndex);

        return getIndexTime(positionIndex);
    }

    /**
     * Only changes the offset: handlers are not notified and the anchor is not re-based until the
     * next commit.
     */
    public void scrollBy (float value)
    {
        mScrollOffset += value;
    }

    private void setDefaultScale() {
        setDefaultScale(com.mitetia.datetime.NDateTime.now());
    }
    /**
     * Restarts the scale with a single point at the rounded current time. The right-edge margin is
     * a share of the plot width, or 0 while the plot range is empty.
     */
    private void setDefaultScale(NDateTime now) {
        mTimePoints.clear();
        mLastBarTime = NDateTime.MaxValue;
        mDataTimeRange = Range.empty();

        mScrollTime = mBarInterval.roundToNearestInterval(now, mAvgInterval);
        mLastBarTime = NDateTime.MaxValue;
        if (!mPlotRange.isEmpty())
            mScrollOffset = (mPlotRange.end() - mPlotRange.start()) * mConfig.DefaultScaleMargin / 100;
        else
            mScrollOffset = 0;
        mTimePoints.add(mScrollTime);

        commitScroll();
    }

    private void commitScroll() {
        commitScroll(true);
    }

    /**
     * Re-bases the scroll: the time under the right edge becomes mScrollTime and the offset is
     * zeroed, leaving the view unchanged while keeping later offsets relative to that edge.
     */
    private void commitScroll(boolean scaleChanged) {
        if(mPlotRange.isEmpty())
            return;

        mScrollTime = getPositionTime(mPlotRange.end(), false);
        mScrollOffset = 0;

        onScaleExpanded();
    }

    /**
     * Handlers receive the same older-first range that getPlotTimeRange returns.
     */
    private void onScaleExpanded() {
        Range<NDateTime> timeRange = getPlotTimeRange();

        for (IScaleScrollHandler handler : mScrollHandlers)
            handler.onScroll(this, timeRange);
    }

    /**
     * The base step before zoom and display scaling.
     */
    public float getUnscaledIntervalSize() {
        return mIntervalSize;
    }

}
