/*
 * Supplies the shared chart profile list to a list view, one row per profile showing its name and
 * description. getView inflates the row layout only when no recycled view is given, keeps the
 * row's two text views in a holder stored as the view's tag, and rebinds that holder to the
 * profile at the requested position on every call. update re-reads the shared list, asks the view
 * to refresh, and returns the row index of the given profile so the caller can select it.
 */
package com.mitetia.t4android.chart.profilemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.t4android.R;

import java.util.List;

public class ProfileManagerListAdapter extends BaseAdapter
{
	public static final String TAG = "ProfileManagerListAdapter";

	private class ViewHolderItem {
		ChartProfile profile;
    	TextView profileNameTextView;
    	TextView profileDescriptionTextView;
    }
	
	/**
	 * Holds the list object that ChartProfiles.instance.Profiles referred to when it was read;
	 * update reads the field again in case it now refers to a different list.
	 */
	private List<ChartProfile> mProfiles = ChartProfiles.instance.Profiles;

	@Override
	public int getCount()
	{
		return mProfiles.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return mProfiles.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// Row ids are the profiles' own ids, which hasStableIds below tells the list view it may
		// rely on across refreshes.
		return mProfiles.get(pos).profileID;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		ViewHolderItem holder = null;
		
        if (convertView == null)
        {
        	LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the layout root's own layout params, so the next
            // line sets full width and content height explicitly.
            convertView = inflater.inflate(R.layout.chart_profilemanager_list_item, null);
            convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            holder = new ViewHolderItem();
            holder.profileNameTextView = (TextView)convertView.findViewById(R.id.profile_name);
            holder.profileDescriptionTextView = (TextView)convertView.findViewById(R.id.profile_description);
            convertView.setTag(holder);
   	    }
        else
        {
            holder = (ViewHolderItem)convertView.getTag();
        }

        // Rebinding happens for recycled rows too, because a reused view may still show the
        // profile of another position.
        holder.profile = mProfiles.get(pos);
        holder.profileNameTextView.setText(holder.profile.profileName);
        holder.profileDescriptionTextView.setText(holder.profile.getDescription());
        convertView.setTag(holder);
        return convertView;
	}

	public int update(ChartProfile activeProfile)
	{
		mProfiles = ChartProfiles.instance.Profiles;
		notifyDataSetChanged();
		// Matches by object identity rather than equals, and returns -1 when no element is the
		// same object as activeProfile.
		for(int i = 0; i < mProfiles.size(); i++)
		{
			if(activeProfile == mProfiles.get(i))
			{
				return i;
			}
		}
		return -1;
	}

}
