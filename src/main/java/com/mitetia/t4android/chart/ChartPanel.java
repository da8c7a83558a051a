/*
 * Lays out and paints one chart panel: a plot area with a price scale column on the right, an
 * optional underlay indicator scale in the bottom part of that column, a time scale strip below,
 * and, in Trading mode, bid and offer depth margins at the right edge of the plot. Studies are
 * added singly or in a begin/end batch, configureValueScales builds the scales lazily, and
 * computeLayout must run before paint because paint and onTouch read the rectangles and renderer
 * bounds it sets. paint draws in a fixed layer order: scales, grid, trade-date banding, underlay
 * studies, the primary bar study, overlays, cross-hair, summaries, track labels, fills and working
 * orders, depth margins, then hints. onTouch picks one active touch listener on ACTION_DOWN by hit
 * region, and the listeners' callbacks write shared state (cross-hair values, depth margin track,
 * highlighted order) that the next paint reads. A spotlighted order is cleared by a timer that
 * starts a fade animation driving setPriceFeedbackLevel.
 */
package com.mitetia.t4android.chart;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.PriceFeedbackType;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.FillDataPoint;
import com.mitetia.application.chart.chartdata.FillDataSeries;
import com.mitetia.application.chart.chartdata.TradeDateDataPoint;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.chart.scales.ChartPriceScale;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.settings.AccountSettings;
import com.mitetia.application.chart.studies.BarStudy;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.contract.ladder.DepthSnapshot;
import com.mitetia.application.contract.ladder.LadderRowData;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.collections.TreeSetDictionary;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.scales.PriceScaleRenderer;
import com.mitetia.t4android.chart.scales.ScaleHintRenderer;
import com.mitetia.t4android.chart.scales.TimeScaleRenderer;
import com.mitetia.t4android.chart.scales.ValueScaleRenderer;
import com.mitetia.t4android.chart.touchlisteners.CrossHairTouchListener;
import com.mitetia.t4android.chart.touchlisteners.DepthMarginTouchListener;
import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;
import com.mitetia.t4android.chart.touchlisteners.OrderHandleTouchListener;
import com.mitetia.t4android.chart.touchlisteners.PriceScaleTouchListener;
import com.mitetia.t4android.chart.touchlisteners.SimpleTapTouchListener;
import com.mitetia.t4android.chart.touchlisteners.TimeScaleTouchListener;
import com.mitetia.util.PerformanceTimer;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;
import com.mitetia.util.ReturnFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IChartTouchListener so the owning ChartView can forward touch, scroll and
 * end-of-touch calls here, and this panel hands each gesture on to one of its own inner listeners.
 */
public class ChartPanel implements IPanel, IChartTouchListener {
    /**
     * Width basis for the Trading mode margins. In computeLayout each margin gets half of this in
     * pixels; with density 2 that is 160px total and 80px per margin, and the time scale gets
     * 240px of extra room.
     */
    public final static int TRADE_MARGIN_WIDTH_DP = 80;
    /**
     * Alpha out of 255 applied through PaintArgs while underlay studies paint, so they sit faint
     * behind the bars.
     */
    public final static int UNDERLAY_ALPHA = 75;
    /**
     * Example: a value scale column 500px tall gives an indicator scale rectangle covering its
     * bottom 150px.
     */
    private final static float UNDERLAY_SCALING = 0.3f;      // share of the value scale height used by the underlay/indicator scale

    private final static String TAG = "ChartPanel";

    /**
     * Owning chart; supplies the context, the shared time scale, market, profile, touch mode,
     * depth, fills and working orders, and receives order and refresh requests.
     */
    private final ChartView mChart;
    /**
     * Filled by computeLayout and read by paint and by onTouch hit testing; the getters hand out
     * these same RectF instances, not copies.
     */
    private final PanelLayout mLayout = new PanelLayout();
    private final List<Study> mStudies = new ArrayList<>();
    private TimeScaleRenderer mTimeScaleRenderer;
    private TimeScaleTouchListener mTimeScaleTouchListener;
    /**
     * The most recently added BarStudy; paint, getSummaries and the bar render step call it
     * without a null check, so a BarStudy must be added before the first paint.
     */
    private BarStudy mPrimaryStudy = null;

    private final Drawable mScaleResetDrawable;
    private SimpleTapTouchListener mScaleResetTouchListener;

    private PriceScaleTouchListener mPriceScaleTouchListener;
    /**
     * When true, updateOnTimeScroll refits the price range to the visible data. A manual scroll or
     * zoom of the price scale in CrossHairs, Drawing or Trading mode clears it, and the depth
     * ladder markers are only drawn while it is true.
     */
    private boolean mPriceScaleAutoMode = true;
    private CrossHairTouchListener mCrossHairTouchListener;
    private DepthMarginTouchListener mDepthMarginTouchListener;
    private final ScaleHintRenderer mScaleHintRenderer = new ScaleHintRenderer();

    private ChartPriceScale mPriceScale;
    private PriceScaleRenderer mPriceScaleRenderer;
    private IValueScale mIndicatorValueScale;
    private ValueScaleRenderer mIndicatorValueScaleRenderer = null;
    /**
     * Reused on every frame for the depth margin fills, lines and markers; its colour and style
     * are reset before each draw.
     */
    private final Paint mDepthPaint = new Paint();
    private final RectF mScratchRectF = new RectF();

    /**
     * Net change text and icon painted at the top right of the plot area when the profile asks for
     * net change or its percentage.
     */
    private final SummaryRenderer mNetChangeSummary = new SummaryRenderer();
    /**
     * Cross-hair time and value, and the depth margin drag price and side, are written by listener
     * callbacks and read by the next paint; a null value means nothing is drawn for that item.
     */
    private NDateTime mCrossHairTrackTime = null;
    private Double mCrossHairTrackValue = null;
    private Double mDepthMarginTrackValue = null;
    private BuySell mDepthMarginTrackSide = BuySell.Undefined;

    /**
     * Cleared at the start of each paint and refilled as order handles are painted with touch
     * registration on; onTouch asks it first on ACTION_DOWN, so order handles win over every other
     * region.
     */
    private final OrderTouchRegionManager mOrderRegionTouchManager;
    private final WorkingOrderPaint mOrderPaint;
    /**
     * Highlighted order state: the price detail, which kind of feedback is shown, the fade level
     * (null means full alpha) and the price the order is being dragged to.
     */
    private PositionWorkingOrders.PriceDetail mHighlightedOrder;
    private PriceFeedbackType mHighlightedOrderFeedback = PriceFeedbackType.None;
    private Float mHighlightedOrderFeedbackLevel = null;
    private Double mHighlightedOrderDragRevisionPrice = null;
    /**
     * Pending Spotlight timeout and running fade animation; highlightOrder stops both before
     * changing the highlight.
     */
    private Timer mOrderDehighlightTimer = null;
    private ObjectAnimator mFeedbackAnimator = null;

    /**
     * Hints drawn at the top right of the plot while a margin submit drag or an order drag-revise
     * is in progress.
     */
    private final ScaleHintRenderer mSubmitCancelHint = new ScaleHintRenderer();
    private final ScaleHintRenderer mDragReviseCancelHint = new ScaleHintRenderer();
    private final FillPaint mFillPaint;

    /**
     * While true, addStudy skips configureValueScales; endAddStudies clears it and configures once
     * for the whole batch.
     */
    private boolean mAddingStudyBatch = false;

    private final Rect mSummaryRect = new Rect();
    private final Rect mScratchRect = new Rect();

    /**
     * Track labels gathered from studies during each paint, then painted over the value scale once
     * study rendering is done; both lists are cleared each frame.
     */
    private final List<ITrackLabelRenderer> mTracklabels = new ArrayList<>();
    private final List<ITrackLabelRenderer> mUnderlayTracklabels = new ArrayList<>();

    /**
     * Formats prices with the price scale renderer's rules; before a renderer exists, or after
     * clearStudies, it falls back to Double.toString.
     */
    private final IValueFormatter mPriceFormatter = new IValueFormatter() {
        @Override
        public String formatValue(double value) {
            if (mPriceScaleRenderer != null)
                return mPriceScaleRenderer.formatScaleValue(value);
            else
                return Double.toString(value);
        }
    };

    /**
     * Key-value bag that passes the canvas, paint args and a "bounds" rect to renderers; filled at
     * the start of paint and cleared at its end.
     */
    private final ChartPaintContext mPaintContext = new ChartPaintContext();
    /**
     * Reused by getSummaries, so the list it returns is rebuilt on each call.
     */
    private final List<ISummaryRenderer> mSummaries = new ArrayList<>();
    /**
     * Listener chosen on ACTION_DOWN; every later event of the gesture, computeScroll and
     * onEndTouch go to it until it declines an ACTION_UP.
     */
    private IChartTouchListener mActiveTouchListener = null;
    private ObjectAnimator mScaleAnimator = null;

    /**
     * Builds the renderers and inner touch listeners and wires their callbacks to this panel's
     * private handlers; the value scales are not made here but lazily once the market is known.
     */
    public ChartPanel(ChartView chart) {
        mChart = chart;

        mTimeScaleRenderer = new TimeScaleRenderer(mChart.getContext(), mChart.getTimeScale());
        mTimeScaleTouchListener = new TimeScaleTouchListener(this, mChart.getTimeScale());
        mScaleResetDrawable = ContextCompat.getDrawable(mChart.getContext(), R.drawable.ic_chart_scale_reset);
        // A tap in the bottom right corner under the value scale resets the scale positions of the
        // whole chart.
        mScaleResetTouchListener = new SimpleTapTouchListener(mChart.getContext(), new SimpleTapTouchListener.OnTapHandler() {
            @Override
            public void onTap() {
                mChart.resetScalePositions();
            }
        });

        mCrossHairTouchListener = new CrossHairTouchListener(this, new CrossHairTouchListener.OnCrossHairListener() {
            @Override
            public void onPosition(NDateTime trackTime, Double trackValue) {
                onCrossHairPosition(trackTime, trackValue);
            }
        });
        mDepthMarginTouchListener = new DepthMarginTouchListener(this, new DepthMarginTouchListener.OnDepthMarginTouchListener() {
            @Override
            public void onPosition(Double trackValue, BuySell side) {
                onDepthMarginPosition(trackValue, side);
            }

            @Override
            public void onSubmit(Double submitPrice, BuySell side, boolean isMarketOrder) {
                onDepthMarginSubmit(submitPrice, side, isMarketOrder);
            }
        });

        mScaleHintRenderer.setText(mChart.getContext().getString(R.string.chart_scale_hint_autoscale));
        mSubmitCancelHint.setText(mChart.getContext().getString(R.string.chart_scale_hint_submission_cancel));
        mDragReviseCancelHint.setText(mChart.getContext().getString(R.string.chart_scale_hint_revision_cancel));

        // Results from order handle touches come back here: cycling stacked orders, drag feedback,
        // pulling and revising.
        mOrderRegionTouchManager = new OrderTouchRegionManager(this, new OrderHandleTouchListener.OnTouchResultHandler() {
            @Override
            public void onCycleOrders(float x, float y, PositionWorkingOrders.PriceDetail priceDetail) {
                ChartPanel.this.onCycleOrderHighlight(x, y, priceDetail);
            }

            @Override
            public void onOrderFeedback(PositionWorkingOrders.PriceDetail priceDetail, PriceFeedbackType feedback, Double position) {
                ChartPanel.this.onOrderTouchFeedback(priceDetail, feedback, position);
            }

            @Override
            public void onPullOrders(Double priceToPull, BuySell side) {
                ChartPanel.this.onPullOrdersAtPrice(priceToPull, side);
            }

            @Override
            public void onReviseOrders(PositionWorkingOrders.PriceDetail priceDetail, Double revisePrice, BuySell side) {
                // The order's current price is the revise-from price. The highlight then switches
                // to DragReviseConfirm at the new price so that updateOrderHighlight can find the
                // revised orders when working orders next update.
                ChartPanel.this.onReviseOrders(priceDetail.price.getDoubleValue(), revisePrice, side);
                ChartPanel.this.highlightOrder(priceDetail, PriceFeedbackType.DragReviseConfirm, revisePrice);
            }
        });

        // No order painter is built in the layout editor preview, where isInEditMode is true.
        if (!mChart.isInEditMode()) {
            mOrderPaint = new WorkingOrderPaint(mPriceFormatter);
            mOrderPaint.setTouchHandlers(mOrderRegionTouchManager);
        } else
            mOrderPaint = null;

        mFillPaint = new FillPaint(mPriceFormatter);
    }

    public Context getContext() {
        return mChart.getContext();
    }

    /**
     * Lets inner touch listeners ask for a redraw on the next animation frame.
     */
    public void postInvalidateOnAnimation() {
        mChart.postInvalidateOnAnimation();
    }

    public IValueScale getValueScale() {
        return mPriceScale;
    }

    public RectF getValueScaleRect() {
        return mLayout.ValueScaleRect;
    }

    public TimeScale getTimeScale() {
        return mChart.getTimeScale();
    }

    public RectF getPlotAreaBounds() {
        return mLayout.PlotAreaRect;
    }

    /**
     * Pixel rectangles for every region of the panel, all in view coordinates.
     */
    public static class PanelLayout {
        public RectF ValueScaleRect = new RectF();
        public RectF IndicatorValueScaleRect = new RectF();
        public RectF TimeScaleRect = new RectF();
        public RectF BoundingRect = new RectF();
        public RectF PlotAreaRect = new RectF();
        public RectF OfferTradeMarginRect = new RectF();
        public RectF BidTradeMarginRect = new RectF();
        public RectF ScaleResetButtonRect = new RectF();
        public RectF PriceScaleAutoToggleRect = new RectF();

        public Rect ScaleResetDrawableRect = new Rect();
        public RectF ScaleResetTouchRect = new RectF();
    }

    public PanelLayout getLayout() {
        return mLayout;
    }

    /**
     * Starts a batch so that adding several studies configures the value scales only once.
     */
    @Override
    public void beginAddStudies() {
        mAddingStudyBatch = true;
    }

    /**
     * Closes the batch and configures the scales for all studies now present.
     */
    @Override
    public void endAddStudies() {
        mAddingStudyBatch = false;
        configureValueScales();
    }

    /**
     * Appends the study; each BarStudy becomes the primary, so with several bar studies the last
     * one added wins.
     */
    @Override
    public void addStudy(Study study) {
        mStudies.add(study);

        if ((mPrimaryStudy == null && study instanceof BarStudy) || study instanceof BarStudy) {
            mPrimaryStudy = (BarStudy) study;
        }

        if (!mAddingStudyBatch)
            configureValueScales();
    }

    /**
     * Drops all studies and the scales built for them; the next getOptimalPlotAreaBounds or
     * computeLayout builds them again.
     */
    @Override
    public void clearStudies() {
        mStudies.clear();
        mPriceScale = null;
        mPriceScaleRenderer = null;
        mPriceScaleTouchListener = null;
        mIndicatorValueScale = null;
        mIndicatorValueScaleRenderer = null;
    }

    @Override
    public int studyCount() {
        return mStudies.size();
    }

    /**
     * Returns a view over the live list rather than a copy; changing the studies while iterating
     * it makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public Iterable<Study> getStudies() {
        return new Iterable<Study>() {
            @Override
            public Iterator<Study> iterator() {
                return mStudies.iterator();
            }
        };
    }

    /**
     * Get the optimal plot area bounds.
     */
    public Range<Float> getOptimalPlotAreaBounds(RectF boundingRect) {
        // Trigger the lazy initialisation of the scale renderer so we have it in place...
        if (mPriceScaleRenderer == null)
            configureValueScales();

        // Reserves the width of the widest value scale on the right. Example: bounds 0 to 1080
        // with a 120px price scale give a plot range of 0 to 960.
        float maxWidth = mPriceScaleRenderer.getOptimalScaleWidth();

        // Note: if we had multiple value scales, this would be the widest of them either has..
        if (mIndicatorValueScaleRenderer != null)
            maxWidth = Math.max(maxWidth, mIndicatorValueScaleRenderer.getOptimalScaleWidth());

        return Range.of(boundingRect.left, boundingRect.right - maxWidth);
    }

    /**
     * Expects dimensions as the panel bounds and plotAreaRange from getOptimalPlotAreaBounds; must
     * run before paint and again whenever size, touch mode or density change.
     */
    public void computeLayout(RectF dimensions, Range<Float> plotAreaRange, float displayDensity) {
        TimeScale timeScale = mChart.getTimeScale();

        float tradeMarginSize = 0;
        float tradeMarginWidth = 0;

        // In Trading mode with density 2: tradeMarginSize is 160px and each margin is 80px wide,
        // so the time scale keeps 240px clear for the bid margin, the offer margin and the grey
        // column painted left of the bid margin.
        if (mChart.getTouchMode() == ChartView.TouchMode.Trading) {
            tradeMarginSize = TRADE_MARGIN_WIDTH_DP * displayDensity;
            tradeMarginWidth = tradeMarginSize / 2;
        }

        timeScale.setExtraMargin(tradeMarginWidth + tradeMarginSize);

        // Lazily builds the scales, because the layout below sets their plot ranges and renderer
        // bounds.
        if (mPriceScale == null)
            configureValueScales();

        float timeScaleHeight = mTimeScaleRenderer.getOptimalScaleHeight();

        mLayout.BoundingRect.set(dimensions);
        // The plot area takes the given horizontal range and the full height less the time scale
        // strip; the value scale column and the time strip are fitted around it.
        mLayout.PlotAreaRect.set(plotAreaRange.start(), dimensions.top, plotAreaRange.end(), dimensions.bottom - timeScaleHeight);
        mLayout.ValueScaleRect.set(mLayout.PlotAreaRect.right, mLayout.PlotAreaRect.top, dimensions.right, mLayout.PlotAreaRect.bottom);
        mLayout.TimeScaleRect.set(mLayout.PlotAreaRect.left, mLayout.PlotAreaRect.bottom, mLayout.PlotAreaRect.right, dimensions.bottom);

        // The indicator scale sits in the bottom 30% of the value scale column; with no underlay
        // scale its rectangle is emptied.
        if (mIndicatorValueScale != null)
            mLayout.IndicatorValueScaleRect.set(mLayout.ValueScaleRect.left, mLayout.ValueScaleRect.bottom - (mLayout.ValueScaleRect.height() * UNDERLAY_SCALING),
                    mLayout.ValueScaleRect.right, mLayout.ValueScaleRect.bottom);
        else
            mLayout.IndicatorValueScaleRect.set(0, 0, 0, 0);

        // Touch region for the reset icon: the corner right of the time scale and below the value
        // scale.
        mLayout.ScaleResetTouchRect.set(mLayout.PlotAreaRect.right, mLayout.PlotAreaRect.bottom, dimensions.right, dimensions.bottom);

        // The reset icon is inset 6dp from the plot area's bottom right corner at its own size, in
        // integer pixels because Drawable bounds take a Rect.
        int offset = (int)(6 * displayDensity);
        mLayout.ScaleResetDrawableRect.set((int)mLayout.PlotAreaRect.right + offset, (int)mLayout.PlotAreaRect.bottom + offset,
                (int)mLayout.PlotAreaRect.right + offset + mScaleResetDrawable.getIntrinsicWidth(), (int)mLayout.PlotAreaRect.bottom + offset + mScaleResetDrawable.getIntrinsicHeight());

        // Position the scale message hint overlay at the bottom right.
        Point scaleHintSize = new Point();
        // The autoscale hint is right aligned to the plot, its bottom a quarter of its height
        // above the plot bottom. Example: a 40px tall hint has its top 50px and its bottom 10px
        // above the plot bottom.
        mScaleHintRenderer.getSize(scaleHintSize);
        int left = (int)mLayout.PlotAreaRect.right - scaleHintSize.x;
        int top = (int)mLayout.PlotAreaRect.bottom - (int)(scaleHintSize.y * 1.25f);
        mScaleHintRenderer.setBounds(left, top, left + scaleHintSize.x, top + scaleHintSize.y);

        // Submit/cancel hint location..
        mSubmitCancelHint.getSize(scaleHintSize);
        // The submit cancel hint is right aligned and sits a quarter of its height below the plot
        // top.
        left = (int)mLayout.PlotAreaRect.right - scaleHintSize.x;
        top = (int)mLayout.PlotAreaRect.top + (int)(scaleHintSize.y * 0.25f);
        mSubmitCancelHint.setBounds(left, top, left + scaleHintSize.x, top + scaleHintSize.y);

        // Drag revise hint location..
        mDragReviseCancelHint.getSize(scaleHintSize);
        // The drag revise hint takes the same top right spot as the submit cancel hint.
        left = (int)mLayout.PlotAreaRect.right - scaleHintSize.x;
        top = (int)mLayout.PlotAreaRect.top + (int)(scaleHintSize.y * 0.25f);
        mDragReviseCancelHint.setBounds(left, top, left + scaleHintSize.x, top + scaleHintSize.y);

        if (mChart.getTouchMode() == ChartView.TouchMode.Trading) {
            // The offer margin is the right-most column, inset one density pixel from the plot
            // edges; the bid margin sits just to its left with a one-pixel gap, both
            // tradeMarginWidth wide.
            mLayout.OfferTradeMarginRect.set(mLayout.PlotAreaRect.right - displayDensity - tradeMarginWidth, mLayout.PlotAreaRect.top + displayDensity, mLayout.PlotAreaRect.right - displayDensity, mLayout.PlotAreaRect.bottom - displayDensity);
            mLayout.BidTradeMarginRect.set(mLayout.OfferTradeMarginRect.left - displayDensity - tradeMarginWidth, mLayout.PlotAreaRect.top + displayDensity, mLayout.OfferTradeMarginRect.left - displayDensity, mLayout.PlotAreaRect.bottom - displayDensity);
        } else {
            // Emptied outside Trading mode so that neither margin wins a hit test in onTouch.
            mLayout.OfferTradeMarginRect.setEmpty();
            mLayout.BidTradeMarginRect.setEmpty();
        }

        // The price scale maps values onto the value scale column's vertical extent, which shares
        // its top and bottom with the plot area.
        mPriceScale.setPlotRange(Range.of(mLayout.ValueScaleRect.top, mLayout.ValueScaleRect.bottom));
        mPriceScaleRenderer.setBoundingRect(mLayout.ValueScaleRect);

        if (mIndicatorValueScale != null) {
            mIndicatorValueScale.setPlotRange(Range.of(mLayout.IndicatorValueScaleRect.top, mLayout.IndicatorValueScaleRect.bottom));
            mIndicatorValueScaleRenderer.setBoundingRect(mLayout.IndicatorValueScaleRect);
        }

        mTimeScaleRenderer.setBoundingRect(mLayout.TimeScaleRect);
    }

    /**
     * Configure the value scales based on the current primary instrument
     */
    private void configureValueScales() {
        // Builds the price scale, its renderer and touch listener only when none exist or the
        // chart's market has changed, so zoom and scroll state survive other reconfigurations.
        if (mPriceScale == null || !mPriceScale.getMarket().equals(mChart.getMarket())) {
            mPriceScale = new ChartPriceScale(mChart.getMarket());
            mPriceScaleRenderer = new PriceScaleRenderer(mChart.getContext(), mPriceScale, IValueScale.Position.Right);

            mPriceScaleTouchListener = new PriceScaleTouchListener(mChart.getContext(), new PriceScaleTouchListener.OnTouchListener() {
                @Override
                public void onScrolledOrZoomed() {
                    // A manual scroll or zoom in an interactive mode turns auto mode off and the
                    // scale keeps the user's range; in other modes auto stays on and the next time
                    // scroll refits the range.
                    if (mChart.getTouchMode() == ChartView.TouchMode.CrossHairs || mChart.getTouchMode() == ChartView.TouchMode.Drawing || mChart.getTouchMode() == ChartView.TouchMode.Trading)
                        mPriceScaleAutoMode = false;
                    else
                        mPriceScaleAutoMode = true;

                    mChart.postInvalidateOnAnimation();
                }

                @Override
                public void onReset() {
                    mPriceScaleAutoMode = true;
                    // Reset turns auto mode back on and refits the price range to the visible time
                    // range at once.
                    updateOnTimeScroll(mChart.getTimeScale().getPlotTimeRange());
                    mChart.postInvalidateOnAnimation();
                }

                @Override
                public void onRefresh() {
                    mChart.postInvalidateOnAnimation();
                }
            }, mPriceScale);
        }

        // Each underlay study makes a fresh indicator scale, so with several underlay studies the
        // last one's scale is used; its labels are hidden via setPaintScale(false), which makes
        // paint skip that renderer.
        for (Study study : mStudies) {
            if (study.getStudyDefinition().type() == StudyType.Underlay) {
                mIndicatorValueScale = study.createValueScale();
                mIndicatorValueScaleRenderer = new ValueScaleRenderer(mChart.getContext(), (ValueScale) mIndicatorValueScale, IValueScale.Position.Right);
                mIndicatorValueScaleRenderer.setPaintScale(false);
            }
        }
    }

    /**
     * Get the bounding rectangle of this panel
     */
    public RectF getBoundingRect() {
        return mLayout.BoundingRect;
    }

    /**
     * Pixel positions of the time scale labels, also used for the vertical grid lines; an empty
     * array before a renderer exists.
     */
    public Float[] getTimeScaleBreakPositions() {
        if (mTimeScaleRenderer != null)
            return mTimeScaleRenderer.getScaleBreakPositions();
        else
            return new Float[0];
    }

    public RectF getPlotAreaRect() {
        return mLayout.PlotAreaRect;
    }

    /**
     * Draws the panel in layer order using the layout from computeLayout. Renderers read the
     * canvas and args from mPaintContext, and args.valueScale, alpha and bounds are switched
     * between layers, so each renderer sees the scale of the layer it is drawn in.
     */
    @Override
    public void paint(Canvas canvas, PaintArgs args) {
        PerformanceTimer mainRenderTimer = new PerformanceTimer(true);

        mPaintContext.put("canvas", canvas);
        mPaintContext.put("paint_args", args);
        // Order handle touch regions are rebuilt as the handles are painted below, so last frame's
        // regions are dropped first.
        mOrderRegionTouchManager.clear();

        // Paint (only) the bottom right corner of the value scale to hide the "overhang" of panel elements into
        // the bottom right area of the plot region..
        canvas.drawRect(mLayout.PlotAreaRect.right, mLayout.PlotAreaRect.bottom, mLayout.BoundingRect.right, mLayout.BoundingRect.bottom, args.GutterPaint);

        args.valueScale = mPriceScale;
        PerformanceTimer priceScaleRenderTimer = new PerformanceTimer(true);
        // The price scale is shown in auto mode when no touch mode is active, whatever
        // mPriceScaleAutoMode holds.
        mPriceScaleRenderer.setAutoMode(mChart.getTouchMode() == ChartView.TouchMode.None || mPriceScaleAutoMode).paint(canvas, args);
        priceScaleRenderTimer.stop();

        PerformanceTimer indicatorScaleRenderTimer = new PerformanceTimer(true);
        if (mIndicatorValueScaleRenderer != null && mIndicatorValueScaleRenderer.getPaintScale())
            mIndicatorValueScaleRenderer.paint(canvas, args);
        indicatorScaleRenderTimer.stop();

        PerformanceTimer timeScaleRenderTimer = new PerformanceTimer(true);
        mTimeScaleRenderer.paint(canvas, args);
        timeScaleRenderTimer.stop();

        // Paint the plot area background and grid lines..
        canvas.drawRect(mLayout.PlotAreaRect, args.PlotBackgroundPaint);

        // Vertical grid lines at the time label positions and horizontal ones at the price label
        // positions, drawn before any study.
        for (Float timePosition : mTimeScaleRenderer.getScaleBreakPositions())
            canvas.drawLine(timePosition, mLayout.PlotAreaRect.top, timePosition, mLayout.PlotAreaRect.bottom, args.PlotGridLinePaint);

        for (Float valuePosition : mPriceScaleRenderer.getScaleBreakPositions())
            canvas.drawLine(mLayout.PlotAreaRect.left, valuePosition, mLayout.PlotAreaRect.right, valuePosition, args.PlotGridLinePaint);

        PerformanceTimer tradeDateHighlightTimer = new PerformanceTimer(true);
        // Alternate trade dates are banded only for intraday bars, and only when the data holds
        // more than one trade date.
        if (mChart.getProfile().General.highlightTradeDays && mChart.getProfile().Data.barInterval.isIntraDay()) {
            BarDataSeries barData = mChart.getmChartContext().BarProvider.getBarData();

            if (barData != null && !barData.isEmpty() && barData.getTradeDates().size() > 1) {
                TreeSetDictionary<TradeDateDataPoint, NDateTime> tradeDates = barData.getTradeDates();
                Range<NDateTime> visibleTimeRange = args.getPlotTimeRange();
                List<TradeDateDataPoint> visibleDates = new ArrayList<>();

                Iterator<TradeDateDataPoint> visibleDateEnumerator = tradeDates.getValuesBetween(visibleTimeRange.start(), visibleTimeRange.end(), RangeType.Extended);

                while (visibleDateEnumerator.hasNext())
                    visibleDates.add(visibleDateEnumerator.next());

                if (visibleDates.size() > 0) {
                    int firstIndex = tradeDates.indexOf(visibleDates.get(0));
                    int count = tradeDates.size();
                    // Because we want date 1 highlighted, date 2 not, date 3 highlighted, date 4 not, etc, we may need to perturb the starting position
                    // based on the date using bit-wise exclusive OR logic.  This way, we don't have to have a static collection of all trade dates dating
                    // back to the beginning of time.  This should seamlessly alternate, even as dates roll by.
                    boolean startNextIncrement = ((firstIndex % 2) != (count % 2));

                    for (int idx = (startNextIncrement ? 1 : 0); idx < visibleDates.size(); idx += 2) {
                        // Pixel span of the date from the trade date scale in args; spans fully
                        // outside the plot are skipped and partial ones clamped to its edges.
                        Range<Float> positionRange = args.tradeDateScale.getTradeDatePositionsRange(visibleDates.get(idx).tradeDate);
                        float left = positionRange.start();
                        float right = positionRange.end();

                        if (right <= mLayout.PlotAreaRect.left || left >= mLayout.PlotAreaRect.right)
                            continue;

                        left = Math.max(left, mLayout.PlotAreaRect.left);
                        right = Math.min(right, mLayout.PlotAreaRect.right);
                        if (right > left)
                            canvas.drawRect(left, mLayout.PlotAreaRect.top, right, mLayout.PlotAreaRect.bottom, args.PlotBackgroundPaintAlt);
                    }
                }
            }
        }
        tradeDateHighlightTimer.stop();

        args.PlotAreaRect = mLayout.PlotAreaRect;

        // The same 1.5 times margin width reserved on the time scale: 240px at density 2.
        if (mChart.getTouchMode() == ChartView.TouchMode.Trading)
            args.PlotAreaMargin = (TRADE_MARGIN_WIDTH_DP * args.DisplayDensity) + (TRADE_MARGIN_WIDTH_DP * args.DisplayDensity) / 2;
        else
            args.PlotAreaMargin = 0;

        mTracklabels.clear();
        mUnderlayTracklabels.clear();

        PerformanceTimer otherCrapRenderTimer = new PerformanceTimer(true);

        // Everything from here to the restore is clipped to the plot area so studies cannot draw
        // over the scales.
        canvas.save();
        try {
            canvas.clipRect(mLayout.PlotAreaRect);

            // Render any studies in the underlay..
            for (Study study : mStudies) {
                // Underlay studies draw against the indicator scale at UNDERLAY_ALPHA. Errors are
                // logged per study so one failing study does not stop the frame; its track labels
                // are still collected.
                if (study.getStudyDefinition().type() == StudyType.Underlay) {
                    args.valueScale = mIndicatorValueScale;
                    args.Alpha = UNDERLAY_ALPHA;

                    try {
                        study.getRenderer().paintToContext(mPaintContext);
                    } catch (Exception err) {
                        Log.e(TAG, "Error rendering underlay study [" + study.getStudyID() + "] : " + err);
                    }

                    mUnderlayTracklabels.addAll(study.getTrackLabels());
                }
            }

            // Render the bar study..
            args.valueScale = mPriceScale;
            args.ValueScalePosition = IValueScale.Position.Right;
            args.Alpha = 255;

            // Render the bars..
            try {
                // The primary bars are drawn after the underlay so they sit above it.
                mPrimaryStudy.getRenderer().paintToContext(mPaintContext);
            } catch (Exception err) {
                Log.e(TAG, "Error rendering bar study [" + mPrimaryStudy.getStudyID() + "] : " + err);
            }

            // Render any studies in the overlay..
            for (Study study : mStudies) {
                // Overlays are every study that is neither Underlay nor Bar, so bar studies other
                // than the primary are not painted here.
                if (study.getStudyDefinition().type() != StudyType.Underlay && study.getStudyDefinition().type() != StudyType.Bar) {
                    try {
                        study.getRenderer().paintToContext(mPaintContext);
                    } catch (Exception err) {
                        Log.e(TAG, "Error rendering overlay study [" + study.getStudyID() + "] : " + err);
                    }

                    mTracklabels.addAll(study.getTrackLabels());
                }
            }

            // Primary study labels are added last so they are drawn above the overlay labels.
            mTracklabels.addAll(mPrimaryStudy.getTrackLabels());
        } finally {
            canvas.restore();
        }

        // Render any cross-hair position..
        canvas.save();
        canvas.clipRect(mLayout.PlotAreaRect);
        try {
            // Vertical and horizontal cross-hair lines, clipped to the plot. args.TrackTime is set
            // so the summaries below report values at the cross-hair time.
            if (mChart.getTouchMode() == ChartView.TouchMode.CrossHairs && mCrossHairTrackTime != null) {
                if (mCrossHairTrackTime != null) {
                    args.TrackTime = mCrossHairTrackTime;
                    float position = args.timeScale.getTimePosition(mCrossHairTrackTime);
                    canvas.drawLine(position, mLayout.PlotAreaRect.top, position, mLayout.PlotAreaRect.bottom, args.CrossHairPaint);
                }

                if (mCrossHairTrackValue != null) {
                    float position = mPriceScale.getValuePosition(mCrossHairTrackValue);
                    canvas.drawLine(mLayout.PlotAreaRect.right, position, mLayout.PlotAreaRect.left, position, args.CrossHairPaint);
                }
            }

            if (mChart.getProfile().General.DisplaySummaries) {
                List<ISummaryRenderer> summaries = getSummaries(args.TrackTime);

                // Summaries are stacked downward from the top left of the plot, inside 4dp
                // padding; mSummaryRect collects the combined width and height as each is placed.
                mSummaryRect.set(0, 0, 0, 0);

                // If there are summaries to paint...
                if (summaries.size() > 0) {
                    // Figure the outer padding (4dp) based on current density, and the total size we can work with...
                    int outerPadding = (int) (4 * args.DisplayDensity);
                    int availableWidth = (int) args.PlotAreaRect.width() - (outerPadding * 2);
                    int availableHeight = (int) args.PlotAreaRect.height() - (outerPadding * 2);

                    // Figure the control margins...
                    int controlMarginX = (int) args.PlotAreaRect.left + outerPadding;
                    int controlMarginY = (int) args.PlotAreaRect.top + outerPadding;

                    for (ISummaryRenderer summaryItem : summaries) {
                        mPaintContext.put("bounds", mScratchRect);  // scratch rect is the current max size allowed for summaries
                        summaryItem.getSummaryBounds(mPaintContext);

                        // A summary that would overflow the available height gets empty bounds.
                        // Example: with 300px available and three 120px summaries, the third one
                        // gets an empty rect.
                        if (mSummaryRect.height() + mScratchRect.height() > availableHeight)
                            mScratchRect.set(0, 0, 0, 0);

                        // Combined width is the widest summary so far, capped at the available
                        // width; height is the running sum.
                        mSummaryRect.set(0, 0, Math.min(availableWidth, Math.max(mSummaryRect.width(), mScratchRect.width())), mSummaryRect.height() + mScratchRect.height());

                        // Placed summaries are moved to the current stack position and the next
                        // one starts below; a skipped one is still given its empty bounds.
                        if (mScratchRect.height() > 0) {
                            mScratchRect.offset(controlMarginX, controlMarginY);
                            mPaintContext.put("bounds", mScratchRect);
                            summaryItem.setSummaryBoundsToContext(mPaintContext);
                            controlMarginY += mScratchRect.height();
                        } else {
                            mPaintContext.put("bounds", mScratchRect);
                            summaryItem.setSummaryBoundsToContext(mPaintContext);
                        }
                    }

                    // Painting happens only after every summary has its bounds.
                    for (ISummaryRenderer summaryItem : summaries)
                        summaryItem.paintToContext(mPaintContext);
                }
            }
        } finally {
            canvas.restore();
        }

        // Draw the scale reset icon and hint..
        canvas.save();
        try {
            // Draw the scale reset icon...
            canvas.clipRect(mLayout.BoundingRect);

            mScaleResetDrawable.setBounds(mLayout.ScaleResetDrawableRect.left, mLayout.ScaleResetDrawableRect.top, mLayout.ScaleResetDrawableRect.right, mLayout.ScaleResetDrawableRect.bottom);
            mScaleResetDrawable.draw(canvas);
        } finally {
            canvas.restore();
        }

        canvas.save();
        try {
            // Underlay track labels use the indicator scale for value positions but the price
            // scale renderer's bounds for placement, so they are drawn in the value scale column.
            if (mIndicatorValueScale != null) {
                args.BoundingRect.set(mPriceScaleRenderer.getBoundingRect());
                args.valueScale = mIndicatorValueScale;

                for (ITrackLabelRenderer trackLabel : mUnderlayTracklabels)
                    trackLabel.paintToContext(mPaintContext);
            }

            // Render track labels for the main value scale...
            args.BoundingRect.set(mPriceScaleRenderer.getBoundingRect());
            args.valueScale = mPriceScale;

            for (ITrackLabelRenderer trackLabel : mTracklabels)
                trackLabel.paintToContext(mPaintContext);

            // Paint the average fill track label if indicated..
            if (mChart.getProfile().Account.DisplayAverageFillPrice == AccountSettings.DisplayWhen.Always ||
                    (mChart.getProfile().Account.DisplayAverageFillPrice == AccountSettings.DisplayWhen.Trading && mChart.getTouchMode() == ChartView.TouchMode.Trading)) {
                DepthSnapshot depth = mChart.getDepth();

                if (depth != null && depth.getArgs().AverageFillPrice != null && depth.getArgs().getNetPosition() != 0) {
                    Price avgFillPrice = depth.getArgs().AverageFillPrice.round(depth.getArgs().Market);

                    if (depth.getArgs().getNetPosition() > 0)
                        args.AverageFillPriceTrackLabelRender.setTrackValue(avgFillPrice.getDoubleValue()).setValueFormatter(mPriceFormatter)
                                .setBorderColor(AppSettings.instance.getDisplaySettings().BidColor).setFillColor(AppSettings.instance.getDisplaySettings().BidColorBackground).paintToContext(mPaintContext);
                    else
                        args.AverageFillPriceTrackLabelRender.setTrackValue(avgFillPrice.getDoubleValue()).setValueFormatter(mPriceFormatter)
                                .setBorderColor(AppSettings.instance.getDisplaySettings().OfferColor).setFillColor(AppSettings.instance.getDisplaySettings().OfferColorBackground).paintToContext(mPaintContext);
                }
            }

            // Cross-hair price label on the value scale; the time label is drawn in the time scale
            // strip, so the bounding rect is switched first.
            if (mChart.getTouchMode() == ChartView.TouchMode.CrossHairs) {
                if (mCrossHairTrackValue != null)
                    args.CrossHairTrackLabelRenderer.setTrackValue(mCrossHairTrackValue).setValueFormatter(mPriceFormatter).paintToContext(mPaintContext);

                if (mCrossHairTrackTime != null) {

                    // Draw the time track label
                    args.BoundingRect.set(mTimeScaleRenderer.getBoundingRect());
                    args.CrossHairTimeTrackLabelRenderer.setTimeFormatter(mTimeScaleRenderer.getLabelFormatter())
                            .setTrackTime(mCrossHairTrackTime).paint(canvas, args);
                }
            }
        } finally {
            canvas.restore();
        }

        // Paint the fills and working orders, inside the plot area margin...
        canvas.save();
        // Fills and orders are clipped to the plot area; each is painted through args using the
        // price scale last set above.
        canvas.clipRect(args.PlotAreaRect);
        try {
            if (mChart.getProfile().Account.DisplayFills == AccountSettings.DisplayWhen.Always ||
                    (mChart.getProfile().Account.DisplayFills == AccountSettings.DisplayWhen.Trading && mChart.getTouchMode() == ChartView.TouchMode.Trading)) {
                FillDataSeries fills = mChart.getPositionFills();

                if (fills != null && fills.count() > 0) {
                    for (FillDataPoint fill : fills) {
                        // Fill marks are drawn at full alpha and never registered for touch.
                        mFillPaint.setFillDataPoint(fill).setFillHandle(FillPaint.FillHandle.Mark).setAlpha(255).setRegisterForTouch(false);
                        mFillPaint.paint(canvas, args);
                    }
                }
            }

            if (mChart.getProfile().Account.DisplayWorkingOrders == AccountSettings.DisplayOrdersWhen.Always ||
                    (mChart.getProfile().Account.DisplayWorkingOrders == AccountSettings.DisplayOrdersWhen.Trading && mChart.getTouchMode() == ChartView.TouchMode.Trading)) {
                PositionWorkingOrders workingOrders = mChart.getWorkingOrders();

                if (workingOrders != null) {
                    // Non-highlighted orders are painted as Summary handles and registered for
                    // touch; while any order is highlighted they are dimmed to alpha 100.
                    for (PositionWorkingOrders.PriceDetail buyOrder : workingOrders.getBuyPriceDetails()) {
                        // Dim the non-highlighted order handles while an order is highlighted..
                        boolean isHighlighted = buyOrder.equals(mHighlightedOrder);
                        int alpha = mHighlightedOrder != null ? 100 : 255;

                        if (!isHighlighted) {
                            mOrderPaint.setPriceDetail(buyOrder).setOrderHandle(WorkingOrderPaint.OrderHandle.Summary).setDragRevisionPrice(null).setAlpha(alpha).setRegisterForTouch(!buyOrder.equals(mHighlightedOrder));
                            mOrderPaint.paint(canvas, args);
                        }
                    }

                    for (PositionWorkingOrders.PriceDetail sellOrder : workingOrders.getSellPriceDetails()) {
                        // Dim the non-highlighted order handles while an order is highlighted..
                        boolean isHighlighted = sellOrder.equals(mHighlightedOrder);
                        int alpha = mHighlightedOrder != null ? 100 : 255;

                        if (!isHighlighted) {
                            mOrderPaint.setPriceDetail(sellOrder).setOrderHandle(WorkingOrderPaint.OrderHandle.Summary).setDragRevisionPrice(null).setAlpha(alpha).setRegisterForTouch(!sellOrder.equals(mHighlightedOrder));
                            mOrderPaint.paint(canvas, args);
                        }
                    }

                    // The highlighted order is painted last so it lies on top. The feedback picks
                    // the handle; any feedback not tested here, such as DragReviseConfirm, shows
                    // the Detail handle.
                    if (mHighlightedOrder != null) {
                        WorkingOrderPaint.OrderHandle orderHandle = WorkingOrderPaint.OrderHandle.Detail;

                        if (mHighlightedOrderFeedback == PriceFeedbackType.Spotlight)
                            orderHandle = WorkingOrderPaint.OrderHandle.Detail;
                        else if (mHighlightedOrderFeedback == PriceFeedbackType.DragReviseDrag)
                            orderHandle = WorkingOrderPaint.OrderHandle.DragRevise;
                        else if (mHighlightedOrderFeedback == PriceFeedbackType.DragReviseDragCancel)
                            orderHandle = WorkingOrderPaint.OrderHandle.DragReviseCancel;

                        // During the fade the level goes from 1 to 0; a level of 0.5 gives alpha
                        // 127.
                        int alpha = mHighlightedOrderFeedbackLevel != null ? (int) (mHighlightedOrderFeedbackLevel * 255) : 255;

                        // Paint the highlighted order last, on top of the others..
                        mOrderPaint.setPriceDetail(mHighlightedOrder).setOrderHandle(orderHandle).setDragRevisionPrice(mHighlightedOrderDragRevisionPrice).setAlpha(alpha).setRegisterForTouch(true);
                        mOrderPaint.paint(canvas, args);
                    }
                }
            }

            // Draw depth margins..
            canvas.save();
            try {
                // Depth margins are drawn only in Trading mode: offer and bid backgrounds, then a
                // grey column shifted left by half the margin size so it sits just left of the bid
                // margin.
                if (mChart.getTouchMode() == ChartView.TouchMode.Trading) {
                    canvas.clipRect(mLayout.PlotAreaRect);

                    // Paint the trading margins
                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().OfferColorBackground);
                    mDepthPaint.setStrokeWidth(args.DisplayDensity);
                    mDepthPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(mLayout.OfferTradeMarginRect, mDepthPaint);

                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().BidColorBackground);
                    mDepthPaint.setStrokeWidth(args.DisplayDensity);
                    mDepthPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(mLayout.BidTradeMarginRect, mDepthPaint);

                    mDepthPaint.setColor(Color.LTGRAY);
                    mDepthPaint.setAlpha(100);
                    mDepthPaint.setStrokeWidth(args.DisplayDensity);
                    mDepthPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                    RectF scaleOffsetBounds = new RectF();
                    scaleOffsetBounds.set(mLayout.BidTradeMarginRect);
                    scaleOffsetBounds.offset(-((TRADE_MARGIN_WIDTH_DP * args.DisplayDensity)) / 2, 0);
                    canvas.drawRect(scaleOffsetBounds, mDepthPaint);

                    DepthSnapshot depth = mChart.getDepth();
                    // Depth markers are drawn only while the price scale is in auto mode. Below
                    // 3dp row height a marker is one line; otherwise it is a block one interval
                    // tall centred on the price. Example: density 2 gives a 6px threshold, so a
                    // 10px row draws from 5px above to 5px below the price.
                    if (depth != null && mPriceScaleAutoMode) {
                        float rowHeight = mPriceScale.getIntervalSize();
                        float markerHeight = rowHeight / 2;
                        final float LINE_THRESHOLD = args.DisplayDensity * 3;

                        for (LadderRowData row : depth.getLadderRows()) {
                            float top;

                            if (row.hasDisplayableOffers(AppSettings.instance.MarketData.ImpliedPriceDisplay)) {
                                // The row's price is rebuilt from its increment count for the
                                // market before it is mapped to a pixel position.
                                Price price = Price.fromIncrements(depth.getMarket(), row.PriceIncrements);
                                top = mPriceScale.getValuePosition(price.getDoubleValue());

                                if (rowHeight < LINE_THRESHOLD) {
                                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().OfferColor);
                                    mDepthPaint.setStrokeWidth(args.DisplayDensity);
                                    mDepthPaint.setStyle(Paint.Style.STROKE);
                                    canvas.drawLine(mLayout.OfferTradeMarginRect.left, top, mLayout.OfferTradeMarginRect.right, top, mDepthPaint);
                                } else {
                                    mScratchRectF.set(mLayout.OfferTradeMarginRect.left, top - markerHeight, mLayout.OfferTradeMarginRect.right, top + markerHeight);

                                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().OfferColor);
                                    mDepthPaint.setStrokeWidth(args.DisplayDensity);
                                    mDepthPaint.setStyle(Paint.Style.FILL);
                                    canvas.drawRect(mScratchRectF, mDepthPaint);

                                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().OfferColorBackground);
                                    mDepthPaint.setStyle(Paint.Style.STROKE);
                                    canvas.drawRect(mScratchRectF, mDepthPaint);
                                }
                            }

                            if (row.hasDisplayableBids(AppSettings.instance.MarketData.ImpliedPriceDisplay)) {
                                Price price = Price.fromIncrements(depth.getMarket(), row.PriceIncrements);
                                top = mPriceScale.getValuePosition(price.getDoubleValue());

                                if (rowHeight < LINE_THRESHOLD) {
                                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().BidColor);
                                    mDepthPaint.setStrokeWidth(args.DisplayDensity);
                                    mDepthPaint.setStyle(Paint.Style.STROKE);
                                    canvas.drawLine(mLayout.BidTradeMarginRect.left, top, mLayout.BidTradeMarginRect.right, top, mDepthPaint);
                                } else {
                                    mScratchRectF.set(mLayout.BidTradeMarginRect.left, top - markerHeight, mLayout.BidTradeMarginRect.right, top + markerHeight);

                                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().BidColor);
                                    mDepthPaint.setStrokeWidth(args.DisplayDensity);
                                    mDepthPaint.setStyle(Paint.Style.FILL);
                                    canvas.drawRect(mScratchRectF, mDepthPaint);

                                    mDepthPaint.setColor(AppSettings.instance.getDisplaySettings().BidColorBackground);
                                    mDepthPaint.setStyle(Paint.Style.STROKE);
                                    canvas.drawRect(mScratchRectF, mDepthPaint);
                                }
                            }
                        }
                    }

                    // While a margin drag is in progress a line is drawn across the plot at the
                    // dragged price, with a label moved to the plot's left edge; the clip is
                    // widened to the whole canvas so the label is not cut off.
                    if (mChart.getTouchMode() == ChartView.TouchMode.Trading && mDepthMarginTrackValue != null) {
                        canvas.save();
                        try {
                            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());  // Clip to the full canvas - inner canvas panel paint clipping mucks it.
                            args.BoundingRect.set(mPriceScaleRenderer.getBoundingRect());
                            args.BoundingRect.offsetTo(mLayout.PlotAreaRect.left + args.DisplayDensity, args.BoundingRect.top);

                            args.valueScale = mPriceScale;
                            args.ValueScalePosition = IValueScale.Position.Left;

                            // With no side, the line and label use the border colour and the label
                            // shows the cancel text instead of the price.
                            int trackColor = ContextCompat.getColor(T4Application.instance(), R.color.borderColor);

                            if (mDepthMarginTrackSide.equals(BuySell.Buy))
                                trackColor = AppSettings.instance.getDisplaySettings().BidColor;
                            else if (mDepthMarginTrackSide.equals(BuySell.Sell))
                                trackColor = AppSettings.instance.getDisplaySettings().OfferColor;

                            args.OrderSubmitPriceIndicatorPaint.setColor(trackColor);
                            args.OrderSubmitPriceIndicatorPaint.setAlpha(255);
                            args.OrderSubmitPriceTrackLabelRenderer.setBorderColor(trackColor);
                            args.OrderSubmitPriceTrackLabelRenderer.setFixedAlpha(255);

                            float trackPosition = mPriceScale.getValuePosition(mDepthMarginTrackValue);
                            canvas.drawLine(mLayout.PlotAreaRect.right, trackPosition, mLayout.PlotAreaRect.left, trackPosition, args.OrderSubmitPriceIndicatorPaint);

                            if (!mDepthMarginTrackSide.equals(BuySell.Undefined))
                                args.OrderSubmitPriceTrackLabelRenderer.setTrackValue(mDepthMarginTrackValue).setValueFormatter(mPriceFormatter).paintToContext(mPaintContext);
                            else
                                args.OrderSubmitPriceTrackLabelRenderer.setTrackValue(mDepthMarginTrackValue, T4Application.getContext().getString(R.string.order_cancel_submit)).setValueFormatter(mPriceFormatter).paintToContext(mPaintContext);
                        } finally {
                            canvas.restore();
                        }
                    }
                }

                // Display the sum for net change..
                if (mChart.getProfile().General.DisplayNetChange || mChart.getProfile().General.DisplayNetChangePercent) {
                    DepthSnapshot depth = mChart.getDepth();

                    if (depth != null) {
                        Price netChange = depth.getNetChange();
                        String summary = "";

                        if (netChange != null) {
                            if (mChart.getProfile().General.DisplayNetChange && mChart.getProfile().General.DisplayNetChangePercent)
                                summary = depth.getNetChangeDisplay() + "(" + String.format("%01.2f%%", depth.getNetChangePercent().abs()) + ")";
                            else if (mChart.getProfile().General.DisplayNetChange)
                                summary = depth.getNetChangeDisplay();
                            else if (mChart.getProfile().General.DisplayNetChangePercent)
                                summary = depth.getNetChangePercentDisplay();

                            mNetChangeSummary.setText(summary);

                            // Icon and colour are set only for a positive or negative change; when
                            // the change is zero they are left as they were.
                            if (netChange.compareTo(Price.Zero) > 0)
                                mNetChangeSummary.setIcon(ISummaryRenderer.SummaryIcon.NetChgUp).setColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                            else if (netChange.compareTo(Price.Zero) < 0)
                                mNetChangeSummary.setIcon(ISummaryRenderer.SummaryIcon.NetChgDown).setColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);

                            int outerPadding = (int) (4 * args.DisplayDensity);
                            mPaintContext.put("bounds", mScratchRect);
                            mNetChangeSummary.getSummaryBounds(mPaintContext);

                            int left = (int) args.PlotAreaRect.right - mScratchRect.width() - outerPadding;
                            int top = (int) args.PlotAreaRect.top + outerPadding;

                            mScratchRect.offsetTo(left, top);
                            mPaintContext.put("bounds", mScratchRect);
                            mNetChangeSummary.setSummaryBoundsToContext(mPaintContext);
                            mNetChangeSummary.paintToContext(mPaintContext);
                        } else
                            mNetChangeSummary.setText("").setIcon(ISummaryRenderer.SummaryIcon.None).setColor(null);
                    }
                }
            } finally {
                canvas.restore();
            }
        } catch (Exception err) {
            Log.e(TAG, "paint(), Error", err);
        } finally {
            canvas.restore();
        }
        otherCrapRenderTimer.stop();

        // Plot area outline.  Do this last so the borders are rendered on top of everything else.
        canvas.drawRect(mLayout.PlotAreaRect.left + 1, mLayout.PlotAreaRect.top + 1, mLayout.PlotAreaRect.right, mLayout.PlotAreaRect.bottom, args.BorderPaint);

        // The autoscale hint shows whenever an interactive mode has taken the price scale out of
        // auto mode.
        if ((mChart.getTouchMode() == ChartView.TouchMode.CrossHairs || mChart.getTouchMode() == ChartView.TouchMode.Drawing || mChart.getTouchMode() == ChartView.TouchMode.Trading) && !mPriceScaleAutoMode)
            mScaleHintRenderer.paint(canvas, args);

        if (mChart.getTouchMode() == ChartView.TouchMode.Trading && mDepthMarginTrackValue != null)
            mSubmitCancelHint.paint(canvas, args);

        // The revise cancel hint shows only while a highlighted order is being dragged, including
        // over the cancel area.
        if (mChart.getTouchMode() == ChartView.TouchMode.Trading && mHighlightedOrder != null)
            if (mHighlightedOrderFeedback == PriceFeedbackType.DragReviseDrag || mHighlightedOrderFeedback == PriceFeedbackType.DragReviseDragCancel)
                mDragReviseCancelHint.paint(canvas, args);

        // Clears the context so it does not hold the canvas and args between frames.
        mPaintContext.clear();

        mainRenderTimer.stop();

        // Frames slower than 80ms log the time of each timed section.
        if (mainRenderTimer.elapsedMilliseconds() > 80) {
            Log.e(TAG, String.format("ChartPanel.paint(),        time: %dms", mainRenderTimer.elapsedMilliseconds()));
            Log.d(TAG, String.format("             priceScaleRenderTimer: %dms", priceScaleRenderTimer.elapsedMilliseconds()));
            Log.d(TAG, String.format("         indicatorScaleRenderTimer: %dms", indicatorScaleRenderTimer.elapsedMilliseconds()));
            Log.d(TAG, String.format("              timeScaleRenderTimer: %dms", timeScaleRenderTimer.elapsedMilliseconds()));
            Log.d(TAG, String.format("           tradeDateHighlightTimer: %dms", tradeDateHighlightTimer.elapsedMilliseconds()));
            Log.d(TAG, String.format("              otherCrapRenderTimer: %dms", otherCrapRenderTimer.elapsedMilliseconds()));
        }
    }

    /**
     * Gets the list of summary paint controls for the summary region of this panel
     */
    private List<ISummaryRenderer> getSummaries(NDateTime trackTime) {
        mSummaries.clear();
        mSummaries.addAll(mPrimaryStudy.getSummaries(trackTime));

        // Collect the summaries from the studies that are not bar studies..
        //      We are only going to get summaries from the primary bar study (don't want multiple O/H/L/C summaries if we also have a secondary
        //      price instrument as an overlay)
        for (Study study : mStudies) {
            if (study.getStudyDefinition().type() != StudyType.Bar)
                mSummaries.addAll(study.getSummaries(trackTime));
        }

        return mSummaries;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            // See if the top object (order drag handle) grabs the touch..
            IChartTouchListener activeListener = mOrderRegionTouchManager.hit(x, y);

            if (activeListener == null) {
                // Pick the listener that will get scroll or zoom messages, depending on where the touch happens..
                if (mLayout.TimeScaleRect.contains(x, y))
                    activeListener = mTimeScaleTouchListener;
                else if (mChart.getTouchMode() == ChartView.TouchMode.Trading && mLayout.BidTradeMarginRect.contains(x, y))
                    activeListener = mDepthMarginTouchListener;
                else if (mChart.getTouchMode() == ChartView.TouchMode.Trading && mLayout.OfferTradeMarginRect.contains(x, y))
                    activeListener = mDepthMarginTouchListener;
                else if (mLayout.ValueScaleRect.contains(x, y))
                    activeListener = mPriceScaleTouchListener;
                else if (mLayout.PlotAreaRect.contains(x, y)) {
                    // In Drawing mode a plot area touch gets no listener here; in the other
                    // non-cross-hair modes it scrolls the time scale.
                    if (mChart.getTouchMode() == ChartView.TouchMode.CrossHairs) {
                        activeListener = mCrossHairTouchListener;
                    } else if (mChart.getTouchMode() != ChartView.TouchMode.Drawing) {
                        activeListener = mTimeScaleTouchListener;
                    }
                } else if (mLayout.ScaleResetTouchRect.contains(x, y))
                    activeListener = mScaleResetTouchListener;
                else
                    activeListener = null;
            }

            // Should we tell the remnants of another touch listener that its interaction is ending?
            if (mActiveTouchListener != null && mActiveTouchListener != activeListener) {
                mActiveTouchListener.onEndTouch();
            }

            mActiveTouchListener = activeListener;
        }

        boolean handled = false;

        if (mActiveTouchListener != null) {
            // Any touch handled by a non-order listener clears the order highlight.
            if (!(mActiveTouchListener instanceof OrderHandleTouchListener) && mHighlightedOrder != null)
                highlightOrder(null, PriceFeedbackType.None);

            handled = mActiveTouchListener.onTouch(view, event);

            // A listener that doesn't handle the UP event is done; one that handles it stays active.
            if(event.getAction() == MotionEvent.ACTION_UP && !handled){
                mActiveTouchListener = null;
                Log.d(TAG, "onTouch(), Touch listener COMPLETED.");
            }
            else if(event.getAction() == MotionEvent.ACTION_UP){
                Log.d(TAG, "onTouch(), Touch listener REMAINS.");
            }
        }

        return handled;
    }

    @Override
    public void computeScroll(ReturnFlag controlRequiresMore) {
        if (mActiveTouchListener != null) {
            mActiveTouchListener.computeScroll(controlRequiresMore);
        }
    }

    @Override
    public void onEndTouch() {
        if (mActiveTouchListener != null) {
            mActiveTouchListener.onEndTouch();
        }
    }

    /**
     * Update the scales based on time scale scrolling.
     */
    @Override
    public void updateOnTimeScroll(Range<NDateTime> timeRange) {
        if(mPrimaryStudy == null)
            return;

        // Update the primary instrument's scale settings..
        if (mChart.getTouchMode() == ChartView.TouchMode.None || mPriceScaleAutoMode) {
            mPriceScaleAutoMode = true;

            // Point and figure graph updates are handled on in renderers..
            if (mPrimaryStudy.getBarType() != BarStudy.BarChartType.PointAndFigure) {
                Range<Double> valueRange = getValueRange(timeRange);
                mPriceScale.setScaleValueRange(valueRange);
            }
        }

        // Update the indicator scale..
        if (mIndicatorValueScale != null) {
            // Each underlay study sets the indicator scale's range in turn, so with several the
            // last one's range is kept.
            for (Study study : mStudies) {
                if (study.getStudyDefinition().type() == StudyType.Underlay) {
                    Range<Double> valueRange = study.getValueRange(timeRange);
                    mIndicatorValueScale.setScaleValueRange(valueRange);
                }
            }
        }
    }

    public Double getCrossHairTrackValue() {
        return mCrossHairTrackValue;
    }

    public NDateTime getCrossHairTrackTime() {
        return mCrossHairTrackTime;
    }

    /**
     * Updates the cross hair tracking position on the chart, in all panels
     */
    @Override
    public void updateCrossHairTrackPosition(NDateTime trackTime) {
        // A null time also clears the value, so the cross-hair lines and labels vanish on the next
        // paint.
        mCrossHairTrackTime = trackTime;

        if(trackTime == null)
            mCrossHairTrackValue = null;
    }

    /**
     * Gets the primary value range for this panel based on visible studies
     */
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        Range<Double> retVal = Range.empty();

        // Collect the value range from the studies not in the underlay..
        for (Study study : mStudies) {
            if (study.getStudyDefinition().type() != StudyType.Underlay) {
                retVal = retVal.expanded(study.getValueRange(timeRange));
            }
        }

        return retVal;
    }

    /**
     * Listener for cross hair position event
     */
    private void onCrossHairPosition(NDateTime trackTime, Double value) {
        mCrossHairTrackValue = value;
        mChart.onTrackCrossHairPosition(trackTime);
    }

    /**
     * Records the dragged price and side for paint, then refreshes the chart.
     */
    private void onDepthMarginPosition(Double trackValue, BuySell side) {
        mDepthMarginTrackValue = trackValue;
        mDepthMarginTrackSide = side;
        mChart.doRefesh();
    }

    /**
     * An Undefined side or null price means the drag ended outside a margin, so no order is sent.
     */
    private void onDepthMarginSubmit(Double priceToSubmit, BuySell side, boolean isMarketOrder) {
        if (!side.equals(BuySell.Undefined) && priceToSubmit != null) {
            Log.d(TAG, "onDepthMarginSubmit(), Submit " + side + " @ " + priceToSubmit);
            mChart.tapSubmitOrder(priceToSubmit, side, isMarketOrder);
        } else {
            Log.d(TAG, "onDepthMarginSubmit(), Submit cancelled.");
        }

    }

    /**
     * Revises the orders at fromPrice to toPrice unless the side is Undefined or fromPrice is
     * null.
     */
    private void onReviseOrders(Double fromPrice, Double toPrice, BuySell side) {
        if (!side.equals(BuySell.Undefined) && fromPrice != null) {
            Log.d(TAG, "onReviseOrders(), Revise " + side + " @ " + fromPrice + " -> @ " + toPrice);
            mChart.tapReviseOrders(fromPrice, toPrice, side);
        } else {
            Log.d(TAG, "onReviseOrders(), Submit cancelled.");
        }
    }

    /**
     * Pulls the orders at the price unless the side is Undefined or the price is null.
     */
    private void onPullOrdersAtPrice(Double priceToPull, BuySell side) {
        if (!side.equals(BuySell.Undefined) && priceToPull != null) {
            Log.d(TAG, "onPullOrdersAtPrice(), Submit " + side + " @ " + priceToPull);
            mChart.tapPullOrders(priceToPull, side);
        } else {
            Log.d(TAG, "onPullOrdersAtPrice(), Submit cancelled.");
        }
    }

    /**
     * Tapping a stack of orders at one spot cycles the spotlight: if the highlighted order is in
     * the stack the next one is shown, otherwise the first; an empty stack does nothing.
     */
    private void onCycleOrderHighlight(float x, float y, PositionWorkingOrders.PriceDetail priceDetail) {
        OrderTouchRegionManager.OrderPriceStack stack = mOrderRegionTouchManager.getStack(x, y);

        if (stack.isEmpty())
            return;

        if (mHighlightedOrder != null && stack.inStack(mHighlightedOrder))
            highlightOrder(stack.getNext(mHighlightedOrder), PriceFeedbackType.Spotlight);
        else
            highlightOrder(stack.getFirst(), PriceFeedbackType.Spotlight);

        mChart.invalidate();
    }

    /**
     * Updates the order highlight
     */
    public void updateOrderHighlight(PositionWorkingOrders workingOrders) {
        if (mHighlightedOrder != null) {
            PositionWorkingOrders.PriceDetail priceDetail;

            if (mHighlightedOrderFeedback == PriceFeedbackType.DragReviseConfirm && mHighlightedOrderDragRevisionPrice != null) {
                priceDetail = workingOrders.getPriceDetails(mHighlightedOrder.side, mHighlightedOrderDragRevisionPrice);

                if (!priceDetail.side.equals(BuySell.Undefined))
                    highlightOrder(priceDetail, PriceFeedbackType.Spotlight);
                else
                    highlightOrder(null, PriceFeedbackType.None);
            } else {
                priceDetail = workingOrders.getPriceDetails(mHighlightedOrder.side, mHighlightedOrder.price.getDoubleValue());

                if (priceDetail.side.equals(BuySell.Undefined))
                    highlightOrder(null, PriceFeedbackType.None);
                else
                    mHighlightedOrder = priceDetail;
            }

        }
    }

    /**
     * Maps each drag feedback step to a highlight. DragReviseStart also buzzes for 45ms and starts
     * the drag at the order's own price.
     */
    private void onOrderTouchFeedback(PositionWorkingOrders.PriceDetail priceDetail, PriceFeedbackType feedback, Double draggedPrice) {
        switch (feedback) {
            case DragReviseIndicate:
                highlightOrder(priceDetail, PriceFeedbackType.DragReviseIndicate);
                break;
            case DragReviseStart:
                Vibrator v = (Vibrator) mChart.getContext().getSystemService(Context.VIBRATOR_SERVICE);

                if (v != null && v.hasVibrator()) {
                    // Vibrate for 45 milliseconds
                    v.vibrate(45);
                }

                highlightOrder(priceDetail, PriceFeedbackType.DragReviseDrag, priceDetail.price.getDoubleValue());
                break;
            case DragReviseDrag:
                highlightOrder(priceDetail, PriceFeedbackType.DragReviseDrag, draggedPrice);
                break;
            case DragReviseDragCancel:
                highlightOrder(priceDetail, PriceFeedbackType.DragReviseDragCancel, draggedPrice);
                break;
            case Spotlight:
                highlightOrder(priceDetail, PriceFeedbackType.Spotlight);
                break;
        }

        mChart.invalidate();
    }

    /**
     * Clears the highlight and stops any pending timeout or fade.
     */
    public void clearOrderHighlight() {
        highlightOrder(null, PriceFeedbackType.None);
    }

    private void highlightOrder(PositionWorkingOrders.PriceDetail priceDetail, PriceFeedbackType feedbackType) {
        highlightOrder(priceDetail, feedbackType, null);
    }

    /**
     * Sets the highlight state after stopping the timeout and fade. Ending the animator runs its
     * end listener, which itself clears the highlight, so the fields are assigned only afterwards
     * and the requested highlight is what remains.
     */
    private void highlightOrder(final PositionWorkingOrders.PriceDetail priceDetail, PriceFeedbackType feedbackType, Double draggedPrice) {
        if (mOrderDehighlightTimer != null) {
            mOrderDehighlightTimer.cancel();
            mOrderDehighlightTimer.purge();
            mOrderDehighlightTimer = null;
        }

        if (mFeedbackAnimator != null) {
            mFeedbackAnimator.end();
            mFeedbackAnimator = null;
        }

        mHighlightedOrder = priceDetail;
        mHighlightedOrderFeedback = feedbackType;
        mHighlightedOrderDragRevisionPrice = draggedPrice;
        mHighlightedOrderFeedbackLevel = null;

        // Schedule it to stop flashing..
        if (feedbackType == PriceFeedbackType.Spotlight) {
            mOrderDehighlightTimer = new Timer("Order De-Highlight Timer");

            mOrderDehighlightTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = mChart.getHandler();

                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                // Clear the highlighted order after a time-out..
                                if (mHighlightedOrder != null && mHighlightedOrder.equals(priceDetail) && mHighlightedOrderFeedback == PriceFeedbackType.Spotlight)
                                    deHighlightOrder();
                            }
                        });
                    }
                }
            }, 5000);
        }
    }

    /**
     * Fades the highlighted order over 450ms. ObjectAnimator drives the "PriceFeedbackLevel"
     * property through setPriceFeedbackLevel from 1 to 0, speeding up as it goes, and clears the
     * highlight when it ends.
     */
    private void deHighlightOrder() {
        if (mFeedbackAnimator == null) {
            mFeedbackAnimator = ObjectAnimator.ofFloat(this, "PriceFeedbackLevel", 1f, 0);
            mFeedbackAnimator.setInterpolator(new AccelerateInterpolator(1.5f));

            mFeedbackAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFeedbackAnimator = null;
                    highlightOrder(null, PriceFeedbackType.None);
                    mChart.invalidate();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        mFeedbackAnimator.setDuration(450);
        mFeedbackAnimator.start();
    }

    /**
     * Called on each animation frame; paint turns the level into the highlighted order's alpha as
     * level times 255.
     */
    public void setPriceFeedbackLevel(float level) {
        mHighlightedOrderFeedbackLevel = level;
        mChart.invalidate();
    }
}
