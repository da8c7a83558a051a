/*
 * Turns touch events on a tab strip into three outcomes: tab selection, horizontal scrolling with
 * fling, and long-press drag reordering. Each outcome is reported through an OnTabListener.
 * Without an active drag, events go through a GestureDetector. Its callbacks scroll the renderer,
 * highlight the pressed tab, and on long press turn that highlighted tab into the drag tab. While
 * a drag tab is set, onTouch handles moves itself by shifting neighbours through PositionOffset;
 * on release it sorts the tabs and reassigns their positions. computeScroll must run every frame
 * to advance drag auto-scroll or a fling, and every listener call is wrapped so its exceptions are
 * only logged.
 */
package com.mitetia.t4android.tabrenderer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.mitetia.application.chart.IndicatorTabs.RenderTab;
import com.mitetia.application.chart.IndicatorTabs.Tab;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;
import com.mitetia.util.ReturnFlag;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabTouchListener implements IChartTouchListener {
	private final Context mContext;
	private final TabRenderer mTabRenderer;
	private final OnTabListener mTabListener;
	
	private enum TouchMode {
		None,
		Scrolling,
		Dragging
	}
	
	private final GestureDetector mGestureDetector;
    private final Scroller mScroller;
    
    //--- Manage selected tabs
    
    private ObjectAnimator mStartDragSortAnimator = null;
    /**
     * Tab currently showing press feedback; a long press starts a drag only while this is
     * non-null, and scrolling, flinging or ACTION_UP clear it.
     */
    private RenderTab mFeedbackTab = null;
    
    //--- Drag and reorder specific
    
    //Dragged/reordered tab
    private RenderTab mDragTab = null;
    
    //Where did the drag start in position terms (to calc scroll delta)
    private int mStartPosition = 0;
    
    //how much has scrolled since the drag started
    private int mNetScroll = 0;
    
    //Alpha level for the dragged tab
    private int mDragAlpha = 230;
    
    private int mSlack = 20;
    /**
     * Space left between the dragged tab and a neighbour that slides aside; converted from
     * density-independent units to pixels in the constructor.
     */
    private float mGap = 2f;
    
    //the number of pixels horizontal motion must exceed before scroll mode kicks in
    private int mScrollTrheshold = 4;
    
    private int mAutoScrollMargin = 150;
    
    /**
     * Becomes Scrolling once horizontal movement passes the threshold; onFling sets it back to
     * None.
     */
    private TouchMode mTouchMode = TouchMode.None;
    
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			
			// Touching down stops a running fling so the strip halts under the finger; returning
			// true keeps GestureDetector delivering the rest of the gesture.
			if(!mScroller.isFinished()){
                mScroller.forceFinished(true);
                
                onPostRefresh();
            }
			
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Clearing this makes computeScroll measure the first fling step from the scroller's
			// start X.
			mLastScrollX = null;
			mTouchMode = TouchMode.None;
			endDragReviseHighlightAnimaton();
			
			// The fling starts at 0,0 with unbounded limits; computeScroll reads only X and turns
			// each change into a scrollTabs call.
			mScroller.fling(0, 0, (int)velocityX, (int)velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            onPostRefresh();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			if(mFeedbackTab == null || mFeedbackTab == null)
				return;
			
			//vibrate
            Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator != null && vibrator.hasVibrator())
            	vibrator.vibrate(45);
            
            // The highlight animation is cancelled so it stops writing TouchFeedbackLevel to the
            // tab that becomes the drag tab.
            if(mStartDragSortAnimator != null)
            	mStartDragSortAnimator.cancel();
            
            // The drag offset is later computed as current X minus this start, plus mNetScroll
            // from auto-scrolling.
            mStartPosition = (int) event.getX();
			mNetScroll = 0;
            
            mDragTab = mFeedbackTab;
            mDragTab.TouchFeedbackLevel = 1.0f;
            
            mFeedbackTab = null;
		
            // From here mDragTab is non-null, so onTouch bypasses the gesture detector and handles
            // move and up events itself.
            mDragTab.RenderAlpha = mDragAlpha;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scroll mode sticks once entered: every later scroll event moves the tabs, but before
			// that a step must exceed the threshold, for example 4 becomes 8 pixels at density 2.
			if(mTouchMode == TouchMode.Scrolling 
			|| (mTouchMode == TouchMode.None && Math.abs(distanceX) > mScrollTrheshold)){
				mTouchMode = TouchMode.Scrolling;
				
				endDragReviseHighlightAnimaton();
				
				mTabRenderer.scrollTabs((int)distanceX);
	            
	            onPostRefresh();
			}
			
			return true;
		}

		@Override
		public void onShowPress(MotionEvent event) {
			// A resting finger starts the highlight fading from 1 to 0 over 300 ms while a long
			// press is pending.
			RenderTab tab = mTabRenderer.getRenderTabAt((int)event.getX());
			if(tab != null)
				startDragReviseHighlightAnimaton(tab);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			int x = (int)event.getX();
			
			Tab tab = mTabRenderer.getTabAt(x);
			
			if(tab != null){
				onTabSelected(tab);
				
				T4Application.playInterfaceClick(.5f);
			}
			
			// Returning false makes onTouch report the tap as unhandled even when a tab was
			// selected.
			return false;
		}
		
	};
	
	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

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
		
	};
	
	
	public TabTouchListener(Context context, TabRenderer renderer, OnTabListener tabListener){
		mContext = context;
		mTabRenderer = renderer;
		mTabListener = tabListener;
		
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mScroller = new Scroller(context);
		
		
		//convert virtual pixels to actual pixels
        float scale = context.getResources().getDisplayMetrics().density;
		// Rounds density-independent values to pixels, for example at density 1.5 the gap gives
		// (int)(2*1.5+.5) = 3.
		mSlack = (int)(mSlack * scale + .5f);
		mGap = (int)(mGap * scale + .5f);
		mScrollTrheshold = (int)(mScrollTrheshold * scale + .5f);
		mAutoScrollMargin = (int)(mAutoScrollMargin * scale + .5f);
	}
	
	/**
	 * Each callback wrapper checks for a missing listener and logs exceptions, so a faulty
	 * callback cannot break touch handling.
	 */
	private void onTabSelected(Tab tab){
        if(mTabListener != null){
        	try{
	        	mTabListener.onTabSelected(tab);
	        	
        	} catch(Exception e){
                Log.e("TabTouchListener", "Callback raised an unhandled exception.", e);
            }
        }
	}
	private void onTabMoved(int oldIndex, int newIndex){
        if(mTabListener != null){
        	try{
	        	mTabListener.onTabMoved(oldIndex, newIndex);
	        	
        	} catch(Exception e){
                Log.e("TabTouchListener", "Callback raised an unhandled exception.", e);
            }
        }
	}
	private void onTabRemove(Tab tab){
        if(mTabListener != null){
        	// The listener may set this flag to take over or deny removal; the renderer removes
        	// the tab only while it stays unset.
        	ReturnFlag remove = new ReturnFlag();
        	
        	try{
	        	//give application the chance to deny removal
	        	mTabListener.onTabRemove(tab, remove);
	        	
        	} catch(Exception e){
                Log.e("TabTouchListener", "Callback raised an unhandled exception.", e);
                remove.set();
            }
        	
        	//perform standard removal only if something else doesnt
        	//note: we set remove above if an exception was raised
        	if(!remove.isSet())
        		mTabRenderer.removeTab(tab);
        }
	}
	private void onPostRefresh(){
        if(mTabListener != null){
        	try{
	        	mTabListener.onPostRefresh();
	        	
        	} catch(Exception e){
                Log.e("TabTouchListener", "Callback raised an unhandled exception.", e);
            }
        }
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// During a drag every event is consumed, and only move, up and cancel change state.
		if(mDragTab != null){
			//filter for drag/reorder events
			
			switch(event.getAction()){
			case MotionEvent.ACTION_MOVE:
				
				int dragX = (int) event.getX();
				
				Rect screen = mTabRenderer.getVisibleBounds();
				
				// The outer third on each side is the auto-scroll zone. Example: left 0, width
				// 900, margin 300, dragX 100 give -(int)(25*200/300) = -16, and Math.max caps the
				// speed at -25 at or past the edge.
				int dragScrollMargin = screen.width() / 3;
				
				
				//do auto scroll changes here
				if(dragX < screen.left + dragScrollMargin){
					mDragScrollSpeed = -(int)(25f * (screen.left + dragScrollMargin - Math.max(dragX, screen.left)) / dragScrollMargin);
					
				} else if(dragX > screen.right - dragScrollMargin){
					// Right-edge speed uses the same ramp with the opposite sign. Example: right
					// 900, margin 300 and dragX 850 give -(int)(25*-250/300) = 20. Math.min
					// caps it past the edge.
					mDragScrollSpeed = -(int)(25f * (screen.right - dragScrollMargin - Math.min(dragX, screen.right)) / dragScrollMargin);
					
				} else {
        			mDragScrollSpeed = null;
				}
				// Finger movement since the long press plus the distance auto-scrolled gives the
				// dragged tab's offset from its Position.
				updateTabOffsets(dragX - mStartPosition + mNetScroll);
				
				
				int dragY = (int) event.getY();
				
				// Dragging well below the strip sets Drop to the excess distance: bottom 100 and
				// height 80 give a threshold of 200, so dragY 230 gives Drop 30.
				if(dragY > screen.bottom + screen.height() * 1.25){
					mDragTab.Drop = dragY - (screen.bottom + (int)(screen.height() * 1.25));
					
				} else {
					mDragTab.Drop = 0;
				}
				
				onPostRefresh();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				
				// The release point is applied first so the sort reflects it; indices read before
				// and after finalizing show whether the tab moved.
				updateTabOffsets((int)event.getX() - mStartPosition + mNetScroll);
				
				int oldIndex = mTabRenderer.indexOfTab(mDragTab.Tab);
				
				//set real positions based on offsets
				finalizeTabOrders();
				
				int newIndex = mTabRenderer.indexOfTab(mDragTab.Tab);
				
				if(mDragTab != null) {
					//reset motion effects
					mDragTab.RenderAlpha = 255;
	            	
					mDragTab.PositionOffset = 0f;
				    mDragTab.Drop = 0;
					
					mDragTab = null;
				}
				
				mDragScrollSpeed = null;
				
				onPostRefresh();
				
				// The move is reported only when the index changed and the tab was found both
				// times, after drag state is cleared and a refresh is requested.
				if(oldIndex != newIndex && oldIndex >= 0 && newIndex >= 0){
					onTabMoved(oldIndex, newIndex);
				}
				
				return false;
			}
			
			return true;
			
		} else {
			boolean handled = mGestureDetector.onTouchEvent(event);
        	
        	// Ending a press without a long press stops the highlight and restores full feedback
        	// level on the pressed tab.
        	if(event.getAction() == MotionEvent.ACTION_UP){
        		if(mStartDragSortAnimator != null)
        			mStartDragSortAnimator.cancel();
        		
        		if(mFeedbackTab != null){
        			mFeedbackTab.TouchFeedbackLevel = 1f;
        			
        			mFeedbackTab = null;
        		}
        	}
        	
        	return handled;
		}
	}
	
	/**
	 * ObjectAnimator finds this setter by the property name "TabHighLightLevel", so it must stay
	 * public with this exact name.
	 */
	public void setTabHighLightLevel(float level){
		if(mFeedbackTab != null){
			mFeedbackTab.TouchFeedbackLevel = level;
			
			onPostRefresh();
		}
	}
	
	private void startDragReviseHighlightAnimaton(RenderTab tab){
		mFeedbackTab = tab;
		
		if(mStartDragSortAnimator == null){
			// The animator is created once and reused for every press, animating the level from 1
			// to 0.
			mStartDragSortAnimator = ObjectAnimator.ofFloat(this, "TabHighLightLevel", new float[]{1f, 0f});
			mStartDragSortAnimator.setInterpolator(new LinearInterpolator());
		}
		
		mStartDragSortAnimator.setDuration(300);
		mStartDragSortAnimator.start();
	}
	
	private void endDragReviseHighlightAnimaton(){
		if(mStartDragSortAnimator != null)
			mStartDragSortAnimator.cancel();
		
		if(mFeedbackTab != null){
			mFeedbackTab.TouchFeedbackLevel = 1f;
			
			mFeedbackTab = null;
		}
	}
	
	
	/**
	 * Sets PositionOffset for every tab. The dragged tab gets the whole drag distance, and tabs on
	 * the side it moves toward slide the other way in proportion to their overlap, at most the
	 * dragged width minus the gap. Other tabs get 0.
	 */
	private void updateTabOffsets(float dragPosition){
		if(mDragTab == null)
			return;
		
		//position offsets for selected tabs
		for(RenderTab tab : mTabRenderer.getTabs()){
			float offset = 0f;
			
			if(tab == mDragTab){
				offset = dragPosition;
				
			} else if(dragPosition < 0 && tab.Position < mDragTab.Position){
				//overlap of the dragged tab's left edge with this tab's right edge
				float d = tab.Position + tab.Width - (mDragTab.Position + dragPosition);
				
				if(d < 0){
					offset = 0f;
					
				} else if(d > tab.Width){
					offset = mDragTab.Width - mGap;
					
				} else {
					offset = Math.min((int)(mDragTab.Width / tab.Width * d) , mDragTab.Width - mGap);
				}
				
			} else if(dragPosition > 0 && tab.Position > mDragTab.Position){
				//overlap of the dragged tab's right edge with this tab's left edge
				float d = mDragTab.Position + dragPosition - (tab.Position - mDragTab.Width);
				
				if(d < 0){
					offset = 0f;
					
				} else if(d > tab.Width){
					offset = mGap - mDragTab.Width;
					
				} else {
					offset = Math.max(0 - (int)(mDragTab.Width / tab.Width * d) , mGap - mDragTab.Width);
				}
			}
			
			tab.PositionOffset = offset;
		}
		
	}
	
	
	
	
	//add-on code for scrolling chart
	
	Integer mLastScrollX = null;
	
	//Scroll rate when autoscrolling during drag/sort
    private Integer mDragScrollSpeed = null;
	
	@Override
	public void computeScroll(ReturnFlag lastFrame) {
		
		//progress during drag/sort involving autoscroll
		if(mDragTab != null && mDragScrollSpeed != null && mDragScrollSpeed != 0){
			// The value scrollTabs returns is added to the dragged tab's offset and to mNetScroll,
			// so the tab stays under the finger and later moves use the same base.
			int x = mTabRenderer.scrollTabs(mDragScrollSpeed);
			
			//keep the dragged tab floating along with the scrolled tabs
           	updateTabOffsets(mDragTab.PositionOffset + x);
            
            mNetScroll += x;
            
            onPostRefresh();
            
            
		} else if(mScroller.computeScrollOffset()){
			if(mLastScrollX == null){
				int x = mScroller.getCurrX() - mScroller.getStartX();
	        	mLastScrollX = mScroller.getCurrX();
	        	
				mTabRenderer.scrollTabs(-x);
				
			} else {
				int x = mScroller.getCurrX() - mLastScrollX;
				mLastScrollX = mScroller.getCurrX();
				
				mTabRenderer.scrollTabs(-x);
			}
			
			onPostRefresh();
		}
	}
	
	@Override
	public void onEndTouch() {
		// Stops any fling when the chart signals the end of touch handling.
		mScroller.forceFinished(true);
		
		onPostRefresh();
	}
	
	/**
	 * Sorts the list from getTabs in place by visual position, Position plus offset. It then lays
	 * tabs out edge to edge from 0, for example widths 100 and 120 give positions 0 and 100. Drag
	 * effects are cleared on every tab.
	 */
	private void finalizeTabOrders(){
		List<RenderTab> tabs = mTabRenderer.getTabs();
		
		Collections.sort(tabs, new Comparator<RenderTab>() {
			@Override
			public int compare(RenderTab first, RenderTab second) {
				float position0 = first.Position + first.PositionOffset;
				float position1 = second.Position + second.PositionOffset;
				
				if(position0 > position1)
					return 1;
				
				if(position0 < position1)
					return -1;
				
				return 0;
			}
		});
		
		int x = 0;
		
		for(RenderTab tab : tabs){
			tab.Position = x;
			tab.PositionOffset = 0;
			tab.Drop = 0;
			
			tab.RenderAlpha = 255;
			
			x += tab.Width;
		}
	}
	
	//callbacks for tab selection, reordering, removal and redraw requests
	public interface OnTabListener {
		public void onTabSelected(Tab tab);
		public void onTabMoved(int oldIndex, int newIndex);
		
		/**
		 * Setting the flag stops the default removal by the renderer.
		 */
		public void onTabRemove(Tab tab, ReturnFlag cancel);
		
		//views that do invalidates etc implement this
		public void onPostRefresh();
	}
}
