/*
 * Draws one chart tile panel and routes touches within it: the price, indicator and time scales,
 * grid lines, studies, track labels, summaries and working-order highlights. The owning view calls
 * addStudy (optionally inside beginAddStudies/endAddStudies), then getOptimalPlotAreaBounds and
 * computeLayout to fix the rectangles, then paint for each frame; configureValueScales builds the
 * scales lazily if layout runs first. Touches go to onTouch, which picks one active listener per
 * ACTION_DOWN and keeps it until an unconsumed ACTION_UP. Order-handle feedback flows back through
 * onOrderTouchFeedback into highlightOrder, which owns a spotlight timer and a fade-out animator
 * that share the highlight fields.
 */
package com.mitetia.t4android.chart;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.api.accounts.PositionWorkingOrders.PriceDetail;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.PriceFeedbackType;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.chart.scales.ChartPriceScale;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.studies.BarStudy;
import com.mitetia.application.chart.studies.BarStudy.BarChartType;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.t4android.R;
import com.mitetia.t4android.chart.OrderTouchRegionManager.OrderPriceStack;
import com.mitetia.t4android.chart.scales.PriceScaleRenderer;
import com.mitetia.t4android.chart.scales.ScaleHintRenderer;
import com.mitetia.t4android.chart.scales.TimeScaleRenderer;
import com.mitetia.t4android.chart.scales.ValueScaleRenderer;
import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;
import com.mitetia.t4android.chart.touchlisteners.OrderHandleTouchListener;
import com.mitetia.t4android.chart.touchlisteners.OrderHandleTouchListener.OnTouchResultHandler;
import com.mitetia.t4android.chart.touchlisteners.PriceScaleTouchListener;
import com.mitetia.t4android.chart.touchlisteners.SimpleTapTouchListener;
import com.mitetia.t4android.chart.touchlisteners.SimpleTapTouchListener.OnTapHandler;
import com.mitetia.t4android.chart.touchlisteners.TimeScaleTouchListener;
import com.mitetia.util.Range;
import com.mitetia.util.ReturnFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChartTilePanel implements IPanel, IChartTouchListener {
	private static final String TAG = "ChartTilePanel";
	public static final int TRADE_MARGIN_WIDTH_DP = 80;
	/**
	 * Alpha for underlay studies on the 0 to 255 scale, so 75 draws them at roughly 29% opacity
	 * under the full-alpha bar and overlay studies.
	 */
	public static final int UNDERLAY_ALPHA = 75;

	/**
	 * Fraction of the value-scale column given to the indicator scale, measured up from its bottom
	 * edge.
	 */
	private static final float UNDERLAY_SCALING = 0.30f;
	
	/**
	 * Rectangles filled by computeLayout and read by paint and onTouch; one instance is reused, so
	 * callers of getLayout see later layout changes.
	 */
	public static class PanelLayout
	{
		public RectF ValueScaleRect = new RectF();
		public RectF IndicatorValueScaleRect = new RectF();
		public RectF TimeScaleRect = new RectF();
		public RectF BoundingRect = new RectF();
		public RectF PlotAreaRect = new RectF();
	}
	
	private final ChartTileView mChart;
	private final PanelLayout mLayout = new PanelLayout();
	private final List<Study> mStudies = new ArrayList<Study>();
	/**
	 * The bar study painted first and used for auto-scaling; paint draws no studies while it is
	 * null.
	 */
	private BarStudy mPrimaryStudy;
	private ChartPriceScale mPriceScale;
	private PriceScaleRenderer mPriceScaleRenderer;
	/**
	 * True while the price scale follows the visible data; set false by a manual scroll or zoom,
	 * which also makes paint show the scale hint.
	 */
	private boolean mPriceScaleAutoMode = true;
	private final ScaleHintRenderer mScaleHintRenderer = new ScaleHintRenderer();
	private IValueScale mIndicatorValueScale;
	private ValueScaleRenderer mIndicatorValueScaleRenderer = null;
	private TimeScaleRenderer mTimeScaleRenderer;

	private PriceScaleTouchListener mPriceScaleTouchListener;
	private TimeScaleTouchListener mTimeScaleTouchListener;
	private SimpleTapTouchListener mScaleResetTouchListener;
	private final OrderTouchRegionManager mOrderRegionTouchManager;
	
	private final Paint mDepthPaint = new Paint();
	private final RectF mScratchRectF = new RectF();
	private final SummaryRenderer mNetChangeSummary = new SummaryRenderer();
	
	// Order state / feedback
	private final WorkingOrderPaint mOrderPaint;
	private final FillPaint mFillPaint;
	private PriceDetail mHighlightedOrder;
	private PriceFeedbackType mHighlightedOrderFeedback = PriceFeedbackType.None;
	/**
	 * Level driven from 1 to 0 by the fade-out animator through setPriceFeedbackLevel;
	 * highlightOrder resets it to null.
	 */
	private Float mHighlightedOrderFeedbackLevel = null;
	/**
	 * Target price of a drag-revise, read by updateOrderHighlight to follow an order to its new
	 * price.
	 */
	private Double mHighlightedOrderDragRevisionPrice = null;
	private Timer mOrderDehighlightTimer = null;
	private ObjectAnimator mFeedbackAnimator = null;
	private boolean mAddingStudyBatch = false;

	// Reused collections
	private final Rect mSummaryRect = new Rect();
	private final Rect mScratchRect = new Rect();
	private final List<ITrackLabelRenderer> mTracklabels = new ArrayList<ITrackLabelRenderer>();
	private final List<ITrackLabelRenderer> mUnderlayTracklabels = new ArrayList<ITrackLabelRenderer>();
	
	/**
	 * Formats order and fill prices with the price scale's formatting once it exists; before that
	 * it falls back to Double.toString, so 1.5 becomes "1.5".
	 */
	private final IValueFormatter mPriceFormatter = new IValueFormatter() {
		
		@Override
		public String formatValue(double value) {
			if (mPriceScaleRenderer != null) {
				return mPriceScaleRenderer.formatScaleValue(value);
			}
			return Double.toString(value);
		}
	};
	
	private final ChartPaintContext mPaintContext = new ChartPaintContext();
	private final List<ISummaryRenderer> mSummaries = new ArrayList<ISummaryRenderer>();
	
	/**
	 * Listener that received the current touch's ACTION_DOWN; it keeps getting events, including
	 * computeScroll calls, until an unconsumed ACTION_UP.
	 */
	private IChartTouchListener mActiveTouchListener = null;

	private ObjectAnimator mScaleAnimator = null;

	public ChartTilePanel(ChartTileView chart) {
		mChart = chart;
		mTimeScaleRenderer = new TimeScaleRenderer(mChart.getContext(), mChart.getTimeScale());
		mTimeScaleTouchListener = new TimeScaleTouchListener(this, mChart.getTimeScale());
		// A tap on this listener resets the chart's scale positions.
		mScaleResetTouchListener = new SimpleTapTouchListener(mChart.getContext(),
				new OnTapHandler() {
					@Override
					public void onTap() {
						mChart.resetScalePositions();
					}
				});
		mScaleHintRenderer.setText(mChart.getContext().getString(R.string.chart_scale_hint_autoscale));
		
		mOrderRegionTouchManager = new OrderTouchRegionManager(this, new OnTouchResultHandler() {

			@Override
			public void onCycleOrders(float xPos, float yPos, PriceDetail priceDetail) {
				onCycleOrderHighlight(xPos, yPos, priceDetail);
			}

			@Override
			public void onOrderFeedback(PriceDetail orderDetail,
					PriceFeedbackType feedbackType, Double price) {
				onOrderTouchFeedback(orderDetail, feedbackType, price);
			}

			@Override
			public void onPullOrders(Double minPrice, BuySell side) {
				// Intentionally, nothing...
			}

			@Override
			public void onReviseOrders(PriceDetail orderDetail, Double price,
					BuySell side) {
				// Intentionally, nothing...
			}
		});
		
		// In a layout editor preview no working-order painter is built, so mOrderPaint stays null
		// there.
		final boolean inEditor = mChart.isInEditMode();
		if (!inEditor) {
			mOrderPaint = new WorkingOrderPaint(mPriceFormatter);
			mOrderPaint.setTouchHandlers(mOrderRegionTouchManager);
		} else {
			mOrderPaint = null;
		}
		mFillPaint = new FillPaint(mPriceFormatter);
	}
	
	public Context getContext() {
		return mChart.getContext();
	}
	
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

	public PanelLayout getLayout() {
		return mLayout;
	}
	
	/**
	 * Defers value-scale configuration until endAddStudies, so a batch of studies is configured
	 * once instead of once per study.
	 */
	public void beginAddStudies(){
		mAddingStudyBatch = true;
	}
	
	public void endAddStudies() {
		mAddingStudyBatch = false;
		configureValueScales();
	}
	
	public void addStudy(Study s) {
		
		mStudies.add(s);
		
		// The two-part test reduces to "s is a BarStudy", so each BarStudy added replaces the
		// primary study and the last one added wins.
		if (mPrimaryStudy == null && s instanceof BarStudy
				|| s instanceof BarStudy) {
			mPrimaryStudy = (BarStudy)s;
		}
		
		if (!mAddingStudyBatch) {
			configureValueScales();
		}
	}
	
	/**
	 * Dropping the scales makes the next getOptimalPlotAreaBounds or computeLayout call rebuild
	 * them through configureValueScales.
	 */
	public void clearStudies() {
		mStudies.clear();
		mPriceScale = null;
		mPriceScaleRenderer = null;
		mPriceScaleTouchListener = null;
		mIndicatorValueScale = null;
		mIndicatorValueScaleRenderer = null;
	}
	
	public int studyCount() {
		return mStudies.size();
	}
	
	/**
	 * Wraps the list so callers can iterate without holding the list itself; the iterator still
	 * walks the live list.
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
	 * Returns the horizontal span left for the plot after reserving the wider of the price and
	 * indicator scale widths; for example bounds 0 to 400 with a 60 px scale give 0 to 340.
	 */
	public Range<Float> getOptimalPlotAreaBounds(RectF bounds) {
		
		if (mPriceScaleRenderer == null) {
			configureValueScales();
		}
		float scaleWidth = mPriceScaleRenderer.getOptimalScaleWidth();

		if (mIndicatorValueScaleRenderer != null) {
			scaleWidth = Math.max(scaleWidth, mIndicatorValueScaleRenderer.getOptimalScaleWidth());
		}
		return Range.of(bounds.left, bounds.right - scaleWidth);
	}
	
	/**
	 * Splits bounds into plot, value-scale and time-scale rectangles and pushes them to the
	 * scales. With bounds 0,0,400,300, xRange 0 to 340 and a 30 px time scale: plot 0,0,340,270;
	 * value scale 340,0,400,270; time scale 0,270,340,300; indicator scale 340,189,400,270, since
	 * 270 × 0.30 = 81.
	 */
	public void computeLayout(RectF bounds, Range<Float> xRange, float displayDensity) {
		
		final TimeScale ts = mChart.getTimeScale();
		
		if (mPriceScale == null) {
			configureValueScales();
		}
		
		final float timeScaleHeight = mTimeScaleRenderer.getOptimalScaleHeight();

		mLayout.BoundingRect.set(bounds);
		mLayout.PlotAreaRect.set(
				xRange.start(),
				bounds.top,
				xRange.end(),
				bounds.bottom - timeScaleHeight);
		mLayout.ValueScaleRect.set(
				mLayout.PlotAreaRect.right,
				mLayout.PlotAreaRect.top,
				bounds.right,
				mLayout.PlotAreaRect.bottom);
		mLayout.TimeScaleRect.set(
				mLayout.PlotAreaRect.left, 
				mLayout.PlotAreaRect.bottom, 
				mLayout.PlotAreaRect.right, 
				bounds.bottom);

		// Without an underlay study the indicator rectangle is emptied so it never hit-tests or
		// draws stale bounds.
		if (mIndicatorValueScale != null) {
		
			mLayout.IndicatorValueScaleRect.set(
					mLayout.ValueScaleRect.left,
					mLayout.ValueScaleRect.bottom - (mLayout.ValueScaleRect.height() * UNDERLAY_SCALING),
					mLayout.ValueScaleRect.right,
					mLayout.ValueScaleRect.bottom);

		} else {
			mLayout.IndicatorValueScaleRect.set(0, 0, 0, 0);
		}
		
		// Places the scale hint flush with the plot's right edge and a quarter of its height above
		// the bottom; a 100×20 hint in the layout above lands at 240,245.
		final Point size = new Point();
		mScaleHintRenderer.getSize(size);
		int x = (int)mLayout.PlotAreaRect.right - size.x;
		int y = (int)mLayout.PlotAreaRect.bottom - (int)(size.y * 1.25f);
		mScaleHintRenderer.setBounds(x, y, x + size.x, y + size.y);

		// Both scales map values onto the value-scale column's vertical span, so prices line up
		// with the plot area beside it.
		mPriceScale.setPlotRange(Range.of(mLayout.ValueScaleRect.top, mLayout.ValueScaleRect.bottom));
		mPriceScaleRenderer.setBoundingRect(mLayout.ValueScaleRect);
		if (mIndicatorValueScale != null) {
			mIndicatorValueScale.setPlotRange(Range.of(mLayout.IndicatorValueScaleRect.top, mLayout.IndicatorValueScaleRect.bottom));
		}
		mTimeScaleRenderer.setBoundingRect(mLayout.TimeScaleRect);
	}
	
	/**
	 * Builds the price scale, its renderer and its touch listener, and rebuilds them whenever the
	 * chart's market changes, which discards any manual scroll or zoom. Then builds one indicator
	 * value scale from the underlay studies; with several underlays the last one in the list wins.
	 */
	private void configureValueScales() {
		
		// Create the price scale if it doesn't exist yet, or recreate it
		// when its market differs from the chart's current market
		if (mPriceScale == null 
				|| !mPriceScale.getMarket().equals(mChart.getMarket())) {
			mPriceScale = new ChartPriceScale(mChart.getMarket());
			mPriceScaleRenderer = new PriceScaleRenderer(
					mChart.getContext(), 
					mPriceScale, 
					IValueScale.Position.Right);
			// Manual scroll or zoom switches off auto mode; reset switches it back on and refits
			// the scale to the visible time range before redrawing.
			mPriceScaleTouchListener = new PriceScaleTouchListener(mChart.getContext(), new PriceScaleTouchListener.OnTouchListener() {
				
				@Override
				public void onScrolledOrZoomed() {
					mPriceScaleAutoMode = false;
					mChart.postInvalidateOnAnimation();
				}
				
				@Override
				public void onRefresh() {
					mChart.postInvalidateOnAnimation();
				}

				@Override
				public void onReset() {
					mPriceScaleAutoMode = true;
					updateOnTimeScroll(mChart.getTimeScale().getPlotTimeRange());
					mChart.postInvalidateOnAnimation();
				}
			}, mPriceScale);
		}
		
		for (Study study : mStudies) {
			if (study.getStudyDefinition().type() == StudyType.Underlay) {
				mIndicatorValueScale = study.createValueScale();
				mIndicatorValueScaleRenderer = new ValueScaleRenderer(
						mChart.getContext(), 
						(ValueScale) mIndicatorValueScale,
						IValueScale.Position.Right);
				// The indicator scale positions underlay studies and their track labels, but its
				// axis is not drawn; paint checks this flag.
				mIndicatorValueScaleRenderer.setPaintScale(false);
			}
		}
	}
	
	public RectF getBoundingRect() {
		return mLayout.BoundingRect;
	}
	
	public Float[] getTimeScaleBreakPositions() {
		// Returns an empty array rather than null so callers can loop without a check.
		if (mTimeScaleRenderer != null) {
			return mTimeScaleRenderer.getScaleBreakPositions();
		}
		return new Float[0];
	}
	
	public RectF getPlotAreaRect() {
		return mLayout.PlotAreaRect;
	}
	
	/**
	 * Draws in a fixed back-to-front order: gutter, scales, plot background, grid lines, then
	 * studies clipped to the plot, track labels and summaries, and finally the border and scale
	 * hint. Each study's renderer reads the canvas, args and bounds from mPaintContext, and paint
	 * mutates args between stages to switch value scale, alpha and bounding rectangle.
	 */
	public void paint(Canvas c, PaintArgs args) {
		
		mPaintContext.put("canvas", c);
		mPaintContext.put("paint_args", args);
		
		// Fills the corner below the value scale and right of the time scale, which neither scale
		// renderer covers.
		c.drawRect(
				mLayout.PlotAreaRect.right, 
				mLayout.PlotAreaRect.bottom, 
				mLayout.BoundingRect.right, 
				mLayout.BoundingRect.bottom, 
				args.GutterPaint);
		
		args.valueScale = mPriceScale;
		mPriceScaleRenderer
				.setAutoMode(mPriceScaleAutoMode)
				.paint(c, args);
		if (mIndicatorValueScaleRenderer != null && mIndicatorValueScaleRenderer.getPaintScale()) {
			mIndicatorValueScaleRenderer.paint(c, args);
		}
		mTimeScaleRenderer.paint(c, args);

		c.drawRect(mLayout.PlotAreaRect, args.PlotBackgroundPaint);

		for (float xPos : mTimeScaleRenderer.getScaleBreakPositions()) {
			c.drawLine(
					xPos,
					mLayout.PlotAreaRect.top,
					xPos,
					mLayout.PlotAreaRect.bottom,
					args.PlotGridLinePaint);
		}
		
		for (float yPos : mPriceScaleRenderer.getScaleBreakPositions()) {
			c.drawLine(
					mLayout.PlotAreaRect.left,
					yPos,
					mLayout.PlotAreaRect.right,
					yPos,
					args.PlotGridLinePaint);
		}
		
		args.PlotAreaRect = mLayout.PlotAreaRect;
		mTracklabels.clear();
		mUnderlayTracklabels.clear();
		
		// Without a primary study only the empty frame is drawn; the border and scale hint below
		// are skipped too.
		if (mPrimaryStudy == null) {
			return;
		}
		
		c.save();
		try {
			// Clipping keeps studies and labels from bleeding into the scale areas; restore in
			// finally undoes it even if a renderer throws.
			c.clipRect(mLayout.PlotAreaRect);
			
			// Paint underlay studies now so that the tracklabels
			// overlay.
			for (Study study : mStudies) {
				if (study.getStudyDefinition().type() == StudyType.Underlay) {

					// Underlays paint against their own value scale, semi-transparent
					args.valueScale = mIndicatorValueScale;
					args.Alpha = UNDERLAY_ALPHA;
					// Each study is painted inside its own try block, so one failing study is
					// logged and the rest still draw.
					try {
						study.getRenderer().paintToContext(mPaintContext);
					} catch (Exception ex) {
						Log.e(TAG, "Error rendering underlay study [" + study.getStudyID() + "] : " + ex);
					}
					mUnderlayTracklabels.addAll(study.getTrackLabels());
				}
			}

			// Ask the bar study to paint first so that all other
			// studies draw over the top (in data / z order)
			args.valueScale = mPriceScale;
			args.ValueScalePosition = IValueScale.Position.Right;
			args.Alpha = 255;
			try {
				mPrimaryStudy.getRenderer().paintToContext(mPaintContext);
			} catch (Exception ex) {
				Log.e(TAG, "Error rendering bar study [" + mPrimaryStudy.getStudyID() + "] : " + ex);
			}
			
			// Render overlays now
			for (Study study : mStudies) {

				// Bar-type studies are excluded here because the primary study was already painted
				// above; these overlays stay at full alpha and on the price scale set for it.
				if (study.getStudyDefinition().type() != StudyType.Underlay
						&& study.getStudyDefinition().type() != StudyType.Bar) {
					try {
						study.getRenderer().paintToContext(mPaintContext);
					} catch (Exception ex) {
						Log.e(TAG, "Error rendering overlay study [" + study.getStudyID() + "] : " + ex);
					}
					mTracklabels.addAll(study.getTrackLabels());
				}
			}

			// The primary study's labels go last, so they are drawn over the other overlays'
			// labels.
			mTracklabels.addAll(mPrimaryStudy.getTrackLabels());
			
			if (mChart.getProfile().General.DisplaySummaries) {

				final List<ISummaryRenderer> summaries = getSummaries(args.TrackTime);
				mSummaryRect.set(0, 0, 0, 0);
				
				if (summaries.size() > 0) {
					
					// The margin is 4 dp; at density 2 it is 8 px, so a 340×270 plot allows
					// summaries up to 324 px wide and 254 px tall in total.
					final int margin = (int)(args.DisplayDensity * 4.0f);
					final int maxSummaryWidth = (int)args.PlotAreaRect.width() - (margin * 2);
					final int maxSummaryHeight =  (int)args.PlotAreaRect.height() - (margin * 2);

					int summaryLeft = (int)args.PlotAreaRect.left + margin;
					int summaryCurrentY = (int)args.PlotAreaRect.top + margin;
					
					// Calculate overall summary sizes first so that
					// there is a bounding rectangle for the background
					for (ISummaryRenderer summary : summaries) {
						
						mPaintContext.put("bounds", mScratchRect);
						// The summary writes its desired size into mScratchRect, which the context
						// holds under "bounds".
						summary.getSummaryBounds(mPaintContext);
						
						// Collapse the summary if there is not enough
						// room left for it
						if (mSummaryRect.height() + mScratchRect.height() > maxSummaryHeight) {
							mScratchRect.set(0, 0, 0, 0);
						}
						
						// The running rectangle grows by each summary's height and takes the
						// widest width, capped at maxSummaryWidth.
						mSummaryRect.set(
								0, 
								0, 
								Math.min(
										maxSummaryWidth, 
										Math.max(mSummaryRect.width(), mScratchRect.width())), 
								mSummaryRect.height() + mScratchRect.height());
						
						// Only summaries with height are moved to their slot and advance the
						// cursor; collapsed ones are still told their empty bounds so they draw
						// nothing.
						if (mScratchRect.height() > 0) {
							mScratchRect.offset(summaryLeft, summaryCurrentY);
							mPaintContext.put("bounds", mScratchRect);
							summary.setSummaryBoundsToContext(mPaintContext);
							summaryCurrentY += mScratchRect.height();
						} else {
							mPaintContext.put("bounds", mScratchRect);
							summary.setSummaryBoundsToContext(mPaintContext);
						}
						
					}
					
					// Render summary items over the top
					for (ISummaryRenderer summary : summaries) {
						summary.paintToContext(mPaintContext);
					}
					
				}
			}

			// Paint any underlay value track labels/tips now. They need
			// the underlay study's value scale to position them.
			if (mIndicatorValueScale != null) {
				// Underlay scale should always be on the right
				args.BoundingRect.set(mPriceScaleRenderer.getBoundingRect());
				args.valueScale = mIndicatorValueScale;
				for (ITrackLabelRenderer tl : mUnderlayTracklabels) {
					tl.paintToContext(mPaintContext);
				}
			}

			// Paint track labels/tips now (over all the study elements)
			// so they are not obscured by studies z-stacked over it.
			args.BoundingRect.set(mPriceScaleRenderer.getBoundingRect());
			args.valueScale = mPriceScale;
			for (ITrackLabelRenderer tl : mTracklabels) {
				tl.paintToContext(mPaintContext);
			}
		} catch (Exception ex) {
			Log.e(TAG, "paint(), Error", ex);
		} finally {
			c.restore();
			// The context is cleared so it holds no canvas or args references between frames.
			mPaintContext.clear();
		}

		c.drawRect(mLayout.PlotAreaRect, args.BorderPaint);
		
		// In manual scale mode a hint is shown that tells the user about autoscaling.
		if (!mPriceScaleAutoMode) {
			mScaleHintRenderer.paint(c, args);
		}


	}
	
	/**
	 * Collects the primary study's summaries first, then those of every non-bar study, including
	 * underlays; the shared list is cleared and refilled on each call.
	 */
	private List<ISummaryRenderer> getSummaries(NDateTime trackTime) {
		mSummaries.clear();
		mSummaries.addAll(mPrimaryStudy.getSummaries(trackTime));
		for (Study study : mStudies) {
			if (study.getStudyDefinition().type() != StudyType.Bar) {
				mSummaries.addAll(study.getSummaries(trackTime));
			}
		}
		return mSummaries;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Only ACTION_DOWN chooses a listener. Order handles take priority, then the time scale,
		// the value scale, and the plot area, which also goes to the time-scale listener for
		// panning. A touch outside all of them leaves no listener, and the event is not consumed.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {

			// ACTION_DOWN is the start of a new touch, see which listener
			// should get it
			float x = event.getX();
			float y = event.getY();
			
			IChartTouchListener listener = mOrderRegionTouchManager.hit(x, y);
			
			if (listener == null) {
				if (mLayout.TimeScaleRect.contains(x, y)) {

					listener = mTimeScaleTouchListener;

				} else if (mLayout.ValueScaleRect.contains(x, y)) {

					listener = mPriceScaleTouchListener;

				} else if (mLayout.PlotAreaRect.contains(x, y)) {

					listener = mTimeScaleTouchListener;
				}
			}
			
			// If this touch is intended for another listener, let the active one
			// end its touch
			if (mActiveTouchListener != null
					&& mActiveTouchListener != listener) {
				mActiveTouchListener.onEndTouch();
			}
			mActiveTouchListener = listener;
		}
		break;
		}
		
		boolean consumed = false;
		
		if (mActiveTouchListener != null) {
			// Any touch not on an order handle clears an order highlight.
			if (!(mActiveTouchListener instanceof OrderHandleTouchListener)
					&& mHighlightedOrder != null) {
				highlightOrder(null, PriceFeedbackType.None);
			}
			consumed = mActiveTouchListener.onTouch(v, event);
			// A consumed ACTION_UP keeps the listener active, so computeScroll can keep driving
			// it, for example to finish a fling.
			if (event.getAction() == MotionEvent.ACTION_UP && !consumed) {
				
				// An unconsumed ACTION_UP ends the active listener's touch
				mActiveTouchListener = null;
				Log.d(TAG, "onTouch(), Touch listener COMPLETED.");
			} else if (event.getAction() == MotionEvent.ACTION_UP){
				Log.d(TAG, "onTouch(), Touch listener REMAINS.");
			}
		}
		
		return consumed;
	}

	/**
	 * Delegates scroll animation to the active listener, which reports through done.
	 */
	public void computeScroll(ReturnFlag done) {
		if (mActiveTouchListener != null) {
			mActiveTouchListener.computeScroll(done);
		}
	}

	@Override
	public void onEndTouch() {
		if (mActiveTouchListener != null) {
			mActiveTouchListener.onEndTouch();
		}
	}

	public void updateCrossHairTrackPosition(NDateTime position) {
	}
	
	/**
	 * Refits the scales to the data in the visible time range and returns the price scale to auto
	 * mode. Point-and-figure bars leave the price range untouched. The indicator scale takes the
	 * value range of each underlay study in turn, so the last underlay's range wins.
	 */
	@Override
	public void updateOnTimeScroll(Range<NDateTime> plotTimeRange)  {
		
		final BarStudy bs = mPrimaryStudy;
		if (bs == null) {
			return;
		}
		
		// Bar studies adjust the primary price scale
		mPriceScaleAutoMode = true;
		
		if (bs.getBarType() != BarChartType.PointAndFigure) {
			
			Range<Double> renderRange = getValueRange(plotTimeRange);
			mPriceScale.setScaleValueRange(renderRange);

		}
		
		if (mIndicatorValueScale != null) {
			for (Study study : mStudies) {
			if (study.getStudyDefinition().type() == StudyType.Underlay) {
				Range<Double> renderRange = study.getValueRange(plotTimeRange);
				mIndicatorValueScale.setScaleValueRange(renderRange);
			}
		}
		}
	}
	
	/**
	 * Starts from an empty range and widens it with each non-underlay study's range; with bars
	 * spanning 100 to 110 and an overlay spanning 98 to 105, the result is 98 to 110.
	 */
	public Range<Double> getValueRange(Range<NDateTime> plotTimeRange){
		
		Range<Double> plotValueRange = Range.empty();
		
		for (Study study : mStudies) {
			if (study.getStudyDefinition().type() != StudyType.Underlay) {
				plotValueRange = plotValueRange.expanded(study.getValueRange(plotTimeRange));
			}
		}
		return plotValueRange;
	}

	
	
	/**
	 * Tapping an order stack cycles the spotlight: if the highlighted order is in the stack under
	 * the tap, the next one in the stack is taken, otherwise the first.
	 */
	private void onCycleOrderHighlight(float xPos, float yPos, PriceDetail priceDetails) {
		
		OrderPriceStack stack = mOrderRegionTouchManager.getStack(xPos, yPos);
		if (stack.isEmpty()) {
			return;
		}
		
		if (mHighlightedOrder != null && stack.inStack(mHighlightedOrder)) {
			highlightOrder(stack.getNext(mHighlightedOrder), PriceFeedbackType.Spotlight);
		} else {
			highlightOrder(stack.getFirst(), PriceFeedbackType.Spotlight);
		}
		mChart.invalidate();
	}
	
	/**
	 * Called after the working orders change so the highlight follows real orders. After a
	 * confirmed drag-revise it moves to the orders now at the drag price, spotlighting them, or
	 * clears the highlight if none are there. Otherwise it refreshes the detail at the same side
	 * and price, or clears it when nothing remains there; an Undefined side marks an empty price.
	 */
	public void updateOrderHighlight(PositionWorkingOrders orders) {
		
		if (mHighlightedOrder != null) {
			
			if (mHighlightedOrderFeedback == PriceFeedbackType.DragReviseConfirm
					&& mHighlightedOrderDragRevisionPrice != null) {
				PriceDetail details = orders.getPriceDetails(mHighlightedOrder.side, mHighlightedOrderDragRevisionPrice);
				if (!details.side.equals(BuySell.Undefined)) {
					highlightOrder(details, PriceFeedbackType.Spotlight);
				} else {
					highlightOrder(null, PriceFeedbackType.None);
				}
			} else {
				// Drop the highlight when no orders remain at the
				// highlighted side and price
				PriceDetail details = orders.getPriceDetails( 
						mHighlightedOrder.side, 
						mHighlightedOrder.price.getDoubleValue());
				if (details.side.equals(BuySell.Undefined)) {
					highlightOrder(null, PriceFeedbackType.None);
				} else {
					mHighlightedOrder = details;
				}
			}
		}
	}
	
	private void onOrderTouchFeedback(PriceDetail priceDetail, PriceFeedbackType feedbackType, Double price) {

		// Drag-revise start gives a 45 ms haptic pulse and begins the drag at the order's current
		// price. Only the cases listed here change the highlight; any other feedback type just
		// triggers the redraw.
		switch (feedbackType) {
		case Spotlight:
			highlightOrder(priceDetail, feedbackType);
			break;
		case DragReviseStart:
			final Vibrator v = (Vibrator) mChart.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null && v.hasVibrator()) {
				v.vibrate(45);
			}
			highlightOrder(priceDetail, PriceFeedbackType.DragReviseDrag, priceDetail.price.getDoubleValue());
			break;
		case DragReviseDrag:
		case DragReviseDragCancel:
			highlightOrder(priceDetail, feedbackType, price);
			break;
		case DragReviseIndicate:
			highlightOrder(priceDetail, PriceFeedbackType.DragReviseIndicate);
			break;
		default:
			break;
		}
		
		mChart.invalidate();
	}

	public void clearOrderHighlight() {
		highlightOrder(null, PriceFeedbackType.None);
	}

	private void highlightOrder(PriceDetail priceDetails, PriceFeedbackType feedbackType) {
		highlightOrder(priceDetails, feedbackType, null);
	}
	/**
	 * Each call replaces the whole highlight state, so the previous timer and animator are stopped
	 * first. Ending a running animator runs its end listener, which clears the highlight
	 * re-entrantly; the assignments below happen after that and so take effect.
	 */
	private void highlightOrder(
			final PriceDetail detail, 
			PriceFeedbackType feedbackType,
			Double dragRevisionPrice) {
		// Cancel any previous timers
		if (mOrderDehighlightTimer != null) {
			mOrderDehighlightTimer.cancel();
			mOrderDehighlightTimer.purge();
			mOrderDehighlightTimer = null;
		}
		if (mFeedbackAnimator != null) {
			mFeedbackAnimator.end();
			mFeedbackAnimator = null;
		}
		
		mHighlightedOrder = detail;
		mHighlightedOrderFeedback = feedbackType;
		mHighlightedOrderDragRevisionPrice = dragRevisionPrice;
		mHighlightedOrderFeedbackLevel = null;
		
		// Spotlights revert to normal after a few seconds
		if (feedbackType == PriceFeedbackType.Spotlight) {
			mOrderDehighlightTimer = new Timer("Order De-Highlight Timer");
			mOrderDehighlightTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Handler handler = mChart.getHandler();
					if (handler != null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (mHighlightedOrder != null && mHighlightedOrder.equals(detail) &&
										mHighlightedOrderFeedback == PriceFeedbackType.Spotlight) {
									deHighlightOrder();
								}
							}
						});
					}
				}
			}, 5000);
		}
	}
	
	/**
	 * ObjectAnimator finds this setter by its name from the "PriceFeedbackLevel" property, so
	 * renaming it breaks the fade-out animation.
	 */
	public void setPriceFeedbackLevel(float newLevel) {
		mHighlightedOrderFeedbackLevel = newLevel;
	}

	/**
	 * Fades the spotlight over 450 ms, dropping the level from 1 to 0 at an accelerating rate; the
	 * end listener then clears the highlight and redraws.
	 */
	private void deHighlightOrder() {
		// Animate the de-highlight (e.g. a slow let-go)
		if (mFeedbackAnimator == null) {
			mFeedbackAnimator = ObjectAnimator.ofFloat(
					this, "PriceFeedbackLevel", 1, 0);
			mFeedbackAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
			mFeedbackAnimator.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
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
			});
			
		}
		mFeedbackAnimator.setDuration(450);
		mFeedbackAnimator.start();
	}
}
