/*
 * Measures and paints a one-line summary box on the chart: text with an optional leading icon over
 * a colored background. Setters store text, colors, alignment and the icon choice and return this
 * for chaining. Drawing runs in three steps that share state through a ChartPaintContext.
 * getSummaryBounds writes the required size into the context's "bounds" rectangle,
 * setSummaryBoundsToContext copies that rectangle into this renderer, and paintToContext draws
 * into it on the context's "canvas" with the shared paints from "paint_args", restoring their
 * colors, alpha and alignment afterwards.
 */
package com.mitetia.t4android.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.t4android.T4Application;

public class SummaryRenderer implements ISummaryRenderer
{
    private static final String TAG = "SummaryRenderer";

    /**
     * Must be set before measuring or painting, as both read its length.
     */
    private String mSummaryText;

    /**
     * Null colors leave the shared PaintArgs colors unchanged while painting.
     */
    private Integer mForeColor;
    private Integer mBackColor;
    private Integer mBackgroundAlpha;

    private SummaryIcon mIcon = SummaryIcon.None;
    /**
     * Loaded by setIconRes; when non-null it is used in place of the built-in icon in both
     * measuring and painting.
     */
    private Drawable mIconDrawable = null;
    /**
     * Null keeps whatever alignment the shared summary paint already has.
     */
    private Paint.Align mTextAlign;

    private Rect mTextRect = new Rect();
    private Rect mBoundRect = new Rect();
    private Rect mIconRect = new Rect();
    /**
     * Fixed pixel spacing used while painting; unlike the measuring margin it is not scaled by
     * density.
     */
    private int mMargin = 10;
    private final Path mPath = new Path();

    public SummaryRenderer()
    {
    }

    @Override
    public ISummaryRenderer setText(String text)
    {
        mSummaryText = text;
        return this;
    }

    @Override
    public ISummaryRenderer setColor(Integer foreColor)
    {
        mForeColor = foreColor;
        return this;
    }

    @Override
    public ISummaryRenderer setBackgroundColor(Integer color, Integer alpha)
    {
        mBackColor = color;
        mBackgroundAlpha = alpha;
        return this;
    }

    @Override
    public ISummaryRenderer setIcon(SummaryIcon icon)
    {
        mIcon = icon;
        switch(mIcon) {
            case None:
            case NetChgUp:
            case NetChgDown:
                break;
        }
        return this;
    }

    @Override
    public ISummaryRenderer setIconRes(String resId)
    {
        // A later setIcon changes mIcon but leaves the loaded drawable in place, and that drawable
        // still takes precedence.
        mIcon = SummaryIcon.Custom;
        mIconDrawable = T4Application.instance().getDrawableResourceById(resId);
        return this;
    }

    @Override
    public ISummaryRenderer setTextAlign(TextAlign a)
    {
        switch(a) {
            case Left:
                mTextAlign = Paint.Align.LEFT;
                break;
            case Right:
                mTextAlign = Paint.Align.RIGHT;
                break;
            case Center:
                mTextAlign = Paint.Align.CENTER;
                break;
        }
        return this;
    }

    @Override
    public void getSummaryBounds(ChartPaintContext context)
    {
        PaintArgs args = (PaintArgs)context.getObject("paint_args");
        if(args == null) {
            Log.e(TAG, "getSummaryBounds(), No paint args present in the chart paint context.");
            return;
        }

        Rect bounds = (Rect)context.get("bounds");

        if(bounds == null) {
            Log.e(TAG, "getSummaryBounds(), No bounding rectangle present in the chart paint context.");
            return;
        }

        final float DP = args.DisplayDensity;

        // Horizontal gap of 4 dp, truncated to whole pixels: a density of 2 gives 8.
        final int LMARGIN = (int)(4.0f * DP);

        Paint.FontMetrics metrics = args.SummaryPaint.getFontMetrics();
        // Full line height from the top and bottom font metrics, used for the icon slot and box
        // height rather than the measured glyph bounds.
        float textHeight = Math.abs(metrics.bottom - metrics.top);

        args.SummaryPaint.getTextBounds(mSummaryText, 0, mSummaryText.length(), mTextRect);

        // Width is an optional icon slot plus margin, then margin, text and margin. With density 2
        // (margin 8), no icon and 60 px of text: 8 + 60 + 8 = 76; a built-in icon with a 14 px
        // line height adds 14 + 8 for 98.
        int width, height;
        if(mIconDrawable != null) {
            width = mIconDrawable.getIntrinsicWidth();
            width = width + LMARGIN;
        }
        else if(isIconSupported(mIcon)) {
            width = (int)textHeight;
            width = width + LMARGIN;
        }
        else {
            width = 0;
        }
        width = width + LMARGIN + mTextRect.width() + LMARGIN;
        // Line height plus 80 percent of the margin, truncated: 14 + 6.4 gives 20.
        height = (int)(textHeight + LMARGIN*0.8f);

        // Only the size is produced; the box is anchored at the origin, and placing it is left to
        // the caller.
        bounds.set(0, 0, width, height);
    }

    @Override
    public void setSummaryBoundsToContext(ChartPaintContext context)
    {
        Rect r = (Rect)context.get("bounds");
        if(r == null) {
            Log.e(TAG, "setSummaryBoundsToContext(), No bounding rectangle present in the chart paint context.");
            return;
        }
        // Copies the values so later edits to the context rectangle do not move the box;
        // paintToContext draws nothing until this has stored a non-zero height.
        mBoundRect.set(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Only the net-change arrows have built-in drawings; other kinds get no icon slot.
     */
    private boolean isIconSupported(SummaryIcon icon)
    {
        return icon == SummaryIcon.NetChgUp || icon == SummaryIcon.NetChgDown;
    }

    @Override
    public void paintToContext(ChartPaintContext context)
    {
        Canvas canvas = (Canvas)context.getObject("canvas");
        if(canvas == null) {
            Log.e(TAG, "paintToContext(), No canvas present in the chart paint context.");
            return;
        }

        PaintArgs args = (PaintArgs)context.getObject("paint_args");
        if(args == null) {
            Log.e(TAG, "paintToContext(), No paint args present in the chart paint context.");
            return;
        }

        final float DP = args.DisplayDensity;

        // Height zero means no bounds were stored, so nothing is drawn.
        if(mBoundRect.height() > 0) {
            // The paints belong to the shared PaintArgs, so their current settings are saved here
            // and put back after drawing.
            int prevSummaryForeColor = args.SummaryPaint.getColor();
            int prevSummaryBackColor = args.SummaryBackgroundPaint.getColor();
            int prevSummaryBackAlpha = args.SummaryBackgroundPaint.getAlpha();

            if(mForeColor != null) {
                args.SummaryPaint.setColor(mForeColor);
            }
            if(mBackColor != null) {
                args.SummaryBackgroundPaint.setColor(mBackColor);
                // Alpha is applied only together with a background color; an alpha without a color
                // is ignored.
                if(mBackgroundAlpha != null) {
                    args.SummaryBackgroundPaint.setAlpha(mBackgroundAlpha);
                }
            }

            canvas.drawRect(mBoundRect, args.SummaryBackgroundPaint);

            int textX = mMargin;
            if(mIconDrawable != null) {
                //render the icon/resource
                int iconHeight = mIconDrawable.getIntrinsicHeight();
                int iconWidth = mIconDrawable.getIntrinsicWidth();

                // Centers the drawable vertically and places it flush with the left edge at its
                // intrinsic size; text then starts after the icon plus a second margin.
                int y = mBoundRect.top + (mBoundRect.height()-iconHeight)/2;

                mIconDrawable.setBounds(mBoundRect.left, y,
                        mBoundRect.left + iconWidth, y + iconHeight);
                mIconDrawable.draw(canvas);

                textX += iconWidth + mMargin;
            }
            else if(isIconSupported(mIcon)) {
                // Built-in icons are sized to the measured glyph height and placed at the right
                // end of a square slot whose side is the box height: a 20 px box and 10 px glyphs
                // put the icon at left + 10, top + 5, and the text starts after that slot.
                args.SummaryPaint.getTextBounds(mSummaryText, 0, mSummaryText.length(), mTextRect);
                int sz = mTextRect.height();
                mIconRect.set(0, 0, sz, sz);
                mIconRect.offsetTo(mBoundRect.left + (mBoundRect.height()-mIconRect.width()),
                        mBoundRect.top + (mBoundRect.height()-mIconRect.height())/2);
                renderIcon(mIcon, mIconRect, canvas, args);
                textX += mBoundRect.height();
            }

            Paint.Align prevSummaryAlign = args.SummaryPaint.getTextAlign();
            float textPosX = mBoundRect.left+textX;
            if(mTextAlign != null) {
                args.SummaryPaint.setTextAlign(mTextAlign);
                // Right-aligned text anchors at the right edge minus the margin; centered text
                // anchors halfway between the left-aligned start and that right anchor.
                if(mTextAlign == Paint.Align.RIGHT) {
                    textPosX = mBoundRect.right - mMargin;
                }
                else if(mTextAlign == Paint.Align.CENTER) {
                    textPosX = (textPosX + mBoundRect.right - mMargin) / 2f;
                }
            }

            // The baseline sits mMargin pixels above the box bottom.
            canvas.drawText(mSummaryText, textPosX, (mBoundRect.bottom - mMargin), args.SummaryPaint);
            args.SummaryPaint.setTextAlign(prevSummaryAlign);
            args.SummaryPaint.setColor(prevSummaryForeColor);
            args.SummaryBackgroundPaint.setColor(prevSummaryBackColor);
            args.SummaryBackgroundPaint.setAlpha(prevSummaryBackAlpha);
        }
    }

    private void renderIcon(SummaryIcon icon, Rect bounds, Canvas canvas, PaintArgs args)
    {
        // Custom and None draw nothing here; custom drawables are drawn directly in
        // paintToContext.
        switch(icon) {
            case None:
                break;
            case NetChgUp:
                renderNetChangeUp(bounds, canvas, args);
                break;
            case NetChgDown:
                renderNetChangeDown(bounds, canvas, args);
                break;
            case Custom:
                break;
        }
    }

    private void renderNetChangeUp(Rect bounds, Canvas canvas, PaintArgs args)
    {
        mPath.rewind();

        // The icon side is the smaller box dimension rounded up to even; sides under 8 draw
        // nothing.
        int sz = Math.min(bounds.width(), bounds.height());
        sz = sz + sz%2;
        if(sz < 8) {
            return;
        }
        int half = sz/2;
        // With side 12: half 6 and inset 1 give a triangular head from (6, 0) to (12, 6) and (0,
        // 6) above a shaft from x 5 to 7 reaching down to y 12.
        int inset = half / 4;

        mPath.moveTo(half, 0);
        mPath.lineTo(sz, half);
        mPath.lineTo(half+inset, half);
        mPath.lineTo(half+inset, sz);
        mPath.lineTo(half-inset, sz);
        mPath.lineTo(half-inset, half);
        mPath.lineTo(0, half);
        mPath.close();
        // The path is built at the origin, then moved into place.
        mPath.offset(bounds.left, bounds.top);

        // Fills the arrow with the summary foreground color.
        args.SummaryPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, args.SummaryPaint);
    }

    private void renderNetChangeDown(Rect bounds, Canvas canvas, PaintArgs args)
    {
        mPath.rewind();

        int sz = Math.min(bounds.width(), bounds.height());
        sz = sz + sz%2;
        if(sz < 8) {
            return;
        }
        int half = sz/2;
        int inset = half / 4;

        // Mirror of the up arrow: the point sits at the bottom center and the shaft rises to the
        // top edge.
        mPath.moveTo(half, sz);
        mPath.lineTo(0, half);
        mPath.lineTo(half-inset, half);
        mPath.lineTo(half-inset, 0);
        mPath.lineTo(half+inset, 0);
        mPath.lineTo(half+inset, half);
        mPath.lineTo(sz, half);
        mPath.close();
        mPath.offset(bounds.left, bounds.top);

        args.SummaryPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, args.SummaryPaint);
    }
}
