/*
 * Draws a vertical price ladder for one market as a custom Android view and turns touches on it
 * into trade taps, order drag revisions, column drags and scrolling. Depth updates arrive through
 * updateDepth and are stored in a volatile field. A 40 ms handler loop picks them up, builds a
 * DepthSnapshot, feeds the PriceScale and asks centerOnDepthUpdate to track prices by the
 * configured AutoTrack mode. onDraw maps each visible scale index to a price increment and paints
 * one cell per sorted LadderColumn, then trade-history bars, then column headers. suspendUpdates
 * and resumeUpdates bracket each multi-step change so one invalidate follows it, and column order
 * and gradient directions live in LadderProperties, saved and restored as XML.
 */
package com.mitetia.t4android.contract.ladder;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.contract.ladder.CenterFlags;
import com.mitetia.application.contract.ladder.DepthSnapshot;
import com.mitetia.application.contract.ladder.DepthUpdateArgs;
import com.mitetia.application.contract.ladder.GradientDirection;
import com.mitetia.application.contract.ladder.LadderColumn;
import com.mitetia.application.contract.ladder.LadderColumnId;
import com.mitetia.application.contract.ladder.LadderPriceDisplayMode;
import com.mitetia.application.contract.ladder.LadderProperties;
import com.mitetia.application.contract.ladder.LadderRowData;
import com.mitetia.application.contract.ladder.PriceDepth;
import com.mitetia.application.contract.ladder.PriceFlags;
import com.mitetia.application.contract.ladder.PriceHighlight;
import com.mitetia.application.contract.ladder.RenderColumns;
import com.mitetia.application.contract.ladder.pricescale.DepthPriceScale;
import com.mitetia.application.contract.ladder.pricescale.PriceScale;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.AutoTrackMode;
import com.mitetia.application.settings.DragRevise;
import com.mitetia.application.settings.PriceDisplayMode;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.ImpliedPriceType;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgMarketTradeHistoryD;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.T4Application;
import com.mitetia.util.MathUtil;
import com.mitetia.util.Range;
import com.mitetia.util.SparseArray;
import com.mitetia.util.SparseDoubleArray;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Implements both gesture listener interfaces so the one GestureDetector built in the constructor
 * delivers taps, double taps, presses, scrolls and flings straight to this view; an installed
 * OnTouchListener takes priority over the detector in onTouchEvent.
 */
public class LadderView extends View
	implements 
	GestureDetector.OnGestureListener,
	GestureDetector.OnDoubleTapListener
{
	private static final String TAG = "LadderView";

	/**
	 * Receives orders produced by the ladder. onSingleTapUp asks canSubmitToColumn before it calls
	 * onTapSubmit, and submitRevision calls onDragRevisePrice only when the old and new prices
	 * differ; exceptions from either call are logged, not rethrown.
	 */
	public interface SubmitHandler
	{
		boolean canSubmitToColumn(LadderColumnId columnId);
		void onTapSubmit(LadderColumnId columnId, Price price, Market market, MarketDataSnapshot marketDataSnapshot);
		void onDragRevisePrice(LadderColumnId columnId, Price oldPrice, Price newPrice, Market market, MarketDataSnapshot marketDataSnapshot);
	}
	
	/**
	 * Notified after user actions that change LadderProperties, such as a gradient toggle on a
	 * header double tap, and when an installed touch listener finishes.
	 */
	public interface OnConfigurationChangeListener
	{
		void OnConfigurationChange(LadderView ladderView);
	}
	
	/**
	 * Supplies the MarketData whose remote time drives trade colour fading; with no listener or a
	 * null result the device clock is used instead.
	 */
	public interface OnMarketDataRequestedListener
	{
		MarketData OnMarketDataRequested();
	}
	
	//*************************************************************************
	//* Members
	//*************************************************************************
	
	public static enum FeedbackPriceType
	{
		/**
		 * None ends running feedback animations; TapConfirm follows a submitted tap;
		 * DragReviseStart is set when a working order is pressed; DragReviseDrag pulses while a
		 * revision is dragged. Each value selects one animator in setPriceFeedbackPriceIncrements.
		 */
		None,
		TapConfirm,
		DragReviseStart,
		DragReviseDrag
	}

	/**
	 * Key under which saveConfigurationState stores the LadderProperties XML and
	 * restoreConfigurationState reads it back.
	 */
	private static final String STATE_LADDER_CONFIG = "contract.ladder.config";
	
	/**
	 * Type and whole price increment of the row currently given radial feedback; onLongPress reads
	 * the type to reuse the pressed price when a drag revision starts.
	 */
	private FeedbackPriceType mFeedbackPriceType = FeedbackPriceType.None;
	private Integer mFeedbackPriceIncrements = null;
	/**
	 * Driven by the feedback animators through setPriceFeedbackLevel. 1.0 means no feedback:
	 * onDraw draws the radial gradient and bold text only while the level is below 1.0, and the
	 * white centre spreads farther as the level falls toward 0.
	 */
	private float mFeedbackLevel = 1.0f;
	/**
	 * Whole price increments of a row drawn with full radial feedback whenever no animated
	 * feedback applies to it; null draws no highlight.
	 */
	private Integer mHighlightPriceIncrements = null;

	/**
	 * Created lazily and reused, one per feedback type, so new feedback restarts the same
	 * animation instead of stacking new animators.
	 */
	private ObjectAnimator mFeedbackAnimator = null;
	private ObjectAnimator mStartReviseAnimator = null;
	private ObjectAnimator mDragReviseAnimator = null;
	
	/**
	 * Controls the depth polling loop: set on attach and cleared on detach, after which
	 * doUpdateDepth stops rescheduling itself.
	 */
	private volatile boolean mRunning = false;
	/**
	 * Pending args are written by updateDepth and compared by reference with the last args
	 * applied, so the same object is never turned into a snapshot twice; volatile lets a write
	 * from another thread be seen by the handler loop.
	 */
	private volatile DepthUpdateArgs mLastDepthUpdateArgs;
	private volatile DepthUpdateArgs mPendingDepthUpdateArgs;
	/**
	 * Latest positions and working orders. While null, the MyBid and MyOffer columns draw inactive
	 * cells and drag revision and press feedback do nothing.
	 */
	private PositionWorkingOrders mWorkingData;
	/**
	 * Snapshot built from the last applied depth args; many paths test it for null because no
	 * depth may have arrived yet.
	 */
	private DepthSnapshot mDepth = null;
	private final PriceHighlight mPriceHighlight = PriceHighlight.empty;
	private LinearGradient mColHdrBgGradient = null;
	/**
	 * Horizontal padding subtracted from a cell's width before text is squeezed to fit: 6 dp
	 * converted to pixels and truncated, e.g. 12 on a density of 2.0.
	 */
	private final float mCellXPad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
	
	/**
	 * Fling bookkeeping for computeScroll: the Scroller's last y value and whether it has been
	 * recorded. onScroll clears the flag so a fling still running re-anchors instead of jumping by
	 * the drag distance.
	 */
	private float mYScrollAnchor = 0;
	private boolean mYScrollAnchored = false;
	
	private boolean mInitialized = false;
	
	/**
	 * Nesting depth of suspendUpdates calls. refreshDisplay draws only at zero, and resumeUpdates
	 * invalidates once the outermost call returns if any nested caller asked for a refresh.
	 */
	private int mSuspendUpdateCounter = 0;
	private boolean mRefreshOnResume = false;
	/**
	 * Column layout needs the view's width, so onDraw computes it on the first draw rather than in
	 * the constructor.
	 */
	private boolean mLayoutCalculated = false;
	
	/**
	 * Placeholder sizes until ComputeColumnLayout measures the font; mColHdrHeight is the top of
	 * the price plot range and the y boundary the touch handlers use to tell header from rows.
	 */
	private int mRowHeight = 75;
	private int mColHdrHeight = 75;
	
	/**
	 * True until a depth with both a best bid and a best offer price has been centred on; after
	 * that centerOnDepthUpdate follows the AutoTrack mode.
	 */
	private boolean mFirstPrice = true;
		
	/**
	 * Cache of formatted price strings keyed by price increments, valid only for the market id and
	 * price display mode stored beside it; getFormattedCellText clears it when either changes.
	 */
	private SparseArray<String> mFormattedMarketPrices = new SparseArray<String>();
	private String mFormattedMarketPricesMarketID = "";
	private PriceDisplayMode mFormattedMarketPricesDisplayMode = PriceDisplayMode.PriceFormatAndDecimal;
	
	/**
	 * Touch handler installed by a long press, either a column drag or a drag revision. While set
	 * it receives every touch event instead of the gesture detector, and onDraw and computeScroll
	 * inspect it during a revision.
	 */
	private OnTouchListener mTouchListener = null;

	/**
	 * Bound to the looper of the thread that constructs the view; the depth loop and settings
	 * changes run through it.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Settings changes can alter column visibility and the track mode, so the layout is recomputed
	 * and the view redrawn; posting through mHandler runs that work on the handler's thread.
	 */
	private Configurable.ConfigurationChangedHandler mAppSettingsChangedHandler = new Configurable.ConfigurationChangedHandler()
	{
		@Override
		public void onConfigurationChanged(boolean ladderSettingsChanged)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ComputeColumnLayout();
					refreshDisplay();
				}
			});
		}
	};

	/**
	 * Scratch rectangles reused for every cell, clip and text measurement in onDraw and
	 * paintTradeHistory, so drawing allocates no Rect per cell.
	 */
	private final Rect mCellScratchRect = new Rect();
	private final Rect mCellClipScratchRect = new Rect();
	private final Rect mScaleRect = new Rect();
	
	private SubmitHandler mSubmitHandler = null;
	private OnConfigurationChangeListener mOnConfigurationChangeListener = null;
	private OnMarketDataRequestedListener mOnMarketDataRequestedListener = null;
	/**
	 * Pixels to scroll per frame while a drag revision pushes past the ladder's edge; a non-null,
	 * non-zero value takes priority over fling scrolling in computeScroll.
	 */
	private Integer mDragScrollSpeed = null;

	//*************************************************************************
	//* Graphics
	//*************************************************************************

	private final Paint gridLinePaint = new Paint();
	/**
	 * Shared paint for all cells and headers; style, colour, alpha, typeface, alignment and text
	 * scale are set again before each use because every branch leaves them changed.
	 */
	private final Paint ladderPaint;
	/**
	 * Bounds of the last measured string; cells centre their text vertically by adding half of its
	 * height to the row centre.
	 */
	private final Rect mTextRect;
	
	//*************************************************************************
	//* Scrolling
	//*************************************************************************

	private final GestureDetector mGestureDetector;
	/**
	 * mScroller performs flings started in onFling and is read in computeScroll; mAutoScroller is
	 * the smooth tracking scroller used when AutoTrack is Smooth.
	 */
	private final Scroller mScroller;
	private final SmoothScroller mAutoScroller;
	
	//*************************************************************************
	//* Ladder Globals
	//*************************************************************************
	
	private LadderProperties mLadderProperties;
	private PriceScale mPriceScale;
	
	/**
	 * All columns in display order. ComputeColumnLayout sorts this list in place, and getColumnAt
	 * and saveConfigurationState depend on that order; the named fields below reach each column
	 * directly.
	 */
	private final List<LadderColumn> mLadderColumns;
	private final LadderColumn mTotalLadderColumn;
	private final LadderColumn mHistoryLadderColumn;
	private final LadderColumn mTradeLadderColumn;
	private final LadderColumn mMyBidLadderColumn;
	private final LadderColumn mBidLadderColumn;
	private final LadderColumn mPriceLadderColumn;
	private final LadderColumn mOfferLadderColumn;
	private final LadderColumn mMyOfferLadderColumn;
	
	private final Typeface mBoldTypeface;

	//*************************************************************************
	//* Construction
	//*************************************************************************
	
	public LadderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		gridLinePaint.setColor(Colors.cellBorderColor());
		gridLinePaint.setStrokeWidth(1);
		
		ladderPaint = new Paint();
		ladderPaint.setAntiAlias(true);
		ladderPaint.setColor(Colors.priceBackgroundColor());
		
		mTextRect = new Rect();
		
		mGestureDetector = new GestureDetector(getContext(), this);
		mScroller = new Scroller(getContext());
		mAutoScroller = new SmoothScroller(this);
		mLadderProperties = new LadderProperties();
		
		// In the layout editor AppSettings is not read and Smooth tracking is used. The scale
		// starts with no market and an empty plot range; centerOnDepthUpdate replaces it once
		// depth for a market arrives.
		if (!isInEditMode())
		{
			mPriceScale = PriceScale.createPriceScale(null, Range.empty(), getRowHeight(), AppSettings.instance.Contract.AutoTrack);
		}
		else
		{
			mPriceScale = PriceScale.createPriceScale(null, Range.empty(), getRowHeight(), AutoTrackMode.Smooth);
		}
		
		// Columns are added in a default left-to-right order that ComputeColumnLayout later
		// re-sorts by the saved column order.
		mLadderColumns = new ArrayList<>();
		
		mTotalLadderColumn = new LadderColumn(LadderColumnId.Total, 80);
		mLadderColumns.add(mTotalLadderColumn);
		
		mHistoryLadderColumn = new LadderColumn(LadderColumnId.History, 110);
		mLadderColumns.add(mHistoryLadderColumn);
		
		mTradeLadderColumn = new LadderColumn(LadderColumnId.Trade, 80);
		mLadderColumns.add(mTradeLadderColumn);
		
		mMyBidLadderColumn = new LadderColumn(LadderColumnId.MyBid, 80);
		mLadderColumns.add(mMyBidLadderColumn);
		
		mBidLadderColumn = new LadderColumn(LadderColumnId.Bid, 90);
		mLadderColumns.add(mBidLadderColumn);
		
		mPriceLadderColumn = new LadderColumn(LadderColumnId.Price, 110);
		mLadderColumns.add(mPriceLadderColumn);
		
		mOfferLadderColumn = new LadderColumn(LadderColumnId.Offer, 90);
		mLadderColumns.add(mOfferLadderColumn);
		
		mMyOfferLadderColumn = new LadderColumn(LadderColumnId.MyOffer, 80);
		mLadderColumns.add(mMyOfferLadderColumn);
		
		// Bold face used for the price text of a row while its feedback animation runs.
		mBoldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	public LadderView(Context context)
	{
		this(context, null);
	}
	
	//*************************************************************************
	//* Implementation
	//*************************************************************************

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Registering here and unregistering on detach ties settings callbacks to the time the
		// view is attached.
		if (!isInEditMode())
		{
			AppSettings.registerForConfigurationChanges(mAppSettingsChangedHandler);
		}
		
		// Starts the depth polling loop only if it is not already flagged as running.
		if (!mRunning)
		{
			mRunning = true;
			mHandler.postDelayed(() -> doUpdateDepth(), 40);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// Clearing the flag stops doUpdateDepth from rescheduling; a run already posted still
		// executes once.
		mRunning = false;
		if (mAutoScroller != null)
			mAutoScroller.stopScroll();
		
		if (!isInEditMode())
		{
			AppSettings.unregisterForConfigurationChanges(mAppSettingsChangedHandler);
		}
	}
	
	public List<LadderColumn> getColumns()
	{
		return mLadderColumns;
	}
	
	public PriceScale getPriceScale()
	{
		return mPriceScale;
	}
	
	public LadderProperties getLadderProperties()
	{
		return mLadderProperties;
	}
	
	/**
	 * Each call must be matched by resumeUpdates, in this file always from a finally block or
	 * error path, or refreshDisplay stops drawing.
	 */
	public void suspendUpdates()
	{
		++mSuspendUpdateCounter;
	}
	
	public void resumeUpdates(boolean refreshDisplay)
	{
		// Clamped at zero so an extra resume cannot drive the counter negative. The refresh
		// request is ORed in, so one nested caller asking for a refresh is enough for the final
		// resume to invalidate.
		mSuspendUpdateCounter = Math.max(0, mSuspendUpdateCounter-1);
		mRefreshOnResume = refreshDisplay | mRefreshOnResume;
		if ((0 == mSuspendUpdateCounter) && mRefreshOnResume)
		{
			invalidate();
		}
	}

	//*************************************************************************
	//* refreshDisplay()
	//*************************************************************************
	
	public void refreshDisplay()
	{
		// Ignored while updates are suspended; the outermost resumeUpdates(true) redraws instead.
		if (0 == mSuspendUpdateCounter)
		{	
			invalidate();
		}
	}
	
	//*************************************************************************
	//* updateDepth()
	//*************************************************************************
	
	public void updateDepth(DepthUpdateArgs e)
	{
		// Store update args to be picked up by the update loop.
		
		mPendingDepthUpdateArgs = e;
	}
	
	/**
	 * Runs on mHandler every 40 ms while attached. Only the newest args count: when several
	 * updateDepth calls land between two runs, the earlier ones are never applied.
	 */
	private void doUpdateDepth()
	{
		// Update the depth snapshot if we have pending depth update args
		// and if the pending args are different than the last args used. (identity, not equality)
		
		DepthUpdateArgs a = mPendingDepthUpdateArgs; // get local ref to allow pending change atomically
		// Reading into a local keeps the null check, the identity check and the snapshot build on
		// one object even if updateDepth replaces the field meanwhile.
		if ((null != a) && (a != mLastDepthUpdateArgs))
		{
			mLastDepthUpdateArgs = a;
			
			DepthSnapshot depth = null;
			try
			{
				depth = new DepthSnapshot(a);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "updateDepth(), Error building depth snapshot.", ex);
				return;
			}
			
			// Suspended so the scale update and any recentring produce one redraw, in
			// resumeUpdates(true), rather than one per step.
			suspendUpdates();
			try
			{
				// Assign new depth
				
				mDepth = depth;
				
				// Only a DepthPriceScale takes depth prices directly; other scales are moved by
				// centring alone.
				if (mPriceScale instanceof DepthPriceScale)
				{	
					mPriceScale.updateDepthPrices(depth, mWorkingData, mPriceHighlight, AppSettings.instance.MarketData.ImpliedPriceDisplay);
				}
				// The DepthUpdate flag is what lets Depth mode bring the zero row back into view.
				centerOnDepthUpdate( EnumSet.of(CenterFlags.DepthUpdate) );
			}
			catch (Exception ex)
			{
				Log.e(TAG, "updateDepth(), Error applying depth snapshot.", ex);
			}
			finally
			{
				// The refresh is requested even when applying the snapshot failed.
				resumeUpdates(true);
			}
		}
		
		// Process again
		
		if (mRunning)
		{
			mHandler.postDelayed(() -> doUpdateDepth(), 40);
		}
	}

	//*************************************************************************
	//* updatePositionWorkingOrders()
	//*************************************************************************
	
	public void updatePositionWorkingOrders(PositionWorkingOrders workingOrdersAndPositions)
	{
		// The account id is read before anything else, so the argument must not be null.
		Log.d(TAG, "updatePositionWorkingOrders(), acct: " + workingOrdersAndPositions.AccountID);
		mWorkingData = workingOrdersAndPositions;
		
		suspendUpdates();
		try
		{
			// Working orders feed the scale just as depth does, so the DepthPriceScale prices are
			// rebuilt from the current depth with the new orders and tracking is re-applied.
			if (mPriceScale instanceof DepthPriceScale)
			{	
				((DepthPriceScale)mPriceScale).updateDepthPrices(mDepth, mWorkingData, mPriceHighlight, AppSettings.instance.MarketData.ImpliedPriceDisplay);
			}
			centerOnDepthUpdate( EnumSet.of(CenterFlags.DepthUpdate) );
		}
		catch (Exception ex)
		{
			Log.e(TAG, "updatePositionWorkingOrders(), Error.", ex);
		}
		finally
		{
			resumeUpdates(true);
		}
	}
	
	/**
	 * Maps a y pixel to the price at that position through the current scale.
	 */
	public Price getPositionPrice(int pos)
	{
		return mPriceScale.getPriceAtPosition(pos);
	}
	
	//*************************************************************************
	//* scrollDisplay()
	//*************************************************************************
	
	public Range<Integer> getLadderVerticalPlotRange()
	{
		// Rows are plotted from the bottom of the column header to the bottom of the view; onDraw
		// uses the same range.
		return Range.of(mColHdrHeight, getHeight());
	}
	
	/**
	 * Scrolls by the given unit and amount, then lets centerOnDepthUpdate apply the track mode
	 * without the DepthUpdate flag, so Centered and AutoRecenter modes can pull the display back.
	 */
	public void scrollDisplay(PriceScale.ScrollUnit unit, int amt)
	{
		suspendUpdates();
		try
		{
			mPriceScale.scrollScale(unit, amt);
			centerOnDepthUpdate( EnumSet.noneOf(CenterFlags.class) );
		}
		catch (Exception ex)
		{
			Log.e(TAG, "scrollDisplay(), Error.", ex);
		}
		finally
		{
			resumeUpdates(true);
		}
	}
	
	//*************************************************************************
	//* centerDisplay()
	//*************************************************************************
	
	/**
	 * Returns current center price
	 */
	public Price getDepthCenterPrice()
	{
		if (mDepth != null)
			return mDepth.getCenterPrice();
		return null;
	}
	
	/**
	 * Centers the display using the center price in the depth.
	 */		
	public void centerDisplay()
	{
		// Stops any fling first so a running Scroller cannot move the scale away from the new
		// centre on the next frame.
		mScroller.forceFinished(true);
		
		if (mDepth != null && mDepth.getCenterPrice() != null)
		{
			// Center the display on the depth center price.
			
			centerDisplay(mDepth.getCenterPrice());
		}
		else
		{
			// No center price available, center on zero.
			
			centerDisplay(Price.Zero);
		}
	}
	
	public void centerDisplayHigh()
	{
		mScroller.forceFinished(true);
		
		// Does nothing without depth; a null high value is also ignored by centerDisplay(Integer).
		if (mDepth != null)
			centerDisplay(mDepth.getHighPriceIncrements());
	}
	
	public void centerDisplayLow()
	{
		mScroller.forceFinished(true);
		
		if (mDepth != null)
			centerDisplay(mDepth.getLowPriceIncrements());
	}
	
	public void centerDisplaySettlement()
	{
		mScroller.forceFinished(true);
		
		if (mDepth != null)
			centerDisplay(mDepth.getSettlementPriceIncrements());
	}
	
	/**
	 * Centers the display using the supplied price increments.
	 * @param centerIncs
	 */
	public void centerDisplay(Integer centerIncs)
	{
		// Null increments do nothing. Tracking runs afterwards without the DepthUpdate flag, so in
		// Centered mode the display returns to the depth centre.
		if (centerIncs != null)
		{
			suspendUpdates();
			try
			{
				mPriceScale.centerOnPriceIncrements(centerIncs);
				centerOnDepthUpdate( EnumSet.noneOf(CenterFlags.class) );
			}
			finally
			{
				resumeUpdates(true);
			}
		}
	}
	
	/**
	 * Centers the display using the supplied price.
	 * @param center
	 */
	public void centerDisplay(Price center)
	{
		if (center != null)
		{
			suspendUpdates();
			try
			{
				mPriceScale.centerOnPrice(center);
				centerOnDepthUpdate( EnumSet.noneOf(CenterFlags.class) );
			}
			finally
			{
				resumeUpdates(true);
			}
		}
	}

	/**
	 * Adjusts the price scale to the current depth according to the auto track mode.
	 * A new price scale is created when the market has changed.
	 * @param flags
	 */
	public int centerOnDepthUpdate(EnumSet<CenterFlags> flags)
	{
		// Force only affects the Smooth branch, where it is passed to the auto scroller;
		// DepthUpdate only enables the Depth branch. Every return gives 0, so callers see the
		// effect only through the scale and the redraw.
		final boolean FORCESCROLL = flags.contains(CenterFlags.Force);
		final boolean DEPTHSCROLL = flags.contains(CenterFlags.DepthUpdate);
		final AutoTrackMode autoScrollModeCurrent = AppSettings.instance.Contract.AutoTrack;
		final boolean CENTER_ON_PRICE = true;

		// Without depth there is nothing to track, and returning here skips suspendUpdates so no
		// resume is owed.
		if (null == mDepth) 
			return 0;
		
		Price centerPrice = mDepth.getCenterPrice();
		
		// Each exit below resumes exactly once: with refreshNeeded on success, without a refresh
		// after an Exception, and before rethrowing an Error.
		suspendUpdates();
		
		boolean refreshNeeded = true;
		
		try
		{
			// If the market changed or no price scale is defined,
			// we need to create a new price scale using the depth data.
			
			if (!PriceScale.checkPriceScale(mPriceScale, mDepth.getMarket(), mPriceScale.getPlotRange(), mPriceScale.getIntervalSize(), AppSettings.instance.Contract.AutoTrack))
			{	
				Log.d(TAG, "centerOnDepthUpdate(), Market changed (" + mPriceScale.getMarket().getMarketID() + " -> " + mDepth.getMarket().getMarketID() + "), creating new price scale. Center: " + centerPrice);								
				mPriceScale = PriceScale.createPriceScale(mDepth.getMarket(), mPriceScale.getPlotRange(), mPriceScale.getIntervalSize(), AppSettings.instance.Contract.AutoTrack);
				if (centerPrice != null)
				{
					mPriceScale.centerOnPrice(centerPrice);
					// A fresh scale is centred on any centre price at once, but mFirstPrice stays
					// true while one side is missing, so the next update with both sides centres
					// again.
					mFirstPrice = true;
					
					// With both bid and offer prices, no first price centering is needed.
					
					if (mDepth.getBestBid().Price != null && mDepth.getBestOffer().Price != null)
					{
						mFirstPrice = false;
						Log.d(TAG, "centerOnDepthUpdate(), m : " + mDepth.getMarket().getMarketID() + ", [temp center], center: " + centerPrice);								
					}
					else
					{
						Log.d(TAG, "centerOnDepthUpdate(), m : " + mDepth.getMarket().getMarketID() + ", [direct], center: " + centerPrice);								
					}
				}
				else
					mFirstPrice = true;
				
				// If necessary, start auto-scrolling
				
				if (autoScrollModeCurrent == AutoTrackMode.Smooth)
				{
					mAutoScroller.startScroll();
					mAutoScroller.UpdateCenter(mDepth.getMarket(), mDepth.getCenterPrice(), mDepth.getBestBid().Price, mDepth.getBestOffer().Price, CENTER_ON_PRICE);
				}
			}
			
			// This is the first valid price for this market.
			// Scroll once the depth message has both bid and offer prices.
			
			else if (mFirstPrice && (mDepth.getBestBid().Price != null && mDepth.getBestOffer().Price != null))
			{
				mPriceScale.centerOnPrice(centerPrice);
				refreshNeeded = true;
				mFirstPrice = false;
				
				// If necessary, start auto-scrolling
				
				if (autoScrollModeCurrent == AutoTrackMode.Smooth)
				{
					mAutoScroller.startScroll();
					Log.d(TAG, "centerOnDepthUpdate(), m : " + mDepth.getMarket().getMarketID() + ", [first price], center: " + centerPrice);								
					mAutoScroller.UpdateCenter(mDepth.getMarket(), mDepth.getCenterPrice(), mDepth.getBestBid().Price, mDepth.getBestOffer().Price, CENTER_ON_PRICE);
					mAutoScroller.Scroll(CENTER_ON_PRICE);
				}
			}
			
			// Otherwise, track according to the auto track mode.
			
			else
			{
				switch (autoScrollModeCurrent)
				{
					// Depth mode acts only on depth updates with a DepthPriceScale: if the pixel
					// range of scale index 0 no longer meets the plot range it centres on
					// Price.Zero. A nonzero return from centerOnPrice is taken as a move that
					// needs a redraw.
					case Depth:
						
						refreshNeeded = false;
						if ((mDepth != null) && ((mPriceScale instanceof DepthPriceScale) && DEPTHSCROLL))
						{
							Range<Integer> plotRange = mPriceScale.getPlotRange();
							Range<Integer> incsRange = mPriceScale.getIndexPositionRange(0);
							
							// Scroll display to depth price area if not already in view
							if (!incsRange.intersects(plotRange))
							{
								refreshNeeded = 0 != mPriceScale.centerOnPrice(Price.Zero);
							}
						}
						break;
					case AutoRecenter:
						
						if (null == mDepth)
						{
							refreshNeeded = false;
							break;
						}
						
						// Get current visible price interval

						Range<Integer> plotRange = mPriceScale.getPlotRange();
						Range<Price> priceRange = mPriceScale.getPriceRangeForPlotRange(plotRange);

						// Exclude partially visible rows at the edges of the visible price interval
						
						if (!plotRange.contains(mPriceScale.getPlotRangeForPrice(priceRange.start())))
						{
							priceRange = new Range<Price>(priceRange.start().addIncrements(mDepth.getMarket(), +1), priceRange.end());
						}
						if (!plotRange.contains(mPriceScale.getPlotRangeForPrice(priceRange.end())))
						{
							priceRange = new Range<Price>(priceRange.start(), priceRange.end().addIncrements(mDepth.getMarket(), -1));
						}

						// Is there a valid bid and offer prices with volume?

						boolean validBid = mDepth != null && mDepth.getBestBid().Volume > 0 && mDepth.getBestBid().Price != null;
						boolean validOffer = mDepth != null && mDepth.getBestOffer().Volume > 0 && mDepth.getBestOffer().Price != null;
						
						// Expanding an empty range with each non-null end gives a usable test
						// range even when one end of the visible prices is null.
						Range<Price> priceTest = Range.empty();
						if (priceRange.start() != null)
							priceTest = priceTest.expanded(priceRange.start());
						if (priceRange.end() != null)
							priceTest = priceTest.expanded(priceRange.end());
						
						// If the bid and offer are valid and visible, do not adjust scale.

						if (validBid && validOffer && priceTest.contains(mDepth.getBestBid().Price) && priceTest.contains(mDepth.getBestOffer().Price))
						{
							refreshNeeded = false;
							break;
						}

						// Otherwise, center scroll and redraw on center price.
						
						if (centerPrice != null)
						{
							refreshNeeded = 0 != mPriceScale.centerOnPrice(centerPrice);
						}
						else
						{
							refreshNeeded = false;
						}
						break;
					// Centered mode recentres on every call, whether it comes from a depth update,
					// a scroll or a centring request.
					case Centered:	
						
						// Center the display on the center of depth update
			
						if (centerPrice != null)
						{
							refreshNeeded = 0 != mPriceScale.centerOnPrice(centerPrice);
						}
						else
						{
							refreshNeeded = false;
						}
						break;
					// Smooth mode hands tracking to the auto scroller and leaves refreshNeeded
					// false, so this call itself does not invalidate.
					case Smooth:
						
						if (null != mScroller)
						{
							mAutoScroller.startScroll();
							mAutoScroller.UpdateCenter(mDepth.getMarket(), mDepth.getCenterPrice(), mDepth.getBestBid().Price, mDepth.getBestOffer().Price, FORCESCROLL);
							mAutoScroller.Scroll(FORCESCROLL);
						}
						refreshNeeded = false;
						break;
					default:
						refreshNeeded = false;
						break;
				}
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, "centerOnDepthUpdate(), Error.", ex);
			resumeUpdates(false);
			return 0;
		}
		catch (Error err)
		{
			resumeUpdates(false);
			throw err;
		}
		
		resumeUpdates(refreshNeeded);
		return 0;
	}

	//*************************************************************************
	//* getRowHeight()
	//*************************************************************************
	
	public int getRowHeight()
	{
		// Row height is 1.55 times the font's top-to-bottom extent, rounded up: an extent of 40 px
		// gives ceil(62.0) = 62. It depends on the text size ladderPaint holds at the time of the
		// call.
		Paint.FontMetrics fm = ladderPaint.getFontMetrics();
		return (int)Math.ceil(Math.abs(fm.bottom - fm.top) * 1.55f);
	}
	
	/**
	 * Measured the same way as a row, so header and row heights match.
	 */
	private int getColumnHeaderHeight()
	{
		Paint.FontMetrics fm = ladderPaint.getFontMetrics();
		return (int)Math.ceil(Math.abs(fm.bottom - fm.top) * 1.55f);
	}
	
	//*************************************************************************
	//* ComputeColumnLayout()
	//*************************************************************************
	
	private void ComputeColumnLayout()
	{
		// Define order of columns.
		
		final Hashtable<LadderColumnId, Integer> columnOrders = new Hashtable<>();
		// Maps each column id to its place in the saved order; the comparator sends ids missing
		// from it to the end.
		int columnNumber = 0;
		for (final LadderColumnId columnId : mLadderProperties.getColumnOrder())
		{
			columnOrders.put(columnId, columnNumber);
			++columnNumber;
		}
		Collections.sort(mLadderColumns, new Comparator<LadderColumn>()
		{
			@Override
			public int compare(LadderColumn o1, LadderColumn o2)
			{
				Integer order1 = columnOrders.get(o1.ColumnId);
				Integer order2 = columnOrders.get(o2.ColumnId);
				// Collections.sort is stable, so columns missing from the saved order keep their
				// current relative order after the ordered ones.
				if (order1 == null) order1 = Integer.MAX_VALUE;
				if (order2 == null) order2 = Integer.MAX_VALUE;
				return (order1 > order2) 
						? 1
						: (order1 < order2) 
							? -1
							: 0;
			}
		});

		// Set visibility
		
		if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Depth)
		{
			mTotalLadderColumn.setVisible(false);
			mHistoryLadderColumn.setVisible(false);
		}
		else
		{
			mTotalLadderColumn.setVisible(AppSettings.instance.Contract.ShowVolumeProfileColumn);
			mHistoryLadderColumn.setVisible(AppSettings.instance.Contract.ShowTradeHistoryColumn);
		}
		mTradeLadderColumn.setVisible(!AppSettings.instance.Contract.LastTradeInPriceColumn);
		
		// Calculate optimal column widths
		
		final float width = getWidth();
		float widthTotal = 0;
		for (LadderColumn column : mLadderColumns)
		{
			if (column.getVisible() && column.getWidthWeight() > 0)
			{
				widthTotal += column.getWidthWeight();
			}
		}
		
		int widthAllocated = 0;
		LadderColumn priceColumn = null;
		for (LadderColumn column : mLadderColumns)
		{
			if (column.ColumnId == LadderColumnId.Price)
				priceColumn = column;
			
			if (column.getVisible() && column.getWidthWeight() > 0)
			{
				int colWidth = (int)Math.floor(column.getWidthWeight() / widthTotal * width);
				column.setWidth(colWidth);
				widthAllocated += colWidth;
			}
			else
			{
				column.setWidth(0);
			}
		}
		// Pixels lost to flooring go to the price column so the columns fill the view; in the
		// example above it grows from 379 to 380.
		if (widthAllocated < width && priceColumn != null)
		{
			priceColumn.setWidth(priceColumn.getWidth() + (int)width - widthAllocated);
		}
		
		// Calculate column positions
		
		int position = 0;
		for (LadderColumn column : mLadderColumns)
		{
			if (column.getVisible())
				column.setPosition(position);
			else
				column.setPosition(0);
			position += column.getWidth();
		}
			
		// Compute row height and related measurements
		
		final float scaledDensity = getContext().getResources().getDisplayMetrics().density;
		float fontSize = (14 * scaledDensity) + 0.5f;
		ladderPaint.setTextSize(fontSize);
		mRowHeight = getRowHeight();
		mColHdrHeight = getColumnHeaderHeight();
		
		// Header gradient runs vertically from the header's bottom edge to a third of its height
		// above the top, from the price background to a lighter shade; CLAMP keeps the end colours
		// beyond those points.
		mColHdrBgGradient = new LinearGradient(
				0, 
				(float)mColHdrHeight,
				0, 
				-1.0f * (((float)mColHdrHeight) / 3.0f), 
				Colors.priceBackgroundColor(), 
				GraphicsUtil.lightenColor(Colors.priceBackgroundColor(), 50),
				Shader.TileMode.CLAMP);
	}
	
	//*************************************************************************
	//* onDraw()
	//*************************************************************************
	
	private void onDrawEditMode(Canvas canvas)
	{
		// Plain dark fill for the layout editor, where settings and market data are not read.
		final int darkgray = 0xFF444444;
		final int ladderColor = darkgray;
		
		canvas.drawColor(ladderColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Special Edit mode
		
		if (isInEditMode())
		{
			onDrawEditMode(canvas);
			return;
		}
		
		// Compute layout settings that can't be calculated until the control has been sized
		
		if (!mLayoutCalculated)
		{
			ComputeColumnLayout();
			mLayoutCalculated = true;
		}
		
		// Set background color
		
		canvas.drawColor(Colors.backgroundColor());
		
		// The scale receives the current plot range and row height on every draw so size and font
		// changes reach it.
		final int rowHeight = getRowHeight();
		final Range<Integer> plotRange = Range.of(mColHdrHeight, getHeight());
		mPriceScale.setPlotRange(plotRange);
		mPriceScale.setIntervalSize(rowHeight);
		
		// Get price limits
		
		Price highPriceLimit = null;
		Price lowPriceLimit = null;
		
		// Depth tracking is treated as a trade profile: price limits are not shown, and row 0 of
		// the bid, offer and own-order columns gets the price background.
		boolean tradeProfile = AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Depth;
		if (!tradeProfile 
				&& AppSettings.instance.Contract.ShowPriceLimits
				&& (mDepth != null))
		{
			highPriceLimit = mDepth.getHighPriceLimit();
			lowPriceLimit = mDepth.getLowPriceLimit();
		}
		
		final NDateTime currentTime = getRemoteTime();
		
		// Denominators for proportional volume bars. Bid, offer and trade bars divide by the
		// largest bid or offer volume, default 1; the Total column divides by the largest row
		// volume, default 0, which its own check treats as no bar.
		final float maxBidOfferVolume 
			= AppSettings.instance.Contract.ProportionalVolume 
				&& mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit 
				&& (mDepth != null)
					? mDepth.getMaximalBidOfferVolume(AppSettings.instance.MarketData.ImpliedPriceDisplay)
					: 1.0f;
		
		final float maxRowVolume
			= AppSettings.instance.Contract.ProportionalVolume 
				&& mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit 
				&& (mDepth != null)
					? mDepth.getMaximalRowVolume()
					: 0.0f;
		
		// Origins
		
		Range<Integer> yUpperRowRange = mPriceScale.getPriceIndexRangeForPlotRange(plotRange);
		int yCurrent = yUpperRowRange.start();
		int lastVisibleRow = yUpperRowRange.end();
		
		final RenderColumns sortedColumns = new RenderColumns(mLadderColumns);

		// Render cell data
		
		canvas.save();
		
		try
		{
			// Rows are clipped below the header so a row scrolled partly under it is cut off;
			// headers are drawn after the restore.
			canvas.clipRect(0, mColHdrHeight, getWidth(), getHeight());
			
			while (yCurrent <= lastVisibleRow)
			{
				int priceIncrement = mPriceScale.getPriceIncrementForScaleIndex(yCurrent);
				Range<Integer> y_cellRange = mPriceScale.getIndexPositionRange(yCurrent);
				int y_cellCenter = (y_cellRange.start() + y_cellRange.end()) / 2;
				// Without depth each row still gets a LadderRowData built from its increment
				// alone, so blank cells are drawn.
				LadderRowData data = mDepth != null 
						? mDepth.getLadderRowAtPriceIncrement(priceIncrement)
						: new LadderRowData(null, null, priceIncrement);
	
				// An empty index range draws nothing; the counter still advances so the loop ends.
				if (yUpperRowRange.isEmpty())
				{
					++yCurrent;
					continue;
				}
				
				for (LadderColumn column: sortedColumns)
				{
					ladderPaint.setTextScaleX(1.0f);
	
					// If column is not visible, don't render it
	
					if (!column.getVisible())
					{
						continue;
					}
	
					final int width = column.getWidth();
					// getPositionOffset is added to the column's position; headers and history
					// bars use the same sum.
					final int x_cellLeft = column.getPosition() + column.getPositionOffset();
					mCellScratchRect.left = x_cellLeft;
					mCellScratchRect.top = y_cellRange.start();
					mCellScratchRect.right = x_cellLeft + width;
					// The cell reaches one pixel lower so neighbouring rows share a border line;
					// the clip rectangle is inset 2 px at the sides and 1 px top and bottom so
					// text cannot paint over the border.
					mCellScratchRect.bottom = y_cellRange.end() + 1;
					
					mCellClipScratchRect.left = mCellScratchRect.left + 2;
					mCellClipScratchRect.top = mCellScratchRect.top + 1;
					mCellClipScratchRect.right = mCellScratchRect.right - 2;
					mCellClipScratchRect.bottom = mCellScratchRect.bottom - 1;
					
					//************************************************************************************************************
					//* (1) paint background
					//************************************************************************************************************
					
					switch (column.ColumnId)
					{
						// Total column: fill and border first, then an optional proportional bar
						// of the row's traded volume, then the volume text.
						case Total:
							
							ladderPaint.setStyle(Paint.Style.FILL);
							ladderPaint.setColor(Colors.priceBackgroundColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
		
							ladderPaint.setStyle(Paint.Style.STROKE);
							ladderPaint.setColor(Colors.cellBorderColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
							
							if (data.TradeVolume != null)
							{
								// Get cell background based on volume and proportional volume setting.
								
								final boolean proportionalVolume 
									= AppSettings.instance.Contract.ProportionalVolume 
										&& maxRowVolume > 0.0f;
								
								if (proportionalVolume && (mLadderProperties.TotalColumnGradientDirection != GradientDirection.None))
								{
									int fromColor = AppSettings.instance.getDisplaySettings().TradeColor;
									// With a fade time set, the bar colour moves from TradeColor
									// toward TradeColorFade by how long ago the row last traded,
									// measured against the market's remote time.
									int toColor = AppSettings.instance.Contract.TradeFadeTime > 0
										? GraphicsUtil.getFadedColor(AppSettings.instance.getDisplaySettings().TradeColor, AppSettings.instance.getDisplaySettings().TradeColorFade, data.LastTradeTime, currentTime, AppSettings.instance.Contract.TradeFadeTime)
										: fromColor;
										
									ladderPaint.setStyle(Paint.Style.FILL);
									ladderPaint.setColor(toColor);
									ladderPaint.setAlpha(column.getRenderAlpha());
									
									// The bar covers the volume's share of the width plus one
									// pixel, capped at the cell width: a 90 px cell with volume 30
									// and maximum 120 gives 90 × 0.25 + 1 = 23.5 px, anchored left
									// for LefToRight and right otherwise.
									float volumePercentage = data.TradeVolume / maxRowVolume;
									float widthf = Math.min(mCellScratchRect.width(), (mCellScratchRect.width() * volumePercentage) + 1.0f);
		
									if (mLadderProperties.TotalColumnGradientDirection == GradientDirection.LefToRight)
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.left, mCellScratchRect.top, mCellScratchRect.left + widthf, mCellScratchRect.bottom, ladderPaint);
									}
									else
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.right - widthf, mCellScratchRect.top, mCellScratchRect.right, mCellScratchRect.bottom, ladderPaint);
									}
								}
							}
				
							// Draw cell data
							
							if (data.TradeVolume != null)
							{
								final String text = data.TradeVolume.toString();
								ladderPaint.setColor(Colors.priceForegroundColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								ladderPaint.setTypeface(Typeface.SANS_SERIF);
								ladderPaint.setTextAlign(Paint.Align.CENTER);
		
								canvas.save();
								canvas.clipRect(mCellClipScratchRect);
								// Text wider than the padded cell is squeezed horizontally rather
								// than cut off; the scale is reset to 1.0 at the top of each
								// column.
								float textScaleX = computeCellTextXScale(text, mCellScratchRect, mCellXPad, ladderPaint);
								ladderPaint.setTextScaleX(textScaleX);
								
								canvas.drawText(text, x_cellLeft + (width / 2), y_cellCenter + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
								canvas.restore();
							}
							break;
	
						case Trade:
	
							// Trade column: only rows flagged as the last traded price get the
							// snapshot's last trade, so other rows draw a plain background.
							final int tradeFlag = PriceFlags.LastTradePrice;
							
							DepthSnapshot mDepthReference = mDepth;
							PriceDepth lastTrade = ((null != mDepth) && ((data.Flags & tradeFlag) != 0)) 
								? (mDepthReference != null && mDepthReference.getLastTrade() != null)
									? mDepthReference.getLastTrade()
									: null
								: null;
							
							if (lastTrade != null && lastTrade.Volume > 0)
							{
								int color1 = AppSettings.instance.getDisplaySettings().TradeColor;
								int color2 = AppSettings.instance.getDisplaySettings().TradeColorFade;
								
								// Cell background - Proportional volume gradient
								
								if (AppSettings.instance.Contract.ProportionalVolume 
									&& maxBidOfferVolume > 0.0f 
									&& (mLadderProperties.TradeColumnGradientDirection != GradientDirection.None))
								{
									ladderPaint.setColor(color2);
									ladderPaint.setAlpha(column.getRenderAlpha());
									ladderPaint.setStyle(Paint.Style.FILL);
									canvas.drawRect(mCellScratchRect, ladderPaint);
									
									ladderPaint.setColor(color1);
									ladderPaint.setAlpha(column.getRenderAlpha());
									
									float volumePercentage = lastTrade.Volume / maxBidOfferVolume;
									float widthf = Math.min(mCellScratchRect.width(), (mCellScratchRect.width() * volumePercentage) + 1.0f);
		
									if (mLadderProperties.TradeColumnGradientDirection == GradientDirection.LefToRight)
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.left, mCellScratchRect.top, mCellScratchRect.left + widthf, mCellScratchRect.bottom, ladderPaint);
									}
									else
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.right - widthf, mCellScratchRect.top, mCellScratchRect.right, mCellScratchRect.bottom, ladderPaint);
									}
								}
								else
								{
									ladderPaint.setColor(color1);
									ladderPaint.setAlpha(column.getRenderAlpha());
									ladderPaint.setStyle(Paint.Style.FILL);
									canvas.drawRect(mCellScratchRect, ladderPaint);
								}
							}
							else
							{
								ladderPaint.setStyle(Paint.Style.FILL);
								ladderPaint.setColor(Colors.priceBackgroundColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								canvas.drawRect(mCellScratchRect, ladderPaint);
							}
							
							// Cell Border and data
							
							ladderPaint.setStyle(Paint.Style.STROKE);
							ladderPaint.setColor(Colors.cellBorderColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
							
							if (lastTrade != null && lastTrade.Volume > 0)
							{
								final String text = Integer.toString(lastTrade.Volume);
								ladderPaint.setColor(Colors.priceForegroundColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								ladderPaint.setTypeface(Typeface.SANS_SERIF);
								ladderPaint.setTextAlign(Paint.Align.CENTER);
		
								canvas.save();
								canvas.clipRect(mCellClipScratchRect);
								float textScaleX = computeCellTextXScale(text, mCellScratchRect, mCellXPad, ladderPaint);
								ladderPaint.setTextScaleX(textScaleX);
								
								canvas.drawText(text, x_cellLeft + width / 2, y_cellCenter + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
								canvas.restore();
							}
							break;
	
						// The history column gets only background and borders per row;
						// paintTradeHistory paints its bars over the whole column after all rows.
						case History:
	
							ladderPaint.setStyle(Paint.Style.FILL);
							ladderPaint.setColor(Colors.priceBackgroundColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
							
							ladderPaint.setStyle(Paint.Style.STROKE);
							ladderPaint.setColor(Colors.cellBorderColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
	
							break;
	
						case Price:
	
							int priceBackgroundColor = Colors.priceBackgroundColor();
							int priceForegroundColor = Colors.priceForegroundColor();
							
							// Pit display keeps the default colours. Otherwise the row is tinted
							// by the side that alone has displayable volume, then flags override
							// in order: settlement, high, low, last trade, long average open,
							// short average open, so a later matching flag wins.
							if (mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit)
							{
								// Color the price by the side that has volume
								
								if (AppSettings.instance.getDisplaySettings().PriceColors && mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit)
								{
									int displayableBids = data.getDisplayableBids(AppSettings.instance.MarketData.ImpliedPriceDisplay);
									int displayableOffers = data.getDisplayableOffers(AppSettings.instance.MarketData.ImpliedPriceDisplay);
									if (displayableBids > 0 && displayableOffers == 0)
									{
										priceBackgroundColor = AppSettings.instance.getDisplaySettings().BidColor;
									}
									else if (displayableOffers > 0 && displayableBids == 0)
									{
										priceBackgroundColor = AppSettings.instance.getDisplaySettings().OfferColor;
									}
								}
								
								// Row flags, later flags take precedence
								
								if ((data.Flags & PriceFlags.SettlementPrice) != 0)
								{
									priceForegroundColor = Colors.priceForegroundColor();
									priceBackgroundColor = AppSettings.instance.getDisplaySettings().SettlementColor;
								}
								if ((data.Flags & PriceFlags.HighPrice) != 0)
								{
									priceForegroundColor = AppSettings.instance.getDisplaySettings().HighColor;
									priceBackgroundColor = Colors.priceBackgroundColor();
								}
								if ((data.Flags & PriceFlags.LowPrice) != 0)
								{
									priceForegroundColor = AppSettings.instance.getDisplaySettings().LowColor;
									priceBackgroundColor = Colors.priceBackgroundColor();
								}
								if ((data.Flags & PriceFlags.LastTradePrice) != 0)
								{
									priceForegroundColor = Colors.priceForegroundColor();
									priceBackgroundColor = AppSettings.instance.getDisplaySettings().TradeColor;
								}
								if ((data.Flags & PriceFlags.AvgOpenPriceLong) != 0)
								{
									priceForegroundColor = Colors.bidOfferTextColor();
									priceBackgroundColor = AppSettings.instance.getDisplaySettings().BidColor;
								}
								if ((data.Flags & PriceFlags.AvgOpenPriceShort) != 0)
								{
									priceForegroundColor = Colors.bidOfferTextColor();
									priceBackgroundColor = AppSettings.instance.getDisplaySettings().OfferColor;
								}
							}
	
							ladderPaint.setColor(priceBackgroundColor);
							ladderPaint.setAlpha(column.getRenderAlpha());
							ladderPaint.setStyle(Paint.Style.FILL);
							
							{
								// Feedback calculation, if priceIncrement matches the feedback price increments
								
								final float NO_FEEDBACK = 1.0f;
								
								Integer effectivePriceIncs = null;
								float effectiveRadialFeedbackLevel = NO_FEEDBACK;
								
								// Radial feedback applies only to rows with a price. Animated
								// feedback on the feedback row wins over the static highlight,
								// which is drawn at level 0.0, the largest radius.
								if (null != data.RowPrice)
								{
									// Check radial feedback
									if ((null != mFeedbackPriceIncrements) && (priceIncrement == mFeedbackPriceIncrements.intValue()) && (mFeedbackLevel < NO_FEEDBACK))
									{	
										effectivePriceIncs = mFeedbackPriceIncrements;
										effectiveRadialFeedbackLevel = mFeedbackLevel;
									}
									// Highlighted price is drawn with full radial feedback
									else if ((null != mHighlightPriceIncrements) && (priceIncrement == mHighlightPriceIncrements.intValue()))
									{	
										effectivePriceIncs = mHighlightPriceIncrements;
										effectiveRadialFeedbackLevel = 0.0f;
									}
								}
								
								// Draw the background with radial feedback where applicable 
									
								if (null != effectivePriceIncs)
								{
									final float cx = mCellScratchRect.exactCenterX();
									final float cy = mCellScratchRect.exactCenterY();
									// Radius is half the sum of height and width, shrunk by the
									// feedback level: a 110 by 40 cell has radius 75, so level 0.6
									// draws a white centre fading to the background over 30 px.
									// Level 1.0 never reaches here.
									final float radius = (mCellScratchRect.height() + mCellScratchRect.width()) / 2.0f;
									float scaledRadius = radius * (1.0f - effectiveRadialFeedbackLevel);
									
									ladderPaint.setShader(new RadialGradient(cx, cy, scaledRadius, 0xFFFFFFFF, priceBackgroundColor, Shader.TileMode.CLAMP));
									canvas.drawRect(mCellScratchRect, ladderPaint);
									// The shader is cleared at once because ladderPaint is shared
									// by every later cell.
									ladderPaint.setShader(null);
								}
								else
								{
									canvas.drawRect(mCellScratchRect, ladderPaint);
								}
							}
							
							ladderPaint.setStyle(Paint.Style.STROKE);
							ladderPaint.setColor(Colors.cellBorderColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
	
							ladderPaint.setColor(priceForegroundColor);
							ladderPaint.setAlpha(column.getRenderAlpha());
							ladderPaint.setStyle(Paint.Style.FILL);
							ladderPaint.setTypeface(Typeface.SANS_SERIF);
							final String text = getFormattedCellText(column, data);
							ladderPaint.setTextAlign(Paint.Align.CENTER);
							ladderPaint.getTextBounds(text, 0, text.length(), mTextRect);
		
							canvas.save();
							canvas.clipRect(mCellClipScratchRect);
							
							// Use bold font for priceIncrement matching feedback price increments while doing radial feedback for this price
							if ((null != mFeedbackPriceIncrements) && (priceIncrement == mFeedbackPriceIncrements.intValue()) && (mFeedbackLevel < 1.0f))
							{
								ladderPaint.setTypeface(mBoldTypeface);
							}
							
							float textScaleX = computeCellTextXScale(text, mCellScratchRect, mCellXPad, ladderPaint);
							ladderPaint.setTextScaleX(textScaleX);
							canvas.drawText(text, x_cellLeft + width / 2, y_cellCenter + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
							ladderPaint.setTypeface(Typeface.SANS_SERIF);
							canvas.restore();
							break;
	
						case Bid:
	
							// Bid column: a filled cell with text needs non-empty text, positive
							// displayable bid volume under the implied price setting, and a
							// non-Pit display; otherwise an inactive cell is drawn.
							final String bidtext = getFormattedCellText(column, data);
							
							int bidVolume = data.getDisplayableBids(AppSettings.instance.MarketData.ImpliedPriceDisplay);
							
							if (!bidtext.isEmpty() && (bidVolume > 0) && mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit)
							{
								ladderPaint.setColor(AppSettings.instance.getDisplaySettings().BidColorBackground);
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								canvas.drawRect(mCellScratchRect, ladderPaint);
								
								// Background proportional volume gradient.
								
								if (AppSettings.instance.Contract.ProportionalVolume && maxBidOfferVolume > 0.0f && (mLadderProperties.BidColumnGradientDirection != GradientDirection.None))
								{
									ladderPaint.setColor(AppSettings.instance.getDisplaySettings().BidColor);
									ladderPaint.setAlpha(column.getRenderAlpha());
									
									float volumePercentage = (float)bidVolume / maxBidOfferVolume;
									float widthf = Math.min(mCellScratchRect.width(), (mCellScratchRect.width() * volumePercentage) + 1.0f);
									
									if (mLadderProperties.BidColumnGradientDirection == GradientDirection.LefToRight)
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.left, mCellScratchRect.top, mCellScratchRect.left + widthf, mCellScratchRect.bottom, ladderPaint);
									}
									else
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.right - widthf, mCellScratchRect.top, mCellScratchRect.right, mCellScratchRect.bottom, ladderPaint);
									}
								}
								
								ladderPaint.setStyle(Paint.Style.STROKE);
								ladderPaint.setColor(Colors.cellBorderColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								canvas.drawRect(mCellScratchRect, ladderPaint);
								ladderPaint.setColor(Colors.bidOfferTextColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								ladderPaint.setTypeface(Typeface.SANS_SERIF);
								ladderPaint.setTextAlign(Paint.Align.CENTER);
								
								canvas.save();
								canvas.clipRect(mCellClipScratchRect);
								
								float textScaleX2 = computeCellTextXScale(bidtext, mCellScratchRect, mCellXPad, ladderPaint);
								ladderPaint.setTextScaleX(textScaleX2);
								canvas.drawText(bidtext, x_cellLeft + width / 2, y_cellCenter + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
								canvas.restore();
							}
							else
							{
								int color = Colors.inactiveBidOfferBackgroundColor();
								
								// Show the price limits.
								
								if (!tradeProfile && AppSettings.instance.Contract.ShowPriceLimits && data.RowPrice != null)
								{
									if (highPriceLimit != null && data.RowPrice.compareTo(highPriceLimit) > 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
									else if (lowPriceLimit != null && data.RowPrice.compareTo(lowPriceLimit) < 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
								}
								
								// Force zero row background to the price background if trade profile
								
								if (tradeProfile && yCurrent == 0)
									color = Colors.priceBackgroundColor();
	
								ladderPaint.setColor(color);
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								canvas.drawRect(mCellScratchRect, ladderPaint);
	
								ladderPaint.setStyle(Paint.Style.STROKE);
								ladderPaint.setColor(Colors.cellBorderColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								canvas.drawRect(mCellScratchRect, ladderPaint);
							}
							break;
						// MyBid column: shows the working bid volume at the row price. During a
						// buy-side drag revision the start and current rows show the volume
						// working at the start price, dimmed to alpha 125 over an inactive
						// background, to preview the move.
						case MyBid:
							
							boolean working = false;
							
							if (data.RowPrice != null && mWorkingData != null && mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit)
							{
								int bidVol = mWorkingData.getBidVolume(data.RowPrice);
								int alpha = column.getRenderAlpha();
								
								if (mTouchListener != null 
									&& mTouchListener instanceof DragRevisionTouchListener 
									&& ((DragRevisionTouchListener)mTouchListener).getSide().equals(BuySell.Buy))
								{	
									DragRevisionTouchListener revisionListener = (DragRevisionTouchListener)mTouchListener;
									final Price currentPrice = revisionListener.getCurrentPrice();
									final Price startPrice = revisionListener.getStartPrice();
									
									if ((data.RowPrice.equals(currentPrice) || data.RowPrice.equals(startPrice)) && (currentPrice != startPrice))
									{
										// The row at the drag target has no order yet, so its
										// volume is read at the start price.
										bidVol = mWorkingData.getBidVolume(revisionListener.getStartPrice());
										
										ladderPaint.setColor(Colors.inactiveBidOfferBackgroundColor());
										ladderPaint.setAlpha(column.getRenderAlpha());
										ladderPaint.setStyle(Paint.Style.FILL);
										canvas.drawRect(mCellScratchRect, ladderPaint);
										
										// Dim the order while it is being dragged
										alpha = 125;
									}
									else
									{
										alpha = column.getRenderAlpha();
									}
								}
							
								if (bidVol > 0)
								{	
									int color = AppSettings.instance.getDisplaySettings().BidColor;
									
									String bidVolText = Integer.toString(bidVol);
									ladderPaint.setColor(color);
									ladderPaint.setAlpha(alpha);
									ladderPaint.setStyle(Paint.Style.FILL);
									canvas.drawRect(mCellScratchRect, ladderPaint);
									ladderPaint.setStyle(Paint.Style.STROKE);
									ladderPaint.setColor(Colors.cellBorderColor());
									ladderPaint.setAlpha(alpha);
									canvas.drawRect(mCellScratchRect, ladderPaint);
									ladderPaint.setColor(Colors.bidOfferTextColor());
									ladderPaint.setAlpha(alpha);
									ladderPaint.setStyle(Paint.Style.FILL);
									ladderPaint.setTypeface(Typeface.SANS_SERIF);
									ladderPaint.setTextAlign(Paint.Align.CENTER);
			
									canvas.save();
									canvas.clipRect(mCellClipScratchRect);
									
									float textScaleX2 = computeCellTextXScale(bidVolText, mCellScratchRect, mCellXPad, ladderPaint);
									ladderPaint.setTextScaleX(textScaleX2);
									
									canvas.drawText(bidVolText, x_cellLeft + width / 2, y_cellCenter + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
									
									canvas.restore();
									
									working = true;
								}
							}
							
							// Rows without a drawn order fall back to the same inactive or price
							// limit background as the bid column.
							if (!working)
							{
								int color = Colors.inactiveBidOfferBackgroundColor();
								
								if (!tradeProfile && AppSettings.instance.Contract.ShowPriceLimits && data.RowPrice != null)
								{
									if (highPriceLimit != null && data.RowPrice.compareTo(highPriceLimit) > 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
									else if (lowPriceLimit != null && data.RowPrice.compareTo(lowPriceLimit) < 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
								}
								
								// Force zero row background to the price background if trade profile
								
								if (tradeProfile && yCurrent == 0)
									color = Colors.priceBackgroundColor();
			
								ladderPaint.setColor(color);
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								canvas.drawRect(mCellScratchRect, ladderPaint);
			
								ladderPaint.setStyle(Paint.Style.STROKE);
								ladderPaint.setColor(Colors.cellBorderColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								canvas.drawRect(mCellScratchRect, ladderPaint);
							}
							break;
	
						// Offer column mirrors the bid column with offer volume, offer colours and
						// its own gradient direction.
						case Offer:
						
							final String offertext = getFormattedCellText(column, data);
							
							int offerVolume = data.getDisplayableOffers(AppSettings.instance.MarketData.ImpliedPriceDisplay);	
							
							if (!offertext.isEmpty() && (offerVolume > 0) && mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit) 
							{
							
								ladderPaint.setColor(AppSettings.instance.getDisplaySettings().OfferColorBackground);
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								canvas.drawRect(mCellScratchRect, ladderPaint);
								
								// Proportional, gradient
								
								if (AppSettings.instance.Contract.ProportionalVolume && maxBidOfferVolume > 0.0f && (mLadderProperties.OfferColumnGradientDirection != GradientDirection.None))
								{
									ladderPaint.setColor(AppSettings.instance.getDisplaySettings().OfferColor);
									ladderPaint.setAlpha(column.getRenderAlpha());
									
									float volumePercentage = (float)offerVolume / maxBidOfferVolume;
									float widthf = Math.min(mCellScratchRect.width(), (mCellScratchRect.width() * volumePercentage) + 1.0f);
		
									if (mLadderProperties.OfferColumnGradientDirection == GradientDirection.LefToRight)
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.left, mCellScratchRect.top, mCellScratchRect.left + widthf, mCellScratchRect.bottom, ladderPaint);
									}
									else
									{
										if (widthf > 0)
											canvas.drawRect(mCellScratchRect.right - widthf, mCellScratchRect.top, mCellScratchRect.right, mCellScratchRect.bottom, ladderPaint);
									}
								}
								
								ladderPaint.setStyle(Paint.Style.STROKE);
								ladderPaint.setColor(Colors.cellBorderColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								canvas.drawRect(mCellScratchRect, ladderPaint);
								ladderPaint.setColor(Colors.bidOfferTextColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								ladderPaint.setTypeface(Typeface.SANS_SERIF);
								ladderPaint.setTextAlign(Paint.Align.CENTER);
								
								canvas.save();
								canvas.clipRect(mCellClipScratchRect);
								
								float textScaleX2 = computeCellTextXScale(offertext, mCellScratchRect, mCellXPad, ladderPaint);
								ladderPaint.setTextScaleX(textScaleX2);
								
								canvas.drawText(offertext, x_cellLeft + width / 2, y_cellCenter + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
								canvas.restore();
							}
							else
							{
								int color = Colors.inactiveBidOfferBackgroundColor();		
								
								if (!tradeProfile && AppSettings.instance.Contract.ShowPriceLimits && data.RowPrice != null)
								{
									if (highPriceLimit != null && data.RowPrice.compareTo(highPriceLimit) > 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
									else if (lowPriceLimit != null && data.RowPrice.compareTo(lowPriceLimit) < 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
								}
			
								// Force zero row background to the price background if trade profile
								
								if (tradeProfile && yCurrent == 0)
									color = Colors.priceBackgroundColor();
			
								ladderPaint.setColor(color);
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								canvas.drawRect(mCellScratchRect, ladderPaint);
				
								ladderPaint.setStyle(Paint.Style.STROKE);
								ladderPaint.setColor(Colors.cellBorderColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								canvas.drawRect(mCellScratchRect, ladderPaint);
							}
							break;
	
						// MyOffer mirrors MyBid for working offers and sell-side drag revisions.
						case MyOffer:
							
							boolean workingOffer = false;
							
							if (data.RowPrice != null && mWorkingData != null && mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit)
							{
								int offerVol = mWorkingData.getOfferVolume(data.RowPrice);
								int alpha = column.getRenderAlpha();
								
								if (mTouchListener != null 
										&& mTouchListener instanceof DragRevisionTouchListener 
										&& ((DragRevisionTouchListener)mTouchListener).getSide().equals(BuySell.Sell))
								{	
									DragRevisionTouchListener revisionListener = (DragRevisionTouchListener)mTouchListener;
									final Price currentPrice = revisionListener.getCurrentPrice();
									final Price startPrice = revisionListener.getStartPrice();
									
									if ((data.RowPrice.equals(currentPrice) || data.RowPrice.equals(startPrice)) && (currentPrice != startPrice))
									{
										offerVol = mWorkingData.getOfferVolume(revisionListener.getStartPrice());
										
										ladderPaint.setColor(Colors.inactiveBidOfferBackgroundColor());
										ladderPaint.setAlpha(column.getRenderAlpha());
										ladderPaint.setStyle(Paint.Style.FILL);
										canvas.drawRect(mCellScratchRect, ladderPaint);
										
										// Dim the order while it is being dragged
										alpha = 125;
									}
									else
									{
										alpha = column.getRenderAlpha();
									}
								}
								
								if (offerVol > 0)
								{	
									int color = AppSettings.instance.getDisplaySettings().OfferColor;
									String offerVolText = Integer.toString(offerVol);
									
									ladderPaint.setColor(color);
									ladderPaint.setAlpha(alpha);
									ladderPaint.setStyle(Paint.Style.FILL);
									canvas.drawRect(mCellScratchRect, ladderPaint);
									ladderPaint.setStyle(Paint.Style.STROKE);
									ladderPaint.setColor(Colors.cellBorderColor());
									ladderPaint.setAlpha(alpha);
									canvas.drawRect(mCellScratchRect, ladderPaint);
									ladderPaint.setColor(Colors.bidOfferTextColor());
									ladderPaint.setAlpha(alpha);
									ladderPaint.setStyle(Paint.Style.FILL);
									ladderPaint.setTypeface(Typeface.SANS_SERIF);
									ladderPaint.setTextAlign(Paint.Align.CENTER);	
									
									canvas.save();
									canvas.clipRect(mCellClipScratchRect);
									
									float textScaleX2 = computeCellTextXScale(offerVolText, mCellScratchRect, mCellXPad, ladderPaint);
									ladderPaint.setTextScaleX(textScaleX2);
									
									canvas.drawText(offerVolText, x_cellLeft + width / 2, y_cellCenter + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
									
									canvas.restore();
									
									workingOffer = true;
								}
							}
							
							if (!workingOffer)
							{
								int color = Colors.inactiveBidOfferBackgroundColor();
								
								if (!tradeProfile && AppSettings.instance.Contract.ShowPriceLimits && data.RowPrice != null)
								{
									if (highPriceLimit != null && data.RowPrice.compareTo(highPriceLimit) > 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
									else if (lowPriceLimit != null && data.RowPrice.compareTo(lowPriceLimit) < 0)
									{
										color = Colors.priceLimitBackgroundColor();
									}
								}
								
								// Force zero row background to the price background if trade profile
								
								if (tradeProfile && yCurrent == 0)
									color = Colors.priceBackgroundColor();
			
								ladderPaint.setColor(color);
								ladderPaint.setAlpha(column.getRenderAlpha());
								ladderPaint.setStyle(Paint.Style.FILL);
								canvas.drawRect(mCellScratchRect, ladderPaint);
			
								ladderPaint.setStyle(Paint.Style.STROKE);
								ladderPaint.setColor(Colors.cellBorderColor());
								ladderPaint.setAlpha(column.getRenderAlpha());
								canvas.drawRect(mCellScratchRect, ladderPaint);
							}
							break;
							
						// Any other column id gets a plain background and border.
						default:
							
							ladderPaint.setStyle(Paint.Style.FILL);
							ladderPaint.setColor(Colors.priceBackgroundColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
							ladderPaint.setTypeface(Typeface.SANS_SERIF);
							
							ladderPaint.setStyle(Paint.Style.STROKE);
							ladderPaint.setColor(Colors.cellBorderColor());
							ladderPaint.setAlpha(column.getRenderAlpha());
							canvas.drawRect(mCellScratchRect, ladderPaint);
							break;
					}
				}
				
				++yCurrent;
			}

			// Paint the trade history over the history column
			
			if (mHistoryLadderColumn.getVisible() && mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit)
			{
				paintTradeHistory(canvas);
			}
		}
		catch (Exception ex)
		{
			// Drawing errors are logged so one bad frame does not end drawing; the finally restore
			// balances the save made before the clip.
			Log.e(TAG, "onDraw(), Error", ex);
		}
		finally
		{	
			canvas.restore();
		}

		// Render Column Header Data
		
		ladderPaint.setTextScaleX(1.0f);
		
		// Headers are drawn after the clip is restored, using the same sorted columns, positions
		// and alpha as the rows.
		for (LadderColumn column: sortedColumns)
		{
			if (column.getVisible())
			{
				final int x_cellLeft = column.getPosition() + column.getPositionOffset();
				final int width = column.getWidth();
				final int alpha = column.getRenderAlpha();
				
				mCellScratchRect.left = x_cellLeft;
				mCellScratchRect.top = 0;
				mCellScratchRect.right = x_cellLeft + width;
				mCellScratchRect.bottom = mColHdrHeight;
				
				// Paint column header background
				
				ladderPaint.setStyle(Paint.Style.FILL);
				ladderPaint.setColor(Colors.priceBackgroundColor());
				ladderPaint.setAlpha(alpha);
				
				if (null != mColHdrBgGradient)
				{
					ladderPaint.setShader(mColHdrBgGradient);
					canvas.drawRect(mCellScratchRect, ladderPaint);
					ladderPaint.setShader(null);
				}
				else
				{
					canvas.drawRect(mCellScratchRect, ladderPaint);
				}
	
				ladderPaint.setStyle(Paint.Style.STROKE);
				ladderPaint.setColor(Colors.cellBorderColor());
				ladderPaint.setAlpha(alpha);
				canvas.drawRect(mCellScratchRect, ladderPaint);
				
				// Get data and accent color.
				
				String text = column.ColumnId.getDescription();
				ladderPaint.setColor(Colors.bidOfferTextColor());	
				
				// The price header shows the snapshot's net change text instead of the column
				// name, coloured by comparing the net change with zero; zero or null keeps the
				// default colour.
				if (column.ColumnId == LadderColumnId.Price)
				{
					if (mDepth != null)
					{
						text = mDepth.getNetChangeDisplay();
						Price netChange = mDepth.getNetChange();
						if (netChange != null)
						{
							if (netChange.compareTo(Price.Zero) > 0)
								ladderPaint.setColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
							else if (netChange.compareTo(Price.Zero) < 0)
								ladderPaint.setColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
						}
					}
				}
				
				ladderPaint.setAlpha(alpha);
				ladderPaint.setStyle(Paint.Style.FILL);
				ladderPaint.setTypeface(Typeface.SANS_SERIF);
				
				ladderPaint.setTextAlign(Paint.Align.CENTER);
				ladderPaint.getTextBounds(text, 0, text.length(), mTextRect);
				
				int y = (mCellScratchRect.top + mCellScratchRect.bottom) / 2;
				
				canvas.save();
				canvas.clipRect(mCellScratchRect);
				
				canvas.drawText(text, x_cellLeft + width / 2, y + (mTextRect.bottom - mTextRect.top) / 2, ladderPaint);
				
				canvas.restore();
			}
		}
	}
	
	//*************************************************************************
	//* computeCellTextXScale(), Retrieve text x scale to fit in the cell, or 1.0f if it already fits.
	//*************************************************************************
	
	private float computeCellTextXScale(String text, Rect cellRect, float cellXPad, Paint p)
	{
		// Returns the horizontal text scale that fits the text into the cell less mCellXPad, never
		// above 1.0. A 100 px cell, 12 px padding and 120 px of text give (100 − 12) / 120 ≈ 0.73;
		// text that already fits gives 1.0. Bounds go into mScaleRect, leaving mTextRect as it
		// was.
		p.getTextBounds(text, 0, text.length(), mScaleRect);
		float scale = Math.min(1.0f, ((float)(cellRect.width()) - mCellXPad) / (float)mScaleRect.width()); 
		return scale;
	}
	
	//*************************************************************************
	//* paintTradeHistory()
	//*************************************************************************
	
	private void paintTradeHistory(Canvas canvas)
	{
		// Draws one bar per recent trade across the history column, each spanning its price's row,
		// and stops once MaxTradeHistoryBars bars are drawn or the bars fill the column width.
		if (null == mDepth)
			return;
		
		final int left = mHistoryLadderColumn.getPosition() + mHistoryLadderColumn.getPositionOffset();
		final int width = mHistoryLadderColumn.getWidth();
		
		canvas.save();
		
		final int top = mColHdrHeight;
		final int bottom = getHeight();
		canvas.clipRect(left, top, left + width, bottom);
		
		try
		{
			// Bar width is the column width over the bar limit, rounded away from zero and at
			// least 1 px: 110 px and 20 bars give 5.5, rounded to 6.
			final int barWidth = Math.max(1, (int)MathUtil.RoundAwayFromZero((float)width / (float)AppSettings.instance.Contract.MaxTradeHistoryBars));
			
			NDateTime currentTime = getRemoteTime();
			// Plot ranges are cached by the trade price's double value so repeated trades at one
			// price query the scale once per draw.
			SparseDoubleArray<Range<Integer>> yRangeCache = new SparseDoubleArray<>();
			int itemCount = 0;
			int barWidthTotal = 0;
			
			for (MsgMarketTradeHistoryD.TradeHistory item : mDepth.getTradeHistory())
			{
				int tradeHistoryFromColor = AppSettings.instance.getDisplaySettings().TradeColor;
				
				if ((itemCount < AppSettings.instance.Contract.MaxTradeHistoryBars) && barWidthTotal < width)
				{
					int tradeHistoryToColor = tradeHistoryFromColor;
					
					if (AppSettings.instance.Contract.TradeFadeTime > 0)
					{
						tradeHistoryToColor = GraphicsUtil.getFadedColor(
								AppSettings.instance.getDisplaySettings().TradeColor,
								AppSettings.instance.getDisplaySettings().TradeColorFade,
								item.Time,
								currentTime,
								AppSettings.instance.Contract.TradeFadeTime);
					}
					
					// Get price range
					
					Range<Integer> rowRange = yRangeCache.get(item.Price.getDoubleValue());
					if (null == rowRange)
					{
						rowRange = mPriceScale.getPlotRangeForPrice(item.Price);
						yRangeCache.put(item.Price.getDoubleValue(), rowRange);
					}
					
					// LefToRight stacks bars rightward from the column's left edge; otherwise they
					// stack leftward from the right edge.
					if (mLadderProperties.HistoryColumnGradientDirection == GradientDirection.LefToRight)
					{
						final int cellLeft = left + barWidthTotal;
						mCellScratchRect.left = cellLeft;
						mCellScratchRect.top = rowRange.start();
						mCellScratchRect.right = cellLeft + barWidth;
						mCellScratchRect.bottom = rowRange.end();
					}
					else
					{
						final int cellRight = (left + width) - barWidthTotal;
						mCellScratchRect.left = cellRight - barWidth;
						mCellScratchRect.top = rowRange.start();
						mCellScratchRect.right = cellRight;
						mCellScratchRect.bottom = rowRange.end();
					}
					
					ladderPaint.setColor(tradeHistoryToColor);
					ladderPaint.setAlpha(mHistoryLadderColumn.getRenderAlpha());
					ladderPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(mCellScratchRect, ladderPaint);
					
					++itemCount;
					barWidthTotal += barWidth;
				}
				else
					break;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "paintTradeHistory(), Error.", ex);
		}
		finally
		{
			canvas.restore();
		}
	}
	
	//*************************************************************************
	//* getFormattedCellText()
	//*************************************************************************
	
	private String getFormattedCellText(LadderColumn column, LadderRowData data)
	{
		// Builds the text for a cell, or an empty string when the row has no market; the bid and
		// offer branches of onDraw treat empty text as nothing to show.
		String text = "";
		
		if (null == data || null == data.getMarket())
			return text;
		
		Market m = data.getMarket();
		// The price-string cache holds for one market and one price display mode only, so a change
		// of either empties it before use.
		if (!m.getMarketID().equals(mFormattedMarketPricesMarketID))
		{
			mFormattedMarketPrices.clear();
			mFormattedMarketPricesMarketID = m.getMarketID();
		}
		if (mFormattedMarketPricesDisplayMode != AppSettings.instance.MarketData.PriceDisplay)
		{
			mFormattedMarketPrices.clear();
			mFormattedMarketPricesDisplayMode = AppSettings.instance.MarketData.PriceDisplay;
		}
		
		switch (column.ColumnId)
		{	
			case Price:
				switch (mLadderProperties.PriceDisplay)
				{
					case Price:
						text = mFormattedMarketPrices.get(data.PriceIncrements);
						if (text == null)
						{
							Price price = data.RowPrice != null ? data.RowPrice : Price.fromIncrements(data.getMarket(), data.PriceIncrements);
							text = PriceFormat.convertPriceToDisplayFormat(price, data.getMarket(), AppSettings.instance.MarketData.PriceDisplay);
							
							// Strings for cached markets are formatted every time and not stored.
							if (!m.isCachedMarket())
								mFormattedMarketPrices.put(data.PriceIncrements, text);
						}
						break;
					case Pit:
						text = mFormattedMarketPrices.get(data.PriceIncrements);
						if (text == null)
						{
							Price price = data.RowPrice != null ? data.RowPrice : Price.fromIncrements(data.getMarket(), data.PriceIncrements);
							text = PriceFormat.convertPriceToDisplayFormat(price, data.getMarket(), AppSettings.instance.MarketData.PriceDisplay);
							
							if (!m.isCachedMarket())
								mFormattedMarketPrices.put(data.PriceIncrements, text);
						}
						break;
				}
				// With the last trade shown in the price column, the flagged row's price gets ' /
				// ' and the last trade volume appended, so a volume of 3 adds ' / 3'.
				if ((AppSettings.instance.Contract.LastTradeInPriceColumn) && ((data.Flags & PriceFlags.LastTradePrice) != 0))
				{
					if (mDepth != null && mDepth.getLastTrade() != null && mLadderProperties.PriceDisplay != LadderPriceDisplayMode.Pit)
						text += " / " + mDepth.getLastTrade().Volume;
				}
				break;

			case Bid:
				
				// Implied bids show as the total bid volume in parentheses when implied data
				// exists and either all implied prices are displayed or the market supports
				// implied matching with implied display not None. The '*' prefix is dropped for
				// markets with implied matching, so a total of 8 shows '*(8)' or '(8)'.
				boolean shade = false;
				String impliedShade = "*";
				
				if (null == data.ImpliedBids)
				{
					shade = false;
				}
				else if (AppSettings.instance.MarketData.ImpliedPriceDisplay == ImpliedPriceType.All)
				{
					shade = true;
				}
				else if ((data.getMarket() != null) && data.getMarket().isOrderTypeSupported(OrderType.ImpliedMatching) && AppSettings.instance.MarketData.ImpliedPriceDisplay != ImpliedPriceType.None)
				{
					shade = true;
				}
				
				if (shade)
				{
					if (data.getMarket().isOrderTypeSupported(OrderType.ImpliedMatching))
					{
						impliedShade = "";
					}
					
					int totalBidVolume = data.getTotalBidVolume();
					if (totalBidVolume > 0)
					{
						text = impliedShade + "(" + totalBidVolume + ")";
					}
					else
					{
						Log.w(TAG, String.format("getFormattedCellText() [%s], bid ticks: #%d#, implied: %d, real: %d gave total volume of <= 0", data.getMarket().getMarketID(), data.PriceIncrements, data.ImpliedBids, data.Bids));
						// A total of zero or less falls back to the plain bid count, or the empty
						// string when there is none.
						text = (data.Bids != null) ? data.Bids.toString() : text;
					}
				}
				else
				{
					text = (data.Bids != null) ? data.Bids.toString() : text;
				}

				break;

			case Offer:
				
				// Offer text follows the same implied-shading rules as bids, using offer volumes.
				boolean shadeOffer = false;
				String impliedShadeOffer = "*";
				
				if (null == data.ImpliedOffers)
				{
					shadeOffer = false;
				}
				else if (AppSettings.instance.MarketData.ImpliedPriceDisplay == ImpliedPriceType.All)
				{
					shadeOffer = true;
				}
				else if ((data.getMarket() != null) && data.getMarket().isOrderTypeSupported(OrderType.ImpliedMatching) && AppSettings.instance.MarketData.ImpliedPriceDisplay != ImpliedPriceType.None)
				{
					shadeOffer = true;
				}
				
				if (shadeOffer)
				{
					if (data.getMarket().isOrderTypeSupported(OrderType.ImpliedMatching))
					{
						impliedShadeOffer = "";
					}
					
					int totalOfferVolume = data.getTotalOfferVolume();
					if (totalOfferVolume > 0)
					{
						text = impliedShadeOffer + "(" + totalOfferVolume + ")";
					}
					else
					{
						Log.w(TAG, String.format("getFormattedCellText() [%s], offer ticks: #%d#, implied: %d, real: %d gave total volume of <= 0", data.getMarket().getMarketID(), data.PriceIncrements, data.ImpliedOffers, data.Offers));
						text = (data.Offers != null) ? data.Offers.toString() : text;
					}
				}
				else
				{
					text = (data.Offers != null) ? data.Offers.toString() : text;
				}

				break;
				
			case Total:
				text = (data.TradeVolume != null) ? data.TradeVolume.toString() : text;
				break;
		}

		return text;
	}

	//*************************************************************************
	//* Event Handling
	//*************************************************************************
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Use external touch handler if one is installed

		if (mTouchListener != null)
		{
			// An installed listener keeps receiving events while it returns true; returning false
			// removes it and notifies the configuration listener.
			final boolean continueTouch = mTouchListener.onTouch(this, event);
			if (!continueTouch)
			{
				mTouchListener = null; 
				onConfigurationChange();
			}
			return continueTouch; // stop processing if external handler returns false
		}
		
		// Use gesture handler if handling gestures

		mGestureDetector.onTouchEvent(event);
		// Consumed whenever no listener is installed, so the detector receives the whole gesture
		// stream.
		return true;
	}

	/**
	 * Toggles the gradient direction of a column on header double tap, or recenters on price column double tap.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		// Change the gradient direction on double tap on the column header.
		
		int y = (int)e.getY();
		
		// Header double taps toggle a column's gradient direction only while proportional volume
		// is on. Any direction other than LefToRight, including None, becomes LefToRight, and each
		// change is reported to the configuration listener.
		if (AppSettings.instance.Contract.ProportionalVolume && y < mColHdrHeight)
		{
			int x = (int)e.getX();
			LadderColumn column = getColumnAt(x);
			if (column != null)
			{
				Log.d(TAG, "onDoubleTap(), Col Header: " + column);

				if (column.ColumnId == LadderColumnId.Bid)
				{
				 	if (mLadderProperties.BidColumnGradientDirection == GradientDirection.LefToRight)
						mLadderProperties.BidColumnGradientDirection = GradientDirection.RightToLeft; 
					else
						mLadderProperties.BidColumnGradientDirection = GradientDirection.LefToRight;
					onConfigurationChange();
				}
				else if (column.ColumnId == LadderColumnId.Offer)
				{
					if (mLadderProperties.OfferColumnGradientDirection == GradientDirection.LefToRight)
						mLadderProperties.OfferColumnGradientDirection = GradientDirection.RightToLeft; 
					else
						mLadderProperties.OfferColumnGradientDirection = GradientDirection.LefToRight;
					onConfigurationChange();
				}
				else if (column.ColumnId == LadderColumnId.Total)
				{
					if (mLadderProperties.TotalColumnGradientDirection == GradientDirection.LefToRight)
						mLadderProperties.TotalColumnGradientDirection = GradientDirection.RightToLeft; 
					else
						mLadderProperties.TotalColumnGradientDirection = GradientDirection.LefToRight;
					onConfigurationChange();
				}
				else if (column.ColumnId == LadderColumnId.Trade)
				{
					if (mLadderProperties.TradeColumnGradientDirection == GradientDirection.LefToRight)
						mLadderProperties.TradeColumnGradientDirection = GradientDirection.RightToLeft; 
					else
						mLadderProperties.TradeColumnGradientDirection = GradientDirection.LefToRight;
					onConfigurationChange();
				}
				else if (column.ColumnId == LadderColumnId.History)
				{
					if (mLadderProperties.HistoryColumnGradientDirection == GradientDirection.LefToRight)
						mLadderProperties.HistoryColumnGradientDirection = GradientDirection.RightToLeft; 
					else
						mLadderProperties.HistoryColumnGradientDirection = GradientDirection.LefToRight;
					onConfigurationChange();
				}
			}	
		}
		
		// Scroll display to our current price if the price column was double tapped.
		
		if (y > mColHdrHeight)
		{
			int x = (int)e.getX();
			LadderColumn column = getColumnAt(x);
			if (column != null && column.ColumnId == LadderColumnId.Price)
			{
				if (AppSettings.instance.Contract.AutoTrack != AutoTrackMode.Centered)
				{
					centerDisplay();
					return true;
				}
				else
					return false;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Touching down stops any fling in progress.
		mScroller.forceFinished(true);
		postInvalidateOnAnimation();
		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Flings scroll only in Smooth and Depth modes. The Scroller starts at 0 with unbounded
		// limits; computeScroll applies each change in its y value to the price scale.
		if ((AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Smooth) || (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Depth))
		{	
			mScroller.fling(0, 0, (int)velocityX, (int)velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
			postInvalidateOnAnimation(); // To force a redraw
		}
		
		return false;
	}
		
	@Override
	public void onLongPress(MotionEvent e)
	{
		int y = (int)e.getY();
		
		// Drag Column Header for rearrangement
		
		if (y < mColHdrHeight)
		{
			int x = (int)e.getX();
			LadderColumn column = getColumnAt(x);
			if (column != null)
			{	
				// Haptic feedback
				
				Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null && v.hasVibrator())
				{	
					v.vibrate(45);
				}
				
				// Start the column drag.
				
				mTouchListener = new ColumnDragTouchListener(this, e, column);
			}
			return;
		}
		
		// Drag revise column data when revisions are enabled
		
		if (AppSettings.instance.Tap2Trade.DragReviseMethod != DragRevise.Disabled)
		{
			int x = (int)e.getX();
			LadderColumn column = getColumnAt(x);
			
			if (null == column)
				return;
			// A drag revision starts only from the own-order columns and only when a working order
			// exists at the pressed price on that side.
			if (column.ColumnId != LadderColumnId.MyBid && column.ColumnId != LadderColumnId.MyOffer)
				return;
			
			Price price = mPriceScale.getPriceAtPosition(y);
			
			// Use the drag revise start price while its press feedback is in effect
			
			if (mFeedbackPriceType == FeedbackPriceType.DragReviseStart)
				price = Price.fromIncrements(mDepth.getMarket(), mFeedbackPriceIncrements);
			
			if (null == mWorkingData)
				return;
			
			// Handle drag based on column id and the presence of a working order for the column price.
			// Drag will load if a valid working order is found.
			
			if (column.ColumnId == LadderColumnId.MyBid)
			{	
				// Only load if bid working for this price
				
				final int qty = mWorkingData.getBidVolume(price);
				if (qty > 0)
				{	
					mTouchListener = new DragRevisionTouchListener(this, e, BuySell.Buy, price);
				}
			}
			else if (column.ColumnId == LadderColumnId.MyOffer)
			{
				// Only load if offer working for this price
				
				final int qty = mWorkingData.getOfferVolume(price);
				if (qty > 0)
				{	
					mTouchListener = new DragRevisionTouchListener(this, e, BuySell.Sell, price);
				}
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// In Centered and AutoRecenter modes a drag does not move the ladder; tracking is
		// re-applied instead. Otherwise the scale moves opposite to distanceY, which the detector
		// reports as previous minus current position.
		if ((AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered) || (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.AutoRecenter))
		{
			centerOnDepthUpdate( EnumSet.noneOf(CenterFlags.class) );
		}
		else 
		{
			// Display and finger move in opposite directions
			
			mPriceScale.scrollScale(PriceScale.ScrollUnit.Pixels, (int)distanceY * -1);
			mPriceScale.commitScrollPosition(); // remember scroll position to prevent loss on refresh
			
			mYScrollAnchored = false;
		}
		
		postInvalidateOnAnimation(); // To force a redraw
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		try
		{
			int y = (int)e.getY();
			
			// Drag Revise column data when revisions are enabled
			
			if (y > mColHdrHeight)
			{
				int x = (int)e.getX();
				LadderColumn column = getColumnAt(x);
				
				if (null == column)
					return;
				if (mWorkingData == null)
					return;
				if (column.ColumnId != LadderColumnId.MyBid && column.ColumnId != LadderColumnId.MyOffer)
					return;
				if (AppSettings.instance.Tap2Trade.DragReviseMethod == DragRevise.Disabled)
					return;
				
				Price price = mPriceScale.getPriceAtPosition(y);
				
				// Show drag revise start feedback if a working order exists for the column price.
				
				if ((column.ColumnId == LadderColumnId.MyBid && mWorkingData.getBidVolume(price) > 0) 
					|| (column.ColumnId == LadderColumnId.MyOffer && mWorkingData.getOfferVolume(price) > 0))
				{
					setPriceFeedbackPriceIncrements(price.toWholeIncrements(mDepth.getMarket()), FeedbackPriceType.DragReviseStart);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "onShowPress(), Error.", ex);
		}
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		int y = (int)e.getY();
		
		// Submit Trade
		
		if (y > mColHdrHeight)
		{
			int x = (int)e.getX();
			LadderColumn column = getColumnAt(x);
			if (column != null)
			{
				// Taps on the bid, offer, own-order and price columns go to the submit handler,
				// which decides per column through canSubmitToColumn. These taps return true even
				// when nothing is submitted.
				if 	(
					(column.ColumnId == LadderColumnId.Bid) 
					|| (column.ColumnId == LadderColumnId.MyBid) 
					|| (column.ColumnId == LadderColumnId.Offer) 
					|| (column.ColumnId == LadderColumnId.MyOffer) 
					|| (column.ColumnId == LadderColumnId.Price)
					)
				{
					Price price = mPriceScale.getPriceAtPosition(y);
					if (price != null && mSubmitHandler != null && mSubmitHandler.canSubmitToColumn(column.ColumnId) && mDepth != null)
					{	
						try
						{
							MarketDataSnapshot marketDataSnapshot = mDepth.getMarketDataSnapshot();
							mSubmitHandler.onTapSubmit(column.ColumnId, price, mDepth.getMarket(), marketDataSnapshot);
							
							// Give the user audible and visual feedback.
							
							setPriceFeedbackPriceIncrements(price.toWholeIncrements(mDepth.getMarket()), FeedbackPriceType.TapConfirm);
						}
						catch (Exception ex)
						{
							Log.e(TAG, "onSingleTapUp(), SubmitHandler.onSubmit() raised an unhandled exception.", ex);
						}
					}
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Event has no meaning in this context.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	/**
	 * Event has no meaning in this context; see the onSingleTapUp method.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{	
		return false;
	}
	
	//*************************************************************************
	//* Other Methods
	//*************************************************************************
	
	private LadderColumn getColumnAt(int x)
	{
		// Walks visible columns in sorted order, summing widths from 0, and returns the first
		// whose span (left, left + width] holds x; x of 0 or less, or past the last column, gives
		// null.
		LadderColumn column = null;
		if (x >= 0)
		{
			int leftPosition = 0;
			for (LadderColumn col : mLadderColumns)
			{
				if (col.getVisible())
				{
					final int width = col.getWidth(); 
					if (x > leftPosition && x <= leftPosition + width)
					{
						column = col;
						break;
					}
					else
					{
						leftPosition += width;
					}
				}
			}
		}
		return column;
	}
	
	//*************************************************************************
	//* setSubmitHandler()
	//*************************************************************************
	
	public void setSubmitHandler(SubmitHandler submitHandler)
	{
		mSubmitHandler = submitHandler;
	}
	
	//*************************************************************************
	//* setOnConfigurationChangeListener()
	//*************************************************************************
	
	public void setOnConfigurationChangeListener(OnConfigurationChangeListener listener)
	{
		mOnConfigurationChangeListener = listener;
	}
	
	private void onConfigurationChange()
	{
		// Notify listener of configuration changes
		
		if (mOnConfigurationChangeListener != null)
		{
			// Listener errors are logged so a failing callback cannot break touch handling.
			try
			{
				mOnConfigurationChangeListener.OnConfigurationChange(this);
			}
			catch(Exception ex)
			{
				Log.e(TAG, "onConfigurationChange(), Callback handler raised an unhandled exception.", ex);
			}
		}
	}
	
	//*************************************************************************
	//* setOnMarketDataRequestedListener()
	//*************************************************************************
	
	public void setOnMarketDataRequestedListener(OnMarketDataRequestedListener listener)
	{
		mOnMarketDataRequestedListener = listener;
	}
	
	private MarketData OnRequestMarketData()
	{
		// Request market data from the listener
		
		if (mOnMarketDataRequestedListener != null)
		{
			return mOnMarketDataRequestedListener.OnMarketDataRequested();
		}
	
		return null;
	}
	
	/**
	 * Trade fade colours use the market's remote time when market data is available and the device
	 * clock otherwise.
	 */
	private NDateTime getRemoteTime()
	{
		MarketData marketData = OnRequestMarketData();
		
		if (null != marketData)
		{
			return marketData.getRemoteTime();
		}
		else
		{
			return NDateTime.now();
		}
	}

	//*************************************************************************
	//* Persistence
	//*************************************************************************
	
	public void saveConfigurationState()
	{
		// Column order is copied from the current sorted list into LadderProperties, which is then
		// written as XML with the Simple XML Persister and saved under STATE_LADDER_CONFIG.
		try
		{
			// Record the column order sort position
			
			List<LadderColumnId> columnOrder = new ArrayList<>();
			for (LadderColumn column : mLadderColumns)
			{
				columnOrder.add(column.ColumnId);
			}
			mLadderProperties.setColumnOrder(columnOrder);
			
			Serializer serializer = new Persister();
			StringWriter writer = new StringWriter();
	        serializer.write(mLadderProperties, writer);
	        String ladderProperties = writer.toString();
	        
	        ContextSettings.persistent.saveString(STATE_LADDER_CONFIG, ladderProperties);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "saveConfigurationState(), Error.", ex);
		}
	}
	
	public void restoreConfigurationState()
	{
		try
    	{	
			// An empty setting leaves the current properties and layout unchanged; a successful
			// read replaces mLadderProperties and lays the columns out again in the restored
			// order.
			String ladderProperties = ContextSettings.persistent.getString(STATE_LADDER_CONFIG, "");
			
			if (ladderProperties != null && ladderProperties.length() > 0)
			{
				Serializer serializer = new Persister();
				mLadderProperties = serializer.read(LadderProperties.class, ladderProperties);
				
				// Apply the restored layout
				
				ComputeColumnLayout();
				refreshDisplay();
			}
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "restoreConfigurationState(), Error.", ex);
    	}
	}
	
	//*************************************************************************
	//* Drag Revise Logic
	//*************************************************************************
	
	public void setHighlightPrice(Price price)
	{
		// Stored as whole increments of the depth's market so onDraw can compare it with row
		// increments; with no price or no depth the highlight is cleared.
		if (null != price && null != mDepth)
		{
			mHighlightPriceIncrements = price.toWholeIncrements(mDepth.getMarket());
		}
		else
		{
			mHighlightPriceIncrements = null; 
		}
	}
	
	public void setPriceFeedbackPrice(Price price, FeedbackPriceType feedbackType)
	{	
		// Without depth the price cannot be converted, so feedback is set with null increments,
		// which match no row.
		if ((null != mDepth) && (null != price))
		{
			setPriceFeedbackPriceIncrements(price.toWholeIncrements(mDepth.getMarket()), feedbackType);
		}
		else
		{
			setPriceFeedbackPriceIncrements(null, feedbackType);
		}
	}
	
	public void setPriceFeedbackPriceIncrements(Integer priceIncrements, FeedbackPriceType feedbackType)
	{	
		// Both fields are set before an animation starts so its first frame already targets the
		// new row.
		mFeedbackPriceIncrements = priceIncrements;
		mFeedbackPriceType = feedbackType;
		
		// Play required animations based on the feedback type
		
		switch (feedbackType)
		{
			// TapConfirm animates the level from 0 to 1 over 300 ms, accelerating, so the white
			// burst shrinks away, and plays a click at half volume.
			case TapConfirm:
				
				if (null == mFeedbackAnimator) 
				{
					mFeedbackAnimator = ObjectAnimator.ofFloat(this, "PriceFeedbackLevel", 0.0f, 1.0f);
					mFeedbackAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
				}
				mFeedbackAnimator.setDuration(300);
				mFeedbackAnimator.start();
		
				T4Application.playInterfaceClick(0.5f);
				
				break;
			// DragReviseStart grows the burst linearly to full radius over 300 ms and ends at
			// level 0, so the pressed order stays highlighted while its increments match.
			case DragReviseStart:
				
				if (null == mStartReviseAnimator)
				{
					mStartReviseAnimator = ObjectAnimator.ofFloat(this, "PriceFeedbackLevel", 1.0f, 0.0f);
					mStartReviseAnimator.setInterpolator(new LinearInterpolator());
				}
				mStartReviseAnimator.setDuration(300);
				mStartReviseAnimator.start();

				break;
			// DragReviseDrag runs a short 100 ms pulse from half radius to full radius.
			case DragReviseDrag:
				
				if (null == mDragReviseAnimator)
				{
					mDragReviseAnimator = ObjectAnimator.ofFloat(this, "PriceFeedbackLevel", 0.5f, 0.0f);
					mDragReviseAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
				}
				mDragReviseAnimator.setDuration(100);
				mDragReviseAnimator.start();
		
				break;
			default:
				
				// Any other type ends each animator that exists, which moves the level to that
				// animator's final value rather than leaving it part-way.
				if (null != mFeedbackAnimator)
				{
					mFeedbackAnimator.end();
				}
				if (null != mStartReviseAnimator)
				{
					mStartReviseAnimator.end();
				}
				if (null != mDragReviseAnimator)
				{
					mDragReviseAnimator.end();
				}
				break;
		}
	}
	
	// Called by property animation system as part of animation cycle, leading to invalidation.
	
	public void setPriceFeedbackLevel(float feedbackLevel)
	{
		// The ObjectAnimators reach this setter through the property name PriceFeedbackLevel, so
		// renaming it stops the feedback animation; each frame redraws the view.
		mFeedbackLevel = feedbackLevel;
		this.invalidate(); // trigger redraw
	}
	
	public void setDragReviseAutoScroll(Integer autoScrollSpeedIncrements)
	{
		// Null or zero stops edge scrolling; any other value is applied in pixels per frame by
		// computeScroll, which this invalidation wakes.
		mDragScrollSpeed = autoScrollSpeedIncrements;
		this.postInvalidateOnAnimation();
	}
	
	public void submitRevision(BuySell side, Price oldPrice, Price newPrice)
	{
		if ((null != mSubmitHandler) && (null != mDepth))
		{
			try
			{
				MarketDataSnapshot marketDataSnapshot = mDepth.getMarketDataSnapshot();
				
				// No revision is sent when the order is dropped back on its own price; the side
				// picks MyBid for buys and MyOffer for sells.
				if (!oldPrice.equals(newPrice))
				{
					mSubmitHandler.onDragRevisePrice(side.equals(BuySell.Buy) ? LadderColumnId.MyBid : LadderColumnId.MyOffer, oldPrice, newPrice, mDepth.getMarket(), marketDataSnapshot);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "submitRevision(), SubmitHandler.onRevise() raised an unhandled exception.", ex);
			}
		}
	}
	
	//*************************************************************************
	//* computeScroll()
	//*************************************************************************
	
	@Override
	public void computeScroll()
	{
		super.computeScroll();
		
		// Do requested auto scroll
		
		if (mDragScrollSpeed != null && mDragScrollSpeed != 0)
		{	
			mPriceScale.scrollScale(PriceScale.ScrollUnit.Pixels, mDragScrollSpeed);

			final OnTouchListener touchListener = mTouchListener; // may be null
			if (touchListener != null && touchListener instanceof DragRevisionTouchListener)
			{
				final DragRevisionTouchListener revisionListener = (DragRevisionTouchListener)touchListener;
				revisionListener.updatePriceHighlight();
			}
			
			this.postInvalidateOnAnimation();
		}
		
		// Else run the scroller
		
		else if (mScroller.computeScrollOffset())
		{
			// The first fling frame only records the Scroller's y; later frames scroll by the
			// change since the previous frame. With the anchor at 0 and a current y of −40 the
			// scale scrolls −40 px, and −40 becomes the new anchor.
			if (!mYScrollAnchored)
			{
				mYScrollAnchor = mScroller.getCurrY();
				mYScrollAnchored = true;
			}
			else
			{		
				int yDiff = (int)(mScroller.getCurrY() - mYScrollAnchor);
				
				mPriceScale.scrollScale(PriceScale.ScrollUnit.Pixels, yDiff);
				// Committing keeps the flung position from being lost on refresh, as onScroll does
				// for drags.
				mPriceScale.commitScrollPosition();
				
				mYScrollAnchor = mScroller.getCurrY();
			}
			postInvalidateOnAnimation();
		}
	}
}
