/*
 * Android View that draws one chart tile from a ChartContext, which holds the profile, bar
 * provider, primary market and a depth provider, together with a TimeScale and a single
 * ChartTilePanel that owns and paints the studies. refresh() applies the profile to the time
 * scale, rebuilds the panel's studies, and then posts a layout pass and a data load. onDataLoaded
 * and onLiveDataUpdated push new bars into the scale and studies and invalidate the view. Whenever
 * the data load or a time-scale scroll leaves studies starting after the visible range,
 * checkDataLoad requests earlier trade dates, and a delayed spinner shows while the provider is
 * still loading. Layout is recomputed lazily before drawing, and gesture callbacks drive a
 * Scroller that moves an x offset.
 */
package com.mitetia.t4android.chart;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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

import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.IMarketFormatter;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.FillDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.EmptyBarDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IBarDataProvider;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.scales.TimeScale;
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
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;
import com.mitetia.util.Range;
import com.mitetia.util.ReturnFlag;

public class ChartTileView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, IMarketFormatter {

	private static final String TAG = "ChartTileView";

    private final LoadingSpinnerRenderer mLoadingSpinnerRender = new LoadingSpinnerRenderer();
	/**
	 * Created on the first load that lasts long enough and reused afterwards; it animates the
	 * "LoadingLevel" property, which ObjectAnimator resolves to setLoadingLevel.
	 */
	private ObjectAnimator mLoadingAnimator = null;

    /**
     * Shared by the panel and the spinner during painting; it also carries the re-render flag that
     * renderView checks after the panel paints.
     */
    private final PaintArgs mPaintArgs;

	/**
	 * Integrates fling velocity; computeScroll reads its positions frame by frame and turns them
	 * into x-offset deltas.
	 */
	private Scroller mScroller;
	/**
	 * When set, computeScroll hands all scroll work to this listener and skips the Scroller.
	 */
	private IChartTouchListener mTouchListener = null;

	// ChartTile-specific stuff
	float mXScroll = 0; // horizontal scroll offset
	/**
	 * The starting value is replaced in the constructor by a size derived from font metrics.
	 */
	float mCellSz = 20; // cell size, in pixels
	/**
	 * Latest depth snapshot; ChartContext reads it lazily through the DepthProvider closures, so
	 * replacing the field is enough to update them.
	 */
	private DepthSnapshot mDepth = null;
	private FillDataSeries mPositionFills = new FillDataSeries();
	private PositionWorkingOrders mWorkingData;

	// Handler for UI-thread work
	private Handler mHandler = new Handler();

	/**
	 * Optional delegate; when it is null, the market's own descriptions are used.
	 */
	private IMarketFormatter mMarketFormatter = null;

	private final TimeScale mTimeScale;

    private Paint chartPaint;

    private ChartContext mChartContext;
	private final ChartTilePanel mPrimaryPanel;

	private Configurable.ConfigurationChangedHandler mAppSettingsChangedHandler = new Configurable.ConfigurationChangedHandler() {
		@Override
		public void onConfigurationChanged(boolean hasBeenInitialized) {
			// Settings callbacks may come from any thread, so refresh is posted to mHandler
			// instead of running on the caller's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// re-render chart
					refresh();
				}
			});
		}
	};

	public void setMarketFormatter(IMarketFormatter formatter) {
		mMarketFormatter = formatter;
	}

	public ChartTileView(Context context) {
		this(context, null);
	}

	/**
	 * Field initializers run before this body, so mTimeScaleScrollHandler already exists when it
	 * is registered below. mPrimaryPanel does not exist yet, which is why that handler null-checks
	 * the panel.
	 */
	public ChartTileView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mTimeScale = new TimeScale();
		mTimeScale.registerForScroll(mTimeScaleScrollHandler);
		Context appContext = T4Application.getContext();
		float dm = appContext.getResources().getDisplayMetrics().density;
		mTimeScale.setDMScale(dm);
		mPrimaryPanel = new ChartTilePanel(this);

		mScroller = new Scroller(getContext());

		// create load args and bar provider
		EmptyBarDataProvider emptyBarProvider = new EmptyBarDataProvider();

		// In edit mode, a freshly created default profile replaces the stored default, and it is
		// named here.
		ChartProfile profile =
			!isInEditMode()
				? ChartProfiles.getDefaultProfile() // normal run mode
				: ChartProfiles.createDefaultProfile(); // design mode
		if (isInEditMode())
			profile.profileName = "Default";
		// Starts with an empty bar provider so that mChartContext is never null before
		// displayProfile supplies real data.
		mChartContext = new ChartContext(
			new ChartContext.DepthProvider() {
				@Override
				public DepthSnapshot getDepth() {
					return mDepth;
				}
			},
			profile,
			emptyBarProvider.args().Market, emptyBarProvider, this
		);

		mPaintArgs = new PaintArgs(mTimeScale);

		mPaintArgs.DisplayDensity = context.getResources().getDisplayMetrics().density;
        // Text size is 12 dp plus a half pixel; at density 2 that gives 24.5 px.
        mPaintArgs.SummaryPaint.setTextSize(12 * mPaintArgs.DisplayDensity + 0.5f);

        chartPaint = new Paint();
		chartPaint.setColor(Color.BLACK);
		chartPaint.setStrokeWidth(1);
		chartPaint.setAntiAlias(true);

		focusPaint = new Paint();
		focusPaint.setColor(Color.RED);
		focusPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		focusPaint.setAntiAlias(true);

        Paint.FontMetrics fm = chartPaint.getFontMetrics();
		// Cell size is the font's top-to-bottom height times 2 times 1.55, rounded up; a height of
		// 14 gives 43.4, which rounds to 44.
		mCellSz = (float) Math.ceil(Math.abs(fm.bottom - fm.top) * 2 * 1.55F);

		// In design mode nothing else triggers a load, so studies and layout are built
		// immediately.
		if (isInEditMode())
			refresh();
	}

	public void saveContextSettings(ContextWriter ctx) {
		// Zoom is keyed by profile ID, so each profile keeps its own zoom level.
		ctx.saveContextSetting(Long.toString(mChartContext.Profile.profileID), "ZoomLevel", mTimeScale.getZoomLevel());
	}

	public void restoreContextSettings(ContextWriter ctx) {
		// The current zoom is the fallback when nothing is saved for this profile.
		mTimeScale.setZoomLevel(ctx.getFloatContextSetting(Long.toString(mChartContext.Profile.profileID), "ZoomLevel", mTimeScale.getZoomLevel()));
	}

	@Override
	protected void onAttachedToWindow() {
		// Detaching cancels the spinner, so reattaching restarts it if the provider is still
		// loading.
		super.onAttachedToWindow();
		// register for app config change event
		if (!isInEditMode())
			AppSettings.registerForConfigurationChanges(mAppSettingsChangedHandler);
		// resume the loading spinner if data is still loading
		beginLoadingAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// deregister for app config change event
		if (!isInEditMode())
			AppSettings.unregisterForConfigurationChanges(mAppSettingsChangedHandler);
		endLoadingAnimation();
	}

    public void onProfileUpdated() {
		ChartProfiles.profileUpdated(mChartContext.Profile);
	}

	public DataLoadArgs getDataLoadArgs() {
        return mChartContext.BarProvider.args();
	}

	/**
	 * Replaces the whole context; the new DepthProvider still reads the same mDepth field.
	 */
	public void displayProfile(ChartProfile profile, IBarDataProvider barProvider) {
		Log.d(TAG, "displayProfile(), profile: " + profile + ", provider: " + barProvider);
		mChartContext = new ChartContext(
			new ChartContext.DepthProvider() { @Override public DepthSnapshot getDepth() {return mDepth;} },
			profile, barProvider.args().Market, barProvider, this
		);
		refresh();
	}

	public void refresh() {

		// The profile configuration must be applied before reset, because reset rebuilds the scale
		// for the new interval and session.
		mTimeScale.setConfig(mChartContext.Profile.General.TimeScaleConfig);
		mTimeScale.reset(mChartContext.BarProvider.args().Interval, mChartContext.BarProvider.args().Session);
		mTimeScale.setToBarDataSeries(mChartContext.BarProvider.getBarData(), true);

		// Studies are cleared before the rebuild so that repeated refreshes do not stack
		// duplicates.
		mPrimaryPanel.clearStudies();

		beginLoadingAnimation();

		// add and initialize studies
		mPrimaryPanel.beginAddStudies();
		for (Configurable cfg : mChartContext.Profile.studies) {
            Study study = StudyFactory.createStudy(cfg.configID(), cfg, mChartContext);
            // Only Overlay, Underlay and Bar studies belong to this panel; null results from the
            // factory and other types are dropped.
            if (study != null && (
                study.getStudyDefinition().type() == StudyType.Overlay ||
                study.getStudyDefinition().type() == StudyType.Underlay ||
                study.getStudyDefinition().type() == StudyType.Bar
            )) {
                mPrimaryPanel.addStudy(study);
                study.compute();
            }
        }
		mPrimaryPanel.endAddStudies();

		// Forces renderView to recompute the layout for the new study set.
		mLayoutComputed = false;

		// Layout and loading run in a later UI-thread message, after the studies exist; data loads
		// for the primary market's trade date at the current time.
		ChartTileView.this.post(new Runnable() { @Override public void run() {
			// first, layout
			ChartTileView.this.doRefesh();
			// then, load data
			NDateTime tradeDate = mChartContext.PrimaryMarket.getTradeDate(NDateTime.now());
            mChartContext.BarProvider.loadData(tradeDate);
        } });
	}

	/**
	 * The spinner appears only if loading is still in progress 500 ms later. Repeated calls post
	 * repeated runnables, but the isRunning check keeps the animator from restarting.
	 */
	private void beginLoadingAnimation() {
		// run after a short delay. If data loads quicky, don't show
		ChartTileView.this.postDelayed(new Runnable() { @Override public void run() {
			doBeginLoadingAnimation();
		} }, 500);
	}
	private void doBeginLoadingAnimation() {
		if (!mChartContext.BarProvider.isLoading())
			return;

		// set up animator
		if (mLoadingAnimator == null) {
			// Animates from 0 to 1 with linear timing every 500 ms and repeats until
			// endLoadingAnimation cancels it.
			mLoadingAnimator = ObjectAnimator.ofFloat(this, "LoadingLevel", 0, 1);
            mLoadingAnimator.setInterpolator(new LinearInterpolator());
			mLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
			mLoadingAnimator.setRepeatMode(ValueAnimator.RESTART);
		}
		if (!mLoadingAnimator.isRunning()) {
            mLoadingSpinnerRender.setHidden(false);
			mLoadingAnimator.setDuration(500);
			mLoadingAnimator.start();
		}
	}
	/**
	 * A delayed start that is already posted can still fire after this, but
	 * doBeginLoadingAnimation does nothing unless the provider is loading.
	 */
	private void endLoadingAnimation() {
        mLoadingSpinnerRender.setHidden(true);
		if (mLoadingAnimator != null)
			mLoadingAnimator.cancel();
	}

    @SuppressWarnings("unused")
	public void setLoadingLevel(float level) {
        mLoadingSpinnerRender.setAnimationInterval(level);
        RectF bounds = mLoadingSpinnerRender.getBoundingRect();
        postInvalidateOnAnimation((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
	}

	public void doRefesh() {
		doRefesh(false);
	}
	/**
	 * Passing true invalidates synchronously and is meant for the UI thread; the default posts the
	 * invalidation instead.
	 */
	public void doRefesh(boolean refreshNow) {
		refreshLayout();
		// plot range may have changed after layout
		Range<NDateTime> plotRange = mTimeScale.getPlotTimeRange();
		if (mPrimaryPanel != null) mPrimaryPanel.updateOnTimeScroll(plotRange);

		if (refreshNow)
			invalidate();
		else
			// post refresh
			postInvalidate();
	}

	public void onDataLoaded() {
		// Non-time-based intervals use a bar-indexed scale, while time-based intervals keep a
		// time-positioned scale.
		boolean isBarIndexedScale = !mChartContext.BarProvider.args().Interval.isTimeBased();
		mTimeScale.setToBarDataSeries(mChartContext.BarProvider.getBarData(), isBarIndexedScale);

		// A full compute rather than an update, because a load can add earlier history that shifts
		// every study's series.
		recomputeStudies();

		// check whether data load needs to continue further
		if (!checkDataLoad())
			endLoadingAnimation(); // either user has scrolled back, or no more data to load - data load has finished
		else
			beginLoadingAnimation(); // there is more data to load - do not finish

		invalidate();
	}

    /**
     * Time of the last bar the scale was fitted to; MinValue means no bar has been seen yet.
     */
    private NDateTime mLastScaleUpdateBar = NDateTime.MinValue;

    public void onLiveDataUpdated() {
		// update studies, and set any new bar indexes in time scale
		updateStudies();
		IBarDataPoint lastBar = mChartContext.BarProvider.getBarData().getLast();
		// Ticks that only update the current bar skip refitting the scale; a new bar time, or a
		// missing last bar, refits it.
		if (!(lastBar != null && lastBar.getTime().equals(mLastScaleUpdateBar))) {
			// only alter scale when a new bar has appeared
			mTimeScale.setToBarDataSeries(mChartContext.BarProvider.getBarData(), false);
			if (lastBar != null)
				mLastScaleUpdateBar = lastBar.getTime();
		}

		// similar to onDataLoaded(), but no recompute
		Range<NDateTime> plotRange = mTimeScale.getPlotTimeRange();
		if (mPrimaryPanel != null) { mPrimaryPanel.updateOnTimeScroll(plotRange); }

		invalidate();
	}

	/**
	 * A study triggers a load when its range is empty or starts strictly after the visible start.
	 * For example, a visible start of 09:00 with study data from 10:00 calls loadNextTradeDate.
	 * The method returns true only if some load was requested and the provider reports that it is
	 * loading.
	 */
	private boolean checkDataLoad() {
		mChartContext.BarProvider.args();

		Range<NDateTime> scaleRange = mTimeScale.getPlotTimeRange();
		boolean needsLoad = false;
		for (Study study : mPrimaryPanel.getStudies()) {
			Range<NDateTime> sr = study.getTimeRange();
			if (!(sr.isEmpty() || sr.start().compareTo(scaleRange.start()) > 0))
				continue;
			// there is data requested for view that is before the first bar returned by interval data provider
			Log.d(TAG, "checkDataLoad(), study: " + study + ", scaleRange.start(): " + scaleRange.start() + ", dataRange.start(): " +
				sr.start());
            study.getDataProvider().loadNextTradeDate();
			needsLoad = true;
		}
		return needsLoad && mChartContext.BarProvider.isLoading();
	}

	private void updateStudies() {
		// Failures are caught per study, so one failing study is logged without stopping the rest.
		for (Study study : mPrimaryPanel.getStudies())
			try {
				study.update();
			} catch (Exception e) {
				Log.e(TAG, "Error updating study: " + study, e);
			}
	}

	private void recomputeStudies() {
		for (Study study : mPrimaryPanel.getStudies())
			try {
				study.compute();
			} catch (Exception e) {
				Log.e(TAG, "Error recomputing study: " + study, e);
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

	public void resetScalePositions() {
		// Scrolls to the newest bars, then relayouts and posts a redraw.
		mTimeScale.scrollToEnd();
		doRefesh();
	}

	private Paint focusPaint;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		renderView(canvas, false);
	}

	/**
	 * resetResources guards the recursion: a pass that asks for a re-render gets at most one extra
	 * layout-and-paint pass.
	 */
	private void renderView(Canvas canvas, boolean resetResources) {
		if (!mLayoutComputed)
			refreshLayout();

		mPaintArgs.resetReRender();

		int bgColor = mChartContext.Profile.General.OverrideChartColors
			? mChartContext.Profile.General.BackgroundColor
			: Colors.backgroundColor();
		int gridLineColor = mChartContext.Profile.General.OverrideChartColors
			? mChartContext.Profile.General.GridLineColor
			: GraphicsUtil.getHighlightColor(bgColor, 0.1f);
		mPaintArgs.PlotBackgroundPaint.setColor(bgColor);
		mPaintArgs.PlotGridLinePaint.setColor(gridLineColor);
		mPaintArgs.SummaryBackgroundPaint.setColor(bgColor);
		// An alpha of 140 out of 255 leaves the summary background about 55 % opaque over the
		// plot.
		mPaintArgs.SummaryBackgroundPaint.setAlpha(140);
		mPaintArgs.SummaryPaint.setColor(GraphicsUtil.getContrastingTextColor(bgColor));

		mPrimaryPanel.paint(canvas, mPaintArgs);
		if (!resetResources && mPaintArgs.getReRender()) {
			// the process of painting has changed layout, draw again with new layout
			refreshLayout();
			renderView(canvas, true /*do not re-render again*/);
		}

		// The spinner is drawn last, on top of the plot, and only while its animator runs.
		if (mLoadingAnimator != null && mLoadingAnimator.isRunning())
			mLoadingSpinnerRender.paint(canvas, mPaintArgs);
	}

	/**
	 * Cleared by size changes and by refresh; set at the end of refreshLayout.
	 */
	private boolean mLayoutComputed = false;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mLayoutComputed = false;
	}

	private void refreshLayout() {

		final float dm = getContext().getResources().getDisplayMetrics().density;

		RectF chartBounds = new RectF(0, 0, Float.valueOf(getWidth()), Float.valueOf(getHeight()));

		// determine optimal plot area
		RectF prelimChartBounds = new RectF(chartBounds.left, chartBounds.top, chartBounds.right, chartBounds.bottom);

		// The panel first picks the plot-area range from the full view bounds; that range then
		// drives both the panel layout and the time scale.
		Range<Float> plotAreaRange = mPrimaryPanel.getOptimalPlotAreaBounds(prelimChartBounds);

		mPrimaryPanel.computeLayout(prelimChartBounds, plotAreaRange, dm);

		// re-create plot range
		mTimeScale.setPlotRange(plotAreaRange);

		// position loading spinner in lower left corner
		RectF plotArea = mPrimaryPanel.getPlotAreaBounds();
		// The spinner is a 20 dp square inset 8 dp from the plot area's lower-left corner; at
		// density 2 that is a 40 px square with a 16 px margin.
		float lsSize = 20 * dm;
		float lsMargin = 8 * dm;
		mLoadingSpinnerRender.setBoundingRect(new RectF(
				plotArea.left + lsMargin,
				plotArea.bottom - lsSize - lsMargin,
				plotArea.left + lsMargin + lsSize,
				plotArea.bottom - lsMargin
		));

		mLayoutComputed = true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Touching down stops any running fling at once.
		mScroller.forceFinished(true);
		postInvalidateOnAnimation();
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Clearing the anchor makes the first computeScroll frame only record the position, so the
		// fling's starting offset is never applied as a jump.
		mXScrollAnchored = false;
		// Starts at the origin with unbounded limits, because only frame-to-frame deltas of the
		// current position are used.
		mScroller.fling(
				0,
				0,
				(int) velocityX, (int) velocityY,
				Integer.MIN_VALUE, Integer.MAX_VALUE,
				Integer.MIN_VALUE, Integer.MAX_VALUE);

		postInvalidateOnAnimation();

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX is positive when the finger moves left, so it is subtracted from the offset.
		setXScroll(mXScroll - distanceX);
		postInvalidateOnAnimation();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		if (mTouchListener != null) {
			ReturnFlag invalidateCalled = new ReturnFlag();
			mTouchListener.computeScroll(invalidateCalled);

			if (invalidateCalled.isSet()) {
				postInvalidateOnAnimation();
			}

			return;
		}

		if (mScroller.computeScrollOffset()) {
			Log.d(TAG, "computeScroll(), startX: " + mScroller.getStartX() +  ", currX: " + mScroller.getCurrX() + ", startY: " +
				mScroller.getStartY() + ", currY: " + mScroller.getCurrY()
			);

			// The y anchor is set once, from the first fling frame, and stays set after that.
			if (mYScrollAnchor == null)
				mYScrollAnchor = (float)mScroller.getCurrY();

			// After the first frame, each frame adds the x delta since the previous frame;
			// positions 0 then 35 add 35 to the offset.
			if (!mXScrollAnchored) {
				mXScrollAnchor = mScroller.getCurrX();
				mXScrollAnchored = true;
			} else {
				int currXScroll = (int) (mScroller.getCurrX() - mXScrollAnchor);
				setXScroll(mXScroll + currXScroll);
				mXScrollAnchor = mScroller.getCurrX();
			}

			postInvalidateOnAnimation();
		}

	}

	private boolean mXScrollAnchored = false;
	private float mXScrollAnchor = 0;
	private Float mYScrollAnchor = null;

	private void setXScroll(float newScroll) {
		// Java's % keeps the dividend's sign, so the offset stays strictly inside plus or minus
		// one scaled cell. With a cell of 44 and a scale of 1, 100 becomes 12 and -100 becomes
		// -12.
		mXScroll = newScroll % (mCellSz * mScaleFactor);
	}

	//scaling
	public float mScaleFactor = 1;

	/**
	 * If building the snapshot fails, the previous depth stays in place and nothing is redrawn.
	 */
	public void updateDepth(DepthUpdateArgs du) {
		try {
			mDepth = new DepthSnapshot(du);
		} catch (Exception ex) {
			Log.e(TAG, "updateDepth(), Error building depth snapshot.", ex);
			return;
		}

		// Depth changes trigger a redraw only when the profile always shows the average fill
		// price.
		if (mChartContext.Profile.Account.DisplayAverageFillPrice == AccountSettings.DisplayWhen.Always)
			invalidate();
	}

	public void updatePositionWorkingOrders(PositionWorkingOrders workingData) {
		Log.d(TAG, "updatePositionWorkingOrders(), acct: " + workingData.AccountID);
		mWorkingData = workingData;
		// The panel recomputes its order highlights from the new data before the redraw.
		mPrimaryPanel.updateOrderHighlight(mWorkingData);
		invalidate();
	}

	public void updatePositionFills(FillDataSeries fillData) {
		Log.d(TAG, "updatePositionFills(), n fills: "+fillData.count());
		mPositionFills = fillData;
		invalidate();
	}

	private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			float spanY = scaleGestureDetector.getCurrentSpanY();
			float prevSpanY = scaleGestureDetector.getPreviousSpanY();

			float spanX = scaleGestureDetector.getCurrentSpanX();
			float prevSpanX = scaleGestureDetector.getPreviousSpanX();

			// Pinch factors multiply cumulatively; a factor of 4.0 followed by a 1.5 pinch gives
			// 6, which is clamped to 5.
			mScaleFactor *= scaleGestureDetector.getScaleFactor();
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f)); // clamp scale

			Log.d(TAG, "mScaleGestureListener.onScale(), scaleFactor: " + mScaleFactor);

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

		}
	};

	/**
	 * Registered before mPrimaryPanel exists, hence the null check. Each scroll reruns the same
	 * earlier-data check that onDataLoaded uses.
	 */
	private TimeScale.IScaleScrollHandler mTimeScaleScrollHandler = new TimeScale.IScaleScrollHandler() {
		@Override
		public void onScroll(TimeScale scale, Range<NDateTime> scrollRange) {
			if (mPrimaryPanel != null) mPrimaryPanel.updateOnTimeScroll(scrollRange);
			if (!checkDataLoad())
				endLoadingAnimation();
			else
				beginLoadingAnimation();
		}
	};

	@Override
	public String getFormattedMarketDescription(com.mitetia.api.Market mkt) {
		// The delegate is used only when both it and the market are present; a null market always
		// yields an empty string.
		if (mMarketFormatter != null && mkt != null)
			return mMarketFormatter.getFormattedMarketDescription(mkt);
		return mkt != null ? mkt.getDescription() : "";
	}

	@Override
	public String getFormattedExpiryDescription(com.mitetia.api.Market mkt) {
		if (mMarketFormatter != null && mkt != null)
			return mMarketFormatter.getFormattedExpiryDescription(mkt);
		return mkt != null ? mkt.getExpiryDescription() : "";
	}

}
