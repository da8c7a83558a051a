/*
 * Supplies a DataGridView with rows, one list item per data row, and with the ordered column list
 * that both the header and the rows are laid out from. Subclasses give the row count and cell
 * text; cells are read by a column's data index, not by its position in the grid. Adding a column
 * signals a change, so the view rebuilds its header and rows.
 */
package com.mitetia.t4android.datagrid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of a DataGridView: rows of cells addressed by (row, data column), and the grid columns
 * that show them. As a list adapter it gives one view per row, a cell for each visible column.
 */
public abstract class DataGridAdapter extends BaseAdapter {
    /**
     * Kept in display order. A column's position here is its child index in every row view.
     */
    private final List<GridColumn> mColumns = new ArrayList<>();

    public abstract int getRowCount();

    public abstract Object getCellValue(int row, int col);

    public abstract String getCellText(int row, int col);

    public int getColumnCount() {
        return mColumns.size();
    }

    public void addColumn(GridColumn column) {
        mColumns.add(column);
        // Registered observers, such as DataGridView's header, rebuild when a column is added.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so DataGridView lays its header out from the same columns
     * as the rows.
     */
    List<GridColumn> getColumns() {
        return mColumns;
    }

    @Override
    public int getCount() {
        return getRowCount();
    }

    @Override
    public Object getItem(int position) {
        // The item is just the row index; cell contents come from getCellText.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        // A recycled row is reused only if it has one cell per column. After addColumn, older rows
        // are built afresh.
        if (row == null || row.getChildCount() != mColumns.size())
            row = createRow(parent, mColumns.size());
        for (int i = 0; i < mColumns.size(); i++) {
            GridColumn column = mColumns.get(i);
            TextView cell = (TextView) row.getChildAt(i);
            cell.setVisibility(column.isVisible() ? View.VISIBLE : View.GONE);
            // The float width is truncated to whole pixels, so 200.7 becomes 200, the same width
            // the header caption gets.
            cell.setLayoutParams(new LinearLayout.LayoutParams((int) column.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
            // Hidden cells are GONE and keep their old text, since it is never seen.
            if (column.isVisible())
                cell.setText(getCellText(position, column.getDataIndex()));
        }
        return row;
    }

    private static LinearLayout createRow(ViewGroup parent, int cells) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < cells; i++) {
            TextView cell = new TextView(parent.getContext());
            cell.setSingleLine();
            cell.setPadding(8, 4, 8, 4);
            row.addView(cell);
        }
        return row;
    }
}
