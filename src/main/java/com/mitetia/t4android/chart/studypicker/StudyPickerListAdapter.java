/*
 * Supplies the study picker's expandable list, with study categories as groups and the registered
 * studies in each category as children. loadStudies rebuilds both collections from
 * StudyFactory.RegisteredStudies. It keeps studies whose role is not NotAllowed and whose type is
 * not Bar, and which match the lowercase search string by id or localized name. setSearchString
 * triggers that rebuild and notifies the view only when the string changes. Studies reserved for
 * the Standard role are shown to users of any other role as disabled, locked rows that cannot be
 * selected.
 */
package com.mitetia.t4android.chart.studypicker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetia.Resource;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyFactory;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.t4android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class StudyPickerListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = "StudyPickerListAdapter";

    public StudyPickerListAdapter(Context context) {
        mContext = context;
        loadStudies();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are list positions, and positions shift whenever the filter changes.
        return false;
    }

    public boolean getIsFiltered() {
        // A search string of "m" counts as unfiltered, "ma" counts as filtered, and a null string
        // counts as unfiltered.
        if (mSearchString != null && mSearchString.length() >= 2) {
            return true;
        }
        return false;
    }

    public boolean setSearchString(final String searchStr) {
        // The stored lowercase string is compared with the new one lowercased, so "MA" after "ma"
        // returns false and causes no reload. A real change is stored lowercased, the lists are
        // rebuilt, and the view is told to refresh.
        if ((mSearchString != null && (searchStr == null || !mSearchString.equals(searchStr.toLowerCase()))) || (mSearchString == null && searchStr != null)){
            mSearchString = searchStr.toLowerCase();
            loadStudies();
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * synchronized makes rebuilds on one adapter run one at a time. Both collections are emptied
     * first, so stale groups never survive a rebuild.
     */
    private synchronized void loadStudies() {
        mCategories.clear();
        mCategorizedStudies.clear();

        HashSet<StudyCategory> categories = new HashSet<StudyCategory>();
        for (StudyDefinition study : StudyFactory.RegisteredStudies) {
            // NotAllowed and Bar-type studies are never listed, even when the search is empty.
            if (study.userRole() != UserRole.NotAllowed
                    && study.type() != StudyType.Bar) {
                String studyNameLowerCase = Resource.localizeString(study.nameResId()).toLowerCase();
                // An empty search keeps every eligible study. Otherwise a case-insensitive
                // substring of the id or the localized name must match, so "avg" matches any id or
                // name containing "avg".
                if (mSearchString.isEmpty() || study.id().toLowerCase().contains(mSearchString) || studyNameLowerCase.contains(mSearchString)) {
                    categories.add(study.category());

                    if (!mCategorizedStudies.containsKey(study.category())) {
                        mCategorizedStudies.put(study.category(), new ArrayList<>());
                    }
                    // Within a category, studies keep the order of RegisteredStudies.
                    mCategorizedStudies.get(study.category()).add(study);
                }
            }
        }

        // Groups follow the declaration order of StudyCategory, not the order in which matches
        // were found. Categories with no match are left out, so every group listed has at least
        // one child.
        for (StudyCategory cat : StudyCategory.values()){
            if (categories.contains(cat)){
                mCategories.add(cat);
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        StudyCategory category = mCategories.get(groupPosition);
        // Positions must be inside the lists built by the last rebuild.
        return mCategorizedStudies.get(category).get(childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        StudyCategory category = mCategories.get(groupPosition);
        StudyDefinition definition = mCategorizedStudies.get(category).get(childPosition);
        UserRole currentUserRole = ConfigContext.Default.getUserRole();

        // Standard-only studies are not selectable for any other role, matching the lock shown in
        // getChildView.
        if (currentUserRole != UserRole.Standard
                && definition.userRole() == UserRole.Standard) {
            return false;
        }

        return true;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is only the index within its group, so children in different groups share
        // ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        StudyCategory category = mCategories.get(groupPosition);
        StudyDefinition definition = mCategorizedStudies.get(category).get(childPosition);
        UserRole currentUserRole = ConfigContext.Default.getUserRole();

        // A view is inflated only when none is recycled. Recycled rows get their text, enabled
        // state and lock icon set again below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.study_picker_list_item, null);
        }

        View studyRow = convertView.findViewById(R.id.study_picker_row);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.study_name_text);
        TextView descTextView = (TextView) convertView.findViewById(R.id.study_description_text);
        ImageView lockedImageView = (ImageView) convertView.findViewById(R.id.study_locked_imageview);

        String studyTitle = Resource.localizeString(definition.nameResId());
        String studyDescr = Resource.localizeString(definition.descrResId());

        // The title shows the localized name followed by the id in parentheses.
        nameTextView.setText(studyTitle + " (" + definition.id() + ")");
        descTextView.setText(studyDescr);

        if (currentUserRole != UserRole.Standard
                && definition.userRole() == UserRole.Standard) {
            studyRow.setEnabled(false);
            nameTextView.setEnabled(false);
            // Replaces the description just set with the not-allowed message.
            descTextView.setText(R.string.study_picker_study_not_allowed);
            descTextView.setEnabled(false);
            lockedImageView.setVisibility(View.VISIBLE);
        } else {
            studyRow.setEnabled(true);
            nameTextView.setEnabled(true);
            descTextView.setEnabled(true);
            // INVISIBLE, unlike GONE, keeps the icon's space, so locked and unlocked rows lay out
            // alike.
            lockedImageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        StudyCategory category = mCategories.get(groupPosition);
        return mCategorizedStudies.get(category).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCategories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mCategories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = mCategories.get(groupPosition).getDescription();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group headers reuse the contract_list_group layout and its clist_header text view.
            convertView = inflater.inflate(R.layout.contract_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.clist_header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    private List<StudyCategory> mCategories = new ArrayList<>();
    private HashMap<StudyCategory, List<StudyDefinition>> mCategorizedStudies = new HashMap<StudyCategory, List<StudyDefinition>>();
    private Context mContext;
    /**
     * The string starts empty, so the constructor's first loadStudies lists every eligible study.
     */
    private String mSearchString = "";

}
