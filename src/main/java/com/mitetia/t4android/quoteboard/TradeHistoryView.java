/*
 * Draws a row of small square dots, one per trade in a supplied history list, starting at the
 * right edge of the view and moving left. Each dot's height comes from how many price increments
 * the trade lies from the first trade in the list. Its colour is either a fixed trade colour or a
 * blend toward a fade colour, worked out from the trade time and a remote clock. Callers push the
 * data and colours through updateHistory, which triggers a redraw. onDraw then reads the list and
 * asks an optional listener for market data to get that clock.
 */
package com.mitetia.t4android.quoteboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mitetia.api.MarketData;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.MsgMarketTradeHistoryD;

import java.util.List;

public class TradeHistoryView extends View
{
    /**
     * Shared by every instance of the view. onDraw sets its colour before each rectangle, so the
     * black set below only applies until the first dot is drawn.
     */
    private static Paint dotPaint = new Paint();
    /**
     * Side length in pixels of each dot, and also the vertical step per price increment and the
     * horizontal step per trade.
     */
    private static final int DOT_SIZE = 6;

    private List<MsgMarketTradeHistoryD.TradeHistory> history = null;
    private IMarketConversion mMarket;
    /**
     * A value of zero or below turns fading off in onDraw, and every dot uses mTradeColor.
     */
    private int mFadeMinutes = 30;
    private int mTradeColor = Color.rgb(0, 255, 0);
    private int mTradeColorFade = Color.rgb(143, 188, 143);

    static
    {
        dotPaint.setColor(Color.BLACK);
        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    // Needed for instantiating from within the visual designer
    public TradeHistoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Our main constructor
    public TradeHistoryView(Context context)
    {
        super(context);
    }

    /**
     * Does not call invalidate, so the new colours show only on the next redraw.
     */
    public void setTradeColors(int mTradeColor, int mTradeColorFade)
    {
        this.mTradeColor = mTradeColor;
        this.mTradeColorFade = mTradeColorFade;
    }

    public void updateHistory(List<MsgMarketTradeHistoryD.TradeHistory> history, IMarketConversion mMarket, int mFadeMinutes, int mTradeColor, int mTradeColorFade)
    {
        this.history = history;
        this.mMarket = mMarket;
        this.mFadeMinutes = mFadeMinutes;
        this.mTradeColor = mTradeColor;
        this.mTradeColorFade = mTradeColorFade;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (null == history || history.size() <= 0)
        {
            return;
        }

        // Index of the dot being drawn, which sets its horizontal position; the first trade's
        // price is the zero line for every dot's height.
        int last = 0;
        Price startPrice = history.get(last).Price;

        // Vertical centre of the view, offset so the first dot is centred
        int halfHeight = getTop() + getHeight() / 2 - DOT_SIZE / 2;

        for (MsgMarketTradeHistoryD.TradeHistory trade : history)
        {
            int color = mTradeColor;

            if (mFadeMinutes > 0)
            {
                NDateTime remoteTime = getRemoteTime();
                color = GraphicsUtil.getFadedColor(mTradeColor, mTradeColorFade, trade.Time, remoteTime, mFadeMinutes);
            }

            dotPaint.setColor(color);
            // Example: a trade 3 increments above the first trade gives offsetTicks 3 and is drawn
            // 18 pixels above the centre line; one 2 increments below is drawn 12 pixels under it.
            int offsetTicks = trade.Price.subtract(startPrice).toIncrements(mMarket).intValue();
            int top = halfHeight - offsetTicks * DOT_SIZE;
            // The first dot sits at the width minus 12, and each later dot is 6 pixels further
            // left.
            int xPos = getWidth() - (last + 2) * DOT_SIZE;
            int bottom = top + DOT_SIZE;
            int right = xPos + DOT_SIZE;

            canvas.drawRect(xPos, top, right, bottom, dotPaint);

            // Stops after drawing the dot that reaches the left edge. With a width of 100, last 14
            // lands at x 4, so at most 15 dots are drawn.
            if (xPos <= DOT_SIZE)
            {
                break;
            }

            last += 1;
        }
    }


    private OnMarketDataRequestedListener mOnMarketDataRequestedListener = null;

    public interface OnMarketDataRequestedListener
    {
        MarketData OnMarketDataRequested();
    }

    // Allows the host to register with the view so that OnMarketDataRequested callbacks can be made...
    public void setOnMarketDataRequestedListener(OnMarketDataRequestedListener eventListener)
    {
        this.mOnMarketDataRequestedListener = eventListener;
    }

    private MarketData OnRequestMarketData()
    {
        return null != mOnMarketDataRequestedListener ? mOnMarketDataRequestedListener.OnMarketDataRequested() : null;
    }

    /**
     * Falls back to the device clock when no listener is set or the listener returns null; onDraw
     * calls this once for each trade.
     */
    private NDateTime getRemoteTime()
    {
        MarketData marketData = OnRequestMarketData();
        if (null != marketData)
        {
            return marketData.getRemoteTime();
        }
        return NDateTime.now();
    }
}
