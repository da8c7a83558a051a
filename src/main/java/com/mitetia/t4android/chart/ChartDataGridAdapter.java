/*
 * Feeds a data grid whose rows are object arrays. Columns 0 and 1 hold NDateTime values shown as a
 * trade date and a full timestamp, and every other column is shown through toString. setData
 * replaces the rows and tells the grid to redraw.
 */
package com.mitetia.t4android.chart;

import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.datagrid.DataGridAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChartDataGridAdapter extends DataGridAdapter
{
    private List<Object[]> mData = new ArrayList<Object[]>();

    private SimpleDateFormat mTradeDateFormatter = NDateTime.createDateFormat("MM/dd/yyyy");
    /**
     * Uses a 12-hour clock (hh with the a marker) with fractional seconds after the dot.
     */
    private SimpleDateFormat mTimeFormatter = NDateTime.createDateFormat("MM/dd/yyyy hh:mm:ss.S a");

    public void setData(List<Object[]> data)
    {
        // Keeps the caller's list object itself rather than a copy.
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getRowCount()
    {
        return mData.size();
    }

    @Override
    public Object getCellValue(int row, int col)
    {
        // Negative indices or a row past the end give null instead of throwing.
        if (row < 0 || col < 0 || row >= mData.size())
            return null;

        Object rowData[] = mData.get(row);

        return rowData[col];
    }

    @Override
    public String getCellText(int row, int col)
    {
        switch (col) {
            // Columns 0 and 1 are cast to NDateTime, so rows must hold dates in those two slots.
            case 0: return ((NDateTime) getCellValue(row, col)).toString(mTradeDateFormatter);
            case 1: return ((NDateTime) getCellValue(row, col)).toString(mTimeFormatter);
        }

        return getCellValue(row, col).toString();
    }

}
