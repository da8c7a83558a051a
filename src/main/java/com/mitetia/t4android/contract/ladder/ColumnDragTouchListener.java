/*
 * Moves a ladder column sideways under the finger and then commits the new column order. The
 * constructor records the starting X, converts the gap to pixels and dims the dragged column. Each
 * move sets per-column position offsets from the finger's X distance, and the ladder is redrawn.
 * On release or cancel the columns are sorted by their drawn position and laid out edge to edge
 * again.
 */
package com.mitetia.t4android.contract.ladder;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.application.contract.ladder.LadderColumn;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ColumnDragTouchListener implements View.OnTouchListener {

    private static final String TAG = "ColumnDragTouchListener";

    private final LadderView mLadder;
    private final LadderColumn mDragLadderColumn;
    private final int mStartPosition;

    private int mDragAlpha = 230;
    private int mSlack = 20;
    private int mGap = 2;

    public ColumnDragTouchListener(LadderView ladder, MotionEvent event,
                                   LadderColumn ladderColumn) {
        mLadder = ladder;
        mDragLadderColumn = ladderColumn;
        // All later offsets are measured from this X; for example, a start of 100 and a move to 60
        // gives an offset of -40.
        mStartPosition = (int)(event.getX());

        DisplayMetrics displayMetrics = ladder.getContext().getResources().getDisplayMetrics();
        // Converts density-independent units to pixels with rounding; for example, at density 2.0
        // a gap of 2 becomes 2*2+0.5=4.5, truncated to 4 px.
        mSlack = (int) (mSlack * displayMetrics.density + 0.5f);
        mGap = (int) (mGap * displayMetrics.density + 0.5f);

        // The dragged column draws at 230 of 255 until finalizeColumnOrders restores full opacity.
        mDragLadderColumn.setRenderAlpha(mDragAlpha);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "onTouch(), MOVE, " + event.toString());
                int offset = (int)event.getX() - mStartPosition;

                updateColumnOffsets(offset);

                mLadder.invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouch(), UP, " + event.toString());
                offset = (int)event.getX() - mStartPosition;

                updateColumnOffsets(offset);
                finalizeColumnOrders();

                mLadder.invalidate();
                // Release and cancel report the event as not consumed, unlike a move.
                return false;
        }
        return true;
    }

    private void updateColumnOffsets(int offset) {
        for (LadderColumn column : mLadder.getColumns()) {
            // Hidden columns keep whatever offset they already had.
            if (!column.getVisible()) {
                continue;
            }

            // Columns the drag no longer reaches fall back to 0 on each move, so they slide back
            // when the finger retreats.
            int newOffset = 0;
            if (column == mDragLadderColumn) {
                newOffset = offset;
            } else if (offset < 0 && column.getPosition() < mDragLadderColumn.getPosition()) {
                // if offset negative and column to left of dragged bubble, push right
                int overHang = (column.getPosition() + column.getWidth() - (mDragLadderColumn.getPosition() + offset));
                // A negative overhang means the dragged edge has not reached this column yet, so
                // its offset stays 0.
                if (overHang >= 0) {
                    if (overHang <= column.getWidth()) {
                        newOffset =
                                Math.min((int)(((float) mDragLadderColumn.getWidth() / (float) column.getWidth()) * overHang),
                                        mDragLadderColumn.getWidth() - mGap);
                    } else {
                        newOffset =
                                mDragLadderColumn.getWidth() - mGap;
                    }
                }
            } else if (offset > 0 && column.getPosition() > mDragLadderColumn.getPosition()) {
                // if offset positive and column to right of dragged bubble, push left
                int overHang = (mDragLadderColumn.getPosition() + offset - (column.getPosition() - mDragLadderColumn.getWidth()));
                if (overHang >= 0) {
                    if (overHang <= column.getWidth()) {
                        newOffset =
                                Math.max(0 - (int)(((float) mDragLadderColumn.getWidth() / (float) column.getWidth()) * overHang),
                                        mGap - mDragLadderColumn.getWidth());
                    } else {
                        newOffset =
                                mGap - mDragLadderColumn.getWidth();
                    }
                }
            }

            // Every visible column's offset is rewritten here, including the ones set back to 0.
            column.setPositionOffset(newOffset);
        }
    }

    private void finalizeColumnOrders() {

        // The list returned by the ladder is sorted in place.
        List<LadderColumn> columns = mLadder.getColumns();

        // sort columns by offset
        Collections.sort(columns, new Comparator<LadderColumn>() {
            @Override
            public int compare(LadderColumn col1, LadderColumn col2) {
                // Columns compare by their drawn position, the base position plus the drag offset.
                int col1NewOffset = col1.getPosition() + col1.getPositionOffset();
                int col2NewOffset = col2.getPosition() + col2.getPositionOffset();

                if (col1NewOffset > col2NewOffset) {
                    return 1;
                } else if (col1NewOffset < col2NewOffset) {
                    return -1;
                }
                // Collections.sort is stable, so columns at equal drawn positions keep their
                // previous order.
                return 0;
            }
        });

        // Visible columns are packed from 0 in sorted order; for example, widths 80 and 100 get
        // positions 0 and 80. Hidden columns are sorted but take no space.
        int current_offset = 0;
        for (LadderColumn column : columns) {
            if (!column.getVisible()) {
                continue;
            }

            column.setPosition(current_offset);
            column.setPositionOffset(0);
            column.setRenderAlpha(255);

            current_offset += column.getWidth();
        }
    }
}
