package com.mitetia.t4android.datagrid;

/**
 * One column of a DataGridView: its ID, header caption, the data column it shows (dataIndex, as
 * passed to DataGridAdapter.getCellText), its width in pixels and whether it is shown.
 */
public class GridColumn {
    private final String mColID;
    private final String mCaption;
    private final int mDataIndex;
    private float mWidth = 200;
    private boolean mVisible = true;

    public GridColumn(String colID, String caption, int dataIndex) {
        mColID = colID;
        mCaption = caption;
        mDataIndex = dataIndex;
    }

    public String getColID() { return mColID; }

    public String getCaption() { return mCaption; }

    public int getDataIndex() { return mDataIndex; }

    public float getWidth() { return mWidth; }

    public void setWidth(float width) { mWidth = width; }

    public boolean isVisible() { return mVisible; }

    public void setVisible(boolean visible) { mVisible = visible; }
}
