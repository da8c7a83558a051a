/*
 * A view that draws 24 colour swatches in a 6 by 4 grid and lets a tap pick one. setPalette fills
 * mColors. onDraw lays the entries out row by row and outlines each swatch equal to
 * mSelectedColor. onTouchEvent maps the lift point to a cell, selects its colour and tells the
 * handler. The selection is stored as a colour value rather than an index, so after switching
 * palettes a swatch is outlined only if the new palette holds that same colour.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A page of colour swatches in a grid. Palette 0 holds bright hues, 1 pale hues, 2 dark hues and
 * 3 greys from white to black. Tapping a swatch selects it and reports its colour to the handler;
 * the selected swatch is outlined.
 */
public class PaletteView extends View {
    private static final int COLUMNS = 6;
    private static final int ROWS = 4;

    private final int[] mColors = new int[COLUMNS * ROWS];
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mSelectedColor;
    private ColorChangedHandler mHandler;

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, and onDraw also uses this width as the inset of every swatch.
        mOutlinePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setPalette(0);
    }

    public void setPalette(int index) {
        for (int i = 0; i < mColors.length; i++) {
            // Hues step evenly round the wheel, 360 / 24 = 15 degrees apart, so swatch 8 has hue
            // 120.
            float hue = 360f * i / mColors.length;
            switch (index) {
                case 1: mColors[i] = Color.HSVToColor(new float[] { hue, 0.35f, 1f }); break;
                case 2: mColors[i] = Color.HSVToColor(new float[] { hue, 1f, 0.5f }); break;
                // Greys fall from 255 at i = 0 to 0 at i = 23 using integer division. For example,
                // i = 12 gives 255 - 3060 / 23 = 255 - 133 = 122.
                case 3: int grey = 255 - 255 * i / (mColors.length - 1); mColors[i] = Color.rgb(grey, grey, grey); break;
                default: mColors[i] = Color.HSVToColor(new float[] { hue, 1f, 1f }); break;
            }
        }
        invalidate();
    }

    public void setOnColorChangedHandler(ColorChangedHandler handler) {
        mHandler = handler;
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = (float) getWidth() / COLUMNS;
        float cellHeight = (float) getHeight() / ROWS;
        float inset = mOutlinePaint.getStrokeWidth();
        for (int i = 0; i < mColors.length; i++) {
            float left = (i % COLUMNS) * cellWidth;
            float top = (i / COLUMNS) * cellHeight;
            mFillPaint.setColor(mColors[i]);
            canvas.drawRect(left + inset, top + inset, left + cellWidth - inset, top + cellHeight - inset, mFillPaint);
            if (mColors[i] == mSelectedColor) {
                // Outline in black on light swatches and in white on dark ones.
                mOutlinePaint.setColor(Color.red(mColors[i]) + Color.green(mColors[i]) + Color.blue(mColors[i]) > 384 ? Color.BLACK : Color.WHITE);
                canvas.drawRect(left + inset, top + inset, left + cellWidth - inset, top + cellHeight - inset, mOutlinePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clamping keeps a lift outside the view, such as x past the right edge, on the
            // nearest column or row instead of indexing past the array.
            int column = Math.min(COLUMNS - 1, Math.max(0, (int) (event.getX() * COLUMNS / getWidth())));
            int row = Math.min(ROWS - 1, Math.max(0, (int) (event.getY() * ROWS / getHeight())));
            setSelectedColor(mColors[row * COLUMNS + column]);
            if (mHandler != null)
                mHandler.onColorChanged(this, mSelectedColor);
            performClick();
        }
        // Returning true for every event keeps the gesture's later events, including ACTION_UP,
        // coming to this view.
        return true;
    }
}
