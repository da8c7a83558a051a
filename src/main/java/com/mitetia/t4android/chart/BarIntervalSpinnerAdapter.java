/*
 * Supplies the entries for a bar-interval spinner. The list is either six fixed intervals or the
 * quick intervals from data settings, and in both cases it ends with one custom entry. That custom
 * entry is a single shared item whose interval getPosition and setCustomInterval overwrite, so the
 * current interval can always be found and shown even when it is not a preset. getView shows an
 * abbreviated label in the closed spinner, and getDropDownView shows the full or custom label in
 * the open list. The data-set observer methods keep nothing, so no observer is told about later
 * changes to the custom entry.
 */
package com.mitetia.t4android.chart;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.settings.DataSettings;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

import java.util.ArrayList;
import java.util.List;

public class BarIntervalSpinnerAdapter implements SpinnerAdapter
{
    private static final String TAG = "BarIntvlSpinnerAdapter";

    private LayoutInflater mLayoutInflater;
    private List<SpinnerItem> mItems = new ArrayList<SpinnerItem>();
    /**
     * Always the last entry in mItems and matched by identity in isCustom. Its interval is
     * reassigned at run time, but its drop-down label stays the custom text set at construction.
     */
    private final SpinnerItem mCustomInterval;

    public BarIntervalSpinnerAdapter(Context context)
    {
        mItems.add( new SpinnerItem(BarInterval.Bar1Day) );
        mItems.add( new SpinnerItem(BarInterval.Bar1Hour) );
        mItems.add( new SpinnerItem(BarInterval.Bar30Minute) );
        mItems.add( new SpinnerItem(BarInterval.Bar15Minute) );
        mItems.add( new SpinnerItem(BarInterval.Bar5Minute) );
        mItems.add( new SpinnerItem(BarInterval.Bar1Minute) );

        // The label comes from the application context rather than the passed context. Because it
        // is non-empty, the drop-down list shows this text for the custom entry whatever interval
        // it holds.
        mCustomInterval = new SpinnerItem(T4Application.getContext().getString(R.string.chartinterval_custom));
        mItems.add( mCustomInterval );

        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * The first two quick intervals are added whatever NumQuickIntervals is, and each later one
     * only when the count reaches its index, so values above 10 add nothing more. For example,
     * NumQuickIntervals 4 gives QuickInterval1 to 4 plus custom, five entries with custom at
     * position 4.
     */
    public BarIntervalSpinnerAdapter(Context context, DataSettings settings)
    {
        int intervals = settings.NumQuickIntervals;

        mItems.add(new SpinnerItem(settings.QuickInterval1));
        mItems.add(new SpinnerItem(settings.QuickInterval2));
        if (intervals >= 3) mItems.add(new SpinnerItem(settings.QuickInterval3));
        if (intervals >= 4) mItems.add(new SpinnerItem(settings.QuickInterval4));
        if (intervals >= 5) mItems.add(new SpinnerItem(settings.QuickInterval5));
        if (intervals >= 6) mItems.add(new SpinnerItem(settings.QuickInterval6));
        if (intervals >= 7) mItems.add(new SpinnerItem(settings.QuickInterval7));
        if (intervals >= 8) mItems.add(new SpinnerItem(settings.QuickInterval8));
        if (intervals >= 9) mItems.add(new SpinnerItem(settings.QuickInterval9));
        if (intervals >= 10) mItems.add(new SpinnerItem(settings.QuickInterval10));

        mCustomInterval = new SpinnerItem(T4Application.getContext().getString(R.string.chartinterval_custom));
        mItems.add(mCustomInterval);

        mLayoutInflater = LayoutInflater.from(context);
    }

    public boolean isCustom(int position)
    {
        // Compares by reference, not equals, so a preset holding the same interval as the custom
        // entry is not reported as custom.
        return mItems.get(position) == mCustomInterval;
    }

    public BarInterval getInterval(int position)
    {
        return mItems.get(position).getInterval();
    }

    /**
     * Loads intvl into the custom entry first, so the search below normally ends at the custom
     * entry when no preset matches. The loop returns the first match, so a preset wins over the
     * custom entry at the end. In the fixed list, one hour gives 1, and an unlisted three-minute
     * interval gives 6 (custom).
     */
    public int getPosition(BarInterval intvl)
    {
        Log.d(TAG, "getPosition(), intvl: " + intvl);
        mCustomInterval.setInterval(intvl);

        // For any role other than Standard, an interval whose unit is below Minute is replaced in
        // the custom entry by 15 minutes. After that, only a preset equal to intvl can match,
        // otherwise -1 is returned.
        if (ConfigContext.Default.getUserRole() != UserRole.Standard && intvl.Interval.getValue() < ChartInterval.Minute.getValue())
            mCustomInterval.setInterval(BarInterval.Bar15Minute);

        for (int i = 0; i < mItems.size(); i++) {
            if ( mItems.get(i).getInterval().equals(intvl) )
                return i;
        }

        return -1;
    }

    public void setCustomInterval(BarInterval intvl)
    {
        mCustomInterval.setInterval(intvl);
    }

    /**
     * A single item within the intervals list
     */
    private static class SpinnerItem {

        /**
         * Stays null for an item made with the label constructor until setInterval is called, and
         * the descriptions then show "?".
         */
        private BarInterval mInterval = null;
        private String mDropDownDescription;

        public SpinnerItem(String dropDownDescription)
        {
            mDropDownDescription = dropDownDescription;
        }

        public SpinnerItem(BarInterval interval)
        {
            mInterval = interval;
            mDropDownDescription = "";
        }

        public void setInterval(BarInterval intvl) { mInterval = intvl; }
        public BarInterval getInterval() { return mInterval; }

        /**
         * A non-empty label takes priority, which only the custom entry has. Interval items fall
         * back to toString(false).
         */
        public String getDropDownDescription()
        {
            if ( !mDropDownDescription.isEmpty() )
                return mDropDownDescription;

            return mInterval != null ? mInterval.toString(false) : "?";
        }

        public String getSpinnerDescription()
        {
            return mInterval != null ? mInterval.getAbbreviatedDescription() : "?";
        }
    }

    /*
     * SpinnerAdapter implementation
     */

    @Override
    public void registerDataSetObserver(DataSetObserver observer) { }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { }

    @Override
    public int getCount() { return mItems.size(); }

    @Override
    public Object getItem(int position) { return mItems.get(position); }

    /**
     * Ids are positions, which stay stable because the list is fixed after construction.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public boolean hasStableIds() { return true; }

    /**
     * -1 is the value of Adapter.IGNORE_ITEM_VIEW_TYPE, which tells the AdapterView not to recycle
     * these views by type.
     */
    @Override
    public int getItemViewType(int position) { return -1; }

    @Override
    public int getViewTypeCount() { return 1; }

    /**
     * Both constructors add at least the custom entry, so the count is never zero.
     */
    @Override
    public boolean isEmpty() { return false; }

    /**
     * Returns the view that will appear in the field when this item is selected
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view is reused as is, and only its text is rewritten below.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        SpinnerItem spinnerItem = mItems.get(position);
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        // Guards against a passed-in view that has no android.R.id.text1 child, in which case it
        // is returned unchanged.
        if (textView != null) {
            textView.setText(spinnerItem.getSpinnerDescription());
        }

        return convertView;
    }

    /**
     * Returns the view that will appear in the drop down list when this item is shown
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        SpinnerItem spinnerItem = mItems.get(position);
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText( spinnerItem.getDropDownDescription());
        }

        return convertView;
    }
}
