package com.mitetia.t4android.accountpositions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mitetia.Log;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.t4android.R;
import com.mitetia.t4android.quoteboard.ViewPagerFragmentLifeCycle;
import com.mitetia.t4android.quoteboard.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Here we display our position list tabs (All, Active, Open, Flat)
 */
public class FragmentAccountPositions extends Fragment {

    /**
     * The tag
     */
    private static final String TAG = "FragmentAccountPositions";

    /**
     * Contains the tab setup for this screen
     */
    public static final List<PositionFilter> PositionFilters;

    /**
     * 'static constructor' creates our tab setup
     */
    static {
        // The order here sets the tab indices: All is 0, Active 1, Open 2, Flat 3. The list is
        // unmodifiable, so indices stay fixed.
        List<PositionFilter> positionFilters = new ArrayList<>();
        positionFilters.add(PositionFilter.All);
        positionFilters.add(PositionFilter.Active);
        positionFilters.add(PositionFilter.Open);
        positionFilters.add(PositionFilter.Flat);

        PositionFilters = Collections.unmodifiableList(positionFilters);
    }

    /**
     * The pager adapter which will serve fragments with lists for our tabs to the pager view
     */
    private AccountPositionsPagerAdapter mPagerAdapter;

    /**
     * The main view in our fragment which contains a view pager
     */
    private ViewPager mViewPager;

    /**
     * Listens to page changes
     */
    public interface PageChangedHandler {
        /**
         * Called when the page was changed
         *
         * @param positionFilter The filter for the current tab
         * @param positionInList Position (index) of current tab
         * @param listSize       Amount of tabs existing
         */
        void onPositionsPageChanged(PositionFilter positionFilter, int positionInList, int listSize);
    }

    /**
     * If the parent activity implemented the interface then we get an instance of it here
     */
    private PageChangedHandler mPageChangedHandler = null;

    /**
     * Creates a new fragment showing the position lists, starting at the tab of the specified filter
     *
     * @param positionFilter The filter (specifies what to display)
     * @return A new instance
     */
    public static FragmentAccountPositions newInstance(PositionFilter positionFilter) {
        Log.d(TAG, "newInstance(), Filter: " + positionFilter);
        FragmentAccountPositions result = new FragmentAccountPositions();
        Bundle args = new Bundle();
        // A null filter stores no argument, so the view opens on the first tab.
        if (positionFilter != null) {
            args.putInt("position_filter", positionFilter.getValue());
        }

        // Set as arguments and return
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_paged, container, false);

        mPagerAdapter = new AccountPositionsPagerAdapter(
                getChildFragmentManager(),
                PositionFilters
        );

        // Init view
        mViewPager = (ViewPager) v.findViewById(R.id.qb_pager);

        // Apply adapter
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);

        // Page transformer
        ViewPager.PageTransformer transformer = new ZoomOutPageTransformer();
        mViewPager.setPageTransformer(true, transformer);

        // Add listener
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Open the requested start page
        PositionFilter currentPositionFilter = null;
        try {

            if (getArguments() != null && getArguments().containsKey("position_filter")) {
                // Get the filter and check which index this has in our list
                currentPositionFilter = PositionFilter.get(getArguments().getInt("position_filter", PositionFilters.get(0).getValue()));
                Log.d(TAG, "onCreateView(), Filter (from arguments): " + currentPositionFilter);
            } else {
                Log.e(TAG, "onCreateView(), Filter not in arguments.");
            }

            // An unknown or missing filter gives -1 from indexOf and falls back to the first tab.
            int tabIndex = PositionFilters.indexOf(currentPositionFilter);
            if (tabIndex < 0) {
                // No match, use default
                tabIndex = 0;
            }

            mViewPager.setCurrentItem(tabIndex);
        } catch (Exception ex) {
            Log.e(TAG, "onCreateView(), Error.", ex);
        }

        // Activate the shown tab
        ViewPagerFragmentLifeCycle pagerFragmentLifeCycle = (ViewPagerFragmentLifeCycle) mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (pagerFragmentLifeCycle != null) {
            pagerFragmentLifeCycle.onActivateFragment();
        }

        return v;
    }

    /**
     * Event when the fragment is attached
     *
     * @param context The context (which should be an instance of PageChangedHandler)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If we get the activity which implements the page handler then we use it directly
        if (context instanceof PageChangedHandler) {
            this.mPageChangedHandler = (PageChangedHandler) context;
        }
    }

    /**
     * Event when the fragment is detached
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the page changed handler
        mPageChangedHandler = null;
    }

    /**
     * @return Returns the current filter
     */
    public PositionFilter getCurrentFilter() {
        // Only valid after onCreateView, because the pager is set there.
        int currentItem = mViewPager.getCurrentItem();
        return PositionFilters.get(currentItem);
    }

    /**
     * Called when a new page was opened
     */
    private void onPageChanged(int newPosition) {

        if (mPageChangedHandler != null) {
            // Exceptions from the handler are logged, so a failing handler cannot interrupt
            // paging.
            try {
                mPageChangedHandler.onPositionsPageChanged(PositionFilters.get(newPosition), newPosition, PositionFilters.size());
            } catch (Exception ex) {
                Log.e(TAG, "onPageChanged(), PageChangeHandler raised an unhandled exception.", ex);
            }
        }
    }

    /**
     * @return Returns the instance of the page which is currently active
     */
    private FragmentAccountPositionsPage getCurrentPage() {
        int currentPosition = mViewPager.getCurrentItem();

        if (mPagerAdapter != null) {
            // Returns null if the page at the current index has not been registered yet.
            return (FragmentAccountPositionsPage) mPagerAdapter.getRegisteredFragment(currentPosition);
        }

        return null;
    }
}
