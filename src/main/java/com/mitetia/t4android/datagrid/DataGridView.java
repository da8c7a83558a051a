/*
 * Lays out a bold header row over a ListView of rows, all inside a horizontal scroller. The
 * ListView takes the adapter's rows; a data-set observer rebuilds the header whenever the adapter
 * signals a change. Header captions use the same per-column width, padding and visibility as the
 * row cells in DataGridAdapter.getView, so each caption lines up with its column.
 */
package com.mitetia.t4android.datagrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A grid: a header row with the captions of the visible columns over a scrolling list of rows.
 * The grid scrolls sideways when its columns are wider than the view.
 */
public class DataGridView extends HorizontalScrollView {
    private final LinearLayout mHeader;
    private final ListView mRows;
    private DataGridAdapter mAdapter;

    /**
     * Fires on the adapter's notifyDataSetChanged, for example after addColumn, so new or changed
     * columns show in the header.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateHeader();
        }
    };

    public DataGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        mHeader = new LinearLayout(context);
        mRows = new ListView(context);
        content.addView(mHeader);
        content.addView(mRows, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // WRAP_CONTENT width lets the content grow wider than the screen, which is what gives the
        // horizontal scroller something to scroll.
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setDataGridAdapter(DataGridAdapter adapter) {
        // Unregisters the observer from the old adapter, so changes to that adapter no longer
        // rebuild this header.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        mRows.setAdapter(adapter);
        // Builds the header at once, because the observer only reacts to later changes.
        updateHeader();
    }

    private void updateHeader() {
        // Rebuilds every caption from scratch. This is fine because it runs only when the adapter
        // signals a change.
        mHeader.removeAllViews();
        for (GridColumn column : mAdapter.getColumns()) {
            TextView caption = new TextView(getContext());
            caption.setText(column.getCaption());
            caption.setTypeface(Typeface.DEFAULT_BOLD);
            caption.setSingleLine();
            caption.setPadding(8, 4, 8, 4);
            caption.setVisibility(column.isVisible() ? View.VISIBLE : View.GONE);
            mHeader.addView(caption, new LinearLayout.LayoutParams((int) column.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
