/*
 * Supplies one order book page fragment per filter, in list order, with each tab titled by its
 * filter's activity title and "?" for positions outside the list. The list is kept by reference,
 * so the page count follows later changes to it.
 */
package com.mitetia.t4android.orderbook;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mitetia.application.orderbook.OrderBookFilter;
import com.mitetia.t4android.quoteboard.SmartFragmentStatePagerAdapter;

import java.util.List;

public class OrderBookPagerAdapter extends SmartFragmentStatePagerAdapter {

    private static final String TAG = "AccountPositionsPagerAdapter";

    private final List<OrderBookFilter> mFilters;

    public OrderBookPagerAdapter(FragmentManager fm, final List<OrderBookFilter> filters) {
        super(fm);
        mFilters = filters;
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentOrderBookPage.newInstance(mFilters.get(position));
    }

    @Override
    public int getCount() {
        return mFilters.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < mFilters.size()) return mFilters.get(position).getActivityTitle();
        return "?";
    }
}
