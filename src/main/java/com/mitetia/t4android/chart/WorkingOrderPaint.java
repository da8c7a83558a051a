/*
 * Draws one working order's price level across a chart plot area in one of four layouts, and can
 * register touch regions so the order can be dragged to revise it or pulled. Callers set the price
 * detail, layout, drag price, alpha and touch flag through chained setters, then the chart calls
 * paint. setTouchHandlers must be called before any paint that registers touch regions. Every
 * paint overwrites the shared Paint, Path and scratch rectangles, so nothing drawn carries over
 * between calls.
 */
package com.mitetia.t4android.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.definitions.BuySell;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

public class WorkingOrderPaint implements IRenderer {

    /**
     * Log tag for errors caught while painting.
     */
    private static final String TAG = "WorkingOrderPaint";
    /**
     * Chooses the layout paint draws: a volume pill, an order-type box with a pull icon, or an
     * arrow label at the drag price showing either the formatted price or a cancel hint.
     */
    public enum OrderHandle {
        Summary,
        Detail,
        DragRevise,
        DragReviseCancel
    }

    private final IValueFormatter mPriceFormatter;
    /**
     * Never null, because setPriceDetail substitutes Empty for null, so paint reads side and price
     * without checks.
     */
    private PositionWorkingOrders.PriceDetail mPriceDetail = PositionWorkingOrders.PriceDetail.Empty;
    private OrderHandle mOrderHandle = OrderHandle.Summary;
    /**
     * Read only by the two drag layouts, which place the line and label at this price instead of
     * the order's own price.
     */
    private Double mDragRevisionPrice = null;
    /**
     * Base alpha from 0 to 255. Halo strokes use this minus 80, floored at 0, so 255 gives 175 and
     * 60 gives 0.
     */
    private int mAlpha = 255;
    /**
     * When false, paint still draws but registers no touch regions.
     */
    private boolean mRegisterForTouch = true;

    private final Paint mPaint;
    private final Paint mLabelPaint;
    /**
     * Scratch geometry is reused on every paint to avoid allocating while drawing; each layout
     * gives these rectangles its own meaning.
     */
    private final Path mPath = new Path();
    private final RectF mScratchRect = new RectF();
    private final RectF mRect2 = new RectF();
    private final RectF mRect3 = new RectF();
    private final RectF mRect4 = new RectF();
    private final RectF mRect5 = new RectF();
    private final Rect mLabelTextBounds = new Rect();
    private Drawable mPullDrawable = null;

    private OrderTouchRegionManager mTouchRegionManager = null;

    /**
     * Derived once from the label font. Each HH field is half of its height, used to centre shapes
     * vertically on the price line.
     */
    private final float mSummaryHeight, mSummaryHH, mDetailHeight, mDetailHH;

    public WorkingOrderPaint(IValueFormatter priceFormatter) {
        mPriceFormatter = priceFormatter;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mLabelPaint = new Paint();
        mLabelPaint.setStyle(Paint.Style.FILL);
        mLabelPaint.setTypeface(Typeface.SANS_SERIF);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled by screen density, plus 0.5 for rounding; density 2 gives 24.5 px.
        mLabelPaint.setTextSize((12 * T4Application.getContext().getResources().getDisplayMetrics().density) + 0.5f);
        Paint.FontMetrics fontMetrics = mLabelPaint.getFontMetrics();
        // Font top is negative and bottom positive, so this is the full line height; top -22.8 and
        // bottom 6 give 28.8.
        mSummaryHeight = Math.abs(fontMetrics.bottom - fontMetrics.top);
        mSummaryHH = mSummaryHeight / 2f;
        // 1.3 times the summary height, rounded up; 28.8 gives 37.44, then 38.
        mDetailHeight = (float)Math.ceil(mSummaryHeight * 1.3f);
        mDetailHH = mDetailHeight / 2f;

        // Icon drawn into the Detail layout's square to the right of its label.
        mPullDrawable = ContextCompat.getDrawable(T4Application.getContext(), R.drawable.ic_order_pullall);
    }

    public void setTouchHandlers(OrderTouchRegionManager touchRegionManager) {
        mTouchRegionManager = touchRegionManager;
    }

    /**
     * Each setter returns this so calls can be chained before paint.
     */
    public WorkingOrderPaint setPriceDetail(PositionWorkingOrders.PriceDetail priceDetail) {
        if(priceDetail != null) mPriceDetail = priceDetail;
        else mPriceDetail = PositionWorkingOrders.PriceDetail.Empty;
        return this;
    }

    public WorkingOrderPaint setOrderHandle(OrderHandle orderHandle) {
        mOrderHandle = orderHandle;
        return this;
    }

    public WorkingOrderPaint setDragRevisionPrice(Double dragRevisionPrice) {
        mDragRevisionPrice = dragRevisionPrice;
        return this;
    }

    public WorkingOrderPaint setAlpha(int alpha) {
        mAlpha = alpha;
        return this;
    }


    public WorkingOrderPaint setRegisterForTouch(boolean registerForTouch) {
        mRegisterForTouch = registerForTouch;
        return this;
    }

    @Override
    public void paint(Canvas canvas, PaintArgs paintArgs) {

        // Save, clip to the plot area, and restore in finally, so the clip never leaks to later
        // renderers, even when drawing throws.
        canvas.save();
        try {
            canvas.clipRect(paintArgs.PlotAreaRect);

            // An 80 dp right margin. Pills and circles are centred 1.25 margins from the right
            // edge, and the revise touch region spans 1.5 to 1.0 margins. At density 2 the margin
            // is 160 px, the centre is right-200 and the region is right-240 to right-160.
            final float tradeMarginSize = 80 * paintArgs.DisplayDensity;
            // Neutral border colour, used when the side is neither Buy nor Sell.
            int borderColor = ContextCompat.getColor(T4Application.instance(), R.color.borderColor);

            if(mPriceDetail.side.equals(BuySell.Buy)) {
                borderColor = AppSettings.instance.getDisplaySettings().BidColor;
            } else if(mPriceDetail.side.equals(BuySell.Sell)) {
                borderColor = AppSettings.instance.getDisplaySettings().OfferColor;
            }

            int bgColor = ContextCompat.getColor(T4Application.instance(), R.color.backgroundColor);

            // Y of the order's own price. The drag layouts overwrite it with the drag price's
            // position.
            float orderPosY = paintArgs.valueScale.getValuePosition(mPriceDetail.price.getDoubleValue());
            if(mOrderHandle == OrderHandle.Summary) {

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(paintArgs.PlotAreaRect.left, orderPosY, paintArgs.PlotAreaRect.right, orderPosY, mPaint);

                mLabelPaint.setTextAlign(Paint.Align.CENTER);
                String text = String.format("%d", mPriceDetail.workingVolume);
                mLabelPaint.getTextBounds(text, 0, text.length(), mLabelTextBounds);
                // Pill body width is the text width minus 0.3 of the summary height, floored at 0.
                // The half-circle caps add one full height. With text 20 and height 30, lw is 11
                // and the pill is 41 wide.
                float lw = Math.max(0, mLabelTextBounds.width() - (mSummaryHeight * 0.3f));

                mScratchRect.set(0, orderPosY - mSummaryHH, lw, orderPosY + mSummaryHH);
                // Moves the body so its centre sits 1.25 margins left of the plot's right edge.
                mScratchRect.offset(paintArgs.PlotAreaRect.right - (1.25f*tradeMarginSize) - (lw / 2f), 0);

                mRect5.set(paintArgs.PlotAreaRect.right - (1.5f*tradeMarginSize), orderPosY - mSummaryHH, paintArgs.PlotAreaRect.right -tradeMarginSize, orderPosY + mSummaryHH);

                // Squares of side mSummaryHeight centred on the body's left and right edges; their
                // arcs form the rounded ends.
                mRect2.set(mScratchRect.left - mSummaryHH, mScratchRect.top, mScratchRect.left + mSummaryHH, mScratchRect.bottom);
                mRect3.set(mScratchRect.right - mSummaryHH, mScratchRect.top, mScratchRect.right + mSummaryHH, mScratchRect.bottom);

                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPath.rewind();
                // Sweeps 180 degrees from the bottom through the left to the top, then arcTo joins
                // to the right cap's top and sweeps round to its bottom, giving a capsule.
                mPath.arcTo(mRect2, 90, 180);
                mPath.arcTo(mRect3, 270, 180);
                // The fill closes the outline by itself; the close below only affects the two
                // strokes that follow.
                canvas.drawPath(mPath, mPaint);
                mPath.close();

                // Wide translucent white stroke, then a thin border-coloured fill-and-stroke on
                // top, leaves a light halo ring around the pill.
                mPaint.setStrokeWidth(2.75f * paintArgs.DisplayDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.WHITE);
                mPaint.setAlpha(Math.max(0, mAlpha - 80));
                canvas.drawPath(mPath, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(mPath, mPaint);

                // The fill uses the border colour, so the text takes a contrasting colour.
                mLabelPaint.setColor(GraphicsUtil.getContrastingTextColor(borderColor));
                // Bounds are measured from the baseline with negative values above it, so
                // subtracting exactCenterY centres the glyphs vertically in the pill.
                canvas.drawText(text, mScratchRect.centerX(), mScratchRect.centerY() - mLabelTextBounds.exactCenterY(), mLabelPaint);

                if(mRegisterForTouch) {
                    // Summary registers only the revise region, one pill-height tall.
                    mTouchRegionManager.registerTouchRegion(mRect5, mPriceDetail, OrderTouchRegionManager.OrderHandleType.Revise);
                }


            } else if(mOrderHandle == OrderHandle.Detail) {
                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(paintArgs.PlotAreaRect.left, orderPosY, paintArgs.PlotAreaRect.right, orderPosY, mPaint);

                mLabelPaint.setTextAlign(Paint.Align.CENTER);
                String text = mPriceDetail.orderTypeSummary;
                mLabelPaint.getTextBounds(text, 0, text.length(), mLabelTextBounds);
                float detailPad = 4.5f * paintArgs.DisplayDensity;

                // Label box at the plot's left edge: text width plus a pad on each side, summary
                // height plus a pad above and below.
                mRect2.set(paintArgs.PlotAreaRect.left, orderPosY - mSummaryHH - detailPad, paintArgs.PlotAreaRect.left + mLabelTextBounds.width() + (detailPad * 2f), orderPosY + mSummaryHH + detailPad);
                // Square to the right of the box, with side equal to the box height. It holds the
                // pull icon and becomes the Pull touch region.
                mRect3.set(mRect2.right, mRect2.top, mRect2.right + mRect2.height(), mRect2.bottom);
                // Outline rectangle that encloses both the label box and the pull square.
                mScratchRect.set(mRect2.left, mRect2.top, mRect3.right, mRect2.bottom);

                // Circle diameter equals the label box height; it is centred at the same
                // 1.25-margin point as the summary pill.
                float pullCircleSize = mRect2.height();
                mRect4.set(0f, orderPosY - (pullCircleSize / 2f), pullCircleSize, orderPosY + (pullCircleSize / 2f));
                mRect4.offset(paintArgs.PlotAreaRect.right - (1.25f*tradeMarginSize) - (pullCircleSize / 2f), 0);

                mRect5.set(paintArgs.PlotAreaRect.right - (1.5f*tradeMarginSize), orderPosY - (pullCircleSize / 2f), paintArgs.PlotAreaRect.right -tradeMarginSize, orderPosY + (pullCircleSize / 2f));

                // Layered drawing: a wide translucent background-colour stroke as a halo, then a
                // background fill, then a thin border stroke.
                mPaint.setStrokeWidth(2.75f * paintArgs.DisplayDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(Math.max(0, mAlpha - 80));
                canvas.drawRect(mScratchRect, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(mScratchRect, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(mScratchRect, mPaint);

                // Drawable bounds are integers, so the square's edges are truncated.
                mPullDrawable.setBounds((int)mRect3.left, (int)mRect3.top, (int)mRect3.right, (int)mRect3.bottom);
                mPullDrawable.draw(canvas);

                // The box is filled with the background colour, so the label uses the border
                // colour rather than a contrasting one.
                mLabelPaint.setColor(borderColor);
                canvas.drawText(text, mRect2.centerX(), mRect2.centerY() - mLabelTextBounds.exactCenterY(), mLabelPaint);

                mPaint.setStrokeWidth(2.75f * paintArgs.DisplayDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(Math.max(0, mAlpha - 80));
                canvas.drawOval(mRect4, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawOval(mRect4, mPaint);

                // Detail registers both the revise region near the right and the pull square
                // beside the label.
                if(mRegisterForTouch) {
                    mTouchRegionManager.registerTouchRegion(mRect5, mPriceDetail, OrderTouchRegionManager.OrderHandleType.Revise);
                    mTouchRegionManager.registerTouchRegion(mRect3, mPriceDetail, OrderTouchRegionManager.OrderHandleType.Pull);
                }

            } else if(mOrderHandle == OrderHandle.DragRevise) {
                // Line, label and handle follow the drag price instead of the order's price.
                orderPosY = paintArgs.valueScale.getValuePosition(mDragRevisionPrice);
                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(paintArgs.PlotAreaRect.left, orderPosY, paintArgs.PlotAreaRect.right, orderPosY, mPaint);

                mLabelPaint.setTextAlign(Paint.Align.CENTER);
                // Label shows the drag price in the chart's price format.
                String text = mPriceFormatter.formatValue(mDragRevisionPrice);
                mLabelPaint.getTextBounds(text, 0, text.length(), mLabelTextBounds);
                float detailPad = 4.5f * paintArgs.DisplayDensity;

                mRect2.set(paintArgs.PlotAreaRect.left, orderPosY - mSummaryHH - detailPad, paintArgs.PlotAreaRect.left + mLabelTextBounds.width() + (detailPad * 2f), orderPosY + mSummaryHH + detailPad);

                mPath.rewind();

                // Pentagon outline: the label box with a point extending a third of its height
                // past the right edge at mid-height.
                mPath.moveTo(mRect2.right + mRect2.height() / 3f, mRect2.centerY());
                mPath.lineTo(mRect2.right, mRect2.bottom);
                mPath.lineTo(mRect2.left, mRect2.bottom);
                mPath.lineTo(mRect2.left, mRect2.top);
                mPath.lineTo(mRect2.right, mRect2.top);
                mPath.close();

                // Circle and revise region are sized from the arrow box height, as in Detail.
                float pullCircleSize = mRect2.height();
                mRect4.set(0f, orderPosY - (pullCircleSize / 2f), pullCircleSize, orderPosY + (pullCircleSize / 2f));
                mRect4.offset(paintArgs.PlotAreaRect.right - (1.25f*tradeMarginSize) - (pullCircleSize / 2f), 0);

                mRect5.set(paintArgs.PlotAreaRect.right - (1.5f*tradeMarginSize), orderPosY - (pullCircleSize / 2f), paintArgs.PlotAreaRect.right -tradeMarginSize, orderPosY + (pullCircleSize / 2f));

                // Same halo, fill and border layering as the Detail box, applied to the arrow
                // path.
                mPaint.setStrokeWidth(2.75f * paintArgs.DisplayDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(Math.max(0, mAlpha - 80));
                canvas.drawPath(mPath, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(mPath, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPath, mPaint);

                mLabelPaint.setColor(borderColor);
                canvas.drawText(text, mRect2.centerX(), mRect2.centerY() - mLabelTextBounds.exactCenterY(), mLabelPaint);

                mPaint.setStrokeWidth(2.75f * paintArgs.DisplayDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(Math.max(0, mAlpha - 80));
                canvas.drawOval(mRect4, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawOval(mRect4, mPaint);

                if(mRegisterForTouch) {
                    // mRect3 is emptied before registering Pull, so this layout registers an empty
                    // rectangle in place of the Detail layout's pull square.
                    mTouchRegionManager.registerTouchRegion(mRect5, mPriceDetail, OrderTouchRegionManager.OrderHandleType.Revise);
                    mRect3.setEmpty();
                    mTouchRegionManager.registerTouchRegion(mRect3, mPriceDetail, OrderTouchRegionManager.OrderHandleType.Pull);
                }

            } else if(mOrderHandle == OrderHandle.DragReviseCancel) {
                // Same layout as DragRevise, except that the label is the cancel-revision hint
                // text and not a price.
                orderPosY = paintArgs.valueScale.getValuePosition(mDragRevisionPrice);
                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(paintArgs.PlotAreaRect.left, orderPosY, paintArgs.PlotAreaRect.right, orderPosY, mPaint);

                mLabelPaint.setTextAlign(Paint.Align.CENTER);
                String text = T4Application.getContext().getString(R.string.chart_hint_cancel_revision);
                mLabelPaint.getTextBounds(text, 0, text.length(), mLabelTextBounds);
                float detailPad = 4.5f * paintArgs.DisplayDensity;

                mRect2.set(paintArgs.PlotAreaRect.left, orderPosY - mSummaryHH - detailPad, paintArgs.PlotAreaRect.left + mLabelTextBounds.width() + (detailPad * 2f), orderPosY + mSummaryHH + detailPad);

                mPath.rewind();

                mPath.moveTo(mRect2.right + mRect2.height() / 3f, mRect2.centerY());
                mPath.lineTo(mRect2.right, mRect2.bottom);
                mPath.lineTo(mRect2.left, mRect2.bottom);
                mPath.lineTo(mRect2.left, mRect2.top);
                mPath.lineTo(mRect2.right, mRect2.top);
                mPath.close();

                float pullCircleSize = mRect2.height();
                mRect4.set(0f, orderPosY - (pullCircleSize / 2f), pullCircleSize, orderPosY + (pullCircleSize / 2f));
                mRect4.offset(paintArgs.PlotAreaRect.right - (1.25f*tradeMarginSize) - (pullCircleSize / 2f), 0);

                mRect5.set(paintArgs.PlotAreaRect.right - (1.5f*tradeMarginSize), orderPosY - (pullCircleSize / 2f), paintArgs.PlotAreaRect.right -tradeMarginSize, orderPosY + (pullCircleSize / 2f));

                mPaint.setStrokeWidth(2.75f * paintArgs.DisplayDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(Math.max(0, mAlpha - 80));
                canvas.drawPath(mPath, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(mPath, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPath, mPaint);

                mLabelPaint.setColor(borderColor);
                canvas.drawText(text, mRect2.centerX(), mRect2.centerY() - mLabelTextBounds.exactCenterY(), mLabelPaint);

                mPaint.setStrokeWidth(2.75f * paintArgs.DisplayDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(bgColor);
                mPaint.setAlpha(Math.max(0, mAlpha - 80));
                canvas.drawOval(mRect4, mPaint);

                mPaint.setStrokeWidth(paintArgs.DisplayDensity);
                mPaint.setColor(borderColor);
                mPaint.setAlpha(mAlpha);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawOval(mRect4, mPaint);

                // As in DragRevise, revise keeps its full region and Pull gets an empty rectangle.
                if(mRegisterForTouch) {
                    mTouchRegionManager.registerTouchRegion(mRect5, mPriceDetail, OrderTouchRegionManager.OrderHandleType.Revise);
                    mRect3.setEmpty();
                    mTouchRegionManager.registerTouchRegion(mRect3, mPriceDetail, OrderTouchRegionManager.OrderHandleType.Pull);
                }

            }

        } catch (Exception ex) {
            // Any failure while drawing is logged and swallowed so one order cannot break the
            // chart's paint; the finally block still restores the canvas.
            Log.e(TAG, "paint(), Error rendering working order.", ex);
        } finally {
            canvas.restore();
        }

    }

}
