package com.mitetia.t4android.accountpositions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.t4android.quoteboard.SmartFragmentStatePagerAdapter;

import java.util.List;

/**
 * The adapter class which contains fragment logic for the position pager
 */
public class AccountPositionsPagerAdapter extends SmartFragmentStatePagerAdapter {

    /**
     * Tag
     */
    private static final String TAG = "AccountPositionsPagerAdapter";

    /**
     * Contains the filters which should display a page
     */
    private final List<PositionFilter> mPositionFilters;

    /**
     * Constructor
     *
     * @param fm              The manager
     * @param positionFilters The tabs to display
     */
    public AccountPositionsPagerAdapter(FragmentManager fm, List<PositionFilter> positionFilters) {
        // The filter list decides how many pages there are and in what order.
        super(fm);
        mPositionFilters = positionFilters;
    }

    /**
     * Gets fragment to display for a specific position filter tab
     *
     * @param position The position of the fragment to open
     * @return The fragment
     */
    @Override
    public Fragment getItem(int position) {
        // Creates a new page fragment for the filter at this index; the index must be within the
        // filter list.
        return FragmentAccountPositionsPage.newInstance(mPositionFilters.get(position));
    }

    @Override
    public int getCount() {
        return mPositionFilters.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An index outside the filter list gets "?" as its title instead of throwing.
        if (position < 0 || position >= mPositionFilters.size()) {
            return "?";
        }

        // Return tab title
        PositionFilter positionFilter = mPositionFilters.get(position);
        return positionFilter.getTitle();
    }
}
