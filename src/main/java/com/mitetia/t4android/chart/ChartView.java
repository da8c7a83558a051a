/*
 * Draws a market chart as an Android view, with a primary panel and an optional indicator panel
 * that share one TimeScale and one PaintArgs. displayProfile swaps in a new ChartContext and calls
 * refresh. refresh rebuilds the studies from the profile and posts a bar-data load. onDataLoaded,
 * onLiveDataUpdated and time-scale scrolls then refit the scale, update the studies and decide
 * whether more history is needed, driving a loading spinner. Depth updates are only stored by
 * updateDepth; a 40 ms self-rescheduling loop on the view's Handler turns them into snapshots
 * while the view is attached. Touches go to whichever panel they started in, and order actions
 * reach the SubmitHandler together with the latest depth snapshot.
 */
package com.mitetia.t4android.chart;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.mitetia.api.Market;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.IMarketFormatter;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.DataPoint;
import com.mitetia.application.chart.chartdata.FillDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.EmptyBarDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IBarDataProvider;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.application.chart.scales.TradeDateScale;
import com.mitetia.application.chart.settings.AccountSettings;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyFactory;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.contract.ladder.DepthSnapshot;
import com.mitetia.application.contract.ladder.DepthUpdateArgs;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.ChartType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.drawingtools.ChartTool;
import com.mitetia.t4android.chart.drawingtools.DrawingTool;
import com.mitetia.t4android.chart.drawingtools.HorizontalLine;
import com.mitetia.t4android.chart.drawingtools.ToolSelection;
import com.mitetia.t4android.chart.drawingtools.VerticalLine;
import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;
import com.mitetia.util.PerformanceTimer;
import com.mitetia.util.Range;
import com.mitetia.util.ReturnFlag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Implements the gesture and double-tap callbacks, which drive horizontal scrolling and fling
 * through mXScroll and mScroller. It also serves as an IMarketFormatter that falls back to the
 * market's own text when no formatter is set.
 */
public class ChartView extends View
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, IMarketFormatter {

    /**
     * Receives the order actions raised by tapSubmitOrder, tapPullOrders and tapReviseOrders;
     * every call is passed the market and market-data snapshot taken from the current depth
     * snapshot.
     */
    public interface SubmitHandler {
        void onTapSubmit(BuySell buySell,
                         Price price,
                         Market market,
                         MarketDataSnapshot marketDataSnapshot,
                         boolean isCancelAndReplace);
        void onPullAtPrice(BuySell buySell,
                           Price price,
                           Market market,
                           MarketDataSnapshot marketDataSnapshot);
        void onDragRevisePrice(BuySell buySell,
                               Price priceFrom,
                               Price priceTo,
                               Market market,
                               MarketDataSnapshot marketDataSnapshot);
    }

    /**
     * Notified by toolSelected when a drawing tool is picked, and by onTrackCrossHairPosition when
     * crosshair tracking turns on or off.
     */
    public interface ToolHandler {
        void onToolSelected(DrawingTool drawingTool);
        void onCrosshairState(CrosshairState state);
    }

    /**
     * Entering or leaving Trading resets the scale positions in setTouchMode. While in Trading,
     * every new depth snapshot repaints the view. Every mode other than CrossHairs clears the
     * crosshair.
     */
    public enum TouchMode { None, CrossHairs, Drawing, Trading };
    public enum CrosshairState { Active, Inactive }

    private static final String TAG = "ChartView";
    private SubmitHandler mSubmitHandler = null;
    private ToolHandler mToolHandler = null;
    /**
     * Optional formatter for market and expiry text; when it is null the Market's own descriptions
     * are used.
     */
    private IMarketFormatter mMarketFormatter = null;

    private final ChartPanel mPrimaryPanel;
    private IndicatorPanel mIndicatorPanel = null;
    private final LoadingSpinnerRenderer mLoadingSpinnerRender = new LoadingSpinnerRenderer();
    private ChartContext mChartContext;
    private Scroller mScroller;
    private ObjectAnimator mLoadingAnimator = null;

    /**
     * The panel that owns the current gesture; chosen on ACTION_DOWN and cleared when an ACTION_UP
     * goes unhandled.
     */
    private IChartTouchListener mTouchListener = null;

    /**
     * Kept within one cell width times mScaleFactor by setXScroll, so it holds only the
     * partial-cell offset.
     */
    float mXScroll = 0;
    /**
     * The value 20 is only a starting value; the constructor replaces it with a size derived from
     * the font metrics.
     */
    float mCellSz = 20;

    /**
     * Volatile because depth arrives off the view's thread. It gates the rescheduling in
     * doUpdateDepth, so clearing it on detach stops the depth loop after its next tick.
     */
    private volatile boolean mRunning = false;
    /**
     * Built by doUpdateDepth and null until the first snapshot succeeds. Each ChartContext created
     * here reads it lazily through its DepthProvider, and the tap order methods do nothing while
     * it is null.
     */
    private DepthSnapshot mDepth = null;
    private FillDataSeries mPositionFills = new FillDataSeries();

    /**
     * Written by updateDepth and read by doUpdateDepth, which compares it with
     * mLastDepthUpdateArgs by reference, so the same args object is never turned into a snapshot
     * twice.
     */
    private volatile DepthUpdateArgs mPendingDepthUpdateArgs;
    private volatile DepthUpdateArgs mLastDepthUpdateArgs;

    private TouchMode mTouchMode = TouchMode.None;
    /**
     * Static, so the tool selection is shared by every ChartView instance.
     */
    private static final ToolSelection mSelectedTools = new ToolSelection();

    /**
     * A Handler built with no Looper is tied to the constructing thread's Looper; the depth loop
     * and settings refreshes run there.
     */
    private Handler mHandler = new Handler();

    private List<DrawingTool> mDrawingTools = new ArrayList<>();

    /**
     * Posts refresh through mHandler instead of calling it directly, so the rebuild runs on the
     * handler's thread whatever thread reports the change; the changed flag is ignored.
     */
    private Configurable.ConfigurationChangedHandler mAppSettingsChangedHandler = new Configurable.ConfigurationChangedHandler() {
        @Override
        public void onConfigurationChanged(boolean changed) {
            mHandler.post(ChartView.this::refresh);
        }
    };

    /**
     * Time of the last bar the time scale was fitted to in onLiveDataUpdated. MinValue makes the
     * first live update that has a bar refit the scale.
     */
    private NDateTime mLastScaleUpdateBar = NDateTime.MinValue;

    private long mDrawCount = 0;

    /**
     * Cleared by refresh and onSizeChanged; renderView recomputes the layout before painting
     * whenever it is false.
     */
    private boolean mLayoutComputed = false;

    private final TimeScale mTimeScale = new TimeScale();

    /**
     * Per-frame paint state handed to both panels; it wraps mTimeScale, and the panels can set its
     * re-render flag to request a second pass.
     */
    private final PaintArgs mPaintArgs;

    private Paint chartPaint;
    private Paint focusPaint;

    public ChartView(Context context) {
        this(context, null);
    }

    /**
     * Builds both panels and a placeholder context backed by an EmptyBarDataProvider and its
     * market; real data arrives later through displayProfile.
     */
    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mTimeScaleScrollHandler is a field initializer, so it is already assigned here even
        // though it is declared further down the class.
        mTimeScale.registerForScroll(mTimeScaleScrollHandler);
        mTimeScale.setDMScale(T4Application.getContext().getResources().getDisplayMetrics().density);
        mPrimaryPanel = new ChartPanel(this);
        mIndicatorPanel = new IndicatorPanel(this);
        mScroller = new Scroller(getContext());

        IBarDataProvider emptyPrvovider = new EmptyBarDataProvider();
        ChartProfile profile;

        // In the layout editor a default profile is created and named, instead of the stored
        // default being loaded.
        if (!isInEditMode()) {
            profile = ChartProfiles.getDefaultProfile();
        } else {
            profile = ChartProfiles.createDefaultProfile();
            profile.profileName = "Default";
        }

        // empty chart context for now...
        mChartContext = new ChartContext(
                new ChartContext.DepthProvider() {
                    @Override
                    public DepthSnapshot getDepth() {
                        return mDepth;
                    }
                },
                profile,
                emptyPrvovider.args().Market,
                emptyPrvovider,
                this);

        mPaintArgs = new PaintArgs(mTimeScale);

        mPaintArgs.DisplayDensity = context.getResources().getDisplayMetrics().density;

        // Converts 12 dp to pixels, with the +0.5 rounding up at half a pixel; at density 2 the
        // text size is 24.5.
        mPaintArgs.SummaryPaint.setTextSize(12.0f * mPaintArgs.DisplayDensity + 0.5f);

        chartPaint = new Paint();
        chartPaint.setColor(Color.BLACK);
        chartPaint.setStrokeWidth(1);
        chartPaint.setAntiAlias(true);

        focusPaint = new Paint();
        focusPaint.setColor(Color.RED);
        focusPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        focusPaint.setAntiAlias(true);

        final Paint.FontMetrics metrics = chartPaint.getFontMetrics();
        // Cell size is ceil(font height × 2 × 1.55); a 10 px font height gives ceil(31.0) = 31.
        mCellSz = (float) (Math.ceil(Math.abs(metrics.bottom - metrics.top) * 2 * 1.55f));

        // Only the editor preview renders immediately; at runtime the first refresh comes from
        // displayProfile or a settings change.
        if (isInEditMode()) refresh();
    }

    public void setSubmitHandler(SubmitHandler handler) {
        mSubmitHandler = handler;
    }
    public void setToolHandler(ToolHandler handler) { mToolHandler = handler; }

    public void setMarketFormatter(IMarketFormatter marketFormatter) { mMarketFormatter = marketFormatter; }

    /**
     * The zoom level is keyed by the profile ID as a string, so each profile keeps its own zoom;
     * restoreContextSettings reads the same key.
     */
    public void saveContextSettings(ContextWriter w) {

        final String contextName = Long.toString(mChartContext.Profile.profileID);

        w.saveContextSetting(contextName, "ZoomLevel", mTimeScale.getZoomLevel());

    }

    public void restoreContextSettings(ContextWriter w) {

        final String contextName = Long.toString(mChartContext.Profile.profileID);

        // The current zoom is the default, so a profile with no saved value keeps its zoom
        // unchanged.
        mTimeScale.setZoomLevel(
                w.getFloatContextSetting(contextName, "ZoomLevel", mTimeScale.getZoomLevel()));

    }

    /**
     * Registers for settings changes (not in the editor), starts the depth loop with a 40 ms first
     * delay when the running flag is clear, and schedules the delayed spinner check.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode())
            AppSettings.registerForConfigurationChanges(mAppSettingsChangedHandler);

        if (!mRunning) {
            mRunning = true;
            mHandler.postDelayed(this::doUpdateDepth, 40);
        }
        beginLoadingAnimation();
    }

    /**
     * Clearing mRunning lets the pending depth tick run once more without rescheduling; the
     * settings listener is removed and the spinner stopped.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRunning = false;

        if (!isInEditMode())
            AppSettings.unregisterForConfigurationChanges(mAppSettingsChangedHandler);
        endLoadingAnimation();
    }

    /**
     * Copies the indicator panel's selected tab into the profile before handing the profile to
     * ChartProfiles.profileUpdated, so the selection is stored with the rest.
     */
    public void onProfileUpdated() {

        if (mIndicatorPanel != null) {
             mChartContext.Profile.SelectedIndicatorIndex = mIndicatorPanel.getSelectedStudy();
        }

        ChartProfiles.profileUpdated(mChartContext.Profile);
    }

    public ChartContext getmChartContext() {
        return mChartContext;
    }

    public DataLoadArgs getDataLoadArgs() { return mChartContext.BarProvider.args();  }
    /**
     * Returns true when lookup equals the main provider's args, or the args of any study in either
     * panel that uses a custom bar interval. Studies without a custom interval are built on the
     * main context, so the first check covers them.
     */
    public boolean usesDataLoadArgs(DataLoadArgs lookup) {

        if (mChartContext.BarProvider.args().equals(lookup)) return true;

        for (Study study : mPrimaryPanel.getStudies()) {
            if (study.getUsesCustomBarInterval()
                && study.getContext().BarProvider.args().equals(lookup)) return  true;
        }

        for (Study study : mIndicatorPanel.getStudies()) {
            if (study.getUsesCustomBarInterval()
                && study.getContext().BarProvider.args().equals(lookup)) return  true;
        }

        return false;
    }

    public DepthSnapshot getDepth() {
        return mDepth;
    }

    /**
     * Null until updatePositionWorkingOrders is first called.
     */
    public PositionWorkingOrders getWorkingOrders() { return mWorkingData; }

    public FillDataSeries getPositionFills() { return mPositionFills; }

    /**
     * Replaces the whole context, taking the market from the provider's args; the old context and
     * its studies are dropped by the refresh that follows.
     */
    public void displayProfile(ChartProfile profile, IBarDataProvider provider) {
        Log.d(TAG, "displayProfile(), profile: " + profile + ", provider: " + provider);
        mChartContext = new ChartContext(
                new ChartContext.DepthProvider() {
                    @Override
                    public DepthSnapshot getDepth() {
                        return mDepth;
                    }
                },
                profile,
                provider.args().Market,
                provider,
                this);
        refresh();
    }

    /**
     * The order matters. The time scale is reset to the provider's interval and session and fitted
     * to whatever bars exist. Studies are rebuilt from the profile between begin and end calls on
     * each panel, and the layout is marked stale. The posted runnable then refreshes the layout
     * and starts loading data for the primary market's current trade date. It loads on the main
     * provider first, then on each custom-interval context.
     */
    public void refresh() {

        mTimeScale.setConfig(mChartContext.Profile.General.TimeScaleConfig);
        mTimeScale.reset(mChartContext.BarProvider.args().Interval,
                mChartContext.BarProvider.args().Session);
        mTimeScale.setToBarDataSeries(mChartContext.BarProvider.getBarData(), true);

        mPrimaryPanel.clearStudies();
        mIndicatorPanel.clearStudies();

        beginLoadingAnimation();

        mPrimaryPanel.beginAddStudies();
        mIndicatorPanel.beginAddStudies();

        List<ChartContext> customizedContexts = new ArrayList<>();

        for (Configurable config : mChartContext.Profile.studies) {

            Study study = StudyFactory.createStudy(
                    config.configID(),
                    config, mChartContext);

            // StudyFactory may return null for a configuration it cannot build; such entries are
            // skipped rather than stopping the rebuild.
            if (study == null) continue;

            // A study with its own bar interval gets a customized Bar context; the context is
            // collected so its provider is loaded alongside the main one.
            if (study.getUsesCustomBarInterval()) {
                ChartContext cc = mChartContext.getCustomized(ChartType.Bar, study.getCustomBarInterval());
                customizedContexts.add(cc);
                study.setCustomContext(cc);
            }

            // Overlay, Underlay and Bar studies draw over the price plot in the primary panel;
            // every other type goes to the indicator panel, which then takes screen space in
            // refreshLayout.
            if (study.getStudyDefinition().type() == StudyType.Overlay ||
                    study.getStudyDefinition().type() == StudyType.Underlay ||
                    study.getStudyDefinition().type() == StudyType.Bar) {

                mPrimaryPanel.addStudy(study);
                study.compute();

            } else {
                mIndicatorPanel.addStudy(study);
                study.compute();
            }
        }

        // The selected index is restored while the panel is still between beginAddStudies and
        // endAddStudies.
        mIndicatorPanel.setSelectedStudy(mChartContext.Profile.SelectedIndicatorIndex);

        mPrimaryPanel.endAddStudies();
        mIndicatorPanel.endAddStudies();

        mLayoutComputed = false;

        // Posted so that layout and loading run after the current message, once the studies are
        // fully attached.
        post(new Runnable() {
            @Override
            public void run() {

                doRefesh();

                // The trade date is taken from the primary market for the current time, so loading
                // begins with today's session.
                NDateTime tradeDate = mChartContext.PrimaryMarket.getTradeDate(NDateTime.now());

                mChartContext.BarProvider.loadData(tradeDate);

                for (ChartContext cc : customizedContexts) {
                    cc.BarProvider.loadData(tradeDate);
                }
            }
        });
    }

    /**
     * HorizontalLine is placed at the crosshair value of the primary panel. When that has none, it
     * uses the indicator panel's value instead and is tied to the current study's UID.
     * VerticalLine needs only a crosshair time and spans both panels. ClearAll removes every
     * drawing; any other case adds nothing.
     */
    public void dropTool(ChartTool chartTool, boolean lock) {

        DrawingTool drawingTool = null;

        switch (chartTool) {
            case HorizontalLine: {
                Double cp = mPrimaryPanel.getCrossHairTrackValue();
                NDateTime ct = mPrimaryPanel.getCrossHairTrackTime();

                // A non-null primary value means the crosshair is over the price plot; the time
                // always comes from the primary panel's crosshair.
                if (cp != null) {
                    EnumSet<IPanel.PanelType> panelTypes = EnumSet.of(IPanel.PanelType.Primary);
                    drawingTool = new HorizontalLine(
                            getmChartContext(), panelTypes,
                            "", // primary panel...
                            new HorizontalLine.Configuration(""),
                            new DataPoint(ct, cp));
                } else {

                    cp = mIndicatorPanel.getCrossHairTrackValue();
                    Study study = mIndicatorPanel.getCurrentStudy();

                    // Without a current indicator study there is no UID to attach the line to, so
                    // nothing is dropped.
                    if (cp != null && study != null) {
                        EnumSet<IPanel.PanelType> panelTypes = EnumSet.of(IPanel.PanelType.Indicator);
                        drawingTool = new HorizontalLine(
                                getmChartContext(), panelTypes,
                                study.getUID(),
                                new HorizontalLine.Configuration(""),
                                new DataPoint(ct, cp));
                    }
                }

                break;
            }
            case VerticalLine: {

                NDateTime ct = mPrimaryPanel.getCrossHairTrackTime();

                // The value 0 is stored only because DataPoint needs one; the line is placed by
                // time.
                if (ct != null) {
                    EnumSet<IPanel.PanelType> panelTypes = EnumSet.of(IPanel.PanelType.Primary, IPanel.PanelType.Indicator);
                    drawingTool = new VerticalLine(
                            getmChartContext(), panelTypes,
                            "", // primary panel...
                            new HorizontalLine.Configuration(""),
                            new DataPoint(ct, 0));
                }

                break;
            }
            default: {

            }
        }

        // ClearAll empties the list. A tool that could not be placed (null) is not added.
        if (chartTool == ChartTool.ClearAll) {
            mDrawingTools.clear();
        } else if (drawingTool != null){
            mDrawingTools.add(drawingTool);
        }

        invalidate();
    }

    /**
     * Waits 500 ms and then checks that the provider is still loading, so a load that finishes
     * within that time never shows the spinner.
     */
    private void beginLoadingAnimation() {

        postDelayed(new Runnable() {
            @Override
            public void run() {
                doBeginLoadingAnimation();
            }
        }, 500);

    }

    /**
     * The animator is created once. It animates the "LoadingLevel" property, so ObjectAnimator
     * calls setLoadingLevel with values from 0 to 1, restarting every 500 ms until cancelled.
     */
    private void doBeginLoadingAnimation() {
        if (!mChartContext.BarProvider.isLoading()) return;

        if (mLoadingAnimator == null) {
            mLoadingAnimator = ObjectAnimator.ofFloat(this, "LoadingLevel", 0.0f, 1.0f);
            mLoadingAnimator.setInterpolator(new LinearInterpolator());
            mLoadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mLoadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
        }

        // A running animator is left alone, so repeated calls do not restart the spinning.
        if (!mLoadingAnimator.isRunning()) {
            mLoadingSpinnerRender.setHidden(false);
            mLoadingAnimator.setDuration(500);
            mLoadingAnimator.start();
        }
    }

    /**
     * Hides the spinner even when no animator was ever created; cancel is only called on an
     * existing one.
     */
    private void endLoadingAnimation() {
        mLoadingSpinnerRender.setHidden(true);
        if (mLoadingAnimator != null) mLoadingAnimator.cancel();
    }

    /**
     * Called by the animator on each frame; only the spinner's rectangle is invalidated, not the
     * whole chart.
     */
    public void setLoadingLevel(float value) {
        mLoadingSpinnerRender.setAnimationInterval(value);

        RectF bounds = mLoadingSpinnerRender.getBoundingRect();
        postInvalidateOnAnimation((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
    }

    public void doRefesh() {
        doRefesh(false);
    }

    /**
     * Recomputes the layout, then passes the plot time range to both panels. drawNow picks
     * invalidate, which must run on the UI thread, or postInvalidate, which may be called from any
     * thread.
     */
    public void doRefesh(boolean drawNow) {

        refreshLayout(); // recompute ranges

        Range<NDateTime> scaleTimeRange = mTimeScale.getPlotTimeRange();

        if (mPrimaryPanel != null) mPrimaryPanel.updateOnTimeScroll(scaleTimeRange);
        if (mIndicatorPanel != null) mIndicatorPanel.updateOnTimeScroll(scaleTimeRange);

        if (drawNow) invalidate();
        else postInvalidate();
    }

    /**
     * Intraday sessions are ignored only when the interval is not time-based. Studies are fully
     * recomputed, then checkDataLoad decides whether more history is being fetched and so whether
     * the spinner keeps running.
     */
    public void onDataLoaded() {

        boolean ignoreIntradaySessions = !mChartContext.BarProvider.args().Interval.isTimeBased();

        mTimeScale.setToBarDataSeries(mChartContext.BarProvider.getBarData(), ignoreIntradaySessions);

        recomputeStudies();

        if (!checkDataLoad()) {
            endLoadingAnimation();
        } else {
            beginLoadingAnimation();
        }

        invalidate();
    }

    /**
     * Studies get an incremental update. The time scale is refitted, with intraday sessions kept,
     * only when there are no bars or the last bar's time differs from the one last fitted, meaning
     * a new bar began.
     */
    public void onLiveDataUpdated() {

        updateStudies();

        boolean ignoreIntradaySessions = false;
        IBarDataPoint bar = mChartContext.BarProvider.getBarData().getLast();

        if (bar == null || !bar.getTime().equals(mLastScaleUpdateBar)) {

            mTimeScale.setToBarDataSeries(mChartContext.BarProvider.getBarData(), ignoreIntradaySessions);

            if (bar != null) mLastScaleUpdateBar = bar.getTime();
        }

        Range<NDateTime> scaleTimeRange = mTimeScale.getPlotTimeRange();

        if (mPrimaryPanel != null) mPrimaryPanel.updateOnTimeScroll(scaleTimeRange);
        if (mIndicatorPanel != null) mIndicatorPanel.updateOnTimeScroll(scaleTimeRange);

        invalidate();

    }

    /**
     * Asks a study's provider for the next trade date when its data is empty or starts after the
     * visible start. For example, a visible start of 09:00 and data starting at 10:00 compare
     * greater than zero, so a load is requested. Returns true only when some request was made and
     * the main provider reports it is loading.
     */
    private boolean checkDataLoad() {

        boolean loading = false;

        mChartContext.BarProvider.args();

        Range<NDateTime> scaleTimeRange = mTimeScale.getPlotTimeRange();
        for (Study study : mPrimaryPanel.getStudies()) {

            Range<NDateTime> dataRange = study.getTimeRange();

            if (dataRange.isEmpty() ||
                    dataRange.start().compareTo(scaleTimeRange.start()) > 0) {

                Log.d(TAG, "checkDataLoad(), study: " + study +
                        ", scaleRange.start(): " + scaleTimeRange.start() +
                        ", dataRange.start(): " + dataRange.start());

                study.getDataProvider().loadNextTradeDate();
                loading = true;
            }
        }

        // With no indicator studies the second loop is skipped and the same result rule applies.
        if (mIndicatorPanel == null || mIndicatorPanel.studyCount() <= 0) {
            return loading && mChartContext.BarProvider.isLoading();
        }

        for (Study study : mIndicatorPanel.getStudies()) {

            study.getPreceedingIntervals();

            Range<NDateTime> dataRange = study.getTimeRange();

            if (dataRange.isEmpty() ||
                    dataRange.start().compareTo(scaleTimeRange.start()) > 0) {

                Log.d(TAG, "checkDataLoad(), study: " + study +
                        ", scaleRange.start(): " + scaleTimeRange.start() +
                        ", dataRange.start(): " + dataRange.start());

                study.getDataProvider().loadNextTradeDate();
                loading = true;
            }
        }

        return loading && mChartContext.BarProvider.isLoading();
    }

    /**
     * Each update is wrapped separately, so one failing study is logged and the rest are still
     * updated.
     */
    private void updateStudies() {

        for (Study study : mPrimaryPanel.getStudies()) {

            try {
                study.update();
            } catch (Exception ex) {
                Log.e(TAG, "Error updating study: " + study, ex);
            }
        }

        if (mIndicatorPanel == null || mIndicatorPanel.studyCount() <= 0) return;

        for (Study study : mIndicatorPanel.getStudies()) {

            try {
                study.update();
            } catch (Exception ex) {
                Log.e(TAG, "Error updating study: " + study, ex);
            }
        }
    }

    /**
     * Same per-study isolation as updateStudies, but a full compute is used after a data load
     * rather than an incremental update.
     */
    private void recomputeStudies() {

        for (Study study : mPrimaryPanel.getStudies()) {
            try {
                study.compute();
            } catch (Exception ex) {
                Log.e(TAG, "Error recomputing study: " + study, ex);
            }
        }

        if (mIndicatorPanel == null || mIndicatorPanel.studyCount() <= 0) return;

        for (Study study : mIndicatorPanel.getStudies()) {
            try {
                study.compute();
            } catch (Exception ex) {
                Log.e(TAG, "Error recomputing study: " + study, ex);
            }
        }
    }

    public ChartProfile getProfile() {
        return mChartContext.Profile;
    }

    public IChartMarket getMarket() {
        return mChartContext.PrimaryMarket;
    }

    public TimeScale getTimeScale() {
        return mTimeScale;
    }

    public Float[] getTimeScaleBreakPositions() {
        return mPrimaryPanel.getTimeScaleBreakPositions();
    }

    /**
     * Scrolls to the latest data and refreshes the layout and panel ranges.
     */
    public void resetScalePositions() {

        Log.d(TAG, "resetScalePositions()");

        mTimeScale.scrollToEnd();

        doRefesh();
    }

    /**
     * A null trackTime turns tracking off in both panels and reports Inactive to the tool handler;
     * any time reports Active.
     */
    public void onTrackCrossHairPosition(NDateTime trackTime) {

        if (mPrimaryPanel != null) mPrimaryPanel.updateCrossHairTrackPosition(trackTime);
        if (mIndicatorPanel != null) mIndicatorPanel.updateCrossHairTrackPosition(trackTime);

        onCrosshairState(trackTime != null ? CrosshairState.Active : CrosshairState.Inactive);
        doRefesh();
    }

    /**
     * tradingInvolved is computed before mTouchMode is replaced, so both entering and leaving
     * Trading reset the scale positions. Leaving CrossHairs clears the crosshair, and any order
     * highlight is dropped on every mode change.
     */
    public void setTouchMode(TouchMode touchMode) {

        boolean tradingInvolved = touchMode == TouchMode.Trading || mTouchMode == TouchMode.Trading;

        mTouchMode = touchMode;

        if (mTouchMode != TouchMode.CrossHairs)
            onTrackCrossHairPosition(null);

        refreshLayout();

        if (tradingInvolved) resetScalePositions();

        mPrimaryPanel.clearOrderHighlight();
    }

    public TouchMode getTouchMode() {
        return mTouchMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        renderView(canvas, false);
    }

    /**
     * Paints one frame. Colors come from the profile when it overrides chart colors, otherwise
     * from the app theme; the grid is a 10% highlight of the background. The TradeDateScale is
     * rebuilt from the current bars each frame, and the spinner is painted last so it sits on top.
     */
    private void renderView(Canvas canvas, boolean reRendering) {

        PerformanceTimer frameTimer = new PerformanceTimer(true);

        PerformanceTimer layoutTimer = new PerformanceTimer(true);
        if (!mLayoutComputed) refreshLayout();
        layoutTimer.stop();

        mPaintArgs.resetReRender();

        int plotBackgroundColor = mChartContext.Profile.General.OverrideChartColors ?
                mChartContext.Profile.General.BackgroundColor : Colors.backgroundColor();

        int gridLineColor = mChartContext.Profile.General.OverrideChartColors ?
                mChartContext.Profile.General.GridLineColor :
                GraphicsUtil.getHighlightColor(plotBackgroundColor, 0.1f);

        mPaintArgs.PlotBackgroundPaint.setColor(plotBackgroundColor);
        mPaintArgs.PlotBackgroundPaintAlt.setColor(GraphicsUtil.getContrastedColor(plotBackgroundColor, 10));
        mPaintArgs.PlotBackgroundPaintAlt.setAlpha(100);
        mPaintArgs.PlotGridLinePaint.setColor(gridLineColor);
        mPaintArgs.SummaryBackgroundPaint.setColor(plotBackgroundColor);
        mPaintArgs.SummaryBackgroundPaint.setAlpha(140);
        mPaintArgs.SummaryPaint.setColor(GraphicsUtil.getContrastingTextColor(plotBackgroundColor));

        PerformanceTimer scaleTimer = new PerformanceTimer(true);
        mPaintArgs.tradeDateScale = new TradeDateScale(mChartContext.BarProvider.getBarData(), mPaintArgs.timeScale);
        scaleTimer.stop();

        IBarDataPoint lastBar = mChartContext.BarProvider.getBarData().getLast();

        // With no bars, TrackTime keeps its previous value.
        if (lastBar != null) mPaintArgs.TrackTime = lastBar.getTime();

        PerformanceTimer primaryTimer = new PerformanceTimer(true);
        mPrimaryPanel.paint(canvas, mPaintArgs);
        primaryTimer.stop();

        PerformanceTimer indicatorTimer = new PerformanceTimer(true);
        if (mIndicatorPanel != null && mIndicatorPanel.studyCount() > 0)
            mIndicatorPanel.paint(canvas, mPaintArgs);
        indicatorTimer.stop();

        // A panel can ask for a re-render during paint. The layout is then recomputed and the
        // frame painted once more; reRendering=true prevents a third pass.
        if (!reRendering && mPaintArgs.getReRender()) {
            refreshLayout();
            renderView(canvas, true);
        }

        PerformanceTimer loadTimer = new PerformanceTimer(true);
        if (mLoadingAnimator != null && mLoadingAnimator.isRunning())
            mLoadingSpinnerRender.paint(canvas, mPaintArgs);
        loadTimer.stop();

        frameTimer.stop();

    }

    /**
     * The layout depends on the view size, so it is redone on the next draw.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        mLayoutComputed = false;
    }

    /**
     * With indicator studies, the primary panel gets 75% of the height minus the indicator tab
     * strip and the indicator panel gets the rest. For example, height 1000 and a 40 px tab give
     * 710 and 290. The panels' optimal plot bounds are combined so both share one horizontal plot
     * range, which is also fed to the time scale.
     */
    private void refreshLayout() {

        float displayDensity = getContext().getResources().getDisplayMetrics().density;
        RectF chartRect = new RectF(0, 0, getWidth(), getHeight());

        RectF primaryRect = null;
        RectF indicatorRect = null;

        if (mIndicatorPanel != null && mIndicatorPanel.studyCount() > 0) {

            float primaryPanelHeight = chartRect.height() * 0.75f - mIndicatorPanel.getTabPanelHeight();

            primaryRect = new RectF(
                    chartRect.left,
                    chartRect.top,
                    chartRect.right,
                    chartRect.top + primaryPanelHeight);

            indicatorRect = new RectF(
                    chartRect.left,
                    primaryRect.bottom,
                    chartRect.right,
                    chartRect.bottom);

        } else {
            primaryRect = new RectF (
                    chartRect.left,
                    chartRect.top,
                    chartRect.right,
                    chartRect.bottom);
        }

        Range fullRangeRange = mPrimaryPanel.getOptimalPlotAreaBounds(primaryRect);

        if (mIndicatorPanel != null && mIndicatorPanel.studyCount() > 0) {
            fullRangeRange = fullRangeRange.condensed(
                    mIndicatorPanel.getOptimalPlotAreaBounds(indicatorRect));
        }

        mPrimaryPanel.computeLayout(
                primaryRect,
                fullRangeRange,
                displayDensity);

        if (mIndicatorPanel != null && mIndicatorPanel.studyCount() > 0)
            mIndicatorPanel.computeLayout(indicatorRect, fullRangeRange, displayDensity);

        mTimeScale.setPlotRange(fullRangeRange);

        RectF plotBounds = mPrimaryPanel.getPlotAreaBounds();

        // The spinner is 20 dp square and inset 8 dp from the plot area's bottom-left corner; at
        // density 2 that is a 40 px square offset 16 px.
        float loadingSz = 20 * displayDensity;
        float plotOffset = 8 * displayDensity;

        mLoadingSpinnerRender.setBoundingRect(new RectF(
                plotBounds.left + plotOffset, plotBounds.bottom - plotOffset - loadingSz,
                        plotBounds.left + plotOffset + loadingSz, plotBounds.bottom - plotOffset));

        mLayoutComputed = true;
    }

    /**
     * The owner is chosen only on ACTION_DOWN, so later moves go to the same panel even after
     * leaving its rectangle. A down outside both panels leaves no owner and the event unhandled. A
     * different owner makes the previous one end its touch first. The view repaints on every
     * event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            IChartTouchListener touchTarget = null;

            if (mPrimaryPanel.getBoundingRect().contains(x, y)) {
                touchTarget = mPrimaryPanel;
            } else if (mIndicatorPanel != null && mIndicatorPanel.getBoundingRect().contains(x, y)) {
                touchTarget = mIndicatorPanel;
            }

            if (mTouchListener != null && mTouchListener != touchTarget) {
                mTouchListener.onEndTouch();
            }

            mTouchListener = touchTarget;
        }

        boolean eventHandled = false;

        if (mTouchListener != null) {
            eventHandled = mTouchListener.onTouch(this, motionEvent);

            // An ACTION_UP the panel did not handle releases it, so computeScroll falls back to
            // the view's own fling scroller.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && !eventHandled) {
                mTouchListener = null;
            }
        }

        invalidate();

        return eventHandled;
    }

    /**
     * A new touch stops any fling still in progress.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        mScroller.forceFinished(true);
        postInvalidateOnAnimation();
        return false;
    }

    /**
     * Clearing the anchor makes the first computeScroll sample only record a position. The fling
     * is unbounded on both axes.
     */
    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float vx, float vy) {
        mXScrollAnchored = false;
        mScroller.fling(
                0, 0, // start x, y
                (int) vx, (int) vy, // velocity x, y
                Integer.MIN_VALUE, Integer.MAX_VALUE, // min, max x
                Integer.MIN_VALUE, Integer.MAX_VALUE); // min, max y

        postInvalidateOnAnimation();

        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * distanceX is the previous position minus the current one, so subtracting it moves the
     * content with the finger.
     */
    @Override
    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2,
                            float distanceX, float distanceY) {

        setXScroll(mXScroll - distanceX);
        postInvalidateOnAnimation();

        return true;
    }

    private boolean mXScrollAnchored = false;
    private float mXScrollAnchor = 0;
    private Float mYScrollAnchor = null;

    /**
     * When a panel owns the touch, scrolling is delegated and repainting continues only while it
     * sets the flag. Otherwise the fling scroller is advanced: the first frame records currX as
     * the anchor, and later frames add the change since the last frame. For example, anchor 0 and
     * currX 30 add 30, and the anchor becomes 30.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (mTouchListener != null) {
            ReturnFlag rf = new ReturnFlag();
            mTouchListener.computeScroll(rf);

            if (rf.isSet()) postInvalidateOnAnimation();

        } else if (mScroller.computeScrollOffset()) {

            Log.d(TAG, "computeScroll(), startX: " + mScroller.getStartX() + ", currX: " + mScroller.getCurrX() +
                    ", startY: " + mScroller.getStartY() + ", currY: " + mScroller.getCurrY());

            if (mYScrollAnchor == null) {
                mYScrollAnchor = (float) mScroller.getCurrY();
            }

            if (!mXScrollAnchored) {
                mXScrollAnchor = mScroller.getCurrX();
                mXScrollAnchored = true;
            } else {

                int deltaX = (int) (mScroller.getCurrX() - mXScrollAnchor);

                setXScroll(mXScroll + deltaX);

                mXScrollAnchor = mScroller.getCurrX();
            }

            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Pinch scale, clamped to 0.1–5 by onScale; it multiplies the cell size in setXScroll.
     */
    public float mScaleFactor = 1.f;
    private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener =
            new ScaleGestureDetector.OnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {

                    float deltaY = detector.getCurrentSpanY() - detector.getPreviousSpanY();

                    float deltaX = detector.getCurrentSpanX() - detector.getPreviousSpanX();

                    mScaleFactor *= detector.getScaleFactor();
                    mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
                    Log.d(TAG, "mScaleGestureListener.onScale(), scaleFactor: " + mScaleFactor);
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {

                }
            };

    /**
     * On a time-scale scroll both panels take the new range, then checkDataLoad decides whether
     * older data is being fetched and whether the spinner shows.
     */
    private TimeScale.IScaleScrollHandler mTimeScaleScrollHandler = new TimeScale.IScaleScrollHandler() {

        @Override
        public void onScroll(TimeScale source, Range<NDateTime> range) {

            if (mPrimaryPanel != null) mPrimaryPanel.updateOnTimeScroll(range);
            if (mIndicatorPanel != null) mIndicatorPanel.updateOnTimeScroll(range);

            if (!checkDataLoad()) {
                endLoadingAnimation();
            } else {
                beginLoadingAnimation();
            }
        }
    };

    /**
     * Java's remainder keeps the sign, so the result stays between minus and plus one cell. With a
     * cell of 31 and scale 1, 70 becomes 8 and -40 becomes -9.
     */
    private void setXScroll(float xScroll) {
        mXScroll = xScroll % (mCellSz * mScaleFactor);
    }

    /**
     * Only records the args. Several calls within one 40 ms tick overwrite each other, and only
     * the last one becomes a snapshot.
     */
    public void updateDepth(DepthUpdateArgs args) {
        mPendingDepthUpdateArgs = args;
    }

    /**
     * Runs every 40 ms while mRunning is set. It builds a snapshot only for a new args object, and
     * on a build failure logs, reschedules and returns early.
     */
    private void doUpdateDepth() {

        if (mPendingDepthUpdateArgs != null && mPendingDepthUpdateArgs != mLastDepthUpdateArgs) {

            // Recorded before building, so args whose snapshot throws are not retried on later
            // ticks.
            mLastDepthUpdateArgs = mPendingDepthUpdateArgs;

            try {
                mDepth = new DepthSnapshot(mPendingDepthUpdateArgs);
            } catch (Exception ex) {

                Log.e(TAG, "updateDepth(), Error building depth snapshot.", ex);

                if (mRunning)
                    mHandler.postDelayed(this::doUpdateDepth, 40);

                return;
            }

            // depth data is updated so quickly we don't always want to invalidate right away
            if (mTouchMode == TouchMode.Trading ||
                    mChartContext.Profile.Account.DisplayAverageFillPrice == AccountSettings.DisplayWhen.Always) {
                invalidate();
            }
        }

        if (mRunning) {
            mHandler.postDelayed(this::doUpdateDepth, 40);
        }
    }

    private PositionWorkingOrders mWorkingData = null;

    /**
     * workingData must be non-null, as its AccountID is logged. It is kept for getWorkingOrders
     * and highlights matching orders in the primary panel.
     */
    public void updatePositionWorkingOrders(PositionWorkingOrders workingData) {
        Log.d(TAG, "updatePositionWorkingOrders(), acct: " + workingData.AccountID);
        mWorkingData = workingData;

        mPrimaryPanel.updateOrderHighlight(workingData);

        invalidate();
    }

    /**
     * fillSeries must be non-null, as its count is logged; it replaces the previous series.
     */
    public void updatePositionFills(FillDataSeries fillSeries) {
        Log.d(TAG, "updatePositionFills(), n fills: " + fillSeries.count());
        mPositionFills = fillSeries;

        invalidate();
    }

    /**
     * Silently ignored when price is null, the side is Undefined, no handler is set or no depth
     * snapshot exists yet. buySell itself must be non-null. Exceptions from the handler are logged
     * and not passed to the caller.
     */
    public void tapSubmitOrder(Double price, BuySell buySell, boolean cancelReplace) {
        if (null == price || buySell.equals(BuySell.Undefined) || null == mSubmitHandler) {
            return;
        }

        if(null == mDepth){
            return;
        }

        try {
            MarketDataSnapshot mds = mDepth.getMarketDataSnapshot();
            mSubmitHandler.onTapSubmit(buySell, Price.of(price), mDepth.getMarket(), mds, cancelReplace);
        } catch (Exception ex) {
            Log.e(TAG, "tapSubmitOrder(), SubmitHandler.onSubmit() raised an unhandled exception.", ex);
        }
    }

    /**
     * Uses the same guards as tapSubmitOrder, checking priceFrom. Both prices are converted with
     * Price.of and sent with the current depth's market and snapshot.
     */
    public void tapReviseOrders(Double priceFrom, Double priceTo, BuySell buySell) {
        if (null == priceFrom || buySell.equals(BuySell.Undefined) || null == mSubmitHandler) {
            return;
        }

        if(null == mDepth){
            return;
        }

        try {
            MarketDataSnapshot mds = mDepth.getMarketDataSnapshot();
            mSubmitHandler.onDragRevisePrice(buySell,
                    Price.of(priceFrom), Price.of(priceTo), mDepth.getMarket(), mds);
        } catch (Exception ex) {
            Log.e(TAG, "tapReviseOrders(), SubmitHandler.onDragRevisePrice() raised an unhandled exception.", ex);
        }
    }

    /**
     * Uses the same guards and exception handling as tapSubmitOrder, forwarding a pull at the
     * given price to the handler.
     */
    public void tapPullOrders(Double price, BuySell buySell) {
        if (null == price || buySell.equals(BuySell.Undefined) || null == mSubmitHandler) {
            return;
        }

        if(null == mDepth){
            return;
        }

        try {
            MarketDataSnapshot mds= mDepth.getMarketDataSnapshot();
            mSubmitHandler.onPullAtPrice(buySell, Price.of(price), mDepth.getMarket(), mds);

        } catch (Exception ex) {
            Log.e(TAG, "tapPullOrders(), SubmitHandler.onPullAtPrice() raised an unhandled exception.", ex);
        }
    }

    /**
     * Without a ToolHandler the selection is dropped. Handler exceptions are logged so touch
     * handling continues.
     */
    public void toolSelected(DrawingTool dt) {

        if (mToolHandler != null) {
            try {
                mToolHandler.onToolSelected(dt);
            } catch (Exception ex) {
                Log.e(TAG, "toolSelected(), ToolHandler.onToolSelected() handler raised an unhandled exception.", ex);
            }
        }
    }

    public void onCrosshairState(CrosshairState crosshairState) {
        if (mToolHandler != null) {

            try {
                mToolHandler.onCrosshairState(crosshairState);
            } catch (Exception ex) {
                Log.e(TAG, "onCrosshairState(), ToolHandler.onCrosshairState() handler raised an unhandled exception.", ex);
            }
        }
    }

    /**
     * Delegates to the set formatter, otherwise uses the market's own description; a null market
     * gives an empty string either way.
     */
    @Override
    public String getFormattedMarketDescription(Market market) {
        if (mMarketFormatter != null && market != null) return mMarketFormatter.getFormattedMarketDescription(market);
        if (market != null) return market.getDescription();
        return "";
    }

    /**
     * Follows the same fallback order as getFormattedMarketDescription, for the expiry text.
     */
    @Override
    public String getFormattedExpiryDescription(Market market) {
        if (mMarketFormatter != null && market != null) return mMarketFormatter.getFormattedExpiryDescription(market);
        if (market != null) return market.getExpiryDescription();
        return "";
    }
}
