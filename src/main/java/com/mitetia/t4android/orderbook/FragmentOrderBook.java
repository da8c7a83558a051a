/*
 * Shows the order book as swipeable pages, one child fragment per filter, in the fixed order of
 * OrderBookFilters, opening on the filter given to newInstance. The filter travels in the
 * arguments as its int value, goes back through OrderBookFilter.get, and is turned into a page
 * index by its place in the list. Every page selection is reported with its filter, position and
 * page count to the host activity, if the host implements PageChangedHandler; the link is made in
 * onAttach and dropped in onDetach.
 */
package com.mitetia.t4android.orderbook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mitetia.Log;
import com.mitetia.application.orderbook.OrderBookFilter;
import com.mitetia.t4android.R;
import com.mitetia.t4android.quoteboard.ViewPagerFragmentLifeCycle;
import com.mitetia.t4android.quoteboard.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentOrderBook extends Fragment {
    private static final String TAG = "FragmentOrderBook";

    private static final String ARG_FILTER = "ARG_FILTER";

    private PageChangedHandler mPageChangedHandler = null;

    /**
     * List position is page position, so index 0 is All and index 6 is Working; wrapping it as
     * unmodifiable keeps that mapping fixed.
     */
    public static final List<OrderBookFilter> OrderBookFilters;
    static {
        List<OrderBookFilter> filtersList = new ArrayList<>();
        filtersList.add(OrderBookFilter.All);
        filtersList.add(OrderBookFilter.AllCurrentDay);
        filtersList.add(OrderBookFilter.Filled);
        filtersList.add(OrderBookFilter.PreviousDayFills);
        filtersList.add(OrderBookFilter.CurrentDayFills);
        filtersList.add(OrderBookFilter.CurrentDayFillsNoPit);
        filtersList.add(OrderBookFilter.Working);
        filtersList.add(OrderBookFilter.WorkingGTC);
        filtersList.add(OrderBookFilter.WorkingNonGTC);
        filtersList.add(OrderBookFilter.Canceled);
        filtersList.add(OrderBookFilter.HeldOnServer);
        filtersList.add(OrderBookFilter.Rejected);
        OrderBookFilters = Collections.unmodifiableList(filtersList);
    }

    private ViewPager mViewPager;
    private OrderBookPagerAdapter mPagerAdapter;

    public static FragmentOrderBook newInstance(OrderBookFilter filter) {
        Log.d(TAG, "newInstance(), Filter: " + filter);

        FragmentOrderBook fragment = new FragmentOrderBook();

        Bundle arguments = new Bundle();
        // With a null filter ARG_FILTER is left out, and onCreateView logs an error and opens page
        // 0.
        if(filter != null)
            arguments.putInt(ARG_FILTER, filter.getValue());
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_paged, container, false);
        List<OrderBookFilter> filters = FragmentOrderBook.OrderBookFilters;
        mPagerAdapter = new OrderBookPagerAdapter(getChildFragmentManager(), filters);

        mViewPager = (ViewPager) view.findViewById(R.id.qb_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        // Passing true draws the pages in reverse order while the transformer animates them.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        OrderBookFilter filter = null;
        try {
            if (getArguments() != null && getArguments().containsKey(ARG_FILTER)) {
                OrderBookFilter defaultFilter = filters.get(0);
                // Example: a Working argument maps back to Working, and indexOf gives page 6.
                filter = OrderBookFilter.get(getArguments().getInt(ARG_FILTER, defaultFilter.getValue()));
                Log.d(TAG, "onCreateView(), Filter (from arguments): " + filter);
            } else {
                Log.e(TAG, "onCreateView(), Filter not in arguments.");
            }
            int currentPage = filters.indexOf(filter);
            // A filter missing from the list, or null, gives -1 and falls back to the first page.
            if (currentPage < 0)
                currentPage = 0;

            mViewPager.setCurrentItem(currentPage);
        } catch(Exception ex) {
            Log.e(TAG, "onCreateView(), Error.", ex);
        }

        // This may be null if the adapter has not created the current page yet, in which case nothing is
        // activated.
        ViewPagerFragmentLifeCycle fragmentToShow = (ViewPagerFragmentLifeCycle)mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if(fragmentToShow != null)
            fragmentToShow.onActivateFragment();

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Hosts that do not implement the interface get no page-change callbacks.
        if (activity instanceof PageChangedHandler) {
            mPageChangedHandler = (PageChangedHandler) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mPageChangedHandler = null;
    }

    public OrderBookFilter getCurrentFilter() {
        // Valid only after onCreateView has created mViewPager.
        return FragmentOrderBook.OrderBookFilters.get(mViewPager.getCurrentItem());
    }

    private void onPageChanged(int position) {
        if (mPageChangedHandler != null) {
            try {
                // Sends the page's filter, its position and the page count (12 with the list
                // above). An exception from the host is logged and swallowed, so it does not
                // propagate into the ViewPager's page-change dispatch.
                mPageChangedHandler.onOrderBookPageChanged(FragmentOrderBook.OrderBookFilters.get(position), position, FragmentOrderBook.OrderBookFilters.size());
            } catch(Exception ex) {
                Log.e(TAG,"onPageChanged(), PageChangeHandler raised an unhandled exception.", ex);
            }
        }
    }

    private FragmentOrderBookPage getCurrentPage() {
        // Returns null when the adapter is not built or has not registered a fragment at that
        // position.
        int position = mViewPager.getCurrentItem();
        FragmentOrderBookPage page = null;
        if (mPagerAdapter != null)
            page = (FragmentOrderBookPage) mPagerAdapter.getRegisteredFragment(position);

        return page;
    }

    /**
     * Implemented by the host activity to learn which filter page is showing.
     */
    public interface PageChangedHandler {
        void onOrderBookPageChanged(OrderBookFilter filter, int pageNum, int totalPages);
    }
}
