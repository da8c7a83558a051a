/*
 * Serves the pages in the static QuoteBoardLayout.instance.Pages to the page manager's list. It
 * reads that live list on every call and keeps no copy, so a single notifyDataSetChanged after any
 * layout change is enough to redraw. Row views are recycled through a holder stored in each view's
 * tag.
 */
package com.mitetia.t4android.quoteboard.pagemanager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.t4android.R;

public class PageManagerListAdapter extends BaseAdapter {

    public static final String TAG = "PageManagerListAdapter";

    private class ViewHolderItem
    {
        QuoteBoardPage page;
        TextView profileNameTextView;
        TextView profileDescriptionTextView;
    }

    @Override
    public int getCount() {
        return QuoteBoardLayout.instance.Pages.size();
    }

    @Override
    public Object getItem(int position) {
        return QuoteBoardLayout.instance.Pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are PageIDs, and hasStableIds below returns true, so the list tracks rows by
        // page rather than by position across moves; this relies on each page keeping its PageID.
        return QuoteBoardLayout.instance.Pages.get(position).PageID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if(convertView == null)
        {
            // No view to recycle, so inflate a new list row
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.chart_profilemanager_list_item,null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));

            viewHolder = new ViewHolderItem();
            viewHolder.profileNameTextView= (TextView)convertView.findViewById(R.id.profile_name);
            viewHolder.profileDescriptionTextView = (TextView)convertView.findViewById(R.id.profile_description);

            convertView.setTag(viewHolder);
        }
        else
        {
            // A recycled row already carries its holder, so the findViewById lookups run only once
            // per inflated view.
            viewHolder = (ViewHolderItem)convertView.getTag();
        }

        // The holder's page is reset on every bind because a recycled row may have shown a
        // different page.
        viewHolder.page = QuoteBoardLayout.instance.Pages.get(position);
        viewHolder.profileNameTextView.setText(viewHolder.page.getPageTitle());
        viewHolder.profileDescriptionTextView.setText(viewHolder.page.getDescription());
        convertView.setTag(viewHolder);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
