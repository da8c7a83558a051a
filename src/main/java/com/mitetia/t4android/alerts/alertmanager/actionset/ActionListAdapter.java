/*
 * Shows the actions of one ActionSet as rows in a ListView, reading the count and each item from
 * the set on every call rather than keeping a list of its own. getView reuses recycled rows
 * through a holder kept in the view tag, and fills each row with the action's detail description
 * and an icon chosen by its action type. Whoever changes the set must call notifyDataSetChanged
 * before the list shows the change.
 */
package com.mitetia.t4android.alerts.alertmanager.actionset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetia.api.alerts.ActionSet;
import com.mitetia.api.alerts.AlertAction;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

public class ActionListAdapter extends BaseAdapter {
    public static final String TAG = "ActionListAdapter";

    /**
     * The adapter holds the caller's set itself, so actions the owner adds appear here once the
     * list is refreshed.
     */
    private ActionSet mActionSet;

    public ActionListAdapter(ActionSet actionSet) {
        mActionSet = actionSet;
    }

    @Override
    public int getCount() {
        return mActionSet.getActionCount();
    }

    @Override
    public Object getItem(int position) {
        return mActionSet.getAction(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it names a row slot rather than a particular action;
        // hasStableIds below therefore reports false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolderItem;
        // create a new view of my layout and inflate it in the row
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the layout params from the XML root, which is why
            // the next line sets full width and content height by hand.
            convertView = inflater.inflate(R.layout.alert_action_list_item, null);
            convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // well set up the ViewHolder
            viewHolderItem = new ViewHolderItem();
            viewHolderItem.actionTypeImage = (ImageView) convertView.findViewById(R.id.alert_action_type_image);
            viewHolderItem.actionNameTextView = (TextView) convertView.findViewById(R.id.alert_action_name_textview);

            // store the holder with the view.
            convertView.setTag(viewHolderItem);
        } else {
            // just use the viewHolder
            viewHolderItem = (ViewHolderItem) convertView.getTag();
        }

        viewHolderItem.index = position;
        viewHolderItem.action = mActionSet.getAction(position);
        String actionName = viewHolderItem.action.getDetailDescription();
        viewHolderItem.actionNameTextView.setText(actionName);
        // The action type's icon value is passed through the application instance to get the
        // drawable id that setImageResource needs.
        int iconResId = T4Application.instance().getDrawableResourceId(viewHolderItem.action.getActionType().getIconResID());
        viewHolderItem.actionTypeImage.setImageResource(iconResId);
        convertView.setTag(viewHolderItem);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row; index and action are
     * overwritten each time the row is bound to a position.
     */
    private class ViewHolderItem {
        ImageView actionTypeImage;
        TextView actionNameTextView;
        int index;
        AlertAction action;
    }
}
